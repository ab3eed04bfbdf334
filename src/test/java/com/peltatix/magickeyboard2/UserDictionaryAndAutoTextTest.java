/*
 * Drives UserDictionaryActivity and AutoTextActivity under Robolectric through their editor
 * dialogs, and after each change checks three things: the rows the list adapter builds, what is
 * stored, and what a freshly built KeyboardInputService suggests for typed letters. Stored data
 * means user-dictionary rows read through the content resolver, or autotext.txt on disk. setUp
 * registers the stub provider and resets the shared AppModels state. Each test then seeds its
 * data, calls app.getNgrams().refresh() and builds the screen. save() acts on whichever dialog was
 * shown last, so it must follow the click that opens an editor.
 */
package com.peltatix.magickeyboard2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.os.Environment;
import android.provider.UserDictionary.Words;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltatix.dictionary.Candidate;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.AutoTextActivity;
import com.peltatix.magickeyboard2.preferences.UserDictionaryActivity;
import com.peltatix.magickeyboard2.stubs.UserDictionaryProvider;
import com.peltatix.magickeyboard2free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The user dictionary and auto-text screens, and the keyboard's suggestions following them. */
@RunWith(RobolectricTestRunner.class)
public class UserDictionaryAndAutoTextTest {
	private final MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
	/**
	 * The file AutoTextActivity is expected to load and save: tests write it before building the
	 * screen, and saved() reads it back after each edit.
	 */
	private final File autoText = new File(app.getExternalFilesDir(null), "autotext.txt");

	@Before
	public void setUp() throws Exception {
		// Robolectric has no user-dictionary provider, so the stub is registered under the Words
		// authority; the screen, insert() and stored() then all reach the same SQLite table.
		Robolectric.setupContentProvider(UserDictionaryProvider.class, Words.CONTENT_URI.getAuthority());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The models outlive a test: start each as a new process would.
		AppModels.getLanguagePreferences().setValue("localeCode", "");
		AppModels.getAutoText().getEntries().clear();
		ReflectionHelpers.setField(AppModels.getAutoText(), "loaded", false);
		// Writes one en_GB language holding only "hello"; in the first test the list shows words
		// of this language only, not the fr_FR one.
		LanguageFiles.write(app.getExternalFilesDir(null), "en_GB", new String[] {"hello"}, new int[][] {{0, 0}});
	}

	@Test
	public void theUserDictionaryListsTheLanguagesWordsAndFollowsAddEditAndDelete() throws Exception {
		insert("bonjour", "fr_FR");
		app.getNgrams().refresh();
		Activity activity = Robolectric.buildActivity(UserDictionaryActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.userdictionary_listview);
		assertEquals(View.VISIBLE, list.getEmptyView().getVisibility()); // French words aren't listed
		list.getEmptyView().performClick();
		save(R.id.userdictionary_text, "  "); // blank: nothing is added
		assertTrue(shadowOf(activity).clickMenuItem(0));
		// Surrounding spaces are trimmed: the row reads "Paris 200", keeping the progress set in
		// the editor.
		save(R.id.userdictionary_text, " Paris ", R.id.userdictionary_rating, 200);
		activity.findViewById(R.id.add_userdictionary_fab).performClick();
		save(R.id.userdictionary_text, "Zanzibar", R.id.userdictionary_rating, 150);
		assertEquals("[Paris 200, Zanzibar 150]", words(list));
		assertTrue(suggestionsFor("zan").contains("Zanzibar"));
		activity.findViewById(R.id.add_userdictionary_fab).performClick();
		// Saving "PARIS" adds no row, as stored() below shows: the match against "Paris" ignores
		// case.
		save(R.id.userdictionary_text, "PARIS"); // known already
		// stored() sorts by WORD in SQLite's default binary order, so the capitalised words come
		// before "bonjour"; the fr_FR row is counted here though it is not listed.
		assertEquals("[Paris, Zanzibar, bonjour]", stored());

		assertEquals("Paris", text(edit(list, 0).findViewById(R.id.userdictionary_text)));
		// Saving from a row's editor replaces that word: "Paris" is gone from both the list and
		// the provider rather than kept beside "Lyon".
		save(R.id.userdictionary_text, "Lyon", R.id.userdictionary_rating, 50);
		assertEquals("[Lyon 50, Zanzibar 150]", words(list));
		assertEquals("[Lyon, Zanzibar, bonjour]", stored());
		assertTrue(suggestionsFor("lyo").contains("Lyon"));

		// getView builds a fresh row for position 1 ("Zanzibar"); its delete button acts even
		// though the view is never attached to the list.
		list.getAdapter().getView(1, null, list).findViewById(R.id.userdictionary_delete).performClick();
		assertEquals("[Lyon 50]", words(list));
		assertEquals("[Lyon, bonjour]", stored());
		assertFalse(suggestionsFor("zan").contains("Zanzibar"));
	}

	@Test
	public void autoTextListsAddsEditsAndDeletesShortcutsSavingThemForTheKeyboard() throws Exception {
		Files.write(autoText.toPath(), "brb\tbe right back\n".getBytes(StandardCharsets.UTF_8));
		app.getNgrams().refresh();
		Activity activity = Robolectric.buildActivity(AutoTextActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.autotext_listview);
		assertEquals("[brb be right back]", words(list));
		activity.findViewById(R.id.add_auto_text_fab).performClick();
		save(R.id.autotext_editor_code, "ty", R.id.autotext_editor_text, " "); // both are needed
		assertTrue(shadowOf(activity).clickMenuItem(0));
		// Spaces around the shortcut are trimmed to "omw", and the file is rewritten with one line
		// per entry.
		save(R.id.autotext_editor_code, " omw ", R.id.autotext_editor_text, "on my way");
		assertEquals("[brb be right back, omw on my way]", words(list));
		assertEquals("brb\tbe right back\nomw\ton my way\n", saved());
		assertTrue(suggestionsFor("omw").contains("on my way"));

		assertEquals("omw", text(edit(list, 1).findViewById(R.id.autotext_editor_code)));
		// Editing "omw" replaces that entry; the file then lists "afk" ahead of "brb", though
		// "brb" was saved first.
		save(R.id.autotext_editor_code, "afk", R.id.autotext_editor_text, "away from keyboard");
		assertEquals("afk\taway from keyboard\nbrb\tbe right back\n", saved());
		assertTrue(suggestionsFor("afk").contains("away from keyboard"));

		list.getAdapter().getView(1, null, list).findViewById(R.id.autotext_delete).performClick();
		assertEquals("afk\taway from keyboard\n", saved());
		assertFalse(suggestionsFor("brb").contains("be right back"));
		list.getAdapter().getView(0, null, list).findViewById(R.id.autotext_delete).performClick();
		// Deleting the last entry leaves an empty file rather than removing it: readAllBytes would
		// throw on a missing file.
		assertEquals("", saved());
		list.getEmptyView().performClick();
		// A blank shortcut is refused, so the list stays empty and its empty view can be clicked
		// again for a new editor.
		save(R.id.autotext_editor_code, " ", R.id.autotext_editor_text, "thank you");
		list.getEmptyView().performClick();
		save(R.id.autotext_editor_code, "ty", R.id.autotext_editor_text, "thank you");
		assertEquals("[ty thank you]", words(list));
	}

	@Test
	public void anEditorOpenWhenTheScreenIsRebuiltClosesAndTheScreenGoesOn() throws Exception {
		app.getNgrams().refresh();
		ActivityController<UserDictionaryActivity> words = Robolectric.buildActivity(UserDictionaryActivity.class).setup();
		words.get().findViewById(R.id.add_userdictionary_fab).performClick();
		shadowOf(getMainLooper()).idle();
		words.recreate(); // e.g. the screen rotates
		shadowOf(getMainLooper()).idle();
		// No fragment survives the rebuild, so no editor is restored over the new screen.
		assertTrue(words.get().getSupportFragmentManager().getFragments().isEmpty());
		words.get().findViewById(R.id.add_userdictionary_fab).performClick();
		// No rating is set here, so the row shows the editor's default of 100.
		save(R.id.userdictionary_text, "Oslo");
		assertEquals("[Oslo 100]", words(words.get().findViewById(R.id.userdictionary_listview)));

		ActivityController<AutoTextActivity> autoText = Robolectric.buildActivity(AutoTextActivity.class).setup();
		autoText.get().findViewById(R.id.add_auto_text_fab).performClick();
		shadowOf(getMainLooper()).idle();
		autoText.recreate();
		shadowOf(getMainLooper()).idle();
		assertTrue(autoText.get().getSupportFragmentManager().getFragments().isEmpty());
		autoText.get().findViewById(R.id.add_auto_text_fab).performClick();
		save(R.id.autotext_editor_code, "ty", R.id.autotext_editor_text, "thank you");
		assertEquals("[ty thank you]", words(autoText.get().findViewById(R.id.autotext_listview)));
	}

	/** The rows as shown: text and rating, or shortcut and expansion. */
	private static String words(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			RatingBar rating = row.findViewById(R.id.userdictionary_rating);
			// A row counts as a user-dictionary row only when it has a rating bar with maximum
			// 255; otherwise the auto-text ids are read, and text() throws if a view is missing.
			// For example, "Paris" at progress 200 gives "Paris 200".
			rows.add(rating != null && rating.getMax() == 255
					? text(row.findViewById(R.id.userdictionary_word)) + " " + rating.getProgress()
					: text(row.findViewById(R.id.autotext_code)) + " " + text(row.findViewById(R.id.autotext_text)));
		}
		return rows.toString();
	}

	/** Taps a row, which opens its editor. */
	private static AlertDialog edit(ListView list, int position) {
		// A row built by the adapter opens its editor on click even when unattached; idling then
		// lets the dialog show.
		list.getAdapter().getView(position, null, list).performClick();
		shadowOf(getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Fills in the open editor (fields by id, then value) and taps Save. */
	private static void save(Object... fields) {
		// Idle first so that a dialog opened by the preceding click is shown; otherwise
		// getLatestDialog could return an earlier one.
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Arguments come in id, value pairs. An odd count fails with
		// ArrayIndexOutOfBoundsException, and an id not in the dialog gives a null view and a
		// NullPointerException.
		for (int i = 0; i < fields.length; i += 2) {
			View field = dialog.findViewById((Integer) fields[i]);
			if (field instanceof RatingBar) {
				((RatingBar) field).setProgress((Integer) fields[i + 1]);
			} else {
				((EditText) field).setText((String) fields[i + 1]);
			}
		}
		// The positive button saves; idling afterwards lets posted work finish before the caller
		// checks the list, the files or the provider.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private String saved() throws Exception {
		return new String(Files.readAllBytes(autoText.toPath()), StandardCharsets.UTF_8);
	}

	private void insert(String word, String locale) {
		ContentValues values = new ContentValues();
		values.put(Words.WORD, word);
		values.put(Words.LOCALE, locale);
		app.getContentResolver().insert(Words.CONTENT_URI, values);
	}

	private String stored() {
		List<String> words = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(Words.CONTENT_URI, new String[] {Words.WORD}, null, null, Words.WORD)) {
			while (c.moveToNext()) {
				words.add(c.getString(0));
			}
		}
		return words.toString();
	}

	/** What the keyboard suggests after the letters are typed into a text field. */
	private List<String> suggestionsFor(String typed) {
		KeyboardInputService service = Robolectric.buildService(KeyboardInputService.class).create().get();
		service.onInitializeInterface();
		service.setInputView(service.onCreateInputView());
		EditorInfo info = new EditorInfo();
		// doStartInput is not public on InputMethodService, so it is called by reflection; false
		// marks this as a first start, not a restart.
		ReflectionHelpers.callInstanceMethod(InputMethodService.class, service, "doStartInput", from(InputConnection.class,
				new EditText(app).onCreateInputConnection(info)), from(EditorInfo.class, info), from(boolean.class, false));
		// Each character's code is passed as both of the first two arguments; for example, "zan"
		// sends 122, 97, 110 in turn.
		typed.chars().forEach(c -> service.handleKeyCode(c, c, -1, -1));
		shadowOf(getMainLooper()).idle();
		return AppModels.getSuggestionList().getSuggestions().stream().map(Candidate::getDisplayWord).collect(Collectors.toList());
	}
}
