/*
 * Keeps one shared instance of each model for the whole process: the suggestion list, nine
 * preference objects, the auto text entries, the composing text and the dictionaries. Each object
 * is created when this class is first used. No code here reassigns the fields, so each getter
 * always returns that same object, and an observer registered on it by one component sees changes
 * made by any other.
 */
package com.peltatix.magickeyboard2.model;

/**
 * Holds the single instances of the data models (such as user preferences) for the
 * entire duration of the application process.
 * <p>
 * For example, to retrieve the SpecialEffectsPreferenceData:
 * <pre>AppModels.getSpecialEffectsPreferences()</pre>
 * </p>
 */
public class AppModels {

    // MODELS

    // SUGGESTION LIST DATA
    private static SuggestionListData suggestionList = new SuggestionListData();

    /**
     * The holder is the same object on every call; setSuggestions can swap the list inside it, so
     * callers should fetch the list again after a change rather than keep an old one.
     */
    public static SuggestionListData getSuggestionList() {
        return suggestionList;
    }

    // PREFERENCES DATA
    private static AppearancePreferenceData appearancePreferences = new AppearancePreferenceData();
    private static TypingPreferenceData typingPreferences = new TypingPreferenceData();
    private static VoicePreferenceData voicePreferences = new VoicePreferenceData();
    private static SuggestionsPreferenceData suggestionsPreferences = new SuggestionsPreferenceData();
    private static LanguageLayoutPreferenceData languagePreferences = new LanguageLayoutPreferenceData();
    private static EmojiPreferenceData emojiPreferences = new EmojiPreferenceData();
    private static SpecialEffectsPreferenceData specialEffectsPreferences = new SpecialEffectsPreferenceData();
    private static DictionarySizePreferenceData dictionarySizePreferences = new DictionarySizePreferenceData();
    private static PopupKeysPreferenceData popupKeysPreferences = new PopupKeysPreferenceData();

    /**
     * Returns the live object, not a copy, so it can be observed; its key heights keep their field
     * defaults until initialisePreferences and loadPreferences have been run on it.
     */
    public static AppearancePreferenceData getAppearancePreferences() {
        return appearancePreferences;
    }

    public static TypingPreferenceData getTypingPreferences() {
        return typingPreferences;
    }

    public static VoicePreferenceData getVoicePreferences() {
        return voicePreferences;
    }

    public static SuggestionsPreferenceData getSuggestionsPreferences() {
        return suggestionsPreferences;
    }

    public static LanguageLayoutPreferenceData getLanguagePreferences() {
        return languagePreferences;
    }

    public static EmojiPreferenceData getEmojiPreferences() {
        return emojiPreferences;
    }

    public static SpecialEffectsPreferenceData getSpecialEffectsPreferences() {
        return specialEffectsPreferences;
    }

    public static DictionarySizePreferenceData getDictionarySizePreferences(){
        return dictionarySizePreferences;
    }

    public static PopupKeysPreferenceData getPopupKeysPreferences() { return popupKeysPreferences; }

    // AUTOTEXT
    private static AutoTextData autoText = new AutoTextData();

    /**
     * The entries stay empty until loadFromFile succeeds, and canAdd reports false until then, so
     * callers must load before adding or saving.
     */
    public static AutoTextData getAutoText() {
        return autoText;
    }

    // COMPOSING TEXT

    private static ComposingTextData composingText = new ComposingTextData();
    /**
     * The composing text starts as the empty string.
     */
    public static ComposingTextData getComposingText() { return composingText; }


    // DICTIONARIES
    private static DictionaryStore dictionaries = new DictionaryStore();
    /**
     * populate must run before persist saves anything, because persist checks the loaded flag that
     * only populate sets.
     */
    public static DictionaryStore getDictionaries() { return dictionaries; }
}
