/*
 * Drives the keyboard through typed phrases, sent messages, field changes, language switches and
 * app restarts, then checks which word pairs come back as suggestions. The first three tests use
 * the SuggestionsTest helpers in a fixed order: install a language, open a field, type, then empty
 * the field and report the new selection so the phrase counts as sent. onFinishInputView closes
 * the keyboard, and app.onCreate acts as a restart that must reload what was saved. The last test
 * uses UserDictionary2 on its own and checks which phrase it drops when it is full.
 */
package com.peltatix.magickeyboard2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;

import com.peltatix.dictionary.UserDictionary2;
import com.peltatix.magickeyboard2.model.AppModels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phrases typed in fields are learned, saved and predicted again. */
@RunWith(RobolectricTestRunner.class)
public class LearningTest {

	@Test
	public void typedTextIsLearnedSavedAndPredictedAfterRestartsWithNothingLost() throws Exception {
		SuggestionsTest keyboard = new SuggestionsTest();
		keyboard.install("en_GB", () -> LanguageFiles.write(keyboard.app.getExternalFilesDir(null), "en_GB",
				new String[] {"good", "hello", "morning", "see", "soon", "world", "you"}, new int[][] {{1, 5}}));
		// Runs after the language files are written so that they are read before any field opens;
		// every test here keeps this order.
		keyboard.app.getNgrams().refresh();
		keyboard.open(InputType.TYPE_CLASS_TEXT);
		keyboard.type("good morning ");
		// the message is sent: the field empties
		keyboard.field.setText("");
		// The old selection is at 13, the end of "good morning " (4 + 1 + 7 + 1 characters), and
		// the new one is at 0. Together with the emptied field, this report marks the phrase as
		// sent.
		keyboard.service.onUpdateSelection(13, 13, 0, 0, -1, -1);
		// Runs the work that the selection update posted to the main thread, so it finishes before
		// the language switch starts.
		shadowOf(Looper.getMainLooper()).idle();
		// a language switch there and back keeps it
		LanguageFiles.write(keyboard.app.getExternalFilesDir(null), "de_DE", new String[] {"gut"}, new int[0][]);
		AppModels.getLanguagePreferences().setLocaleCode("de_DE");
		AppModels.getLanguagePreferences().setLocaleCode("en_GB");
		keyboard.type("see you ");
		keyboard.service.onFinishInputView(true);

		// First restart: the pairs from the first session must have been saved when
		// onFinishInputView ran, because the assertion below reads them after a reload.
		keyboard.app.onCreate();
		keyboard.open(InputType.TYPE_CLASS_TEXT);
		keyboard.type("good ");
		assertTrue(SuggestionsTest.bar().contains("morning"));
		// Adds a new pair in the second session; saving it must merge with the first session's
		// pairs, which the next restart checks.
		keyboard.type("you soon ");
		keyboard.service.onFinishInputView(true);

		// what the first run learned is not saved over by the second
		keyboard.app.onCreate();
		keyboard.open(InputType.TYPE_CLASS_TEXT);
		keyboard.type("good ");
		assertTrue(SuggestionsTest.bar().contains("morning"));
		keyboard.type("see ");
		assertTrue(SuggestionsTest.bar().contains("you"));
		keyboard.type("you ");
		assertTrue(SuggestionsTest.bar().contains("soon"));
	}

	@Test
	public void focusingAnEmptyFieldLearnsNeitherAPasswordNorTheTextOfAFieldThatHeldText() throws Exception {
		SuggestionsTest keyboard = new SuggestionsTest();
		keyboard.install("en_GB", () -> LanguageFiles.write(keyboard.app.getExternalFilesDir(null), "en_GB",
				new String[] {"bitter", "dear", "hot", "please", "sir", "sunny", "tastes", "tea"}, new int[0][]));
		keyboard.app.getNgrams().refresh();
		// In a password field nothing may be learned; after the restart "tastes" must not suggest
		// "bitter".
		keyboard.open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		keyboard.type("sunny tastes bitter ");
		keyboard.service.onFinishInputView(true);
		keyboard.focus(InputType.TYPE_CLASS_TEXT, "");
		keyboard.service.onFinishInputView(true);
		// This field already holds "Dear Sir, " when it gets focus, so the words typed after that
		// text must not be learned: "please" must not lead to "tea".
		keyboard.focus(InputType.TYPE_CLASS_TEXT, "Dear Sir, ");
		keyboard.type("please tea ");
		keyboard.service.onFinishInputView(true);
		keyboard.focus(InputType.TYPE_CLASS_TEXT, "");
		// This field started empty, so "hot tea" is the only pair the test expects to be learned
		// and predicted after the restart.
		keyboard.type("hot tea ");
		keyboard.field.setText("");
		// 8 is the length of "hot tea ", so the update reports the typed text as cleared, the same
		// way a sent message is reported.
		keyboard.service.onUpdateSelection(8, 8, 0, 0, -1, -1);
		SuggestionsTest.idle();
		keyboard.service.onFinishInputView(true);

		keyboard.app.onCreate();
		keyboard.open(InputType.TYPE_CLASS_TEXT);
		keyboard.type("tastes ");
		assertFalse(SuggestionsTest.bar().contains("bitter"));
		keyboard.type("please ");
		assertFalse(SuggestionsTest.bar().contains("tea"));
		keyboard.type("hot ");
		assertTrue(SuggestionsTest.bar().contains("tea"));
	}

	@Test
	public void aMessageSentWithoutASpaceAfterItsLastWordIsLearnedToTheEnd() throws Exception {
		SuggestionsTest keyboard = new SuggestionsTest();
		keyboard.install("en_GB", () -> LanguageFiles.write(keyboard.app.getExternalFilesDir(null), "en_GB",
				new String[] {"good", "morning"}, new int[0][]));
		keyboard.app.getNgrams().refresh();
		keyboard.open(InputType.TYPE_CLASS_TEXT);
		// There is no trailing space, so "morning" is still the word being composed when the field
		// empties, and it must be learned anyway.
		keyboard.type("good morning");
		keyboard.field.setText("");
		// 12 is the length of "good morning". No restart follows, so the suggestion checked below
		// comes from the dictionary in memory.
		keyboard.service.onUpdateSelection(12, 12, 0, 0, -1, -1);
		SuggestionsTest.idle();
		keyboard.type("good ");
		assertTrue(SuggestionsTest.bar().contains("morning"));
	}

	@Test
	public void aFullPhraseDictionaryEvictsTheLeastUsedPhrase() {
		UserDictionary2 phrases = new UserDictionary2(16_000_000L, 2);
		// "zz top" appears three times and every w pair only once, so zz top is used more than any
		// w pair. When space runs out, the test expects the pair that starts at w0 to be the one
		// dropped.
		StringBuilder text = new StringBuilder("zz top \nzz top \nzz top \n");
		for (int i = 0; i < 1000; i++) text.append('w').append(i).append(' ');
		// 1 + 999 phrases fill it, the next evicts one
		phrases.loadString(text + "\nxx yy \n");
		// A non-null completion after "zz " shows that zz top stayed, and one after "xx " shows
		// that the last phrase was added; w0 must have nothing left.
		assertNotNull(phrases.complete("zz ", 1));
		assertNotNull(phrases.complete("xx ", 1));
		assertNull(phrases.complete("w0 ", 1));
	}
}
