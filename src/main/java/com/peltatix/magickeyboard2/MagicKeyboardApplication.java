/*
 * Sets up app-wide state when the process starts and exposes it through a static instance.
 * onCreate clears leftover files in the external cache dir, stores a version preference on first
 * run, and creates billing and the dictionary loader. It sizes the loader from the dictionary size
 * preference, capped at DeviceConfig.MAX_HEAP_BYTES, then applies the theme and preferences and
 * refreshes the loader.
 */
package com.peltatix.magickeyboard2;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.peltatix.dictionary.MemoryTuning;
import com.peltatix.magickeyboard2.billing.BillingHelper;
import com.peltatix.magickeyboard2.model.AppModels;
import com.peltatix.magickeyboard2.preferences.PreferencesActivity;

import java.io.File;

public class MagicKeyboardApplication extends Application {
	
	/**
	 * getInstance returns null until onCreate sets this.
	 */
	private static MagicKeyboardApplication instance;

	public static MagicKeyboardApplication getInstance() {
        return instance;
    }
	private DictionaryLoader ngrams;

	private SharedPreferences preferences;
	private BillingHelper billing;
	
	@Override
	public void onCreate() {
		Log.e("Magic Keyboard 2", "Create application..");
		super.onCreate();
		instance = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// remove old cache files
		if (getExternalCacheDir() != null && getExternalCacheDir().listFiles() != null ) {
			// Temp files left in the cache dir by earlier downloads are removed on each start.
			for (File file : getExternalCacheDir().listFiles()) {
				Log.e("Magic Keyboard 2", "Deleting old cache file " + file.getAbsolutePath());
				file.delete();
			}
		}
		
		initDefaultPrefs();
		initBilling();
		ngrams = new DictionaryLoader();
		Log.e("Magic Keyboard 2", "App load dict. size preference");
		// Must run before the tier lookup below, which reads the loaded size.
		AppModels.getDictionarySizePreferences().loadPreferences(preferences);
		Long dictSize = MemoryTuning.memoryTiers.get(AppModels.getDictionarySizePreferences().getDictionarySize());
		// Caps the tier's byte budget at the device heap constant, so a tier larger than
		// MAX_HEAP_BYTES is cut down to it.
		dictSize = Math.min(DeviceConfig.MAX_HEAP_BYTES, dictSize);
		Log.e("Magic Keyboard 2", "Init n-grams " + dictSize);
		ngrams.init(dictSize);
		Log.e("Magic Keyboard 2", "App theme setup");
		AppModels.getAppearancePreferences().initialisePreferences(getResources());
		Log.e("Magic Keyboard 2", "App load prefs");
		// Runs after the loader is initialised and before its refresh.
		PreferencesActivity.applyPreferences(getPreferences(), null);
		ngrams.refresh();
		Log.e("Magic Keyboard 2", "App load prefs done");
	}

	private void initBilling() {
		billing = new BillingHelper(this);
		
	}

	private void initDefaultPrefs() {
		// Writes the version only when the key is absent, so an existing stored value is never
		// overwritten.
		if (!getPreferences().contains("version")) {
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putInt("version", 20608);
			editor.commit();
		}		
	}

	/**
	 * Returns the app's external files directory.
	 */
	public File getExternalFiles() {
		return getExternalFilesDir(null);
	}
	
	public SharedPreferences getPreferences() {
		return preferences; 
	}
	
	public DictionaryLoader getNgrams() {
		return ngrams;
	}

	public BillingHelper getBilling() {
		return billing;
	}
	
}
