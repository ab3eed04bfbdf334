package com.peltatix.magickeyboard2.model;

/**
 * Contains the preference data which affects the dictionary size
 */
public class DictionarySizePreferenceData  extends AbstractPreferenceData {

    /**
     * Replaced by a stored "dictionarySize" value on load; 0 until one exists.
     */
    int dictionarySize = 0;

    public int getDictionarySize() {
        return dictionarySize;
    }
}
