package com.peltatix.magickeyboard2.model;

/**
 * Contains the preference data which affects the suggestion behaviour
 */
public class SuggestionsPreferenceData extends AbstractPreferenceData {

    /**
     * Field names are the preference keys; loadPreferences overwrites these defaults by name.
     */
    boolean suggestionsEnabled = true;
    boolean underlineBestSuggestion = false;
    boolean emboldenBestSuggestion = true;

    /**
     * Counts per orientation. setValue parses string preference values into these int fields.
     */
    int numSuggestionsLandscape = 6;
    int numSuggestionsPortrait = 4;


    /**
     * Are suggestions enabled on candidate region?
     * @return true if suggestions are enabled
     */
    public boolean isSuggestionsEnabled() {
        return suggestionsEnabled;
    }

    /**
     * true if best suggestion is underlined in the candidate bar.
     * @return true if best suggestion is underlined
     */
    public boolean isUnderlineBestSuggestion() {
        return underlineBestSuggestion;
    }

    /**
     * true if best suggestion is bold in the candidate bar.
     * @return true if best suggestion is bold
     */
    public boolean isEmboldenBestSuggestion() {
        return emboldenBestSuggestion;
    }


    /**
     * How many suggestions are shown onscreen (landscape)?
     * @return number of suggestions shown onscreen
     */
    public int getNumSuggestionsLandscape() {
        return numSuggestionsLandscape;
    }

    /**
     * How many suggestions are shown onscreen (portrait)?
     * @return number of suggestions shown onscreen
     */
    public int getNumSuggestionsPortrait() {
        return numSuggestionsPortrait;
    }


}
