/*
 * Keeps the word data for the active locale. It holds a main suggestion index read from
 * "<locale>1.dic", three WordIndex levels (2, 3 and 4) filled by a background LoadTask, an index
 * of the device user dictionary's words, and an index of auto-text entries. reload drives the
 * sequence: it stops any running background load, resets the levels, reads file 1 at once,
 * re-reads user words and auto text, saves and repopulates the dictionaries, then starts a
 * LoadTask. As an observer of the auto-text and language-preference models, it rebuilds the
 * auto-text index on every change and reloads when the locale code differs. init should run before
 * a background load so that index2..index4 exist for it to fill.
 */
package com.peltatix.magickeyboard2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Debug;
import android.provider.UserDictionary;
import android.text.TextUtils;
import android.util.Log;

import com.peltatix.dictionary.DictionaryWord;
import com.peltatix.dictionary.SuggestionIndex;
import com.peltatix.dictionary.WordIndex;
import com.peltatix.magickeyboard2.model.AppModels;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DictionaryLoader implements  Observer {
	/**
	 * Slot 0 is the active main index returned by getDictionary. When not extended, slot 1 keeps
	 * the previous locale's index so that switching back swaps the two instead of re-reading the
	 * file.
	 */
	private SuggestionIndex[] buffers = { new SuggestionIndex("",false,true,true),
			                              new SuggestionIndex("",false,true,true) };
	/**
	 * These stay null until init. getActiveIndexes reports them highest level first.
	 */
	private WordIndex index2, index3, index4;
	private List<DictionaryWord> userWords = new ArrayList<DictionaryWord>();
	private SuggestionIndex userIndex = null;
	private SuggestionIndex autoIndex = null;
	/**
	 * When true, loadIndexes keeps no previous buffer and LoadTask stops after file 3.
	 */
	private boolean extended = false;
	/**
	 * The locale that was active before the last successful loadIndexes. If it equals the new
	 * locale, buffers[1] already holds that locale's data.
	 */
	private String lastLocale = "";
	/**
	 * Set to null after a failed load, which makes refresh fall back to the first installed
	 * locale.
	 */
	private String locale = "";
	private LoadTask loader;

	public DictionaryLoader() {
		AppModels.getAutoText().addObserver(this);
		AppModels.getLanguagePreferences().addObserver(this);
	}

	/**
	 * Each level gets the same heapSize together with its own level number.
	 */
	public void init(long heapSize) {
		index2 = new WordIndex(heapSize, 2);
		index3 = new WordIndex(heapSize, 3);
		index4 = new WordIndex(heapSize, 4);
	}

	/**
	 * With no locale, this picks the first installed one, sets it only temporarily in preferences
	 * and forces a reload. Otherwise it reloads only when the main index is empty and the locale's
	 * files are present.
	 */
	public void refresh() {
		if (locale == null || locale.equals("")) {
			String nextLocale = firstAvailableLocale();
			if (nextLocale != null) {
				AppModels.getLanguagePreferences()
						.setLocaleCodeTemporarily(nextLocale);
				this.locale = nextLocale;
				reload(true);
			}
		} else {
			if ((buffers[0] == null || buffers[0].size() == 0)
					&& isInstalled(locale)) {
				reload(true);
			}
		}
	}

	/**
	 * Returns early when preferences give no locale, or give the current one and force is false.
	 * force=true reloads even the same locale.
	 */
	public void reload(boolean force) {
		String refreshLocale = AppModels.getLanguagePreferences()
				.getLocaleCode();
		// Captured before locale is overwritten, so that loadIndexes can record it as lastLocale.
		String prevLocale = locale != null ? new String(locale) : null;
		if (refreshLocale == null
				|| (!force && refreshLocale.equals(locale))) {
			return;
		}

		locale = refreshLocale;

		if (loader != null) {
			// A task still queued never starts.
			loader.cancel(false);
		}
		if (loader != null && loader.running){
			// The cancel flag is static, so setting it stops any WordIndex load in progress, not
			// just this loader's. The next LoadTask clears it when it starts, which AsyncTask
			// does only after the running one has stopped, so nothing waits for it here.
			WordIndex.cancelled = true;
		} else {
			WordIndex.cancelled = false;
		}

		// The levels are emptied before loading so that suggestions never mix the old locale's
		// data with the new one's.
		closeIndexes();

		boolean loaded = loadIndexes(prevLocale);
		loadUserWords();
		loadAutoTextFile();
		updateDictionaries();
		if (loaded) {
			Accents accents = KeyboardLocales.findLayout(locale);
			// Words-only layouts get no background load, which matches isInstalled not requiring
			// file 2 for them.
			if (!accents.wordsOnly) {
				System.gc();
				logMemory();
				loader = new LoadTask(locale);
				System.gc();
				logMemory();
				loader.execute(new Boolean[] { null, null, null });
			}
		}
		else {
			// A failed file-1 load clears locale, so the next refresh picks a locale again.
			locale = null;
		}
	}

	private void closeIndexes() {
		if (index2 != null) {
			index2.reset();
		}
		if (index3 != null) {
			index3.reset();
		}
		if (index4 != null) {
			index4.reset();
		}
	}

	/**
	 * Follows the order of KeyboardLocales.layouts, and returns null when no locale is installed.
	 */
	public String firstAvailableLocale() {
		List<String> locales = availableLocales(false);
		return locales != null && locales.size() > 0 ? locales.get(0) : null;
	}

	public boolean isInstalled(String lang) {
		Accents accents = KeyboardLocales.findLayout(lang);
		File dirs = MagicKeyboardApplication.getInstance().getExternalFilesDir(
				null);
		File fileB1 = new File(dirs, lang + "1.dic");
		File fileB2 = new File(dirs, lang + "2.dic");
		// File 1 is always required. File 2 is required only for layouts that are not words-only.
		return fileB1.exists() && (accents.wordsOnly || fileB2.exists());
	}

	/**
	 * A missing file counts as not outdated. Only an existing file 1 older than the layout's
	 * timestamp returns true.
	 */
	public boolean isOutdated(String lang) {
		File dirs = MagicKeyboardApplication.getInstance().getExternalFilesDir(
				null);
		File fileB1 = new File(dirs, lang + "1.dic");
		long expiry = KeyboardLocales.findLayout(lang).timestamp;
		return fileB1.exists() && fileB1.lastModified() < expiry;
	}

	public boolean hasAnyDictionary() {
		for (Accents accents : KeyboardLocales.layouts) {
			if (isInstalled(accents.label)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The result keeps layout order. excludeCurrent drops the locale now loaded.
	 */
	public List<String> availableLocales(boolean excludeCurrent) {
		List<String> locales = new ArrayList<String>();
		for (Accents accents : KeyboardLocales.layouts) {
			if (isInstalled(accents.label)
					&& (!excludeCurrent || !accents.label.equals(locale))) {
				locales.add(accents.label);
			}
		}
		return locales;
	}

	public void releaseNative() {

	}

	private void loadAutoTextFile() {
		File path = MagicKeyboardApplication.getInstance().getExternalFiles();
		if (path != null) {
			AppModels.getAutoText().loadFromFile(path);
		}
	}

	/**
	 * Matches rows whose locale starts with the first two characters of the current one. For
	 * example, "en_US" gives "en%", which also matches "en_GB". With a locale shorter than two
	 * characters the pattern is "%", which matches every row.
	 */
	private void loadUserWords() {
		Cursor cursor = null;
		try {
			String prefix = "";
			if (locale != null && locale.length() >1) {
				prefix = locale.substring(0, 2);
			}
			cursor = MagicKeyboardApplication.getInstance().getContentResolver().query(
					UserDictionary.Words.CONTENT_URI, new String[] {
							UserDictionary.Words._ID, UserDictionary.Words.WORD,
							UserDictionary.Words.FREQUENCY,
							UserDictionary.Words.LOCALE }, "locale like ?",
					new String[] { prefix + "%" },
					UserDictionary.Words.WORD);
			List<DictionaryWord> words = new ArrayList<DictionaryWord>();
			if (cursor.moveToFirst())
				do {
					// Each DictionaryWord gets the row id, the lowercased word, the word as stored
					// and its frequency.
					words.add(new DictionaryWord(cursor.getInt(0), cursor
							.getString(1).toLowerCase(), cursor.getString(1), cursor
							.getShort(2)));
				} while (cursor.moveToNext());
			cursor.close();
			// Re-sorted by the lowercase form, whatever order the provider returned.
			Collections.sort(words, new Comparator() {
				public int compare(Object _a, Object _b) {
					return compareWords((DictionaryWord) _a, (DictionaryWord) _b);
				}

				public int compareWords(DictionaryWord a, DictionaryWord b) {
					return a.lowercaseWord.compareTo(b.lowercaseWord);
				}

			});
			// The old list is replaced only after the query and sort succeed. An exception before
			// this point leaves userWords and userIndex as they were.
			userWords.clear();
			userWords.addAll(words);
			userIndex = new SuggestionIndex(locale, false,false,false);
			userIndex.loadWords(words);
		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private void updateDictionaries() {
		File path = MagicKeyboardApplication.getInstance().getExternalFiles();
		if (path != null) {
			// Saves what the previous language learned before its phrases are replaced.
			AppModels.getDictionaries().persist(path);
			AppModels.getDictionaries().populate(path, locale);
		}
	}

	private void rebuildAutoIndex() {
		// A new index is built from the current entries each time, tagged with the current locale.
		autoIndex = new SuggestionIndex(locale,false,false,false);
		autoIndex.loadEntries(AppModels.getAutoText().getEntries());
	}

	/**
	 * A null or empty word is ignored. Frequency is clamped to 0..255, so 300 becomes 255 and -5
	 * becomes 0.
	 */
	public void insertUserWord(Context c, String word, int frequency, String locale) {
		ContentResolver cres = c.getContentResolver();
		if (!TextUtils.isEmpty(word)) {
			if (frequency < 0) frequency = 0;
			if (frequency > 255) frequency = 255;
			ContentValues values = new ContentValues(4);
			values.put(UserDictionary.Words.WORD, word);
			values.put(UserDictionary.Words.FREQUENCY, frequency);
			values.put(UserDictionary.Words.LOCALE, locale);
			values.put(UserDictionary.Words.APP_ID, 0);
			cres.insert(UserDictionary.Words.CONTENT_URI, values);
		}
	}

	// Add word to UserDictionary
	public void addUserWord(String word, int frequency, Context context) {
		try {
			// Inserts only when the lowercase form is not already indexed. The user words are
			// re-read either way. The locale comes from preferences, not from this loader's field.
			if (userIndex.indexOf(word.toLowerCase()) == -1) {
				insertUserWord(context, word, frequency,
						AppModels.getLanguagePreferences().getLocaleCode());
			}
			loadUserWords(); // reload the user words
		} catch (Exception e) {
			Log.e("Magic Keyboard 2", "Error adding " + word + " to user dictionary: "
					+ e.getMessage());
		}
	}

	// Delete word from UserDictionary
	public void deleteUserWord(int id) {
		try {
			// Deletes by row id, then re-reads the user words so that userIndex matches.
			MagicKeyboardApplication.getInstance().getContentResolver().delete(
					UserDictionary.Words.CONTENT_URI,
					UserDictionary.Words._ID + "=" + id, null);
			loadUserWords();
		} catch (Exception e) {
			Log.e("Magic Keyboard 2", "Error removing ID " + id + " from user dictionary: "
					+ e.getMessage());
		}
	}

	// Update an existing user word
	public void updateUserWord(int id, String newWord, int newFrequency) {
		try {
			ContentValues values = new ContentValues(2);
			values.put(UserDictionary.Words.FREQUENCY, newFrequency);
			values.put(UserDictionary.Words.WORD, newWord);
			MagicKeyboardApplication.getInstance().getContentResolver().update(
					UserDictionary.Words.CONTENT_URI, values,
					UserDictionary.Words._ID + "=" + id, null);
			loadUserWords();
		} catch (Exception e) {
			Log.e("Magic Keyboard 2", "Error updating ID " + id + " in user dictionary: "
					+ e.getMessage());
		}
	}

	/**
	 * Example: en to fr reads fr1.dic into slot 0, moves en to slot 1 and sets lastLocale to en.
	 * Going back to en then swaps the slots and sets lastLocale to fr. Any exception, such as a
	 * missing file, returns false and leaves lastLocale unchanged.
	 */
	private boolean loadIndexes(String oldLocale) {
		BufferedInputStream is = null;
		FileInputStream in = null;
		boolean result = true;
		String file1 = dictionaryFileName();

		try {
			if (!extended && buffers[0] != null && buffers[1] != null
					&& lastLocale != null && lastLocale.equals(locale)) {
				// switching back to the previous locale: swap the buffers
				SuggestionIndex tmp = buffers[0];
				buffers[0] = buffers[1];
				buffers[1] = tmp;
			} else {
				File files = MagicKeyboardApplication.getInstance().getExternalFiles();
				in = new FileInputStream(files.getAbsolutePath() + "/"
						+ file1);
				is = new BufferedInputStream(in, 32768);
				if (!extended) {
					buffers[1] = buffers[0];
				}
				buffers[0] = new SuggestionIndex(locale,false, true,true);
				buffers[0].loadBinary(is);
				if (is != null) {
					is.close();
					is = null;
				}
				if (in != null) {
					in.close();
					in = null;
				}
			}
			lastLocale = oldLocale;
		} catch (Exception e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				result = false;
			} else {
				result = false;
			}
		}
		return result;
	}

	private String dictionaryFileName() {
		return locale + "1.dic";
	};

	/**
	 * Called by either observed model. The auto-text index is always rebuilt, but a reload, not
	 * forced, happens only when the locale code changed.
	 */
	public void update(Observable observable, Object data) {
		rebuildAutoIndex();
		if (AppModels.getLanguagePreferences().getLocaleCode() != null
				&& !AppModels.getLanguagePreferences().getLocaleCode().equals(
						locale)) {
			reload(false);
		}
	}

	private class LoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return load((Boolean[]) params);
		}
		
		/**
		 * The task keeps its own copy of the locale, so it keeps loading the locale it was created
		 * for even if the loader's field changes.
		 */
		public LoadTask(String _locale) {
			locale = _locale;
		}

		InputStream in = null;

		BufferedInputStream is = null;

		String locale = null;
		/**
		 * Volatile because reload reads it on the calling thread while the task sets it on the
		 * background thread.
		 */
		volatile boolean running = false;

		/**
		 * Loads files 2..4, or 2..3 when extended, into index2..index4 in order. The cancel flag
		 * and the task's own cancel are checked only after each complete file, and a cancelled
		 * task empties the index it was loading. The method always returns false, and running is
		 * cleared in finally.
		 */
		protected Boolean load(Boolean... extraLevels) {
			running = true;
			// AsyncTask runs its tasks one at a time, so any earlier one has stopped by now.
			WordIndex.cancelled = false;
			int i = 0;
			try {
				if (MagicKeyboardApplication.getInstance().getExternalFilesDir(null) == null){
					Log.w("Magic Keyboard 2", "Can't load dict. External storage not ready");
					return false;
				}
				String file = null;
				// For "fr" this reads fr2.dic, fr3.dic and fr4.dic, or only the first two when
				// extended.
				int last = extended ? 3 : 4;
				for (i = 2; i <= last; i++) {
					file = locale +  i + ".dic";
					File files = MagicKeyboardApplication.getInstance().getExternalFiles();
					in = new FileInputStream(files.getAbsolutePath() + "/"
							+ file);
					is = new BufferedInputStream(in, 32768);
					System.gc();
					logMemory();
					// A missing file raises FileNotFoundException, which ends the loop. Levels
					// loaded before it stay filled.
					indexFor(i).load(is);
					close();
					if (WordIndex.cancelled || isCancelled()) {
						indexFor(i).reset();
						Log.w("Magic Keyboard 2", "Cancel requested, stop loading "
								+ locale);
						return false;
					}
				}
			} catch (FileNotFoundException fnf) {
				fnf.printStackTrace();
			} catch (IOException e) {
				Log.e("Magic Keyboard 2", "IOException processing locale " + locale
						+ " n=" + i);
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
				running = false;
				WordIndex.cancelled = false;
			}
			return false;
		}
		
		private void close() {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void logMemory() {
		Log.i("Magic Keyboard 2", "Native Heap " + Debug.getNativeHeapSize() + "/"
				+ Debug.getNativeHeapFreeSize());
		Log.i("Magic Keyboard 2", "Java Heap  " + Runtime.getRuntime().totalMemory() + "/"
				+ Runtime.getRuntime().freeMemory());
	}
	
	public SuggestionIndex getAutoIndex() {
		return autoIndex;
	}
	
	public SuggestionIndex getUserIndex() {
		return userIndex;
	}
	
	public List<DictionaryWord> getUserWords() {
		return userWords;
	}
	
	public SuggestionIndex getDictionary() {
		return buffers[0];
	}

	/**
	 * Any k other than 2, 3 or 4 gives null.
	 */
	private WordIndex indexFor(int k) {
		return k==2 ? index2 : k==3 ? index3 : k==4 ? index4 : null;
	}
	
	/**
	 * Returns the highest filled level first, followed by the lower ones. If index4 is empty but
	 * index3 is filled, the result is {index3, index2}. Returns null when every level is empty.
	 */
	public WordIndex[] getActiveIndexes() {
		if (index4 != null && index4.getCount() > 0)
			return new WordIndex[] { index4,index3,index2 };
		else if (index3 != null && index3.getCount() > 0)
			return new WordIndex[] { index3, index2 };
		else if (index2 != null && index2.getCount() > 0)
			return new WordIndex[] { index2 };
		else return null;
	}
	
	public String getLocale() {
		return locale;
	}
}
