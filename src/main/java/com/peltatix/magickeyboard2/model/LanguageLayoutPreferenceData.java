package com.peltatix.magickeyboard2.model;

import android.content.res.Resources;

import com.peltatix.magickeyboard2.KeyboardLocales;

/**
 * Contains the preference data which affects the language settings
 */
public class LanguageLayoutPreferenceData extends AbstractPreferenceData {

    /**
     * "auto" picks the locale's default layout. Any other value is used as the layout resource
     * name, except for Russian and Hebrew locales.
     */
    String preferredKeyboardLayout = "auto";
    /* Keyboard locale codes look like this:
     * <language code>_<country code>
     * e.g. en_US, en_GB....
     */

    boolean numbersRow = false;
    boolean arrowsRow = false;
    boolean newlineKey = false;
    /**
     * An empty value means no locale is set; setLocaleCodeTemporarily only fills it in that state.
     */
    String localeCode = "";

    public void setLocaleCodeTemporarily(String localeCode) {
        // Sets the code only when none is set yet, and does not notify observers, unlike
        // setLocaleCode.
        if (localeCode != null && (this.localeCode == null || this.localeCode.equals(""))) {
            this.localeCode = localeCode;
        }
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
        setChanged();
        notifyObservers();
    }

    public String getLocaleCode() {
        return localeCode;
    }


    /**
     * Is the numbers row shown on the keyboard?
     * @return true if the numbers row is shown
     */
    public boolean isNumbersRow() {
        return numbersRow;
    }

    /**
     * Is the arrows row shown on the keyboard?
     * @return true if the arrows row is shown
     */
    public boolean isArrowsRow() {
        return arrowsRow;
    }


    /**
     * Is the enter key shown on a new line in the keyboard?
     * @return true if the enter key is shown on a new line
     */
    public boolean isNewlineKey() {
        return newlineKey;
    }

    public int findKeyboardLayoutId(Resources res, String packageName) {
        String layoutName = calculateBestLayout();
        // Resources.getIdentifier returns 0 when no XML resource with this name exists in the
        // package.
        return res.getIdentifier(layoutName, "xml", packageName);
    }

    // Choose the layout which best matches this locale
    private String calculateBestLayout() {
        // Example: "auto" with "ru_RU" takes the layout from KeyboardLocales, while a user-chosen
        // layout with "ru_RU" still gives "jcuken".
        if ("auto".equals(preferredKeyboardLayout)) {
            // always select the default layout for the particular locale in Auto mode
            String result = "qwerty";
            if (localeCode != null && !localeCode.equals("")) {
                result = KeyboardLocales.findLayout(localeCode).layoutName;
            } else {
                // it's a problem if the locale is not set, so we select qwerty and go on
            }
            return result;
        } else if ("ru_RU".equals(localeCode)) {
            // always use jcuken for Russian
            return "jcuken";
        } else if ("he_IL".equals(localeCode)) {
            // always use hebrew for Hebrew
            return "hebrew";
        } else if (preferredKeyboardLayout != null) {
            // return preferred layout, as selected by the user
            return preferredKeyboardLayout;
        }
        // if preferredKeyboardLayout is not set, return "qwerty" and go on
        return "qwerty";
    }
}
