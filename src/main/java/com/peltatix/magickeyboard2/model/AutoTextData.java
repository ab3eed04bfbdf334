package com.peltatix.magickeyboard2.model;

import android.os.Environment;
import android.util.Log;

import com.peltatix.dictionary.AutoTextEntry;
import com.peltatix.magickeyboard2.MagicKeyboardApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;

/**
 * Stores the auto text entries and persists them to the file autotext.txt.
 */
public class AutoTextData extends Observable {

    // Prevent double loading
    private boolean loaded = false;
    // A list of autoText options
    private List<AutoTextEntry> entries = new ArrayList<AutoTextEntry>();

    /**
     * Delegates to AutoTextEntry's own ordering; addEntry and saveToFile both keep the list sorted
     * by it.
     */
    private Comparator<AutoTextEntry> entryComparator = new Comparator<AutoTextEntry>() {
        @Override
        public int compare(AutoTextEntry o1, AutoTextEntry o2) {
            return o1.compareTo(o2);
        }
    };

    /**
     * Store the supplied autoText entry. <strong>Note:</strong> observers are not
     * notified of the change; the calling code should do this using
     * {@link AutoTextData#notifyChanged()} when a set of autoText changes are made.
     *
     * @param entry the entry to be stored
     */
    public void addEntry(AutoTextEntry entry) {
        // contains relies on AutoTextEntry.equals to skip duplicates. The whole list is re-sorted
        // after each added entry.
        if (!entries.contains(entry)) {
            entries.add(entry);
            // keep the list sorted
            Collections.sort(entries, entryComparator);
        }
    }

    public void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Returns a list of entries.
     * Please note that the list is returned "as-is", not as a copy.
     * @return list of entries
     */
    public List<AutoTextEntry> getEntries() {
        // Callers get the live list, so changes they make bypass the duplicate check and sorting.
        return entries;
    }

    /**
     * Persist the current autoText entries to a file. Entries are only written
     * once they have been loaded.
     *
     * @param root the root directory where all files are stored
     * @return true if writing succeeds
     */
    public boolean saveToFile(File root) {
        boolean result = false;
        if (root == null) {
            return false;
        }

        try {
            if (!isStorageWritable()) {
                return false;
            }

            // Nothing is written before a successful load, so an unloaded list never replaces the
            // file. The method still returns true in that case.
            if (loaded) {
                if (loaded) {
                    // Rewrites autotext.txt in full, one UTF-8 line per entry: key, tab, value,
                    // newline. Loading splits at the first tab, so keys must not contain tabs.
                    FileOutputStream fileOutputStream = new FileOutputStream(root.getAbsolutePath() + "/autotext.txt");
                    BufferedOutputStream buffStream = new BufferedOutputStream(fileOutputStream);
                    try {
                        // keep the list sorted:
                        Collections.sort(entries, entryComparator);
                        for (AutoTextEntry entry : entries) {
                            buffStream.write(entry.getShortcut().getBytes("UTF-8"));
                            buffStream.write('\t');
                            buffStream.write(entry.getExpansion().getBytes("UTF-8"));
                            buffStream.write('\n');
                        }
                    } finally {
                        buffStream.close();
                    }
                }
            }
            // Also reached when nothing was written because the entries were not loaded.
            result = true;
        } catch (Exception e) {
            Log.e("Magic Keyboard 2", "Error writing autoText " + e.getMessage());
        }

        return result;
    }

    /**
     * Loads auto text entries from file, unless they are already loaded.
     *
     * @param root the root directory where all files are stored
     * @return true if the entries are loaded or the file does not exist
     */
    public synchronized boolean loadFromFile(File root) {
        // synchronized so that two concurrent calls cannot both append the file's entries to the
        // list.
        if (!loaded) {
            loaded = false;
            Log.e("Magic Keyboard 2", "Populate auto text");
            if (root == null) {
                return false;
            }
            try {
                // Read in files only if they exist
                if (!root.exists()) {
                    // A missing directory returns false and leaves loaded false, so a later call
                    // tries again.
                    return false;
                }
                if (!isStorageReadable()) {
                    return false;
                }

                FileInputStream file = new FileInputStream(root.getAbsolutePath() + "/autotext.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(file, "UTF-8"), 1024);
                try {
                    String line;
                    line = in.readLine();
                    while (line != null) {
                        // Example: "abc\tdef\tg" gives key "abc" and value "def\tg". A line without
                        // a tab throws here, and the load stops with false.
                        String keyStr = line.substring(0, line.indexOf('\t'));
                        String valStr = line.substring(line.indexOf('\t') + 1);
                        // don't store entries with an empty key
                        if (!"".equals(keyStr)) {
                            AutoTextEntry entry = new AutoTextEntry(keyStr, valStr);
                            // Loaded entries keep the file's order, which saveToFile wrote sorted;
                            // they are not re-sorted here.
                            if (!entries.contains(entry)) {
                                entries.add(entry);
                            }
                        }
                        line = in.readLine();
                    }
                } finally {
                    in.close();
                }
                // We have loaded the file from disk, no need to do it twice
                loaded = true;

                // Now the list is filled, tell the observers
                setChanged();
                notifyObservers();

            } catch (FileNotFoundException e) {
                // Don't give up if we don't have persisted data
                loaded = true;
                // A missing file just means no entries yet. Marking the data loaded lets a later
                // save create the file; observers are not notified.
                return true;
            } catch (Exception e) {
                Log.e("Magic Keyboard 2", "Error reading autoText " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /* Checks if external storage is available for read and write */
    private boolean isStorageWritable() {
        boolean writable = false;
        String state = Environment.getExternalStorageState();

        // Any state other than mounted, including mounted read-only, counts as not writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            writable = false;
        }
        return writable;
    }

    /* Checks if external storage is available to at least read */
    private boolean isStorageReadable() {
        boolean readable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            readable = true;
        }
        return readable;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Saves the entries to the app's files folder and tells the observers, so the suggestions
     * follow the change.
     */
    public boolean save() {
        boolean result = saveToFile(MagicKeyboardApplication.getInstance().getExternalFiles());
        notifyChanged();
        return result;
    }

    /**
     * Entries can be added once the file is loaded, since only then are they saved.
     */
    public boolean canAdd() {
        return loaded;
    }

}
