/*
 * Holds the typing options, whose field names match preference keys so that the base class's
 * loadPreferences can fill them. autoCorrectAggression is an int, so a stored string such as "13"
 * is parsed by setValue before it is set. Until values are loaded, the fields keep these defaults.
 */
package com.peltatix.magickeyboard2.model;

/**
 * Contains the preference data which affects the typing behaviour
 */
public class TypingPreferenceData extends AbstractPreferenceData {


    boolean autoCorrect = true;
    boolean fullStopOnDoubleSpace = true;
    boolean paddingOnWordCompletion = true;
    boolean paddingOnPunctuation = true;

    int autoCorrectAggression = 13;
    boolean profanityFilter = false;

    // Accessor methods

    public boolean isAutoCorrect() {
        return autoCorrect;
    }

    public boolean isFullStopOnDoubleSpace() {
        return fullStopOnDoubleSpace;
    }

    public boolean isPaddingOnWordCompletion() {
        return paddingOnWordCompletion;
    }

    public boolean isPaddingOnPunctuation() {
        return paddingOnPunctuation;
    }

    public boolean isProfanityFilter() {
        return profanityFilter;
    }


    public int getAutoCorrectAggression() {
        return autoCorrectAggression;
    }

}
