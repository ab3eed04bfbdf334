/*
 * Implements an Android soft keyboard service that turns key presses into text edits in whatever
 * field has focus. Key and text events from the keyboard view go through onKey and onText into a
 * KeyboardHandler queue, so handleKeyCode and commitSequence run in the order they were posted.
 * Letters build up a composing word together with their touch points, and separators commit that
 * word, possibly replaced by the top suggestion. Suggestions are rebuilt from the text around the
 * cursor, published to a shared suggestion list and picked back through pickSuggestion.
 * onStartInput sorts each field into modes that gate all of this, and preference models in
 * AppModels are observed from construction until onDestroy.
 */
package com.peltatix.magickeyboard2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltatix.dictionary.Candidate;
import com.peltatix.dictionary.DictionaryWord;
import com.peltatix.dictionary.SuggestionBuilder;
import com.peltatix.dictionary.TextUtil;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.model.AppearancePreferenceData;
import com.peltatix.magickeyboard2.model.EmojiPreferenceData;
import com.peltatix.magickeyboard2.model.LanguageLayoutPreferenceData;
import com.peltatix.magickeyboard2.model.PopupKeysPreferenceData;
import com.peltatix.magickeyboard2.model.SpecialEffectsPreferenceData;
import com.peltatix.magickeyboard2.model.SuggestionsPreferenceData;
import com.peltatix.magickeyboard2.model.TypingPreferenceData;
import com.peltatix.magickeyboard2.preferences.PreferencesActivity;
import com.peltatix.magickeyboard2free.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the keyboard view's KeyboardActionListener, which delivers key codes and text, and as an
 * Observer of the preference models, whose changes arrive through update().
 */
public class KeyboardInputService extends InputMethodService implements KeyboardActionListener, Observer {

    /**
     * Set in onStartInput, and true only for ordinary text fields. When true, letters collect into
     * composing text and suggestions and learning run; when false, each character is committed at
     * once.
     */
    private boolean textInputMode;
    /**
     * Holds the word the user typed before autocorrect replaced it at a separator.
     * updateSuggestions offers it again right after a backspace. Two backspaces in a row, or a
     * typed letter, clear it.
     */
    private String originalWord = null;
    /**
     * Cached editor text on each side of the cursor, at most 200 characters each, refreshed by
     * updateTextContext and blanked by learnTypedWord and by a non-restarting onStartInput.
     */
    private String textBeforeCursor = "";
    private String textAfterCursor = "";
    // currently entered characters
    private StringBuilder composingText = new StringBuilder();
    /**
     * Parallel to composingText: appendCharacter adds one X and one Y per character,
     * handleBackspace removes the last pair, and every commit clears both lists. buildSuggestions
     * passes them to letterKeyboard.getProbabilities.
     */
    private List<Integer> touchXs = new ArrayList<>();
    private List<Integer> touchYs = new ArrayList<>();

    /**
     * Per-field permission from onStartInput. Autocorrect happens only when this and the user
     * preference autoCorrect are both true.
     */
    private boolean autoCorrectAllowed;
    private boolean autoCapitalize;
    private boolean autoCorrect = true;
    /**
     * True when the editor supplies its own completions: onDisplayCompletions shows them, and
     * pickSuggestion commits the chosen one through commitCompletion instead of as typed text.
     */
    private boolean completionsMode;

    //preferences
    private boolean suggestionsEnabled = true;
    /**
     * Starting value until rebuildKeyboards reads the emoji preference. handleShift toggles
     * between the emoji and smiley keyboards only while this is true.
     */
    private boolean emojiEnabled = DeviceConfig.isJellyBeanOrLater;
    private boolean paddingOnWordCompletion = true;
    private boolean paddingOnPunctuation = true;
    private boolean fullStopOnDoubleSpace = true;

    // views
    private SuggestionsView suggestionsView;
    private CustomKeyboardView keyboardView;

    // sound playback
    private SoundPool soundPool;
    /**
     * Plays key sounds off the calling thread. playKeyFeedback posts it messages carrying a sound
     * id and a volume percentage.
     */
    private SoundThread soundThread;
    private String soundType;
    private int letterSoundId;
    private int spacebarSoundId;
    private int punctuationSoundId;
    private int backspaceSoundId;
    /**
     * Preference value divided by 10, or 0 while the ringer is silent. Zero suppresses every key
     * sound.
     */
    private float soundVolume;
    private boolean soundsMuted;

    // keyboard
    private Keyboard letterKeyboard;
    private Keyboard numberKeyboard;
    private Keyboard symbolKeyboard;
    private Keyboard smileyKeyboard;
    private Keyboard emojiKeyboard;
    /**
     * Points at one of the five keyboards built by rebuildKeyboards. handleKeyCode, handleShift
     * and onStartInput switch it, and onFinishInput resets it to the letter keyboard.
     */
    private Keyboard currentKeyboard;
    /**
     * Last selection reported by onUpdateSelection. commitWordText adds an automatic space only
     * while these two are equal, meaning nothing is selected.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Packed shift/alt state kept by MetaKeyKeyListener across hardware key down, key up and after
     * each keypress.
     */
    private long metaState; //the state of the meta keys
    /**
     * Last key code handled. It feeds TextUtil.isWordEdge, double-backspace detection and the
     * no-learning-after-backspace rule in updateTextContext. It is set to ' ' whenever a space is
     * inserted automatically, so the next key sees a space before it.
     */
    private int previousKeyCode;

    // message handling and vibration
    private KeyboardHandler handler;
    private Vibrator vibrator;
    private long keyVibrationDuration;
    /**
     * Time of the last raw commit. handleCharacter compares it with the current time to detect a
     * double space; pickSuggestion pushes it 1200 ms into the future to widen that window.
     */
    private long lastCommitTime;

    // voice recognition
    private com.google.android.voiceime.VoiceRecognitionTrigger voiceInput;
    private int lastWidth;

    // machine learning
    private boolean learnWordsEnabled;

    private FirebaseAnalytics analytics;

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Key heights above 10 percent leave the choice to the framework; smaller keys never allow
        // fullscreen mode.
        if (AppModels.getAppearancePreferences().getKeyHeightPct(getResources()) > 10) {
            return super.onEvaluateFullscreenMode();
        } else {
            return false;
        }
    }

    /**
     * Runs before onCreate. The handler is created here, bound to the looper of the constructing
     * thread, so every queued key, sequence and refresh message is processed there. The eight
     * models registered here are the same eight that onDestroy unregisters.
     */
    public KeyboardInputService() {
        keyVibrationDuration = AppModels.getSpecialEffectsPreferences().getKeyVibrationDurationMs();
        this.handler = new KeyboardHandler(this);

        AppModels.getSuggestionsPreferences().addObserver(this);
        AppModels.getTypingPreferences().addObserver(this);
        AppModels.getAppearancePreferences().addObserver(this);
        AppModels.getLanguagePreferences().addObserver(this);
        AppModels.getEmojiPreferences().addObserver(this);
        AppModels.getComposingText().addObserver(this);
        AppModels.getSpecialEffectsPreferences().addObserver(this);
        AppModels.getPopupKeysPreferences().addObserver(this);
    }

    /**
     * Observers are removed first, so no preference change can rebuild keyboards while teardown is
     * under way.
     */
    @Override
    public void onDestroy() {

        analytics = null;

        AppModels.getSuggestionsPreferences().deleteObserver(this);
        AppModels.getTypingPreferences().deleteObserver(this);
        AppModels.getAppearancePreferences().deleteObserver(this);
        AppModels.getLanguagePreferences().deleteObserver(this);
        AppModels.getEmojiPreferences().deleteObserver(this);
        AppModels.getComposingText().deleteObserver(this);
        AppModels.getSpecialEffectsPreferences().deleteObserver(this);
        AppModels.getPopupKeysPreferences().deleteObserver(this);

        // Finishes the input still started, which needs the keyboards and views released below.
        super.onDestroy();

        // Release failures are ignored, and the field is nulled in finally either way.
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (Exception e) {
            } finally {
                soundPool = null;
            }
        }
        // Stops the playback thread that was handed this pool in initSounds.
        if (soundThread != null) {
            soundThread.quit();
        }

        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
            } finally {
                vibrator = null;
            }
        }

        if (keyboardView != null) {
            keyboardView.release();
            keyboardView = null;
        }

        if (suggestionsView != null) {
            suggestionsView.clearBackground();
            suggestionsView = null;
        }

        composingText.setLength(0);
        currentKeyboard = null;

        letterKeyboard = null;
        numberKeyboard = null;
        symbolKeyboard = null;
        smileyKeyboard = null;

        // Drops any queued key or suggestion messages, whose handling would otherwise reach the
        // fields just released.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate() {
        // Analytics, then typing and suggestion preferences, then sound and vibration. Keyboards
        // are built later, in onInitializeInterface.
        super.onCreate();

        initAnalytics();

        loadTypingPreferences();
        loadSuggestionsPreference();
        initFeedback();

        voiceInput = new com.google.android.voiceime.VoiceRecognitionTrigger(this);
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onInitializeInterface() {
        ((MagicKeyboardApplication) getApplication()).getNgrams().refresh();

        // Rebuild the keyboards only when the available width changed.
        if (letterKeyboard != null) {
            int width = getMaxWidth();
            if (width == lastWidth) {
                return;
            }

            lastWidth = width;
        }

        rebuildKeyboards();
    }

    private void initFeedback() {
        // Also reached from update() when special-effects preferences change, so volume, sounds
        // and vibration length are reloaded together.
        initSoundVolume();
        initSounds();

        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        this.keyVibrationDuration = AppModels.getSpecialEffectsPreferences().getKeyVibrationDurationMs();
    }

    private void rebuildKeyboards() {
        // Builds all five keyboards from the current language, popup-key and appearance
        // preferences, then makes the letter keyboard current. update() calls this for language,
        // emoji, appearance and popup-key changes, so any composing state tied to the old keyboard
        // objects is dropped.
        int keyboardId = AppModels.getLanguagePreferences().findKeyboardLayoutId(getResources(), getPackageName());
        int preferredHeight = AppModels.getAppearancePreferences().getKeyHeightPx(getResources());

        LanguageLayoutPreferenceData languageLayoutSettings = AppModels.getLanguagePreferences();
        PopupKeysPreferenceData popupKeysPreferenceData = AppModels.getPopupKeysPreferences();
        // The accent layout follows the n-gram locale, not the language preference directly.
        Accents accent = KeyboardLocales.findLayout(MagicKeyboardApplication.getInstance().getNgrams().getLocale());
        int suggestionsHeight = getSuggestionsHeight();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        letterKeyboard = new Keyboard(this, keyboardId, 0, accent, Keyboard.KeyboardMode.Letters, popupKeysPreferenceData, languageLayoutSettings, preferredHeight, suggestionsHeight, 0, screenWidth);
        numberKeyboard = new Keyboard(this, R.xml.numbers, 0, accent, Keyboard.KeyboardMode.Numbers, popupKeysPreferenceData, languageLayoutSettings, preferredHeight, suggestionsHeight, 0, screenWidth);
        // Either extra row, arrows or numbers, selects the symbols layout that has room for it.
        if (languageLayoutSettings.isArrowsRow() || languageLayoutSettings.isNumbersRow()) {
            symbolKeyboard = new Keyboard(this, R.xml.symbols_extra_row, 0, accent, Keyboard.KeyboardMode.Symbols, popupKeysPreferenceData, languageLayoutSettings, preferredHeight, suggestionsHeight, 0, screenWidth);
        } else {
            symbolKeyboard = new Keyboard(this, R.xml.symbols, 0, accent, Keyboard.KeyboardMode.Symbols, popupKeysPreferenceData, languageLayoutSettings, preferredHeight, suggestionsHeight, 0, screenWidth);
        }
        smileyKeyboard = new Keyboard(this, R.xml.smilies, 0, accent, Keyboard.KeyboardMode.Smilies, popupKeysPreferenceData, languageLayoutSettings, preferredHeight, suggestionsHeight, 0, screenWidth);
        emojiKeyboard = new Keyboard(this, R.xml.emoji,0, accent,  Keyboard.KeyboardMode.Emoji, popupKeysPreferenceData, languageLayoutSettings, preferredHeight, suggestionsHeight, 0, screenWidth);
        // Read here, because rebuildKeyboards is the path taken when the emoji preference changes.
        emojiEnabled = AppModels.getEmojiPreferences().isEmojiEnabled();
        updateFullscreenMode();
        if (suggestionsView != null) {
            suggestionsView.setHeightAndTheme(getSuggestionsHeight(), AppModels.getAppearancePreferences().getActiveTheme());
        }
        if (keyboardView != null) {
            keyboardView.setKeyboard(letterKeyboard);
            // Requested key width is a tenth of the screen width, for example 108 px on a 1080 px
            // wide display.
            int requestedKeyWidth = getResources().getDisplayMetrics().widthPixels / 10;
            keyboardView.applyThemeWithSize(AppModels.getAppearancePreferences().getKeyHeightPx(getResources()), requestedKeyWidth, AppModels.getAppearancePreferences().getActiveTheme());
        }
        currentKeyboard = letterKeyboard;

        // Runs after the keyboards exist, so the dictionary index is widened with the proximity
        // map belonging to the freshly built layout.
        MagicKeyboardApplication.getInstance().getNgrams().getDictionary().expandIndex(Keyboard.getProximityMap());
    }

    @Override
    public View onCreateInputView() {
        // Both children fill the width and size their height to content. The result is a vertical
        // stack with the suggestion strip above the keys.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The framework may ask for a new input view more than once, so the previous views are
        // released before new ones are inflated.
        if (suggestionsView != null) {
            suggestionsView.clearBackground();
            suggestionsView = null;
        }

        suggestionsView = new SuggestionsView(this, null);
        suggestionsView.setup(getSuggestionsHeight(), AppModels.getAppearancePreferences().getActiveTheme(), true);
        suggestionsView.setLayoutParams(params);
        // Follows only the user preference here; onStartInput later hides the strip for fields
        // outside text or autocorrect mode.
        suggestionsView.setVisibility(suggestionsEnabled ? View.VISIBLE : View.GONE);
        suggestionsView.invalidate();

        if (keyboardView != null) {
            keyboardView.release();
            keyboardView = null;
        }
        keyboardView = (CustomKeyboardView) getLayoutInflater().inflate(R.layout.input, null);

        keyboardView.setup(true, true, true, this, AppModels.getAppearancePreferences().getKeyHeightPx(getResources()), getResources().getDisplayMetrics().widthPixels / 10,
                AppModels.getAppearancePreferences().getActiveTheme(), onEvaluateFullscreenMode());
        keyboardView.setKeyboard(letterKeyboard);
        keyboardView.setLayoutParams(params);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(suggestionsView);
        linearLayout.addView(keyboardView);
        linearLayout.requestLayout();

        return linearLayout;
    }

    private int getSuggestionsHeight() {
        return AppModels.getAppearancePreferences().getSuggestionsHeightPx(getResources(), getResources().getConfiguration().orientation);
    }

    @Override
    public View onCreateCandidatesView() {
        return null;
    }

    // This is called when the user is planning to type some text.
    @Override
    public void onStartInputView(final EditorInfo attribute, boolean restarting) {
        // Without any dictionary installed, the keyboard hides itself and opens the install
        // screen. A new task flag is required because the activity is started from a service.
        if (!MagicKeyboardApplication.getInstance().getNgrams().hasAnyDictionary()){
            requestHideSelf(0);
            Intent installIntent = new Intent(getApplicationContext(), InstallActivity.class);
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
        }

        if (keyboardView != null) {
            // Shows the keyboard that onStartInput chose for this field.
            keyboardView.setKeyboard(currentKeyboard);
            keyboardView.clearWindowOffset();
            keyboardView.reset();
        }

        updateShiftState();
        requestSuggestionRefresh();

        // Reads the new field's text, since the cached context still holds the previous field's.
        // Learning is enabled only in text input mode when the field is empty on both sides.
        if (textInputMode && getTextBeforeCursor().equals("") && getTextAfterCursor().equals("")) {
            learnWordsEnabled = true;
        } else {
            learnWordsEnabled = false;
        }
    }

    @Override
    public void onStartInput(final EditorInfo attribute, boolean restarting) {
        // 'restarting' is true if input resumes to the same view as before.

        ((MagicKeyboardApplication) getApplication()).getNgrams().refresh();

        // Composing text saved in the shared model, outside this service, is committed into the
        // new field with a trailing space and then cleared, so it is not lost across fields.
        String composingPersistedText = AppModels.getComposingText().getComposingText();
        if (composingPersistedText != null && composingPersistedText.length() > 0) {
            commitWordText(composingPersistedText, true, false, false);
            AppModels.getComposingText().clearComposingText();
        }

        if (composingText != null) {
            composingText.setLength(0);
        } else {
            composingText = new StringBuilder("");
        }
        touchXs.clear();
        touchYs.clear();

        requestSuggestionRefresh();

        // Don't keep meta keys (shift, alt, fn, etc) or the previous field's text context for a new
        // input.
        if (!restarting) {
            metaState = 0;
            textBeforeCursor = "";
            textAfterCursor = "";
        }

        // Variation and flag bits are separated from the class bits so the text branch can test
        // them one by one.
        int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
        int flags = attribute.inputType & InputType.TYPE_MASK_FLAGS;

        // These flag-based defaults hold for the number, phone and default branches. The text
        // branch overwrites them.
        autoCapitalize = ((flags & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) > 0)
                || ((flags & InputType.TYPE_TEXT_FLAG_CAP_WORDS) > 0);
        autoCorrectAllowed = ((flags & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) > 0);

        // Initialise text input mode.
        textInputMode = false;
        completionsMode = false;
        // Picks the keyboard and feature flags from the field class. For example, an email field
        // is TEXT class with the email variation, so it gets the letter keyboard with
        // textInputMode, autocorrect and capitalisation all off.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                // Numbers and dates use the numbers keyboard, with no extra features.
                currentKeyboard = numberKeyboard;
                currentKeyboard.setShifted(false);
                break;

            case InputType.TYPE_CLASS_PHONE:
                currentKeyboard = numberKeyboard;
                currentKeyboard.setShifted(false);
                break;

            case InputType.TYPE_CLASS_TEXT:
                currentKeyboard = letterKeyboard;
                textInputMode = true;
                autoCorrectAllowed = true;
                // AutoCapitalize
                autoCapitalize = true;

                // We are now going to initialise fields related to the type of the field

                // Password input gets no extra features.
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                    textInputMode = false;
                    autoCorrectAllowed = false;
                    autoCapitalize = false;
                }

                if ((flags & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) {
                    textInputMode = false;
                    autoCorrectAllowed = false;
                    autoCapitalize = false;
                }

                // Web edit fields follow the flags of the field.
                if (variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT) {
                    textInputMode = true;
                    autoCorrectAllowed = ((flags & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) > 0);
                    autoCapitalize = ((flags & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) > 0)
                            || ((flags & InputType.TYPE_TEXT_FLAG_CAP_WORDS) > 0);
                }

                // No extra features in these types of input.
                if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_URI
                        || variation == InputType.TYPE_TEXT_VARIATION_FILTER
                        || variation == InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS) {
                    textInputMode = false;
                    autoCorrectAllowed = false;
                    autoCapitalize = false;
                }

                // The editor provides its own completions.
                if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                    if (attribute.packageName == null || !attribute.packageName.startsWith("jp.naver.line")) { //Exclude list
                        textInputMode = false;
                        autoCorrectAllowed = false;
                        autoCapitalize = false;
                        completionsMode = true;
                    }
                }
                break;
            default:
                // For all unknown input types, default to the alphabetic keyboard without any
                // special features.
                currentKeyboard = letterKeyboard;
        }

        // The strip stays visible whenever either text mode or autocorrect applies, and
        // suggestions are enabled.
        if (suggestionsView != null) {
            if (suggestionsEnabled && (textInputMode || autoCorrectAllowed))
                suggestionsView.setVisibility(View.VISIBLE);
            else
                suggestionsView.setVisibility(View.GONE);
        }

        // Shift is evaluated only after the keyboard choice, since updateShiftState acts only on
        // letter keyboards.
        updateShiftState();
        // The Enter label follows the field's IME action options.
        currentKeyboard.setEnterKeyLabel(getResources(), attribute.imeOptions);
        if (keyboardView != null)
            keyboardView.invalidateKey(10); // Enter key position.
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        learnTypedWord(textBeforeCursor);

        // Saves the learned phrases off the main thread.
        new SaveDictionariesTask().execute(null, null, null);
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onFinishInput() {
        // Clears composing state and touch points. The suggestion refresh rereads the cursor
        // context, and the next field starts on the letter keyboard.
        super.onFinishInput();

        composingText.setLength(0);
        touchXs.clear();
        touchYs.clear();

        updateSuggestions(false, true);

        currentKeyboard = letterKeyboard;
        if (keyboardView != null) {
            keyboardView.reset();
        }
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd, int candidatesStart,
                                  int candidatesEnd) {
        // Stored before any branch, so commitWordText sees the current selection.
        selectionStart = newSelStart;
        selectionEnd = newSelEnd;

        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        if (newSelEnd > newSelStart) { //Meaning start of selection region
            commitComposingText();
            requestSuggestionRefresh();
        } else if (oldSelEnd == newSelEnd) {
            //no text selected => character inserted or deleted
            //do nothing => suggestion updates handled by character processing
        } else if (newSelStart < oldSelStart - 1) {
            //supposing user tapped the screen on a different place
            commitComposingText();
            requestSuggestionRefresh();
        } else if (newSelStart > oldSelStart + 2) {
            commitComposingText();
            requestSuggestionRefresh();
        } else {
            //assuming user moved the cursor
            requestSuggestionRefresh();
        }
    }

    private void commitComposingText() {
        // Ends the composing region, keeping its text in the editor as it stands, and empties the
        // local buffer and touch lists. It does nothing without a connection or composing text.
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            if (composingText.length() > 0) {
                connection.finishComposingText();
                composingText.setLength(0);
                touchXs.clear();
                touchYs.clear();
            }
        }
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        if (completionsMode) {
            if (completions == null) {
                showSuggestions(new ArrayList<Candidate>(), false);
            } else {
                List<Candidate> words = new ArrayList<>();
                for (int i = 0; i < completions.length; i++) {
                    CompletionInfo ci = completions[i];
                    if (ci != null) {
                        if (ci.getText() != null && ci.getText().length() > 0) {
                            words.add(new Candidate(ci.getText().toString(), false));
                        }
                    }
                }
                showSuggestions(words, false);
            }
        }
    }

    private boolean handleUnicodeKey(int keyCode, KeyEvent event) {
        // handle unicode chars (such as arrows or special keys)
        metaState = MetaKeyKeyListener.handleKeyDown(metaState, keyCode, event);
        int charKey = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(metaState));
        metaState = MetaKeyKeyListener.adjustMetaAfterKeypress(metaState);
        InputConnection ic = getCurrentInputConnection();
        if (charKey != 0 && ic != null) {
            if ((charKey & KeyCharacterMap.COMBINING_ACCENT) != 0) {
                charKey = charKey & KeyCharacterMap.COMBINING_ACCENT_MASK;
            }
            onKey(charKey, 0, 0, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onAction(int actionCode) {
        // Sends a matching down/up pair, so the editor sees a complete keypress of the given key
        // code.
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, actionCode));
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, actionCode));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open popup keyboard first, on the first press only. Enter is always left
        // to the editor. Delete is taken over only while a word is composing; otherwise the editor
        // deletes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // keep track of repetitions (fire only on key down)
                if (event.getRepeatCount() == 0 && keyboardView != null) {
                    // close popup keyboard first
                    if (keyboardView.closePopupKeyboard()) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                // Let the underlying text editor always handle these.
                return false;
            case KeyEvent.KEYCODE_DEL:
                if (composingText.length() > 0) {
                    // delete key
                    onKey(-4, 0, 0, 0);
                    return true;
                }
                break;
            default:
                if (textInputMode) {
                    if (handleUnicodeKey(keyCode, event)) {
                        return true;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releases tracked shift/alt only in text mode, matching where handleUnicodeKey tracks key
        // downs.
        if (textInputMode) {
            metaState = MetaKeyKeyListener.handleKeyUp(metaState, keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    //evaluate the need of initial capitalisation

    private void updateShiftState() {
        if (keyboardView != null && currentKeyboard.getLetters()) {
            boolean initialCapitalisation = false;
            if (textAfterCursor != null && textBeforeCursor.length() != 0) {
                initialCapitalisation = textInputMode && TextUtil.isCapitalized(textBeforeCursor);
            } else {
                initialCapitalisation = autoCapitalize;
            }
            keyboardView.setShifted(currentKeyboard.getModified() || initialCapitalisation);
        }
    }

    @Override
    public void onSpecialKey(int primaryCode) {
        suggestionsView.setPopupKeyboardOnScreen(true);
        suggestionsView.invalidate();
    }

    @Override
    public void onText(CharSequence text) {
        // Queued rather than committed at once, so a text sequence lands in order relative to
        // pending key messages.
        Message message = new Message();
        message.what = KeyboardHandler.MSG_COMMIT_SEQUENCE;
        message.obj = text;
        handler.sendMessage(message);
    }

    private void commitSequence(CharSequence text) {
        // Runs as one batch edit. Any composing word is first committed exactly as typed, without
        // autocorrect or padding, and the sequence follows it.
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            connection.beginBatchEdit();

            // Commit the old composing word first.
            if (composingText.length() > 0) {
                commitWordText(composingText.toString(), false, false, false);
            }

            commitRawText(text, 1);
            connection.endBatchEdit();
            updateShiftState();
        }
    }

    @Override
    public void onKey(int keyCode, int shiftedKeyCode, int x, int y) {
        // Packs both the primary and shifted codes with the touch point. handleKeyCode chooses
        // between the two codes when the message is handled.
        Message message = new Message();
        message.what = KeyboardHandler.MSG_KEY;
        message.obj = new Integer[]{keyCode, shiftedKeyCode};
        message.arg1 = x;
        message.arg2 = y;
        handler.sendMessage(message);
    }

    //playing sound on key press

    @Override
    public void onKeyCode(int keyCode) {
        // Enter and space share the spacebar sound and the longer vibration. Backspace (-4) has
        // its own sound. Other codes of zero or below produce no feedback.
        if (keyCode == -4) {
            playKeyFeedback(backspaceSoundId, false);
        } else if (keyCode > 0) {
            if (keyCode == '\n') {
                playKeyFeedback(spacebarSoundId, true);
            } else if (TextUtil.isSpace(keyCode)) {
                playKeyFeedback(spacebarSoundId, true);
            } else if (TextUtil.isWordSeparator(keyCode)) {
                playKeyFeedback(punctuationSoundId, false);
            } else {
                playKeyFeedback(letterSoundId, false);
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void handleKeyCode(int primaryCode, int keyCode, int touchX, int touchY) {
        // Use the shifted key code only while the keyboard is shifted.
        if (!currentKeyboard.getShifted() || keyCode <= 0) {
            keyCode = primaryCode;
        }
        // Word-edge detection needs the previous code, so it runs before previousKeyCode is
        // overwritten.
        boolean separator = TextUtil.isWordEdge(keyCode, this.previousKeyCode);
        if (this.previousKeyCode == -4 && keyCode == -4) {
            originalWord = null;
        }
        this.previousKeyCode = keyCode;
        // A newline key sends an Enter keypress, which lets the editor run its action. A
        // carriage-return key inserts a literal newline instead. Both first commit the composing
        // word as it stands.
        if (keyCode == '\n') {
            commitComposingText();
            onAction(KeyEvent.KEYCODE_ENTER);
        } else if (keyCode == '\r') {
            commitComposingText();
            commitRawText("\n", 1);
        } else if (TextUtil.isSpace(keyCode) || (separator && !composingText.toString().contains("@"))) {
            //word separated
            handleCharacter(keyCode);
        } else {
            if (keyCode < 0) { //special key
                if (keyCode == -4) {
                    handleBackspace();
                } else if (keyCode == -1) {
                    handleShift();
                } else if (keyCode == -3) {
                    hideKeyboard();
                } else if (keyCode == -100) {
                    // settings
                    hideKeyboard();
                    Intent i = new Intent(getApplicationContext(), PreferencesActivity.class);
                    // The clear-task flag is only available from Honeycomb on, so older versions
                    // get only the new-task and reset flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                    startActivity(i);
                } else if (keyCode == -99) {
                    // voice input, falling back to the standalone voice recognition activity
                    try {
	                    // Inline voice typing is used when the preference is on and the voice
	                    // recognition trigger reports it installed. Otherwise a standalone
	                    // recognition activity opens over a hidden keyboard. Any failure is logged
	                    // and otherwise ignored.
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && AppModels.getVoicePreferences().isUseVoiceTyping() && voiceInput != null && voiceInput.isInstalled()) {
	                        voiceInput.startVoiceRecognition();
	                    }
	                    else {
	                    	Intent i = new Intent(getApplicationContext(), VoiceRecognitionActivity.class);
	                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                        hideKeyboard();
	                        startActivity(i);
	                    }
                    }
                    catch (Exception e) {
                        Log.e("Magic Keyboard 2", "Voice input exception " + e.getMessage());
                    }
                } else if (keyCode == -102) {
                    // Arrow keys are synthesized as D-pad keypresses, and then the suggestions are
                    // refreshed for the new cursor position.
                    onAction(KeyEvent.KEYCODE_DPAD_DOWN);
                    requestSuggestionRefresh();
                } else if (keyCode == -101) {
                    onAction(KeyEvent.KEYCODE_DPAD_UP);
                    requestSuggestionRefresh();
                } else if (keyCode == -103) {
                    onAction(KeyEvent.KEYCODE_DPAD_LEFT);
                    requestSuggestionRefresh();
                } else if (keyCode == -104) {
                    onAction(KeyEvent.KEYCODE_DPAD_RIGHT);
                    requestSuggestionRefresh();
                } else if (keyCode == -200) {
                    getCurrentInputConnection().performContextMenuAction(android.R.id.copy);
                } else if (keyCode == -201) {
                    getCurrentInputConnection().performContextMenuAction(android.R.id.paste);
                } else if (keyCode == -202) {
                    getCurrentInputConnection().performContextMenuAction(android.R.id.startSelectingText);
                } else if (keyCode == -203) {
                    getCurrentInputConnection().performContextMenuAction(android.R.id.stopSelectingText);
                } else if (keyCode <= -1000) {
                    // locale switch keys
                    int position = -1000 - keyCode;
                    String newLocale = KeyboardLocales.layouts.get(position).label;

                    // Notify Language Preference of new locale
                    if (AppModels.getLanguagePreferences() != null) {
                        SharedPreferences.Editor edit = ((MagicKeyboardApplication) getApplication()).getPreferences().edit();
                        edit.putString("localeCode", newLocale);
                        edit.commit();
                        AppModels.getLanguagePreferences().setLocaleCode(newLocale);
                    }


                    suggestionsView.setPopupKeyboardOnScreen(false);
                    suggestionsView.invalidate();
                    updateSuggestions(false, false);
                    updateShiftState();
                } else if (keyboardView != null) {
                    // Codes -6 to -10 select the letters, numbers, symbols, smiley and emoji
                    // keyboards. Every non-letter keyboard except emoji is unshifted; emoji is
                    // shifted so that handleShift can toggle to smileys.
                    if (keyCode == -6) {
                        currentKeyboard = letterKeyboard;
                    } else if (keyCode == -7) {
                        currentKeyboard = numberKeyboard;
                        currentKeyboard.setShifted(false);
                    } else if (keyCode == -8) {
                        currentKeyboard = symbolKeyboard;
                        currentKeyboard.setShifted(false);
                    } else if (keyCode == -9) {
                        currentKeyboard = smileyKeyboard;
                        currentKeyboard.setShifted(false);
                    } else if (keyCode == -10) {
                        currentKeyboard = emojiKeyboard;
                        currentKeyboard.setShifted(true);
                        suggestionsView.invalidate();
                    }
                    keyboardView.setKeyboard(currentKeyboard);
                    updateShiftState();
                    if (keyCode == -6) {
                        // Returning to letters refreshes suggestions with the current selection
                        // appended to the context, as buildSuggestions does when its flag is true.
                        updateSuggestions(true, false);
                    }
                }
            } else { //character typed
                // A typed letter ends any chance of re-offering the pre-autocorrect word.
                originalWord = null;
                appendCharacter(keyCode, touchX, touchY);
            }
        }
    }

    private void handleCharacter(int keyCode) {
        // Pending refreshes are dropped and the context is reread synchronously, because the
        // double-space and autocorrect logic below rely on current text.
        handler.removeMessages(KeyboardHandler.MSG_UPDATE_SUGGESTIONS);
        handler.removeMessages(KeyboardHandler.MSG_LANGUAGE_SWITCH);
        updateSuggestions(false, true);

        //smart full stop
        if (fullStopOnDoubleSpace && TextUtil.isSpace(keyCode)) {
            boolean doubleSpace = (System.currentTimeMillis() - lastCommitTime < 600);
            if (textBeforeCursor.length() > 1 && textBeforeCursor.charAt(textBeforeCursor.length() - 1) == ' ') {
                char charBefore = textBeforeCursor.charAt(textBeforeCursor.length() - 2);
                if (doubleSpace && (charBefore != ' ' && !TextUtil.isComma(charBefore) && !TextUtil.isSentenceEnd(charBefore))) {
                    getCurrentInputConnection().deleteSurroundingText(1, 0);
                    commitRawText(". ", 1);
                    previousKeyCode = ' ';
                    if (currentKeyboard.getLetters() && keyboardView != null) {
                        keyboardView.setShifted(true);
                    }
                    return;
                } else {
                    getCurrentInputConnection().commitText(" ", 1);
                    return;
                }
            }
        }

        String text = "";
        boolean doubleStrokeSuggestActive = false;
        // Autocorrect uses the first entry of the shared suggestion list as last shown, not a
        // fresh lookup. originalWord keeps the last word before the cursor so a backspace can
        // offer it again.
        if (composingText != null && composingText.length() > 0) {
            List<Candidate> suggestions = getSuggestionList();
            if (autoCorrect && autoCorrectAllowed && suggestions.size() > 0) {
                originalWord = TextUtil.splitWords(textBeforeCursor, 1, false)[0];
                text = suggestions.get(0).getDisplayWord();
                doubleStrokeSuggestActive = true;
            } else {
                text = composingText.toString();
                originalWord = null;
            }
        }

        if (!textInputMode) {
            text = text + Character.toString((char) keyCode);
        } else {
            // remove the space in front of punctuation
            if (textBeforeCursor.endsWith(" ")) {
                if (paddingOnWordCompletion && TextUtil.isWordEnd(keyCode)) {
                    getCurrentInputConnection().deleteSurroundingText(1, 0);
                }
            }
            // On the letter keyboard, with punctuation padding on, the separator is followed by an
            // automatic space. previousKeyCode becomes ' ' to match.
            if (currentKeyboard.mode == Keyboard.KeyboardMode.Letters && paddingOnPunctuation && TextUtil.isWordEndOrSeparator(keyCode)) {
                text = text + new String(new char[]{(char) keyCode, ' '});
                previousKeyCode = ' ';
                originalWord = null;

            } else {
                text = text + new String(new char[]{(char) keyCode});
            }
        }
        // The typed word is replaced only when autocorrect chose a suggestion. Otherwise the
        // composing text is committed as typed, followed by the separator.
        commitWordText(text, false, doubleStrokeSuggestActive, false);
        updateSuggestions(false, true);
    }

    private void handleBackspace() {
        // Takes one character off the composing word along with its touch point, for example "cat"
        // to "ca". A one-letter word is cleared by committing an empty string over the composing
        // region. With nothing composing, a delete keypress goes to the editor.
        int length = composingText.length();
        InputConnection connection = getCurrentInputConnection();
        if (length > 1) {
            composingText.delete(length - 1, length);
            touchXs.remove(touchXs.size() - 1);
            touchYs.remove(touchYs.size() - 1);
            if (connection != null) {
                connection.setComposingText(composingText, 1);
            }
        } else if (length == 1) {
            composingText.setLength(0);
            touchXs.clear();
            touchYs.clear();
            commitRawText("", 0);
        } else {
            onAction(KeyEvent.KEYCODE_DEL);
        }

        requestSuggestionRefresh();
    }

    private void handleShift() {
        // On letter keyboards, shift cycles from off to shifted, from shifted to caps lock, and
        // from caps lock to off. Emoji and smiley keyboards swap with each other only while emoji
        // is enabled. Any other keyboard just flips its shifted state.
        if (keyboardView == null) {
            return;
        }
        if (currentKeyboard.getLetters()) {
            if (currentKeyboard.getModified()) {
                keyboardView.setCapsLock(false);
                keyboardView.setShifted(false);
            } else if (currentKeyboard.getShifted()) {
                keyboardView.setCapsLock(true);
            } else {
                keyboardView.setShifted(true);
            }
        } else if (currentKeyboard.mode == Keyboard.KeyboardMode.Emoji || currentKeyboard.mode == Keyboard.KeyboardMode.Smilies) {
            if (emojiEnabled) {
                if (currentKeyboard.mode == Keyboard.KeyboardMode.Emoji) {
                    smileyKeyboard.setShifted(false);
                    currentKeyboard = smileyKeyboard;
                } else {
                    emojiKeyboard.setShifted(true);
                    currentKeyboard = emojiKeyboard;
                }
                keyboardView.setKeyboard(currentKeyboard);
            }
        } else {
            keyboardView.setShifted(!keyboardView.isShifted());
        }
        updateSuggestions(false, false);
    }

    private void appendCharacter(int keyCode, int touchX, int touchY) {
        // Touch points are recorded only while a connection exists, which keeps them aligned with
        // composing characters. Uppercasing applies only while the input view is shown and a
        // letters keyboard is shifted. A single shift is released after one letter unless caps
        // lock is on.
        InputConnection connection = getCurrentInputConnection();

        if (connection != null) {
            touchXs.add(touchX);
            touchYs.add(touchY);
            if (isInputViewShown()) {
                if (currentKeyboard.getLetters() && keyboardView.isShifted()) {
                    keyCode = Character.toUpperCase(keyCode);
                }
            }
            if (textInputMode) {
                composingText.append((char) keyCode);
                connection.setComposingText(composingText, 1);
                if (currentKeyboard.getLetters() && currentKeyboard.getShifted() && !currentKeyboard.getModified() && keyboardView != null)
                    keyboardView.setShifted(false);
            } else {
                commitRawText(String.valueOf((char) keyCode), 1);
            }
        }
    }

    private void hideKeyboard() {
        // The composing word is committed as typed, so hiding loses no text.
        if (composingText != null) {
            commitWordText(composingText.toString(), false, false, false);
        }
        requestHideSelf(0);
        if (keyboardView != null)
            keyboardView.reset();
    }

    public void playKeyFeedback(int soundId, boolean spacebar) {
        // Sound and vibration each run in their own try block, so a failure in one does not stop
        // the other. Volume is sent as a whole percentage: a preference of 7 gives 0.7, sent as
        // 70.
        try {
            if (!soundsMuted && soundVolume > 0 && soundThread != null) {
                Message m = soundThread.handler.obtainMessage();
                m.arg1 = soundId;
                m.arg2 = (int) (100 * soundVolume);
                soundThread.handler.sendMessage(m);
            }
        } catch (Throwable t) {
            Log.e("Magic Keyboard 2", "Soundpool exception " + t.getMessage());
        }

        try {
            if (vibrator != null && AppModels.getSpecialEffectsPreferences().isKeyVibrationEffect()) {
	            // longer vibration for the space bar
	            if (spacebar) {
	                // Space and Enter vibrate 1.65 times longer; a 20 ms setting gives 33 ms.
	                vibrator.vibrate((long) (keyVibrationDuration * 1.65));
	            } else {
	                vibrator.vibrate(keyVibrationDuration);
	            }
            }
        } catch (Throwable t) {
            Log.e("Magic Keyboard 2", "Vibration exception " + t.getMessage());
        }
    }

    // Update UI and internal state in relation to
    // the characters in front of the cursor.

    private void requestSuggestionRefresh() {
        // Coalesces refreshes: pending ones are removed before one new message is posted, so a
        // burst of calls causes a single rebuild. Nothing happens while suggestions are disabled.
        if (handler != null && suggestionsEnabled) {
            handler.removeMessages(KeyboardHandler.MSG_UPDATE_SUGGESTIONS);
            handler.removeMessages(KeyboardHandler.MSG_LANGUAGE_SWITCH);
            handler.sendEmptyMessage(KeyboardHandler.MSG_UPDATE_SUGGESTIONS);
        }
    }


    /**
     * Synchronized because it runs both from the handler and directly from key handling, and it
     * reads originalWord.
     */
    private synchronized void updateSuggestions(boolean doubleStrokeActive, boolean updateTextState) {
        if (updateTextState) {
            updateTextContext();
            updateShiftState();
        }
        List<Candidate> words = new ArrayList<>();

        if (!completionsMode && textInputMode && suggestionsEnabled) {
            words = buildSuggestions(doubleStrokeActive);
            // Right after a backspace, the pre-autocorrect word is put second in the list, or
            // first if the list is empty, and then duplicates are removed.
            if (originalWord != null && previousKeyCode == -4) {
                words.add((words.size() > 0 ? 1 : 0), new Candidate(originalWord, false));
                words = Candidate.dedupeList(words);
            }
            // The redraw is forced when nothing is composing, so context-only suggestions replace
            // the previous word's.
            showSuggestions(words, composingText.length() == 0);
        } else {
            showSuggestions(null, false);
        }
    }

    private void updateTextContext() {
        // When both sides of the cursor become empty after holding text, as when a field is
        // cleared after sending, the old text is learned. This is skipped if the emptying came
        // from backspacing.
        String newTextBeforeCursor = getTextBeforeCursor();
        String newTextAfterCursor = getTextAfterCursor();

        if (newTextBeforeCursor.length() == 0 && newTextAfterCursor.length() == 0 && textBeforeCursor.length() > 0
                && previousKeyCode != -4) {
            learnTypedWord(textBeforeCursor);
        }
        textBeforeCursor = newTextBeforeCursor;
        textAfterCursor = newTextAfterCursor;
    }

    private List<Candidate> buildSuggestions(boolean doubleStrokeSuggestingActive) {
        // Scores candidates for the last word before the cursor using per-character touch
        // probabilities from the letter keyboard and the lowercased context. When the flag is set,
        // selected text is appended to that context. Without a dictionary or a letter keyboard,
        // the list starts empty.
        List<Candidate> words = new ArrayList<>();
        boolean profanityFilterEnabled = AppModels.getTypingPreferences().isProfanityFilter();
        if (((MagicKeyboardApplication) getApplication()).getNgrams().getDictionary() != null && textBeforeCursor != null && letterKeyboard != null) {
            String textUntilCursor = textBeforeCursor;
            if (doubleStrokeSuggestingActive) {
                textUntilCursor = textUntilCursor + getSelectedTextString();
            }
            String typedWord = TextUtil.splitWords(textUntilCursor, 1, true)[0];
            words = SuggestionBuilder.suggest(
                    letterKeyboard.getProbabilities(typedWord.toCharArray(), touchXs, touchYs),
                    textUntilCursor.toLowerCase(),
                    autoCorrect && autoCorrectAllowed, true,
                    20,
                    true,
                    profanityFilterEnabled,
                    MagicKeyboardApplication.getInstance().getNgrams().getDictionary(),
                    MagicKeyboardApplication.getInstance().getNgrams().getUserIndex(),
                    MagicKeyboardApplication.getInstance().getNgrams().getAutoIndex(),
                    MagicKeyboardApplication.getInstance().getNgrams().getActiveIndexes(),
                    AppModels.getDictionaries().getDictionaries());
        }

        // If the only candidate comes from the user, the second element returned by splitWords is
        // added as another user candidate. Otherwise every candidate takes the case of the typed
        // word, or the shift state when no word is typed.
        if (textBeforeCursor != null && textBeforeCursor.length() > 0) {
            // get typed word
            String word = TextUtil.splitWords(textBeforeCursor, 1, false)[0];
            String nextWord = TextUtil.splitWords(textBeforeCursor, 1, false)[1];
            if (nextWord != null) {
                nextWord = nextWord.trim();
            }

            if (words.size() == 1 && words.get(0).isFromUser()) {
                if (!words.get(0).getWord().equals(nextWord)) {
                    words.add(new Candidate(nextWord, true));
                }
            } else {
                // set case
                boolean isCapitalized;
                if (word.length() > 0) {
                    isCapitalized = Character.isUpperCase(word.charAt(0));
                } else {
                    isCapitalized = currentKeyboard.getShifted();
                }

                boolean typedInCandidates = false;
                Iterator<Candidate> i = words.iterator();
                for (; i.hasNext(); ) {
                    Candidate candidate = i.next();

                    if (MagicKeyboardApplication.getInstance().getNgrams().getDictionary() != null) {
                        candidate.applyCase(MagicKeyboardApplication.getInstance().getNgrams().getDictionary(), currentKeyboard.getModified(), isCapitalized);

                        if (candidate.getWord().equals(word)) {
                            typedInCandidates = true;
                        }
                    }
                }

                // add the typed word on second place if not among the candidates yet
                if (autoCorrect && autoCorrectAllowed && word.length() > 0 && !typedInCandidates) {
                    if (words.size() > 0) {
                        words.add(1, new Candidate(word, false));
                    } else {
                        words.add(0, new Candidate(word, false));
                    }
                }
            }
        }

        return Candidate.dedupeList(words);
    }

    private List<Candidate> getSuggestionList() {
        return AppModels.getSuggestionList().getSuggestions();
    }

    private void showSuggestions(List<Candidate> words, boolean forceRedraw) {
        // The shared list is updated only when the strip exists. handleCharacter reads its
        // autocorrect choice from that list.
        if (suggestionsView != null) {
            AppModels.getSuggestionList().setSuggestions(words, forceRedraw);
            suggestionsView.reloadSuggestions();
        }
    }

    public void pickSuggestion(int index) {

        List<Candidate> suggestions = getSuggestionList();
        int count = suggestions.size();
        if (suggestions != null && index >= 0 && index < count) {
            // get completion word
            Candidate candidate = suggestions.get(index);
            String word = null;
            if (completionsMode) {
                CompletionInfo completion = new CompletionInfo(index, index, candidate.getDisplayWord());
                if (getCurrentInputConnection() != null) {
                    getCurrentInputConnection().commitCompletion(completion);
                }
                showSuggestions(new ArrayList<Candidate>(), false);
            } else if (candidate.isFromUser()) {
                //learn the new word
                ((MagicKeyboardApplication) getApplication()).getNgrams().addUserWord(candidate.getDisplayWord(), DictionaryWord.USER_DICTIONARY, getApplicationContext());
            } else {
                word = candidate.getDisplayWord();
            }
            // Candidates flagged with isUseAlt recompute shift from context; others release a
            // single shift on letter keyboards.
            if (candidate.isUseAlt()) {
                updateShiftState();
            } else if (keyboardView != null && !currentKeyboard.getModified() && currentKeyboard.getLetters()) {
                keyboardView.setShifted(false);
            }

            if (word != null) {
                commitWordText(word, true, true, true);
                // Pushing the time 1200 ms ahead widens the double-space window. A space 1500 ms
                // after picking gives 1500 - 1200 = 300 ms, under 600, so the "word " just
                // committed becomes "word. ".
                lastCommitTime = System.currentTimeMillis() + 1200; //add the Word auto-full stop delay to the last commit time
            } else {
                requestSuggestionRefresh();
            }
        }
    }

    private int commitWordText(String textToCommit, boolean autoSpace, boolean replaceTypedWord, boolean completeWord) {
        // This local shadows the field and holds only the last word before the cursor, taken from
        // the cached context.
        String textBeforeCursor = TextUtil.splitWords(this.textBeforeCursor, 1, false)[0];

        if (replaceTypedWord) {
            commitComposingText();
        }

        int textBeforeCursorLength = textBeforeCursor.length();
        int composingTextLength = composingText.length();
        int beforeCursorRest = 0;
        int afterCursorRest = 0;
        if (replaceTypedWord) {
            beforeCursorRest = textBeforeCursorLength - composingTextLength;
            if (beforeCursorRest > 0) {
                getCurrentInputConnection().deleteSurroundingText(beforeCursorRest, 0);
            }
        }

        // Removes the rest of a word the cursor sits inside. With "hel|lo world", if
        // TextUtil.indexOfSpace gives 2, "lo" is deleted after the cursor; a negative index
        // deletes the whole cached after-text.
        if (completeWord) {
            if (textBeforeCursorLength > 0 && composingText != null) {
                if (composingTextLength < textBeforeCursorLength && textAfterCursor != null && textAfterCursor.length() > 0) {
                    afterCursorRest = TextUtil.indexOfSpace(textAfterCursor);
                    if (afterCursorRest < 0) {
                        afterCursorRest = textAfterCursor.length();
                    }
                }
            }
            if (afterCursorRest > 0) {
                getCurrentInputConnection().deleteSurroundingText(0, afterCursorRest);
            }
        }

        // Auto-inserted text
        if (paddingOnWordCompletion && autoSpace) {
            if (selectionStart == selectionEnd) { //add space only when nothing is selected
                textToCommit = textToCommit + " ";
                previousKeyCode = ' ';
            }
        }

        commitRawText(textToCommit, 1);
        // Every commit path ends with empty composing text and touch lists, keeping the two lists
        // aligned with the composing word.
        composingText.setLength(0);
        touchXs.clear();
        touchYs.clear();

        // Return the number of characters inserted (negative if removed).
        return textToCommit.length() - (afterCursorRest + beforeCursorRest);
    }

    private void commitRawText(CharSequence text, int newCursorPosition) {
        // The commit time is stamped even without a connection, so double-space timing still
        // advances.
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            connection.commitText(text, newCursorPosition);
        }
        lastCommitTime = System.currentTimeMillis();
    }

    private String getTextBeforeCursor() {
        // Reads at most 200 characters, and returns an empty string when there is no connection or
        // the editor returns null.
        String ret = "";
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            CharSequence text = connection.getTextBeforeCursor(200, 0);
            if (text != null) {
                ret = text.toString();
            }
        }
        return ret;
    }

    private String getTextAfterCursor() {
        String ret = "";
        InputConnection connection = getCurrentInputConnection();
        if (connection != null) {
            CharSequence text = connection.getTextAfterCursor(200, 0);
            if (text != null) {
                ret = text.toString();
            }
        }
        return ret;
    }

    private String getSelectedTextString() {
        // Used by buildSuggestions when selected text is appended to the context; returns an empty
        // string when the editor reports no selection.
        CharSequence realSelection = getCurrentInputConnection().getSelectedText(0);
        return realSelection != null ? realSelection.toString() : "";
    }

    @Override
    public void update(Observable observable, Object data) {
        // Typing preferences are checked on their own, while the rest form one chain. The
        // composing-text model matches no branch, so its notifications change nothing here.
        if (observable instanceof TypingPreferenceData) {
            loadTypingPreferences();
        }
        if (observable instanceof SuggestionsPreferenceData) {
            loadSuggestionsPreference();
        } else if (observable instanceof SpecialEffectsPreferenceData) {
            initFeedback();
        } else if (observable instanceof LanguageLayoutPreferenceData) {
            rebuildKeyboards();
        } else if (observable instanceof EmojiPreferenceData) {
            rebuildKeyboards();
        } else if (observable instanceof AppearancePreferenceData) {
            rebuildKeyboards();
        } else if (observable instanceof PopupKeysPreferenceData) {
            rebuildKeyboards();
        }
    }

    private void initSounds() {
        // The old thread is stopped and its pool released before their replacements are made,
        // whether or not sounds are loaded again.
        if (soundThread != null)
            soundThread.quit();
        if (soundPool != null)
            soundPool.release();
        soundPool = new SoundPool(1, AppModels.getSpecialEffectsPreferences().getAudioStreamType(), 0);

        soundType = AppModels.getSpecialEffectsPreferences().getSoundType();
        soundsMuted = soundType.equals("none");

        // load sounds into memory
        try {
            if (!soundsMuted && soundPool != null) {
                AssetFileDescriptor d = getApplicationContext().getAssets().openFd("spacebar_" + soundType + ".ogg");
                spacebarSoundId = soundPool.load(d, 1);
                d.close();

                d = getApplicationContext().getAssets().openFd("letter_" + soundType + ".ogg");
                letterSoundId = soundPool.load(d, 1);
                d.close();

                d = getApplicationContext().getAssets().openFd("punctuation_" + soundType + ".ogg");
                punctuationSoundId = soundPool.load(d, 1);
                d.close();

                d = getApplicationContext().getAssets().openFd("backspace_" + soundType + ".ogg");
                backspaceSoundId = soundPool.load(d, 1);
                d.close();

                soundThread = new SoundThread("keytap", soundPool);
                soundThread.start();
            }
        } catch (IOException e) {
            Log.e("Magic Keyboard 2", "IOException: Could not load sounds");
        }
    }

    private void initSoundVolume() {
        // A silent ringer forces volume 0. This is read only in initFeedback, so later ringer
        // changes apply at the next special-effects change or onCreate.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            soundVolume = 0;
        } else {
            soundVolume = AppModels.getSpecialEffectsPreferences().getSoundVolume() / 10f;
        }
    }

    private void loadTypingPreferences() {
        // Copied into fields so key handling does not query the model on every key.
        autoCorrect = AppModels.getTypingPreferences().isAutoCorrect();
        paddingOnWordCompletion = AppModels.getTypingPreferences().isPaddingOnWordCompletion();
        paddingOnPunctuation = AppModels.getTypingPreferences().isPaddingOnPunctuation();
        fullStopOnDoubleSpace = AppModels.getTypingPreferences().isFullStopOnDoubleSpace();
    }

    private void loadSuggestionsPreference() {
        // Only the strip's visibility changes here; already queued refreshes still run.
        suggestionsEnabled = AppModels.getSuggestionsPreferences().isSuggestionsEnabled();
        if (suggestionsView != null) {
            suggestionsView.setVisibility(suggestionsEnabled ? View.VISIBLE : View.GONE);
            suggestionsView.invalidate();
        }
    }

    /**
     * Processes keys, text sequences and suggestion refreshes one at a time, in posting order. A
     * weak reference keeps queued messages from holding the service alive.
     */
    static class KeyboardHandler extends Handler {

        private static final int MSG_KEY = 100;
        private static final int MSG_COMMIT_SEQUENCE = 110;
        private static final int MSG_UPDATE_SUGGESTIONS = 120;
        private static final int MSG_LANGUAGE_SWITCH = 125;

        private final WeakReference<KeyboardInputService> service;

        KeyboardHandler(KeyboardInputService service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_KEY:
                    // arg1 and arg2 carry the touch X and Y packed by onKey.
                    Integer[] codes = (Integer[]) msg.obj;
                    service.get().handleKeyCode(codes[0], codes[1], msg.arg1, msg.arg2);
                    break;
                case MSG_COMMIT_SEQUENCE:
                    service.get().commitSequence((CharSequence) msg.obj);
                    break;
                case MSG_UPDATE_SUGGESTIONS:
                    service.get().updateSuggestions(false, true);
                    break;
                // Refreshes the list without rereading the cursor context.
                case MSG_LANGUAGE_SWITCH:
                    service.get().updateSuggestions(false, false);
                    break;
                default:
                    break;
            }
        }
    }

    private void learnTypedWord(CharSequence text) {
        // Learns only when learning is enabled for this field and the dictionaries are loaded. The
        // cached context is blanked either way, so the next updateTextContext starts fresh.
        if (learnWordsEnabled && AppModels.getDictionaries() != null && AppModels.getDictionaries().isDictionariesLoaded()) {
            AppModels.getDictionaries().learn(text.toString());
        }
        textBeforeCursor = "";
        textAfterCursor = "";
    }

    private void saveDictionaries() {
        // Skips saving when the external files directory is unavailable.
        File filesDir = MagicKeyboardApplication.getInstance().getExternalFiles();
        if (filesDir != null) {
            AppModels.getDictionaries().persist(filesDir);
        }
    }

    /**
     * The parameters are unused; the save runs off the main thread and always reports true.
     */
    private class SaveDictionariesTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... bools) {
            return runSave(bools);
        }


        protected Boolean runSave(Boolean... bools) {
            saveDictionaries();

            return true;
        }

    }

}
