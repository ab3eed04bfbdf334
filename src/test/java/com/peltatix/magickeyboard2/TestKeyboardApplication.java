/*
 * Prepares device settings and preferences before the application's own start-up runs. A device
 * keyboard is listed as enabled and default only when no enabled list exists yet, and the
 * dictionary size is written with commit before super.onCreate.
 */
package com.peltatix.magickeyboard2;

import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The application as the tests start it: on a device whose own keyboard is enabled and chosen,
 * with dictionaries sized for a 16 MB heap, as on a small phone.
 */
public class TestKeyboardApplication extends MagicKeyboardApplication {
	static final String DEVICE_KEYBOARD = "com.android.inputmethod.latin/.LatinIME";

	@Override
	public void onCreate() {
		if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS) == null) {
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, DEVICE_KEYBOARD);
			Settings.Secure.putString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, DEVICE_KEYBOARD);
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dictionarySize", "1").commit();
		super.onCreate();
	}
}
