package com.peltatix.magickeyboard2.model;

/**
 * Contains the preference data which affects the voice typing
 */
public class VoicePreferenceData extends AbstractPreferenceData {

    boolean useVoiceTyping = false;
    /**
     * Four voice suggestions apply until a stored "numberVoiceSuggestions" value replaces the
     * default.
     */
    int numberVoiceSuggestions = 4;

    public boolean isUseVoiceTyping() {
        return useVoiceTyping;
    }
    public int getNumberVoiceSuggestions() {
        return numberVoiceSuggestions;
    }
}
