package com.peltatix.magickeyboard2.model;

/**
 * Contains the preference data which affects the popup keys and long presses behaviour
 */
public class PopupKeysPreferenceData extends AbstractPreferenceData {

    /**
     * Field names are the preference keys; loadPreferences overwrites these defaults by name.
     */
    private boolean keyPreviewEnabled = true;

    private boolean longPressAccentsEnabled = true;
    private boolean longPressSymbolsEnabled = true;
    private boolean longPressCharsDisplayed = true;
    private boolean longPressAccentsFirst = false;


    private boolean invertKeyColours = true;

    /**
     * Milliseconds. Because the field is an int, setValue also accepts a numeric string preference
     * for it.
     */
    private int longPressDelayMs = 300;

    /**
     * True if key previews are shown on the keyboard.
     * @return key preview status
     */
    public boolean isKeyPreviewEnabled() {
        return keyPreviewEnabled;
    }

    /**
     * Are long press accents enabled?
     * @return true if long press accents are enabled
     */
    public boolean isLongPressAccentsEnabled() {
        return longPressAccentsEnabled;
    }

    /**
     * Are long press symbols enabled?
     * @return true if long press symbols are enabled
     */

    public boolean isLongPressSymbolsEnabled() {
        return longPressSymbolsEnabled;
    }

    /**
     * Are the long press chars displayed on the keys?
     * @return true if long press chars are displayed
     */
    public boolean isLongPressCharsDisplayed() {
        return longPressCharsDisplayed;
    }

    /**
     * How long must a user hold a key before we interpret this as a long key press.
     * @return Delay in MS
     */
    public int getLongPressDelayMs() {
        return longPressDelayMs;
    }

    /**
     * Are the key colours inverted?
     * @return true if the key colours are inverted
     */
    public boolean isInvertKeyColours() {
        return invertKeyColours;
    }


    /**
     * Is the long press chars list shown with accented chars first?
     * @return true if accented chars are shown first
     */
    public boolean isLongPressAccentsFirst() {
        return longPressAccentsFirst;
    }


    /**
     * Are long press keys enabled?
     * @return true if long press keys are enabled
     */
    public boolean isLongPressEnabled() {
        // Long press counts as enabled if either accents or symbols are on. The display and
        // ordering flags do not affect this result.
        return isLongPressAccentsEnabled() || isLongPressSymbolsEnabled();
    }


}
