/*
 * Runs the real input service on an EditText inside a Robolectric activity and opens
 * PreferencesActivity next to it. The tests click entries through the screen's adapter, work the
 * dialogs that open, and check the running keyboard's views, sounds and typed text. The fixture
 * sets up the language files, service, input view, window and input connection before each test
 * and destroys the service afterwards. Reflection reads the preference model singletons from
 * AppModels and some private view fields, and every helper idles the main looper so dialog and
 * preference callbacks have landed before anything is asserted.
 */
package com.peltatix.magickeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peltatix.magickeyboard2.model.AbstractPreferenceData;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.FontFamilyListPreference;
import com.peltatix.magickeyboard2.preferences.PreferencesActivity;
import com.peltatix.magickeyboard2.preferences.SeekBarDialogPreference;
import com.peltatix.magickeyboard2free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The settings screen: how it opens, what it holds, and how its changes reach the running keyboard. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MagicKeyboardApplication app;
	private SharedPreferences prefs;
	private ServiceController<KeyboardInputService> controller;
	private ViewGroup input;
	private EditText edit;

	@Before
	public void startKeyboardOnAField() throws Exception {
		app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		prefs = app.getPreferences();
		// The keyboard needs an installed language, or it opens setup instead of its keys, so one
		// is written before the service starts.
		LanguageFiles.write(app.getExternalFilesDir(null), "en_GB", new String[] {"hello", "world"}, new int[][] {{0, 1}});
		app.getNgrams().refresh();
		controller = Robolectric.buildService(KeyboardInputService.class).create();
		// The interface is initialised before the input view is created, and the view is put into
		// an activity so it is attached to a window and can be measured and laid out.
		controller.get().onInitializeInterface();
		input = (ViewGroup) controller.get().onCreateInputView();
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(input);
		edit = new EditText(app);
		EditorInfo info = new EditorInfo();
		info.inputType = InputType.TYPE_CLASS_TEXT;
		((InputMethodService.InputMethodImpl) controller.get().onCreateInputMethodInterface())
				.startInput(edit.onCreateInputConnection(info), info);
		controller.get().onStartInputView(info, false);
		idle();
	}

	@After
	public void stopKeyboard() {
		// Destroys the service, which stops its sound thread along with it.
		controller.destroy();
	}

	@Test
	public void opensFromTheSettingsKeyAndTheSetupScreenAndHoldsEveryModelFieldWithItsDefault() throws Exception {
		// The assertion that follows checks that this key code opens the settings screen.
		controller.get().handleKeyCode(-100, -100, 0, 0);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		String ime = new ComponentName(app, KeyboardInputService.class).flattenToShortString();
		// With the keyboard both enabled and set as default, and a language written in the
		// fixture, the setup screen is on its last step and shows its configure button.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, ime);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime);
		Activity setup = Robolectric.buildActivity(InstallActivity.class).setup().get();
		setup.findViewById(R.id.install_configure).performClick();
		Intent opened = shadowOf(setup).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), opened.getComponent().getClassName());

		// On a first start nothing is stored: the screen stores the defaults of its entries as it opens.
		prefs.edit().clear().commit();
		List<Preference> entries = entries(Robolectric.buildActivity(PreferencesActivity.class, opened).setup().get());
		AbstractPreferenceData[] fresh = models();
		// New instances hold the models' field defaults, unchanged by anything the fixture or the
		// opened screen did to the singletons.
		for (int i = 0; i < fresh.length; i++) fresh[i] = fresh[i].getClass().newInstance();
		Set<String> fields = new TreeSet<>();
		for (AbstractPreferenceData model : fresh) {
			// Only instance fields count as settings; static fields are skipped.
			for (Field f : model.getClass().getDeclaredFields()) if (!Modifier.isStatic(f.getModifiers())) fields.add(f.getName());
		}
		// Set elsewhere: the locale by the language screen and keys, the theme by the theme picker.
		fields.removeAll(Arrays.asList("localeCode", "screenPosition", "designerThemes", "selectedTheme"));
		Set<String> keys = new TreeSet<>();
		for (Preference p : entries) {
			if (p.getKey() == null) continue;
			keys.add(p.getKey());
			// Seek-bar and font-family entries are not required to be stored when the screen
			// opens; every other entry must be.
			if (!(p instanceof SeekBarDialogPreference) && !(p instanceof FontFamilyListPreference)) assertTrue(p.getKey(), prefs.contains(p.getKey()));
		}
		// Every leaf entry's key must name a model field, and every remaining field must have an
		// entry, with none extra on either side.
		assertEquals(fields, keys);
		for (Map.Entry<String, ?> stored : prefs.getAll().entrySet()) {
			Object model = value(fresh, stored.getKey());
			// Integer fields are stored as strings, so they are parsed before the comparison;
			// value throws if a stored key has no field of that name.
			assertEquals(stored.getKey(), model, model instanceof Integer ? Integer.valueOf((String) stored.getValue()) : stored.getValue());
		}
	}

	@Test
	public void changingASettingChangesTheRunningKeyboard() throws Exception {
		PreferenceScreen screen = openSettings();
		// Child 0 of the input view is the suggestion bar and child 1 is the key view; several
		// tests depend on this order.
		View bar = input.getChildAt(0);
		CustomKeyboardView keys = (CustomKeyboardView) input.getChildAt(1);
		click(screen, "suggestionsEnabled");
		assertEquals(View.GONE, bar.getVisibility());
		click(screen, "suggestionsEnabled");
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The first click must add a key labelled "1", so the numbers row starts off; the second
		// click removes it again.
		click(screen, "numbersRow");
		assertTrue(hasKey(keys, "1"));
		click(screen, "numbersRow");
		assertFalse(hasKey(keys, "1"));

		int height = keys.getKeyboard().getKeys().get(0).height;
		click(screen, "portraitKeyHeightPct");
		// Three steps up, confirmed with OK, must make the first key taller in the keyboard
		// already on screen, without reopening it.
		seekBar().incrementProgressBy(3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(keys.getKeyboard().getKeys().get(0).height > height);

		click(screen, "soundType");
		choose(0);
		click(screen, "soundVolume");
		// Seek-bar progress 7 is expected to come out as volume 0.7 when the key sound plays.
		seekBar().setProgress(7);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(0.7f), volumesPlayedForAKey());
		click(screen, "soundType");
		// With the second sound type chosen, a key press must play nothing.
		choose(1);
		assertEquals(Arrays.asList(), volumesPlayedForAKey());
	}

	@Test
	public void seekBarDialogsShowTheStoredValueSaveOnOkAndKeepItOnCancel() throws Exception {
		String[] keys = {"portraitKeyHeightPct", "landscapeKeyHeightPct", "portraitSuggestionsHeightPct",
				"landscapeSuggestionsHeightPct", "autoCorrectAggression", "longPressDelayMs", "soundVolume", "keyVibrationDurationMs"};
		// Each stored value leaves room for one more step, so stored + 1 below is not clipped; for
		// example, longPressDelayMs goes from 400 to 401.
		int[] stored = {10, 12, 70, 100, 14, 400, 3, 20};
		for (int i = 0; i < keys.length; i++) prefs.edit().putInt(keys[i], stored[i]).commit();
		// Copies the stored values into the models before the screen opens, so the dialogs and the
		// models start from the same numbers.
		PreferencesActivity.applyPreferences(prefs, null);
		PreferenceScreen screen = openSettings();
		for (int i = 0; i < keys.length; i++) {
			click(screen, keys[i]);
			seekBar().incrementProgressBy(2);
			// Two steps up and then Cancel must change neither the stored int nor the model field.
			press(DialogInterface.BUTTON_NEGATIVE);
			assertEquals(keys[i], stored[i], prefs.getInt(keys[i], -1));
			assertEquals(keys[i], stored[i], value(models(), keys[i]));
			// The bar still shows the stored value: one step up saves the value plus one.
			click(screen, keys[i]);
			seekBar().incrementProgressBy(1);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(keys[i], stored[i] + 1, prefs.getInt(keys[i], -1));
			assertEquals(keys[i], stored[i] + 1, value(models(), keys[i]));
		}
	}

	@Test
	public void aCustomSmileyEditedHereIsWhatTheSmileysPopupTypes() throws Exception {
		PreferenceScreen screen = openSettings();
		Preference smiley = screen.findPreference("customSmiley1");
		// The entry sits on a nested screen, which has to be opened first, as a tap would open it.
		PreferenceScreen smileys = (PreferenceScreen) smiley.getParent();
		click(screen, smileys);
		click(smileys, smiley);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("\\o/");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("\\o/", smiley.getSummary());
		click(smileys, smiley);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(":-|");
		// Cancel after editing must keep the summary from the last OK.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("\\o/", smiley.getSummary());

		// A long press on the enter key opens the smileys, with the first one under the finger.
		CustomKeyboardView keys = (CustomKeyboardView) input.getChildAt(1);
		Key enter = null;
		for (Key k : keys.getKeyboard().getKeys()) if (k.codes[0] == '\n') enter = k;
		// Touches the centre of the enter key so that the down and up events land on the same key.
		float x = enter.left + enter.width / 2f, y = enter.top + enter.height / 2f;
		long t = SystemClock.uptimeMillis();
		keys.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves the looper clock a full second past the down event so the long-press timer fires
		// and the popup opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Lifting the finger at the same point picks the popup item under it, which must be the
		// first smiley.
		keys.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// The Java literal "\\o/" is the three characters backslash, o and slash typed by the
		// popup.
		assertEquals("\\o/", edit.getText().toString());
	}

	@Test
	public void fontDialogsListTheFamiliesInTheirOwnFacesAndTheChoiceIsUsed() throws Exception {
		PreferenceScreen screen = openSettings();
		List<String> families = Arrays.asList(app.getResources().getStringArray(R.array.pref_font_family_values));
		String[] keys = {"keyboardFontFamily", "suggestionsFontFamily"};
		String[] chosen = {"serif", "monospace"};
		for (int k = 0; k < keys.length; k++) {
			click(screen, keys[k]);
			ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			for (int i = 0; i < families.size(); i++) {
				// Each row is built by the dialog's adapter and must be drawn in the typeface of
				// the family it names.
				TextView row = (TextView) list.getAdapter().getView(i, null, list);
				assertEquals(families.get(i), Typeface.create(families.get(i), Typeface.NORMAL), row.getTypeface());
			}
			choose(families.indexOf(chosen[k]));
		}
		// The choices must reach the running views: the key view's text paint and the suggestion
		// bar's regular typeface, both read by reflection.
		Paint keyPaint = ReflectionHelpers.getField(input.getChildAt(1), "textPaint");
		assertEquals(Typeface.create("serif", Typeface.NORMAL), keyPaint.getTypeface());
		assertEquals(Typeface.create("monospace", Typeface.NORMAL), ReflectionHelpers.getField(input.getChildAt(0), "regularTypeface"));
	}

	@Test
	public void eachLinkedScreenOpens() throws Exception {
		// Screens that bind DownloadService get the binder of a service created here, since
		// Robolectric does not start a bound service itself.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(null));
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		List<String> opened = new ArrayList<>();
		for (Preference p : entries(settings)) {
			// Only entries that carry an intent open another screen; all the others are skipped.
			if (p.getIntent() == null) continue;
			click(settings.getPreferenceScreen(), p);
			Intent started = shadowOf(settings).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
			// Each started screen is built from the intent it was started with and must not finish
			// while setting up.
			Activity screen = Robolectric.buildActivity(type, started).setup().get();
			idle();
			assertFalse(type.getName(), screen.isFinishing());
			ListView themes = screen.findViewById(R.id.themepicker_listview);
			// Theme pickers are recorded with their list size so the two kinds can be told apart
			// in the expected list.
			opened.add(type.getSimpleName() + (themes == null ? "" : " " + themes.getAdapter().getCount()));
		}
		// The plain picker lists the built-in themes, the designer one the designer themes.
		assertEquals(Arrays.asList("InstallLanguageActivity", "ThemePickerActivity " + ThemeList.themes.size(),
				"ThemePickerActivity " + AppModels.getAppearancePreferences().getDesignerThemes().size(),
				"AutoTextActivity", "UserDictionaryActivity"), opened);
	}

	private PreferenceScreen openSettings() {
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get().getPreferenceScreen();
	}

	private void click(PreferenceScreen screen, String key) {
		click(screen, screen.findPreference(key));
	}

	/** A tap on the row of the entry, as the screen's list passes it on. */
	private void click(PreferenceScreen screen, Preference entry) {
		// Searches the root adapter for the entry by identity and passes its position as both
		// position and id, as a list tap would. Nothing happens if the entry is not on this
		// screen.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == entry) screen.onItemClick(null, null, i, i);
		}
		idle();
	}

	private void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private void choose(int item) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle();
	}

	private SeekBar seekBar() {
		// Returns the first SeekBar in the latest dialog's view tree, or null if that dialog has
		// none.
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first: a view is checked before its children, and the first match in child order
		// wins.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static List<Preference> entries(PreferencesActivity settings) {
		List<Preference> entries = new ArrayList<>();
		List<PreferenceGroup> groups = new ArrayList<>(Arrays.asList(settings.getPreferenceScreen()));
		// The list of groups grows while it is walked, so nested screens and categories are
		// visited breadth-first. Only leaf entries are returned, never the groups themselves.
		for (int g = 0; g < groups.size(); g++) {
			for (int i = 0; i < groups.get(g).getPreferenceCount(); i++) {
				Preference p = groups.get(g).getPreference(i);
				if (p instanceof PreferenceGroup) groups.add((PreferenceGroup) p); else entries.add(p);
			}
		}
		return entries;
	}

	private static boolean hasKey(CustomKeyboardView view, String label) {
		for (Key k : view.getKeyboard().getKeys()) if (label.equals(k.label)) return true;
		return false;
	}

	/** Types a letter once the keyboard's sound thread is ready and returns the volumes it plays. */
	private List<Float> volumesPlayedForAKey() throws InterruptedException {
		SoundThread sounds = ReflectionHelpers.getField(controller.get(), "soundThread");
		// The sound thread sets its handler once it is running; this waits up to 500 × 10 ms, five
		// seconds, for that.
		for (int i = 0; i < 500 && sounds.handler == null; i++) Thread.sleep(10);
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "soundPool"));
		pool.clearPlayed();
		// The key press posts its sound to the sound thread's looper, which is run below only
		// while sounds are on.
		controller.get().onKeyCode('a');
		// with no sounds the keyboard has stopped its sound thread, which has nothing left to run
		if (!ReflectionHelpers.<Boolean>getField(controller.get(), "soundsMuted")) shadowOf(sounds.getLooper()).idle();
		List<Float> volumes = new ArrayList<>();
		for (Object played : (List<?>) ReflectionHelpers.getField(pool, "playedSounds")) {
			// The left volume stands for both channels, giving one entry per sound played.
			volumes.add(((ShadowSoundPool.Playback) played).leftVolume);
		}
		return volumes;
	}

	private static AbstractPreferenceData[] models() {
		// Lists the nine model singletons; value looks through them in this order, so a field name
		// found in two models resolves to the earlier one.
		return new AbstractPreferenceData[] {AppModels.getAppearancePreferences(), AppModels.getTypingPreferences(),
				AppModels.getVoicePreferences(), AppModels.getSuggestionsPreferences(), AppModels.getLanguagePreferences(),
				AppModels.getEmojiPreferences(), AppModels.getSpecialEffectsPreferences(),
				AppModels.getDictionarySizePreferences(), AppModels.getPopupKeysPreferences()};
	}

	/** The value of the model field a preference key fills: the field of the same name. */
	private static Object value(AbstractPreferenceData[] models, String key) throws Exception {
		for (AbstractPreferenceData m : models) {
			for (Field f : m.getClass().getDeclaredFields()) {
				// Fields are matched only by name, and setAccessible allows private fields to be
				// read.
				if (f.getName().equals(key)) {
					f.setAccessible(true);
					return f.get(m);
				}
			}
		}
		throw new AssertionError("no model field " + key);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
