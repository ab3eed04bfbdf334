/*
 * Guides the user through setting up the keyboard: enable it in the input method settings, pick it
 * as the default, install a language, then open the preferences. refreshButtons reads the current
 * system settings and dictionary state and enables only the button for the next step. It runs
 * again whenever the window regains focus, for example after returning from a settings screen. On
 * the first start with an empty external files dir, it asks for storage read permission and, once
 * that is granted, copies autotext.txt and usr_*.dic files from another package's external files
 * dir. The activity finishes itself once the keyboard is both enabled and default.
 */
package com.peltatix.magickeyboard2;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.peltatix.magickeyboard2.preferences.InstallLanguageActivity;
import com.peltatix.magickeyboard2.preferences.PreferencesActivity;
import com.peltatix.magickeyboard2free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallActivity extends Activity {

	/**
	 * Set after the first permission request, so later onStart calls on this instance do not ask
	 * again; a new instance starts at false.
	 */
	private boolean autoCopyDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_activity);
		refreshButtons();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!autoCopyDone) {
			// A copy is tried only when nothing is installed yet, so existing files are not
			// overwritten.
			if (isDirEmpty()) {
				requestStoragePermission();
				autoCopyDone = true;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Blocks the UI thread for 250 ms before re-reading the settings.
			SystemClock.sleep(250);
			refreshButtons();
		}
	}

	private void requestStoragePermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			copyFromProVersion();
		} else {
			// The answer arrives in onRequestPermissionsResult under request code 99.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
		}
	}
	
	/**
	 * Returns false when the dir is missing, cannot be listed or is not a directory, so no copy is
	 * tried in those cases.
	 */
	private boolean isDirEmpty() {
		File appDir = getExternalFilesDir(null);
		if (appDir != null && appDir.exists() && appDir.isDirectory()) {
			File[] filesAny = appDir.listFiles();
			return filesAny != null && filesAny.length == 0;
		}
		return false;
	}

	private void copyFromProVersion() {
		String path = getExternalFilesDir(null).getAbsolutePath();
		// Builds the other package's path by replacing this package name inside the path string.
		String path2 = path.replace( getPackageName(), "/com.peltatix.magickeyboard2pro");
		copyDictionaries(path2);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
			int[] grantResults) {
		switch (requestCode) {
		case 99: {
			// Copies only when the first requested permission was granted; a denial or an empty
			// result does nothing.
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				copyFromProVersion();
			}
			return;
		}
		}
	}

	private void copyDictionaries(String sdPath) {
		Log.e("Magic Keyboard 2", "Look for " + sdPath);
		File sd = new File(sdPath);
		// A missing source dir turns the whole copy into a no-op.
		if (sd.exists() && sd.isDirectory()) {
			Log.e("Magic Keyboard 2", "Copy files from " + sdPath);
			String autoText = sd.getAbsolutePath() +  "/" + "autotext.txt";
			File f = new File(autoText);
			if (f.exists()) {
				File outputFile = new File(getExternalFilesDir(null), "autotext.txt");
				try {
					copyFile(f, outputFile);
				}
				catch (Exception e) {
					// Removes a partial copy so no half-written file is left behind.
					if (outputFile.exists()) {
						outputFile.delete();
					}
				}
			}
			File[] dictionaries = sd.listFiles(new FilenameFilter()	{
				public boolean accept(File file, String name){
					// Only user dictionary files named usr_*.dic are copied.
					return name.startsWith("usr_") && name.endsWith(".dic");
				}
			});
			if (dictionaries != null) {
				for (File file : dictionaries) {
					File outputFile2 = new File(getExternalFilesDir(null), file.getName());
					try {
						copyFile(file, outputFile2);
					}
					catch (Exception e) {
						if (outputFile2.exists()) {
							outputFile2.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Overwrites dst, copying in 1 KB chunks until read returns 0 or -1; both streams close even
	 * on failure.
	 */
	public void copyFile(File src, File dst) throws IOException {
		Log.w("Magic Keyboard 2", "Copy " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
		try (InputStream ins = new FileInputStream(src);
				OutputStream os = new FileOutputStream(dst)) {
			byte[] iob = new byte[1024];
			int read = 0;
			while ((read = ins.read(iob)) > 0) {
				os.write(iob, 0, read);
			}
		}
	}

	/**
	 * Reassigns all four click listeners on every call, then picks the single active step.
	 */
	private void refreshButtons() {
		final TextView successView = findViewById(R.id.install_success);
		successView.setVisibility(View.GONE);
		final Button enableButton = findViewById(R.id.install_enable);
		final Button selectButton = findViewById(R.id.install_select);
		final Button languageButton = findViewById(R.id.install_language);
		final Button configureButton = findViewById(R.id.install_configure);
		enableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// If launching the input method settings throws, the general settings screen
					// opens instead.
					Intent i = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
				catch (Exception e) {
					Intent i = new Intent(Settings.ACTION_SETTINGS);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(i);
				}
			}

		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
			}

		});	
		languageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), InstallLanguageActivity.class));
			}

		});
		configureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
				// Finishes after opening the preferences, because setup is complete at this point.
				finish();
			}

		});

		configureButton.setVisibility(View.GONE);
		final boolean enabled = isImeEnabled();
		final boolean def = isDefaultIme();
		// Steps are checked in order: not enabled, then not default, then no dictionary, and only
		// the first unmet one gets an enabled button. When all are met, every step button is
		// disabled and the success text and configure button are shown.
		if (!enabled) {
			enableButton.setEnabled(true);
			enableButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
					android.R.drawable.checkbox_on_background), null);
			selectButton.setEnabled(false);
			languageButton.setEnabled(false);
		}
		else if (!def) {
			enableButton.setEnabled(false);
			selectButton.setEnabled(true);
			languageButton.setEnabled(false);
		} else if (!MagicKeyboardApplication.getInstance().getNgrams().hasAnyDictionary()) {
			enableButton.setEnabled(false);
			selectButton.setEnabled(false);
			languageButton.setEnabled(true);
		} else {
			enableButton.setEnabled(false);
			selectButton.setEnabled(false);
			languageButton.setEnabled(false);
			successView.setVisibility(View.VISIBLE);
			configureButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		finishIfDone();
	}

	@Override
	protected void onStop() {
		super.onStop();
		finishIfDone();
	}

	/**
	 * Called when the user leaves or the activity stops, so the wizard does not come back after
	 * setup is done.
	 */
	private void finishIfDone() {
		if (isDefaultIme() && isImeEnabled()) {
			finish();
			return;
		}
	}

	private boolean isImeEnabled() {
		ComponentName componentName = new ComponentName(this, KeyboardInputService.class);
		// The setting is a colon-separated list of flattened component names, and each one is
		// compared with this keyboard's service.
		final String enabledInputMethodIds = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ENABLED_INPUT_METHODS);
		final String[] array = enabledInputMethodIds.split(":");
		for (String id : array) {
			if (componentName.equals(ComponentName.unflattenFromString(id))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares only package names, so any component in this package counts as the default. A
	 * setting that does not parse gives a null component, and the method returns false.
	 */
	private boolean isDefaultIme() {
		ComponentName componentName = new ComponentName(this, KeyboardInputService.class);
		String packageName = componentName.getPackageName();
		final String flattenedInputMethodId = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		final ComponentName defaultInputMethod =
				ComponentName.unflattenFromString(flattenedInputMethodId);
		String defaultInputMethodPackage = null;
		if (defaultInputMethod != null) {
			defaultInputMethodPackage = defaultInputMethod.getPackageName();
		}
		return packageName.equals(defaultInputMethodPackage);
	}
}
