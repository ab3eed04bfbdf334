package com.peltatix.magickeyboard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peltatix.magickeyboard2.model.AppModels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startLoadsTheInstalledLanguageAndRunsTheKeyboardAndSetup() throws Exception {
		MagicKeyboardApplication app = (MagicKeyboardApplication) RuntimeEnvironment.getApplication();
		LanguageFiles.write(app.getExternalFilesDir(null), "en_GB",
				new String[] {"hello", "help", "world"}, new int[][] {{0, 2}});
		app.onCreate();

		assertEquals("en_GB", app.getNgrams().getLocale());
		assertEquals("en_GB", AppModels.getLanguagePreferences().getLocaleCode());
		assertTrue(app.getNgrams().getDictionary().indexOf("help") >= 0);
		assertEquals(20608, app.getPreferences().getInt("version", 0));

		KeyboardInputService service = Robolectric.buildService(KeyboardInputService.class).create().get();
		service.onInitializeInterface();
		assertNotNull(service.onCreateInputView());
		assertNotNull(Robolectric.buildActivity(InstallActivity.class).setup().get());
	}
}
