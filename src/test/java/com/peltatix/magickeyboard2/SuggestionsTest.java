/*
 * Drives the keyboard input service end to end under Robolectric. install writes a language pack
 * and the autotext shortcuts into the app's external files folder and then chooses the locale;
 * open builds the service and lays out its input view 320 px wide; focus starts input on a fresh
 * EditText. Keys go in through onKey, followed by the selection change the editor would report.
 * The bar is read back either from the shared AppModels suggestion list or by capturing what the
 * bar view draws. Every test runs install, then an ngram refresh, then open, as english does, and
 * sets back any typing or suggestion preference it changes.
 */
package com.peltatix.magickeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.UserDictionary;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.peltatix.dictionary.Candidate;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.stubs.UserDictionaryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Typing through the keyboard service into a field, and reading the suggestion bar. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
	/**
	 * Positions in this array are the word numbers english uses: 1 are, 2 damn, 3 doing, 5 hello,
	 * 7 how, 12 we, 13 world, 14 you.
	 */
	static final String[] WORDS = {"a", "are", "damn", "doing", "good", "hello", "help", "how", "i", "is",
			"jello", "morning", "we", "world", "you"};

	/**
	 * Set by install (app), open (service, input) and focus (field). The helpers read these fields
	 * instead of taking arguments, so a test must call install, then open, before any typing.
	 */
	MagicKeyboardApplication app;
	KeyboardInputService service;
	ViewGroup input;
	EditText field;

	/** Installs a language (with "damn" flagged, and the shortcut omw) and opens the keyboard on a field. */
	void english(int inputType) throws Exception {
		// One flag per word. Only index 2, damn, is set, which the profanity-filter test relies
		// on.
		int[] flags = new int[WORDS.length];
		flags[2] = 1;
		// Read as positions in WORDS, these give the pairs hello→world and are→we, then how
		// are→you and how are you→doing, the predictions that
		// aSpacePredictsTheNextWordFromTheNgramFiles expects.
		install("en_GB", () -> LanguageFiles.write(app.getExternalFilesDir(null), "en_GB", WORDS, flags,
				new int[][] {{5, 13}, {1, 12}}, new int[][] {{7, 1, 14}}, new int[][] {{7, 1, 14, 3}}));
		// Called after the files are written and before open, the order every test here keeps.
		app.getNgrams().refresh();
		open(inputType);
	}

	/**
	 * Lets a test pass file-writing code that throws checked exceptions, which a Runnable could
	 * not do. install runs it once app is set.
	 */
	interface Pack {
		void write() throws Exception;
	}

	/** Writes a language pack and the shortcuts to the files folder, and chooses the language. */
	void install(String locale, Pack files) throws Exception {
		// AsyncTask work runs at once on the calling thread, so a load started by the locale
		// change below is done when install returns. The language-switch test swaps this executor
		// later.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With storage reported as mounted, getExternalFilesDir gives a folder to write the
		// language files into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// app must be assigned before files.write, because the Pack lambdas call
		// app.getExternalFilesDir.
		app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		// Queries to the UserDictionary authority, such as those made by userWords, reach the
		// UserDictionaryProvider stub.
		Robolectric.setupContentProvider(UserDictionaryProvider.class, UserDictionary.AUTHORITY);
		files.write();
		// the shortcuts are read once per process, at the first language load
		Files.write(new File(app.getExternalFilesDir(null), "autotext.txt").toPath(),
				"omw\ton my way\n".getBytes(StandardCharsets.UTF_8));
		// The locale is chosen last, once both the pack and autotext.txt are on disk.
		AppModels.getLanguagePreferences().setLocaleCode(locale);
	}

	void open(int inputType) {
		// Each call makes a fresh service. The autocorrect test calls open a second time to start
		// over with a different field type.
		service = Robolectric.buildService(KeyboardInputService.class).create().get();
		service.onInitializeInterface();
		input = (ViewGroup) service.onCreateInputView();
		// The view is measured at exactly 320 px wide with a free height, then laid out at the
		// measured height. This gives the keys the positions touch reads and gives the bar a width
		// to draw into.
		input.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		input.layout(0, 0, 320, input.getMeasuredHeight());
		focus(inputType, "");
	}

	/** Starts input on a new field holding this text, with the cursor at its end. */
	void focus(int inputType, String text) {
		// Each call makes a new EditText, so focus can restart input partway through a test, as
		// the language-switch test does after each load.
		field = new EditText(app);
		field.setInputType(inputType);
		field.setText(text);
		field.setSelection(text.length());
		// onCreateInputConnection fills this EditorInfo from the field's input type, and the same
		// object is then handed to the service.
		EditorInfo info = new EditorInfo();
		// the framework hands a key event sent through the connection to the focused field
		InputConnection ic = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				return field.dispatchKeyEvent(event);
			}
		};
		// Reached by reflection, with restarting false, so that ic and info become the service's
		// current connection and editor info before onStartInputView runs.
		ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput",
				ClassParameter.from(InputConnection.class, ic), ClassParameter.from(EditorInfo.class, info),
				ClassParameter.from(boolean.class, false));
		service.onStartInputView(info, false);
		// Runs whatever the service posted while starting input, so the bar is settled before
		// typing begins.
		idle();
	}

	static void idle() {
		// Runs every task queued on the paused main looper, so anything the service posted has run
		// before the test reads the field or the bar.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses keys as the keyboard view reports them; the editor then reports the new selection. */
	void type(String keys) {
		for (char c : keys.toCharArray()) key(c, 0, 0);
	}

	void key(int code, int x, int y) {
		// The cursor is read before and after the key, so the service hears of a cursor move only
		// when the key changed the text. Typing h into an empty field gives before 0 and after 1,
		// so the call is onUpdateSelection(0, 0, 1, 1, -1, -1).
		int before = field.getSelectionStart();
		// type passes 0, 0 as the position, while touch passes the centre of the key.
		service.onKey(code, 0, x, y);
		idle();
		int after = field.getSelectionStart();
		if (after != before) {
			service.onUpdateSelection(before, before, after, after, -1, -1);
			idle();
		}
	}

	/** Touches the centres of the keys labelled with these letters. */
	void touch(String letters) {
		for (char c : letters.toCharArray()) {
			// Child 1 of the input view is the keyboard view. Every key whose label equals the
			// letter is pressed at its centre, so a letter with no labelled key presses nothing. A
			// key with left 32 and width 32 is pressed at x 48.
			for (Key k : ((CustomKeyboardView) input.getChildAt(1)).getKeyboard().getKeys()) {
				if (String.valueOf(c).equals(k.label)) key(c, k.left + k.width / 2, k.top + k.height / 2);
			}
		}
	}

	static List<String> bar() {
		List<String> words = new ArrayList<>();
		for (Candidate c : AppModels.getSuggestionList().getSuggestions()) {
			// Candidates reported as from the user get a trailing +, so a list such as [zorp+]
			// tells them apart.
			words.add(c.getDisplayWord() + (c.isFromUser() ? "+" : ""));
		}
		return words;
	}

	/** Draws the suggestion bar; for each word drawn: {word, x, bold, underlined}. */
	List<Object[]> draw() {
		List<Object[]> drawn = new ArrayList<>();
		// Child 0 is the suggestion bar, drawn onto a 320 by 100 bitmap. Only calls to this
		// drawText overload are recorded, in drawing order, with x boxed as a Float.
		input.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				// A word counts as bold only when the typeface style is exactly BOLD, so bold
				// italic counts as not bold.
				drawn.add(new Object[] {text, x, paint.getTypeface().getStyle() == Typeface.BOLD, paint.isUnderlineText()});
			}
		});
		return drawn;
	}

	/** Taps the bar where the word is drawn: touch down, the redraw that marks it, touch up. */
	void tapBar(String word) {
		float x = -1;
		// The last drawn match wins, and 1 is added so the touch falls inside the word. A word
		// that was not drawn leaves x at -1, left of the bar.
		for (Object[] d : draw()) if (d[0].equals(word)) x = (Float) d[1] + 1;
		View bar = input.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		draw();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
		// Runs what the tap posted, so the caller can read the field straight away.
		idle();
	}

	@Test
	public void typedWordGetsCandidatesScoredByKeyProximityAndTheBestIsMarkedAsSet() throws Exception {
		english(InputType.TYPE_CLASS_TEXT);
		// touch is used rather than type, so each letter carries its key's centre for proximity
		// scoring.
		touch("hrllo");
		// r is next to e, h to j
		assertEquals(List.of("hello", "hrllo", "jello"), bar());
		List<Object[]> drawn = draw();
		assertEquals("hello", drawn.get(0)[0]);
		// By default the best word is bold and not underlined, and the second slot is not bold.
		assertEquals(true, drawn.get(0)[2]);
		assertEquals(false, drawn.get(0)[3]);
		assertEquals(false, drawn.get(1)[2]);

		// The next draw follows the changed styling preferences without any retyping.
		AppModels.getSuggestionsPreferences().setValue("underlineBestSuggestion", true);
		AppModels.getSuggestionsPreferences().setValue("emboldenBestSuggestion", false);
		drawn = draw();
		assertEquals(false, drawn.get(0)[2]);
		assertEquals(true, drawn.get(0)[3]);
		assertEquals(false, drawn.get(1)[3]);
		// Sets the styling back to what the first draw showed.
		AppModels.getSuggestionsPreferences().setValue("underlineBestSuggestion", false);
		AppModels.getSuggestionsPreferences().setValue("emboldenBestSuggestion", true);
	}

	@Test
	public void tappingACandidateReplacesTheTypedWordAndAddsASpace() throws Exception {
		english(InputType.TYPE_CLASS_TEXT);
		type("hel");
		tapBar("help");
		assertEquals("help ", field.getText().toString());
	}

	@Test
	public void autocorrectReplacesAMistypedWordAndABackspaceOffersItAgain() throws Exception {
		english(InputType.TYPE_CLASS_TEXT);
		touch("hrllo");
		type(" ");
		assertEquals("hello ", field.getText().toString());
		// Key -4 removes only the space after the correction, and the word as typed comes back as
		// the second candidate.
		key(-4, 0, 0);
		assertEquals("hello", field.getText().toString());
		assertEquals("hrllo", bar().get(1));
		type(" ");
		touch("hrllo");
		// A comma also triggers the correction and is followed by a space, which gives "hello
		// hello, ".
		type(",");
		assertEquals("hello hello, ", field.getText().toString());

		// a web field that does not ask for autocorrection keeps what was typed
		open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
		touch("hrllo");
		type(" ");
		assertEquals("hrllo ", field.getText().toString());
	}

	@Test
	public void aSpacePredictsTheNextWordFromTheNgramFiles() throws Exception {
		english(InputType.TYPE_CLASS_TEXT);
		// After hello and a space, only the pair hello→world applies.
		type("hello ");
		assertEquals(List.of("world"), bar());
		type("how are ");
		// you, from how are→you, ranks ahead of we, from the pair are→we.
		assertEquals(List.of("you", "we"), bar());
		type("you ");
		// The sequence how are you→doing supplies the first prediction.
		assertEquals("doing", bar().get(0));
	}

	@Test
	public void autoTextAndUserWordsAreOfferedAndAnUnknownWordIsAddedWhenPicked() throws Exception {
		english(InputType.TYPE_CLASS_TEXT);
		// The shortcut omw from autotext.txt is offered as its expansion.
		type("omw");
		assertTrue(bar().contains("on my way"));
		type(" zorp ");
		// After an unknown word and a space, the bar holds only that word, marked + as coming from
		// the user.
		assertEquals(List.of("zorp+"), bar());
		tapBar("zorp");
		// Tapping the word stores it in the user dictionary, which is read back through the stub
		// provider.
		assertEquals(List.of("zorp"), userWords());
		type("zo");
		assertTrue(bar().contains("zorp"));
		// a word added twice is there once
		app.getNgrams().addUserWord("Blorp", 250, app);
		app.getNgrams().addUserWord("Blorp", 250, app);
		assertEquals(List.of("zorp", "Blorp"), userWords());
	}

	List<String> userWords() {
		// Reads the WORD column of every row, in the provider's order. The try block closes the
		// cursor.
		List<String> words = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(UserDictionary.Words.CONTENT_URI,
				new String[] {UserDictionary.Words.WORD}, null, null, null)) {
			while (c.moveToNext()) words.add(c.getString(0));
		}
		return words;
	}

	@Test
	public void englishOffersOrdinalsCapitalisesIAndTheFilterHidesFlaggedWords() throws Exception {
		english(InputType.TYPE_CLASS_TEXT);
		// A number gets its English ordinal as the next candidate.
		type("22");
		assertEquals(List.of("22", "22nd"), bar().subList(0, 2));
		// A lone i is capitalised when the space commits it.
		type(" i ");
		assertEquals("22 I ", field.getText().toString());
		type("dam");
		assertTrue(bar().contains("damn"));
		// The filter is switched on partway through a word, so a backspace and the same m again
		// make the bar be worked out anew with the filter on.
		AppModels.getTypingPreferences().setValue("profanityFilter", true);
		key(-4, 0, 0);
		type("m");
		assertFalse(bar().contains("damn"));
		// Switches the filter back off.
		AppModels.getTypingPreferences().setValue("profanityFilter", false);
	}

	@Test
	public void wordsStartingWithTheFirstWordsNonAsciiLetterAreSuggested() throws Exception {
		// This shorter write takes only words and pairs. Pair {1, 2} links привет to слово by
		// their positions.
		install("ru_RU", () -> LanguageFiles.write(app.getExternalFilesDir(null), "ru_RU",
				new String[] {"пока", "привет", "слово"}, new int[][] {{1, 2}}));
		app.getNgrams().refresh();
		open(InputType.TYPE_CLASS_TEXT);
		type("прив");
		assertEquals("привет", bar().get(0));
	}

	@Test
	public void aLiftedFingerLeavesNoSlotMarkedOrPickedOnAScrolledOrNewBar() throws Exception {
		english(InputType.TYPE_CLASS_TEXT);
		// One letter gives the bar candidates, and draw lays them out before the touches are sent.
		type("h");
		draw();
		View bar = input.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Each entry is an action and an x position, all at y 10: a drag from 300 to 200, then a
		// tap at 10 with no draw between down and up.
		int[][] touches = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 200},
				{MotionEvent.ACTION_UP, 200}, {MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_UP, 10}};
		// a drag scrolls the bar, then a quick tap is lifted before the bar is drawn again
		for (int[] e : touches) bar.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 10, 0));
		// The drag leaves the bar scrolled by 50 px.
		assertEquals(50, bar.getScrollX());
		// A marked slot is taken to be one whose text is drawn in the bar's background colour, so
		// nothing may match after the tap that was not redrawn.
		int background = ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor();
		List<String> marked = new ArrayList<>();
		bar.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				if (paint.getColor() == background) marked.add(text);
			}
		});
		assertEquals(List.of(), marked);
		// A second tap at 250, again with no redraw, must not pick a word either, so the field
		// still holds h.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 250}, {MotionEvent.ACTION_UP, 250}}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 10, 0));
		}
		idle();
		assertEquals("h", field.getText().toString());

		// Android makes the keyboard's view anew; a tap on its bar before the bar is filled picks nothing
		View newBar = ((ViewGroup) service.onCreateInputView()).getChildAt(0);
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_UP, 10}}) {
			newBar.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 10, 0));
		}
		idle();
		assertEquals("h", field.getText().toString());
	}

	@Test
	public void aWordFollowedByMoreThanTwelveThousandWordsOfTheTypedLetterStillPredictsThem() throws Exception {
		// "x" is followed by 12001 words, from "aaak" on; "aaaa" to "aaaj" never follow it
		String[] words = new String[12012];
		// Word i is a followed by i written as three base-26 letters: i 10 gives aaak and i 700
		// gives abay. x takes the last index, 12011. Pair i - 10 runs from x to word i for i from
		// 10 to 12010, which fills all 12001 slots.
		int[][] pairs = new int[12001][];
		for (int i = 0; i < 12011; i++) {
			words[i] = "a" + (char) ('a' + i / 676) + (char) ('a' + i / 26 % 26) + (char) ('a' + i % 26);
			if (i >= 10) pairs[i - 10] = new int[] {12011, i};
		}
		words[12011] = "x";
		install("en_GB", () -> LanguageFiles.write(app.getExternalFilesDir(null), "en_GB", words, pairs));
		app.getNgrams().refresh();
		open(InputType.TYPE_CLASS_TEXT);
		// After x, a space and a, the candidates must be words that follow x, and none of the ten
		// that never do.
		type("x a");
		assertTrue(bar().get(0).compareTo("aaak") >= 0);
		assertFalse(bar().contains("aaaa"));
	}

	@Test
	public void languageSwitchesDuringALoadNeitherWaitNorMixLanguagesAndSlowStorageLosesNoRecord() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		install("de_DE", () -> {
			// English gets no flags, two pairs and one triple. German gets only are→we, so a
			// German bar after "how are " shows only we.
			LanguageFiles.write(dir, "en_GB", WORDS, new int[WORDS.length], new int[][] {{5, 13}, {1, 12}},
					new int[][] {{7, 1, 14}});
			LanguageFiles.write(dir, "de_DE", WORDS, new int[][] {{1, 12}});
		});
		app.getNgrams().refresh();
		open(InputType.TYPE_CLASS_TEXT);
		// the English load is still queued when the language changes back
		List<Runnable> queued = new ArrayList<>();
		// From here AsyncTask work is held in queued, so the English load has not run by the time
		// German is chosen again.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		AppModels.getLanguagePreferences().setLocaleCode("en_GB");
		AppModels.getLanguagePreferences().setLocaleCode("de_DE");
		// Running the stale English load after switching back must not put English predictions
		// into the German bar.
		queued.forEach(Runnable::run);
		type("how are ");
		assertEquals(List.of("we"), bar());

		// the English pairs come from slow storage (a pipe), loaded on a background thread
		File pairs = new File(dir, "en_GB2.dic");
		byte[] bytes = Files.readAllBytes(pairs.toPath());
		pairs.delete();
		// The file is replaced by a named pipe made with the host's mkfifo command. Opening it for
		// reading blocks until a writer opens it, so the load stalls as it would on slow storage.
		new ProcessBuilder("mkfifo", pairs.getPath()).start().waitFor();
		Thread[] worker = new Thread[1];
		// One worker thread, kept in worker so await can inspect its stack. Tasks run in the order
		// they are submitted.
		ExecutorService serial = Executors.newSingleThreadExecutor(r -> worker[0] = new Thread(r));
		ShadowPausedAsyncTask.overrideExecutor(serial);
		AppModels.getLanguagePreferences().setLocaleCode("en_GB");
		// Waits until the worker is blocked opening the pipe.
		await(worker[0], s -> s.contains("FileInputStream.open"));
		long start = System.currentTimeMillis();
		AppModels.getLanguagePreferences().setLocaleCode("de_DE");
		// without waiting out the load's five seconds
		assertTrue(System.currentTimeMillis() - start < 4000);
		// Writing the saved bytes opens the pipe, which releases the blocked reader.
		Files.write(pairs.toPath(), bytes);
		// An empty task queued behind the load can only finish after it, so this waits up to 30
		// seconds for the load to end.
		serial.submit(() -> { }).get(30, TimeUnit.SECONDS);
		// A new field starts input afresh before German is typed again.
		focus(InputType.TYPE_CLASS_TEXT, "");
		type("how are ");
		assertEquals(List.of("we"), bar());

		// the pairs arrive in two pieces: the header, a record and a half, then the rest
		AppModels.getLanguagePreferences().setLocaleCode("en_GB");
		await(worker[0], s -> s.contains("FileInputStream.open"));
		try (FileOutputStream pipe = new FileOutputStream(pairs)) {
			pipe.write(bytes, 0, 17);
			// Waits until the worker is reading records past the header, so the rest of the bytes
			// arrive as a separate read.
			await(worker[0], s -> s.contains("readBytes") && !s.contains("readHeader"));
			pipe.write(bytes, 17, bytes.length - 17);
		}
		serial.submit(() -> { }).get(30, TimeUnit.SECONDS);
		// shutdown lets the worker thread end once its queue is empty.
		serial.shutdown();
		focus(InputType.TYPE_CLASS_TEXT, "");
		type("hello ");
		// hello→world shows that the record split across two writes was read as a whole.
		assertEquals(List.of("world"), bar());
	}

	static void await(Thread thread, Predicate<String> stack) throws InterruptedException {
		// Polls the thread's stack every 5 ms, at most 2000 times (about 10 seconds). It returns
		// whether or not the predicate ever matched, so a missed wait shows up only in the asserts
		// that follow.
		for (int i = 0; i < 2000 && !stack.test(Arrays.toString(thread.getStackTrace())); i++) Thread.sleep(5);
	}
}
