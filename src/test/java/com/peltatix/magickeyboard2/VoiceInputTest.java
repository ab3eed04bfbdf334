/*
 * Exercises KeyboardInputService's handling of key code -99, and VoiceRecognitionActivity, under
 * Robolectric. Each test starts with one en_GB language, a created service and input started on an
 * EditText. Preferences are written to SharedPreferences and pushed through
 * PreferencesActivity.applyPreferences before keys are sent. A voice input method or a speech
 * recognizer exists only once a test installs it through the input-method-manager or
 * package-manager shadow. Results reach the screen through ShadowActivity.receiveResult, and
 * committed text is read from the EditText after returnToField starts input on it again.
 */
package com.peltatix.magickeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.ListView;

import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.PreferencesActivity;
import com.peltatix.magickeyboard2free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The voice key and the voice recognition screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
	private MagicKeyboardApplication app;
	private KeyboardInputService service;
	private EditText edit;

	/** Records the switch to another input method, which the framework would carry out. */
	@Implements(InputMethodService.class)
	public static class RecordingInputMethodService extends ShadowService {
		/**
		 * Static because Robolectric creates the shadow instance itself; it stays null until
		 * switchInputMethod is called.
		 */
		static String switchedTo;

		@Implementation
		protected void switchInputMethod(String id, InputMethodSubtype subtype) {
			// Records the id with the subtype's mode, giving "com.voice/.VoiceIme voice" for the
			// method that installVoiceInputMethod enables.
			switchedTo = id + " " + subtype.getMode();
		}
	}

	@Before
	public void startKeyboardOnAField() throws Exception {
		app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		LanguageFiles.write(app.getExternalFilesDir(null), "en_GB", new String[] {"hello", "world"}, new int[][] {{0, 1}});
		app.getNgrams().refresh();
		service = Robolectric.buildService(KeyboardInputService.class).create().get();
		service.onInitializeInterface();
		service.onCreateInputView();
		edit = new EditText(app);
		returnToField();
	}

	@Test
	@Config(shadows = RecordingInputMethodService.class)
	public void voiceKeyHandsOverToTheVoiceInputMethodWhenOnAndPresentAndOpensTheRecognitionScreenOtherwise() {
		voiceTyping(true);
		service.handleKeyCode(-99, -99, 0, 0);
		// getNextStartedActivity removes the intent it returns, so the later null check sees only
		// what the last key press started.
		assertEquals(VoiceRecognitionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		installVoiceInputMethod();
		voiceTyping(false);
		service.handleKeyCode(-99, -99, 0, 0);
		assertEquals(VoiceRecognitionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Even with a voice method enabled, the switch needs the useVoiceTyping preference on.
		assertNull(RecordingInputMethodService.switchedTo);

		voiceTyping(true);
		service.handleKeyCode(-99, -99, 0, 0);
		assertEquals("com.voice/.VoiceIme voice", RecordingInputMethodService.switchedTo);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void recognitionAsksInTheCurrentLanguageAndCommitsThePickedResultWithASpace() {
		// The preference holds a string; the request below carries it as the integer 3.
		voiceResults("3");
		// Without a resolvable ACTION_RECOGNIZE_SPEECH activity, the screen finishes at once and
		// sends no request, as the third test shows.
		installRecognizer();
		service.handleKeyCode(-99, -99, 0, 0);
		Activity screen = Robolectric.buildActivity(VoiceRecognitionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		// The language tag uses a hyphen: the en_GB language becomes "en-GB".
		assertEquals("en-GB", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(3, request.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertEquals(app.getPackageName(), request.intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));

		recognized(screen, request, "hello world", "yellow world", "hello word");
		ListView list = screen.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(screen.isFinishing());
		// Picking position 1 takes "yellow world" and closes the screen.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(screen.isFinishing());

		// The text is checked after input restarts on the field, where the pick appears followed
		// by a space.
		returnToField();
		assertEquals("yellow world ", edit.getText().toString());
	}

	@Test
	public void withOneResultAllowedTheFirstIsTakenAndWithoutRecognizerOrOnCancelNothingIs() {
		voiceResults("1");
		// No recognizer is installed yet, so the screen finishes during setup without starting a
		// request.
		Activity screen = Robolectric.buildActivity(VoiceRecognitionActivity.class).setup().get();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		installRecognizer();
		screen = Robolectric.buildActivity(VoiceRecognitionActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
		// A cancelled request leaves no composing text behind.
		assertEquals("", AppModels.getComposingText().getComposingText());

		screen = Robolectric.buildActivity(VoiceRecognitionActivity.class).setup().get();
		// With at most one result allowed, the single result is taken and the screen finishes
		// without offering a pick.
		recognized(screen, shadowOf(screen).getNextStartedActivityForResult(), "hello");
		assertTrue(screen.isFinishing());

		returnToField();
		assertEquals("hello ", edit.getText().toString());
	}

	// Helpers

	/** The field gains the focus again: the input method restarts input on it. */
	private void returnToField() {
		// Starts text input through InputMethodImpl.startInput, as the framework does when the
		// field gains focus; idling then runs the work the service posted.
		EditorInfo info = new EditorInfo();
		info.inputType = InputType.TYPE_CLASS_TEXT;
		((InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface())
				.startInput(edit.onCreateInputConnection(info), info);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void voiceTyping(boolean on) {
		app.getPreferences().edit().putBoolean("useVoiceTyping", on).commit();
		// Written with commit(), so the values are stored before applyPreferences reads them back.
		PreferencesActivity.applyPreferences(app.getPreferences(), null);
	}

	private void voiceResults(String number) {
		app.getPreferences().edit().putString("numberVoiceSuggestions", number).commit();
		PreferencesActivity.applyPreferences(app.getPreferences(), null);
	}

	private void installVoiceInputMethod() {
		InputMethodSubtype voice = new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice").build();
		// The copy constructor attaches the "voice" subtype, which the voice trigger looks for;
		// the id this info yields is "com.voice/.VoiceIme".
		InputMethodInfo ime = new InputMethodInfo(new InputMethodInfo("com.voice", "com.voice.VoiceIme", "Voice", null),
				Collections.singletonList(voice));
		shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(Collections.singletonList(ime));
	}

	private void installRecognizer() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.voice";
		recognizer.activityInfo.name = "com.voice.Recognizer";
		// Registers the activity for the recognize-speech action, so a package-manager query for
		// that action finds one.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
	}

	private static void recognized(Activity screen, ShadowActivity.IntentForResult request, String... results) {
		// putStringArrayListExtra needs an ArrayList, hence the copy of the varargs.
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results)));
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
	}
}
