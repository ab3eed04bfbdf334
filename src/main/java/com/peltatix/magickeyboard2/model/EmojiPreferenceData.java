/*
 * Holds whether emoji are on and twenty custom smiley strings, filled by field name through the
 * base class's loadPreferences. By default emoji follow DeviceConfig.isJellyBeanOrLater and the
 * smileys are fixed text. storeDefaultEmojiPreference writes that default into the app's shared
 * preferences only when no value is stored yet. getSmiley reads one field by its name through
 * reflection.
 */
package com.peltatix.magickeyboard2.model;

import android.content.SharedPreferences;

import com.peltatix.magickeyboard2.DeviceConfig;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;

/**
 * Contains the preference data which affects the Emoji settings
 */
public class EmojiPreferenceData extends AbstractPreferenceData {

    /**
     * The name matches the preference key emojiEnabled, which is how setValue finds this field.
     */
    boolean emojiEnabled = DeviceConfig.isJellyBeanOrLater;

    // smilies
    private String customSmiley1 = ":-)";
    private String customSmiley2 = ";-)";
    private String customSmiley3 = ":-D";
    private String customSmiley4 = "O:-)";
    private String customSmiley5 = "B-)";
    private String customSmiley6 = ":-(";
    private String customSmiley7 = ":'(";
    private String customSmiley8 = ":-[";
    private String customSmiley9 = ":O";
    private String customSmiley10 = ":-!";
    private String customSmiley11 = ":-*";
    private String customSmiley12 = ":-P";
    private String customSmiley13 = ":-X";
    private String customSmiley14 = ":-$";
    private String customSmiley15 = "=-O";
    private String customSmiley16 = ":-\\";
    private String customSmiley17 = "o_O";
    private String customSmiley18 = "^_^";
    private String customSmiley19 = "(o.o)";
    private String customSmiley20 = "(-.-)";

    /**
     * Set Emoji preference to default value.
     */
    public void storeDefaultEmojiPreference() {
        SharedPreferences sharedPreferences = MagicKeyboardApplication.getInstance().getPreferences();
        // An existing stored choice is left untouched; commit writes the default synchronously.
        if (!sharedPreferences.contains("emojiEnabled")) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("emojiEnabled", DeviceConfig.isJellyBeanOrLater);
            edit.commit();
        }
    }



    /**
     * @return true if Emoji use is enabled
     */
    public boolean isEmojiEnabled() {
        return emojiEnabled;
    }

    /**
     * @return get custom smilies in reverse order
     */
    public String[] getCustomSmiliesReverse() {
        // The order runs from 20 down to 1, so a new smiley field must be added here as well.
        return new String[]{ customSmiley20, customSmiley19, customSmiley18, customSmiley17, customSmiley16, customSmiley15, customSmiley14, customSmiley13, customSmiley12,
                customSmiley11, customSmiley10, customSmiley9, customSmiley8, customSmiley7, customSmiley6, customSmiley5, customSmiley4, customSmiley3,
                customSmiley2, customSmiley1 };
    }

    /**
     * Get value of smiley (only access to private members)
     * @param fieldName the smiley
     * @return the smiley ("" if smiley not found)
     */
    public String getSmiley(String fieldName) {
        String ret = "";
        try {
            // getDeclaredField looks only at this class's own fields, so a missing name gives "".
            // The call is made from inside this class, so private fields can be read without
            // setAccessible. emojiEnabled would come back as "true" or "false".
            ret = this.getClass().getDeclaredField(fieldName).get(this).toString();
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        return ret;
    }

}
