package com.peltatix.magickeyboard2.model;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.peltatix.magickeyboard2.KeyboardTheme;
import com.peltatix.magickeyboard2.ThemeList;
import com.peltatix.magickeyboard2free.R;

import java.util.ArrayList;

/**
 * Contains the preference data which affects the skin.
 */
public class AppearancePreferenceData extends AbstractPreferenceData {

    // Keyboard height
    protected int portraitKeyHeightPct = 9;
    protected int landscapeKeyHeightPct = 11;

    /**
     * The suggestions height is a percentage of the key height, not of the screen; see
     * getSuggestionsHeightPx.
     */
    protected int portraitSuggestionsHeightPct = 80;
    protected int landscapeSuggestionsHeightPct = 90;

    /**
     * Font families have no default and stay null until the matching preference keys are stored
     * and loaded.
     */
    private String keyboardFontFamily;
    private String suggestionsFontFamily;

    //The List of designer themes
    private ArrayList<KeyboardTheme> designerThemes;

    // Position / number of theme selected (+ve=standard themes; 0=first standard theme;
    // -ve=designer theme; -1=first designer theme)
    protected int screenPosition = 0;

    //The currently selected theme
    private KeyboardTheme selectedTheme = new KeyboardTheme();

    /**
     * Read the default key heights from the resources.
     */
    public void initialisePreferences(Resources res) {
        // These resource defaults overwrite the field initialisers. Call this before
        // loadPreferences so that stored values win.
        portraitKeyHeightPct = res.getInteger(R.integer.default_portrait_key_height_pct);
        landscapeKeyHeightPct = res.getInteger(R.integer.default_landscape_key_height_pct);

        ThemeList.scaleThemes(res);
    }

    /**
     * Load the values into this object at startup.
     * @param prefs the object containing shared prefs data
     */
    @Override
    public void loadPreferences(SharedPreferences prefs) {
        // Base class
        for (String key : prefs.getAll().keySet()) {
            // This override does not exclude "lastUpdated", and it ignores setValue's result,
            // because it notifies unconditionally below.
            if (!key.startsWith("_")) {
                // store every key in the preferences storage
                setValue(key, prefs.getAll().get(key));
            }
        }

        // Designer themes
        int numDesignerThemes = prefs.getInt("_numDesignerThemes", 3);
        // The list is reused on reload, so a reference returned earlier by getDesignerThemes still
        // sees the reloaded themes.
        if (designerThemes == null) {
            designerThemes = new ArrayList<KeyboardTheme>(numDesignerThemes);
        } else {
            designerThemes.clear();
        }
        // Designer theme i is read from the prefs under index i. When "_numDesignerThemes" was
        // never stored, 3 themes are built.
        for (int i = 0; i < numDesignerThemes; i++) {
            designerThemes.add(new KeyboardTheme());
            designerThemes.get(i).loadTheme(prefs, i);
        }

        // Active theme
        selectedTheme = retrieveTheme(prefs.getInt("screenPosition", 0), prefs);

        // Observers are always notified here, because the designer list and the selected theme are
        // rebuilt on every load.
        setChanged();
        notifyObservers();
    }

    // Retrieve a theme either from base themes list or designer themes list
    private KeyboardTheme retrieveTheme(int position, SharedPreferences prefs) {
        KeyboardTheme resultTheme;
        // A negative position picks a designer theme only if any exist. Otherwise it falls through
        // and is clamped to standard theme 0.
        if (position < 0 && designerThemes.size() > 0) {
            // select first designer theme by default if out of range
            if (position <= -1 - designerThemes.size()) {
                // Example: with 3 designer themes the valid positions are -1 to -3, so -4 or lower
                // falls back to -1.
                position = -1;
            }
            // Designer themes 1, 2, 3, ... are stored at positions -1, -2, -3, ...
            resultTheme = new KeyboardTheme(designerThemes.get(-1 - position));
        } else {
            // select first standard theme by default if out of range
            if (position >= ThemeList.themes.size()) {
                position = 0;
            }
            if (position < 0) {
                position = 0;
            }
            // store the theme
            resultTheme = new KeyboardTheme(ThemeList.themes.get(position));
        }
        // A new KeyboardTheme built from the list entry is returned, not the list element itself.
        return resultTheme;
    }

    /**
     * Save the selected theme and its screen position in preferences storage.
     */
    public void saveSelectedThemePreference(SharedPreferences.Editor edit) {
        // Save active theme colours
        selectedTheme.writePreferences(edit, null);
        // Save screen position of active theme
        edit.putInt("screenPosition", screenPosition);
        // commit writes synchronously and blocks until the values are stored.
        edit.commit();
    }

    // METHODS FOR GENERATING AN APPROPRIATE VIEW SKIN

    public int getKeyHeightPx(Resources res) {
        return getKeyHeightPx(res, res.getConfiguration().orientation);
    }

    public int getKeyHeightPx(Resources res, int orientation) {
        // This is a percentage of the full display height, using integer division. Example: 9% of
        // 1920 px is 17280 / 100 = 172 px.
        return ((orientation == Configuration.ORIENTATION_PORTRAIT ? portraitKeyHeightPct : landscapeKeyHeightPct) * (res.getDisplayMetrics().heightPixels)) / 100;
    }

    public int getSuggestionsHeightPx(Resources res, int orientation) {
        // Example: a 172 px key at 80% gives 137.6, which is truncated to 137 px.
        return (int) ((float)getKeyHeightPx(res,orientation)*getSuggestionsHeightPct(orientation) / 100);
    }

    public int getKeyHeightPct(Resources res) {
        return res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitKeyHeightPct : landscapeKeyHeightPct;
    }

    public int getKeyHeightPct(int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? portraitKeyHeightPct : landscapeKeyHeightPct;
    }

    public int getSuggestionsHeightPct(int orientation) {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? portraitSuggestionsHeightPct : landscapeSuggestionsHeightPct;
    }

    /**
     * @return the activeTheme
     */
    public KeyboardTheme getActiveTheme() {
        return selectedTheme;
    }

    /**
     * @return the designerThemes
     */
    public ArrayList<KeyboardTheme> getDesignerThemes() {
        // This returns the live list, so changes made by callers affect the model directly.
        return designerThemes;
    }

    /**
     * Save a designer "theme" preference and notify of the update
     * @param pos (0 = first custom theme, 1 = second etc.)
     * @param theme - new theme
     */
    public void setDesignerTheme(int pos, KeyboardTheme theme, SharedPreferences.Editor edit) {
        // pos must already exist in the list, because set does not grow it. The entry is replaced
        // and committed to prefs straight away.
        designerThemes.set(pos, theme);
        saveThemeToPrefs(pos, edit);
        // If this one is currently active, select it:
        if (pos == -1 - this.screenPosition) {
            selectDesignerTheme(edit, pos);
        }
    }

    /**
     * Store a designerTheme in prefs
     * @param pos designerTheme index within designerTheme array
     */
    private void saveThemeToPrefs(int pos, SharedPreferences.Editor edit) {
        // Writes under index pos, the same index loadPreferences uses to read designer theme pos.
        designerThemes.get(pos).writePreferences(edit, pos);
        edit.commit();
    }


    /**
     * Select a designer theme.
     *
     * @param pos is the designer theme position on the screen.
     *
     * <p>Designer themes are stored as -1, -2, -3, ...
     */
    public void selectDesignerTheme(SharedPreferences.Editor edit, int pos) {
        // Designer index 0 maps to screen position -1, and index 2 maps to -3.
        screenPosition = -1 -pos;
        setSelectedTheme(edit, designerThemes.get(pos));
    }

    /**
     * Select a default theme.
     *
     * @param pos is the theme position on the screen.
     */
    public void selectDefaultTheme(SharedPreferences.Editor edit, int pos) {
        // pos must be a valid index into ThemeList.themes.
        screenPosition = pos;
        setSelectedTheme(edit, ThemeList.themes.get(pos));
    }

    // Select the theme
    private void setSelectedTheme(SharedPreferences.Editor edit, KeyboardTheme theme) {
        // The new selection is persisted together with screenPosition before observers are
        // notified.
        selectedTheme = new KeyboardTheme(theme);
        // Save the active theme in prefs storage
        saveSelectedThemePreference(edit);
        setChanged();
        notifyObservers();
    }

    /**
     * Add a new designerTheme to the designer themes list and save it to prefs
     * @param edit prefs editor
     * @param theme designer theme
     */
    public void addDesignerTheme(SharedPreferences.Editor edit, KeyboardTheme theme) {
        // No commit is issued here; the caller must commit the editor to store the theme and the
        // new count.
        designerThemes.add(theme);
        theme.writePreferences(edit, designerThemes.size() - 1);
        edit.putInt("_numDesignerThemes", designerThemes.size());
    }

    /**
     * Remove designerTheme from the list and select another one if required
     * @param edit prefs editor
     * @param position designer theme position
     */
    public void deleteDesignerTheme(SharedPreferences.Editor edit, int position) {
        // Entries after position shift down by one, so each of them is rewritten under its new
        // index.
        designerThemes.remove(position);
        // Save each theme from "position" to prefs
        for (int i = position; i < designerThemes.size(); i++) {
            saveThemeToPrefs(i, edit);
        }
        // Stored values under the old last index stay in prefs. Only the count shrinks, so loading
        // no longer reads them.
        edit.putInt("_numDesignerThemes", designerThemes.size());

        // Check if another theme needs to be selected
        if (this.screenPosition < 0) {
            if (designerThemes.size() == 0) {
                // If the deleted theme was the last designer theme and one was selected, selection
                // falls back to standard theme 0.
                selectDefaultTheme(edit, 0);
            } else {
                int index = -1 - this.screenPosition;
                // if the selected theme was at or after the deleted position, move it back by one
                // (unless it is already the first designer theme)
                if (index >= position && index > 0) { index--; }
                // Example: with index 2 selected (screen -3), deleting index 1 moves the selection
                // to index 1 (screen -2).
                selectDesignerTheme(edit, index);
            }
        }
    }

    /**
     * Returns the currently selected theme position.
     * If screenPosition points to an invalid theme position, it is reset first.
     */
    public final int getSelectedThemePosition() {
        // This getter may rewrite screenPosition, but it neither persists nor notifies. Example:
        // with 2 designer themes, -3 becomes -1.
        if (this.screenPosition <= -1 - this.designerThemes.size()) {
            // if negative and out of range, activate the first custom theme (position == -1)
            this.screenPosition = -1;
        } else if (this.screenPosition >= ThemeList.themes.size()) {
            // if positive (default theme) and and out of range, activate the first default theme (position == 0)
            this.screenPosition = 0;
        }
        return this.screenPosition;
    }

    public String getKeyboardFontFamily() {
        return this.keyboardFontFamily;
    }

    public String getSuggestionsFontFamily() {
        return this.suggestionsFontFamily;
    }
}
