package com.peltatix.magickeyboard2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.InstallLanguageActivity;
import com.peltatix.magickeyboard2.stubs.LanguagePackServer;
import com.peltatix.magickeyboard2free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** InstallLanguageActivity and DownloadService, fetching packs from a local LanguagePackServer. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePackTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final AtomicInteger running = new AtomicInteger();
	private final MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
	private final File files = app.getExternalFilesDir(null);
	private LanguagePackServer server;
	private int half; // the percent shown with half of the pack received
	private ListView list;
	private DownloadService service;

	@Before
	public void setUp() throws Exception {
		AppModels.getLanguagePreferences().setValue("localeCode", ""); // the models outlive a test
		File pack = tmp.newFolder("pack"), zip = new File(tmp.newFolder("262"), "en_GB.zip");
		LanguageFiles.write(pack, "en_GB", new String[] {"hello", "help", "world"}, new int[][] {{0, 2}});
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : pack.listFiles()) {
				out.putNextEntry(new ZipEntry(f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		half = (int) zip.length() / 2;
		server = new LanguagePackServer(tmp.getRoot());
		server.holdAfter(half);
		half = (int) (half * 90 / zip.length());
		app.getPreferences().edit().putString("languagePackUrl", server.url()).commit();
		ShadowPausedAsyncTask.overrideExecutor(r -> { // background work whose end a test can wait for
			running.incrementAndGet();
			pool.execute(() -> {
				r.run();
				running.decrementAndGet();
			});
		});
		service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		list = Robolectric.buildActivity(InstallLanguageActivity.class).setup().get().findViewById(R.id.install_language_list);
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("robolectric.bindRealServices");
		server.stop();
		await(() -> running.get() == 0);
		pool.shutdownNow();
	}

	@Test
	public void listsTheLanguagesOfTheFreeBuildByName() {
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("English (UK)", text(row("en_GB"), R.id.language_label));
		assertTrue(shown(row("en_GB"), R.id.install_language_button));
	}

	@Test
	public void installDownloadsAndUnpacksThePackShowingProgress() throws Exception {
		installHalfway("en_GB");
		View row = row("en_GB");
		assertEquals(half + "%", text(row, R.id.language_progress_text));
		assertTrue(shown(row, R.id.cancel_install_button));

		server.release();
		await(() -> running.get() == 0);
		assertTrue(new File(files, "en_GB1.dic").exists() && new File(files, "en_GB2.dic").exists());
		row = row("en_GB");
		assertTrue(shown(row, R.id.uninstall_language_button));
		assertTrue(((CheckBox) row.findViewById(R.id.language_checkbox)).isChecked());
		assertTrue(app.getNgrams().getDictionary().indexOf("help") >= 0);
	}

	@Test
	public void aPackWithAFolderSentWithoutLengthInstallsShowingNoNegativeProgress() throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "262/en_GB.zip")))) {
			out.putNextEntry(new ZipEntry("docs/"));
			out.putNextEntry(new ZipEntry("docs/readme.txt"));
			out.write("hello".getBytes());
			for (File f : new File(tmp.getRoot(), "pack").listFiles()) {
				out.putNextEntry(new ZipEntry(f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		server.sendNoLength();
		touch(row("en_GB").findViewById(R.id.install_language_button));
		await(() -> service.getProgress("en_GB") != null && service.getProgress("en_GB").downloaded > 0);
		assertEquals("0%", text(row("en_GB"), R.id.language_progress_text));

		server.release();
		await(() -> running.get() == 0);
		assertTrue(new File(files, "en_GB1.dic").exists() && new File(files, "docs/readme.txt").exists());
		assertTrue(shown(row("en_GB"), R.id.uninstall_language_button));
	}

	@Test
	public void aScreenStartedAgainAfterTheServiceStoppedStillInstalls() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true"); // services bound as the system binds them
		shadowOf(app).setComponentNameAndServiceForBindService(null, null);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
		ActivityController<InstallLanguageActivity> screen = Robolectric.buildActivity(InstallLanguageActivity.class).setup();
		screen.pause().stop(); // the last unbind stops the service
		screen.start().resume();
		list = screen.get().findViewById(R.id.install_language_list);
		server.release();
		touch(row("en_GB").findViewById(R.id.install_language_button));
		await(() -> running.get() == 0);
		assertTrue(new File(files, "en_GB1.dic").exists());
	}

	@Test
	public void cancelStopsTheDownloadAndInstallsNothing() throws Exception {
		installHalfway("en_GB");
		touch(row("en_GB").findViewById(R.id.cancel_install_button));
		server.release();
		await(() -> running.get() == 0);
		assertFalse(new File(files, "en_GB1.dic").exists());
		assertTrue(shown(row("en_GB"), R.id.install_language_button));
		assertEquals("", AppModels.getLanguagePreferences().getLocaleCode());
	}

	@Test
	public void aMissingPackReportsTheFailureAndOffersInstallAgain() throws Exception {
		touch(row("en_US").findViewById(R.id.install_language_button));
		await(() -> running.get() == 0);
		assertEquals("Cannot download file en_US", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(row("en_US"), R.id.install_language_button));
	}

	@Test
	public void updateShowsForFilesOlderThanTheLanguageAndReplacesThem() throws Exception {
		server.release();
		LanguageFiles.write(files, "en_GB", new String[] {"old"}, new int[][] {{0, 0}});
		new File(files, "en_GB1.dic").setLastModified(KeyboardLocales.EN_GB.timestamp - 1000);
		assertFalse(shown(row("en_GB"), R.id.uninstall_language_button));
		row("en_GB").findViewById(R.id.update_language_button).performClick();
		await(() -> running.get() == 0);
		assertFalse(shown(row("en_GB"), R.id.update_language_button));
		assertTrue(shown(row("en_GB"), R.id.uninstall_language_button));
		assertTrue(new File(files, "en_GB1.dic").lastModified() > KeyboardLocales.EN_GB.timestamp);
	}

	@Test
	public void uninstallRemovesTheFilesAndMovesTheCurrentLanguageOn() throws Exception {
		LanguageFiles.write(files, "en_GB", new String[] {"hello"}, new int[][] {{0, 0}});
		LanguageFiles.write(files, "en_US", new String[] {"howdy"}, new int[][] {{0, 0}});
		AppModels.getLanguagePreferences().setLocaleCode("en_US");
		row("en_US").findViewById(R.id.uninstall_language_button).performClick();
		assertFalse(new File(files, "en_US1.dic").exists() || new File(files, "en_US2.dic").exists());
		assertTrue(new File(files, "en_GB1.dic").exists());
		assertEquals("en_GB", AppModels.getLanguagePreferences().getLocaleCode());
	}

	@Test
	public void theCheckedLanguageBecomesCurrentAndStaysSoAfterARestart() throws Exception {
		LanguageFiles.write(files, "en_GB", new String[] {"hello"}, new int[][] {{0, 0}});
		LanguageFiles.write(files, "en_US", new String[] {"howdy"}, new int[][] {{0, 0}});
		app.getNgrams().refresh();
		row("en_US").findViewById(R.id.language_checkbox).performClick();
		CheckBox us = row("en_US").findViewById(R.id.language_checkbox);
		assertTrue(us.isChecked());
		assertEquals("en_US", app.getNgrams().getLocale());
		us.performClick(); // the current language can't be unticked
		assertTrue(us.isChecked());

		AppModels.getLanguagePreferences().setValue("localeCode", ""); // a new process
		app.onCreate();
		assertEquals("en_US", app.getNgrams().getLocale());
	}

	private void installHalfway(String label) throws Exception {
		touch(row(label).findViewById(R.id.install_language_button));
		await(() -> Integer.valueOf(half).equals(((InstallLanguageActivity) list.getContext()).getDownloadProgress(label)));
	}

	/** The row of a language as the list shows it after its next refresh (once a second). */
	private View row(String label) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return list.getChildAt(KeyboardLocales.layouts.indexOf(KeyboardLocales.findLayout(label)));
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
		shadowOf(getMainLooper()).idle();
	}
}
