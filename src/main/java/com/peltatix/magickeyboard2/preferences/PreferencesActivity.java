/*
 * Settings screen built from the preferences XML, together with the shared listener and loader
 * that push stored settings into the app models. Each change to a key that does not start with an
 * underscore reloads every model section from the preferences.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;

import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2free.R;

public class PreferencesActivity extends PreferenceActivity {


    /**
     * A static field keeps this listener strongly referenced for the life of the process, which
     * matters because SharedPreferences does not hold strong references to its listeners.
     */
    public static final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Keys with a leading underscore, e.g. "_x", are skipped and trigger no
                    // reload.
                    if (!key.startsWith("_")) {
                        applyPreferences(prefs, null);
                    }
                }
            };


    /**
     * Reloads each model section from prefs. A non-null locale is applied as a temporary locale
     * code before the language section loads, and the emoji default is stored before the emoji
     * section loads.
     */
    public static void applyPreferences(SharedPreferences prefs, String locale) {
        AppModels.getAppearancePreferences().loadPreferences(prefs);
        AppModels.getTypingPreferences().loadPreferences(prefs);
        AppModels.getVoicePreferences().loadPreferences(prefs);
        if (locale != null) {
            AppModels.getLanguagePreferences().setLocaleCodeTemporarily(locale);
        }
        AppModels.getEmojiPreferences().storeDefaultEmojiPreference();
        AppModels.getEmojiPreferences().loadPreferences(prefs);
        AppModels.getLanguagePreferences().loadPreferences(prefs);
        AppModels.getSuggestionsPreferences().loadPreferences(prefs);
        AppModels.getSpecialEffectsPreferences().loadPreferences(prefs);
        AppModels.getPopupKeysPreferences().loadPreferences(prefs);
        AppModels.getEmojiPreferences().loadPreferences(prefs);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = MagicKeyboardApplication.getInstance().getPreferences();

        try {
            addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e){
            Log.e("Magic Keyboard 2", "Error loading prefs from resource: " + e.getClass().getCanonicalName() + " ," + e.getMessage());
            e.printStackTrace();
        }

        // Set background around preference list
        getWindow().findViewById(android.R.id.list).setBackgroundColor(Color.WHITE);
        ((View) getWindow().findViewById(android.R.id.list).getParent()).setBackgroundColor(Color.WHITE);

    	// The listener is registered on the app's preference store, which the slider dialogs also
    	// write to, so their saved values reach the models too.
    	prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

    }


	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    }
 

    @Override
    protected void onStop(){
       super.onStop();
    }


    @Override
    protected void onDestroy() {
      super.onDestroy();
    }


}
