/*
 * The theme designer screen: a pager of editor tabs above a live preview of the suggestions bar
 * and a keyboard, both drawn with the theme being edited. Tabs change the theme object returned by
 * getDesignerTheme and then call refreshDesigner to re-apply it to both previews. The theme and
 * its slot index come from saved state or the launching intent. They are kept across recreation
 * through onSaveInstanceState and written to the appearance preferences on every onPause.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.peltatix.dictionary.Candidate;
import com.peltatix.magickeyboard2.CustomKeyboardView;
import com.peltatix.magickeyboard2.Keyboard;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2.SuggestionsView;
import com.peltatix.magickeyboard2.KeyboardTheme;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.model.LanguageLayoutPreferenceData;
import com.peltatix.magickeyboard2.model.PopupKeysPreferenceData;
import com.peltatix.magickeyboard2free.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeDesignerFragmentActivity extends FragmentActivity {
    private SuggestionsView suggestionsView;

    private CustomKeyboardView keyboardView;
    private Keyboard keyboard;

    ThemeDesignerPagerAdapter pagerAdapter;
    ViewPager pager;

    private KeyboardTheme theme;
    /**
     * Slot under which saveTheme stores the theme in the appearance preferences.
     */
    private int themeIndex;
    private int keyboardHeight;
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_designer_pager);
        // Saved state takes priority over the intent extras, so edits survive recreation. If
        // neither has a theme, theme stays null.
        if (savedInstanceState != null && savedInstanceState.containsKey("theme")) {
            theme = (KeyboardTheme) savedInstanceState.getSerializable("theme");
            themeIndex = savedInstanceState.getInt("index");
        } else if (this.getIntent().hasExtra("theme")) {
            theme = (KeyboardTheme) this.getIntent().getExtras().getSerializable("theme");
            themeIndex = this.getIntent().getExtras().getInt("index");
        }

        pagerAdapter = new ThemeDesignerPagerAdapter(this, this.getSupportFragmentManager());
        pager = (ViewPager) this.findViewById(R.id.themedesigner_viewpager);
        pager.setAdapter(pagerAdapter);
        // Ensure the pager has a minimum height adequate for our needs
        pager.setMinimumHeight(getResources().getDisplayMetrics().widthPixels);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Re-applies the theme when the user changes tabs, so the preview reflects edits
                // made on another tab.
                ThemeDesignerFragmentActivity.this.refreshDesigner();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The pager is given at least the screen width in height, and the preview gets what
        // remains. Example: 1920x1080 gives 1920 - 1080 = 840 px.
        keyboardHeight = getResources().getDisplayMetrics().heightPixels - getResources().getDisplayMetrics().widthPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // With 840 px, keyHeight is 176, which leaves 840 - 704 = 136 px for the suggestions.
        int keyHeight = (int) (keyboardHeight * 0.21f);

        keyboardView = (CustomKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        // keyboardHeight / 5 and screenWidth / 10 (168 and 108 in the example) are passed again on
        // every refreshDesigner, so the preview keeps the same size when the theme changes.
        keyboardView.setup(false, false, false, null, keyboardHeight / 5, screenWidth / 10, theme, false);
        keyboardView.setEnabled(false);

        int suggestionsHeight = keyboardHeight - (keyHeight * 4);
        suggestionsView = new SuggestionsView(this, null);
        suggestionsView.setup(suggestionsHeight, theme, false);
        List<Candidate> suggestionsData = new ArrayList<>(2);
        // Two sample candidates, one plain and one with setUseAlt(true), so the preview shows both
        // ways a candidate can be drawn.
        suggestionsData.add(new Candidate("yy", false));

        Candidate altCandidate = new Candidate("x", false);
        altCandidate.setUseAlt(true);
        suggestionsData.add(altCandidate);
        suggestionsView.setSuggestions(suggestionsData);

        int keyboardResource = AppModels.getLanguagePreferences().findKeyboardLayoutId(getResources(), getPackageName());
        // The layout is the one the language preferences select, so the preview matches the user's
        // current keyboard.
        keyboard = new Keyboard(this, keyboardResource, 0, null, Keyboard.KeyboardMode.Letters, new PopupKeysPreferenceData(), new LanguageLayoutPreferenceData(), keyHeight, keyHeight, 0, screenWidth);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(false);

        ViewGroup keyboardLayout = (ViewGroup) findViewById(R.id.theme_designer_keyboard);

        keyboardLayout.addView(suggestionsView);

        keyboardLayout.addView(keyboardView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Android pauses the activity before delivering a new intent, so onPause has already saved
        // the previous theme before it is replaced here.
        theme = (KeyboardTheme) intent.getExtras().getSerializable("theme");
        themeIndex = intent.getExtras().getInt("index");
        refreshDesigner();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("theme", theme);
        outState.putInt("index", themeIndex);
    }

    public void refreshDesigner() {
        // Uses the same sizes as onCreate, so only the theme changes.
        keyboardView.applyThemeWithSize(keyboardHeight / 5, screenWidth / 10, theme);
        suggestionsView.applyTheme(theme);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveTheme();
    }

    private void saveTheme() {
        SharedPreferences.Editor prefsEditor = MagicKeyboardApplication.getInstance().getPreferences().edit();
        AppModels.getAppearancePreferences().setDesignerTheme(themeIndex, theme, prefsEditor);
        // commit writes synchronously, so the theme is on disk before onPause returns.
        prefsEditor.commit();
    }

    public KeyboardTheme getDesignerTheme() {
        // Returns the live instance, so edits made by the tabs are exactly what saveTheme stores.
        return theme;
    }
}
