/*
 * Covers the setup flow of InstallActivity, the keyboard service starting that flow, and the
 * first-start copy of files from a sibling app folder into this app's external files folder. The
 * wizard tests change the secure settings for enabled and default input methods, then send a focus
 * loss and regain so the activity checks its steps again. Language files written through
 * LanguageFiles and refreshed through the app's n-grams decide whether setup counts as done. All
 * tests share the app's external files folder, which starts empty.
 */
package com.peltatix.magickeyboard2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.peltatix.magickeyboard2.preferences.InstallLanguageActivity;
import com.peltatix.magickeyboard2.preferences.PreferencesActivity;
import com.peltatix.magickeyboard2free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The setup wizard (InstallActivity), its import from the pro version, and the keyboard opening it. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * The flattened component name of this keyboard service, as it appears in the secure settings.
	 */
	private static final String OURS = "com.peltatix.magickeyboard2free/com.peltatix.magickeyboard2.KeyboardInputService";
	private final MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
	private final File files = app.getExternalFilesDir(null);

	@Test
	public void theWizardEnablesOnlyTheNextStepAndEndsWithConfigure() throws Exception {
		ActivityController<InstallActivity> controller = Robolectric.buildActivity(InstallActivity.class).setup();
		InstallActivity activity = controller.get();
		assertSteps(activity, true, false, false);
		activity.findViewById(R.id.install_enable).performClick();
		// The only enabled step sends the user to the system's input-method settings.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// The enabled list holds a device keyboard as well as this one, so the activity must find
		// its own entry among several.
		secure(Settings.Secure.ENABLED_INPUT_METHODS, TestKeyboardApplication.DEVICE_KEYBOARD + ":" + OURS);
		// The steps are checked again only when focus is lost and regained, so both events are
		// sent in that order.
		controller.windowFocusChanged(false).windowFocusChanged(true); // back from the system's screen
		assertSteps(activity, false, true, false);
		activity.findViewById(R.id.install_select).performClick(); // the system's input-method picker

		secure(Settings.Secure.DEFAULT_INPUT_METHOD, OURS);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertSteps(activity, false, false, true);
		activity.findViewById(R.id.install_language).performClick();
		assertEquals(InstallLanguageActivity.class.getName(), started());
		// Leaving the activity after the keyboard is enabled and chosen must finish it.
		controller.userLeaving(); // the keyboard is enabled and chosen: the wizard closes
		assertTrue(activity.isFinishing());

		// The secure settings from above still apply, so with a language written and refreshed a
		// new wizard has no steps left.
		LanguageFiles.write(files, "en_GB", new String[] {"hello"}, new int[][] {{0, 0}});
		app.getNgrams().refresh();
		activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
		assertSteps(activity, false, false, false);
		activity.findViewById(R.id.install_configure).performClick();
		assertEquals(PreferencesActivity.class.getName(), started());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFirstStartCopiesTheProVersionsFilesOnlyWhenAllowedAndIntoAnEmptyFolder() throws Exception {
		File pro = new File(files.getParentFile(), "com.peltatix.magickeyboard2pro");
		write(new File(pro, "autotext.txt"), "brb\tbe right back\n");
		write(new File(pro, "usr_en_GB2.dic"), "learned");
		write(new File(pro, "en_GB1.dic"), "pack");
		String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
		InstallActivity activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
		// 99 is the request code that the granted case below checks; a denial must copy nothing,
		// so the folder stays empty.
		activity.onRequestPermissionsResult(99, read, new int[] {-1}); // denied
		assertEquals(0, files.list().length);

		activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
		// A new activity on an empty folder asks again, for read access only and with the same
		// request code.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(99, request.requestCode);
		assertArrayEquals(read, request.requestedPermissions);
		shadowOf(app).grantPermissions(read);
		activity.onRequestPermissionsResult(99, read, new int[] {0}); // granted
		// The autotext file and the usr_ dictionary file are copied byte for byte.
		assertEquals("brb\tbe right back\n", read(new File(files, "autotext.txt")));
		assertEquals("learned", read(new File(files, "usr_en_GB2.dic")));
		// The en_GB1.dic file in the sibling folder is not copied.
		assertFalse(new File(files, "en_GB1.dic").exists());

		write(new File(pro, "autotext.txt"), "omw\ton my way\n");
		activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
		// The folder now holds files, so no permission is requested and the changed source file is
		// not copied over the one already there.
		assertNull(shadowOf(activity).getLastRequestedPermission()); // not empty: nothing to do
		assertEquals("brb\tbe right back\n", read(new File(files, "autotext.txt")));
	}

	@Test
	public void theKeyboardOpensSetupInsteadWhileNoLanguageIsInstalled() throws Exception {
		KeyboardInputService service = Robolectric.buildService(KeyboardInputService.class).create().get();
		service.onInitializeInterface();
		service.onCreateInputView();
		service.onStartInputView(new EditorInfo(), false);
		// Peeks first because getNextStartedActivity consumes the intent; a service can only start
		// an activity in a new task.
		assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(InstallActivity.class.getName(), started());

		LanguageFiles.write(files, "en_GB", new String[] {"hello"}, new int[][] {{0, 0}});
		app.getNgrams().refresh();
		// After a language is written and refreshed, starting the input view again must not start
		// any activity.
		service.onStartInputView(new EditorInfo(), false);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static void assertSteps(InstallActivity activity, boolean enable, boolean select, boolean language) {
		assertEquals(enable, activity.findViewById(R.id.install_enable).isEnabled());
		assertEquals(select, activity.findViewById(R.id.install_select).isEnabled());
		assertEquals(language, activity.findViewById(R.id.install_language).isEnabled());
		// Setup is done only when no step is enabled, and the success text and configure button
		// show exactly then.
		boolean done = !enable && !select && !language;
		assertEquals(done, activity.findViewById(R.id.install_success).getVisibility() == View.VISIBLE);
		assertEquals(done, activity.findViewById(R.id.install_configure).getVisibility() == View.VISIBLE);
	}

	private String started() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private void secure(String name, String value) {
		Settings.Secure.putString(app.getContentResolver(), name, value);
	}

	private static void write(File file, String text) throws Exception {
		// Creates the parent folders first, since the sibling folder does not exist before the
		// first write.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
