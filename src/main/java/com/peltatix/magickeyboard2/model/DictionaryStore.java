/*
 * Owns three UserDictionary2 instances built with the same heap limit and different second
 * arguments (2, 3, 4), and applies each operation to every non-null one in turn. populate loads
 * them all from a root folder for a locale and then sets a flag. persist saves only once that flag
 * is set, so a store that was never populated writes nothing. learn passes the same text to each
 * dictionary's loadString.
 */
package com.peltatix.magickeyboard2.model;

import com.peltatix.dictionary.UserDictionary2;
import com.peltatix.magickeyboard2.DeviceConfig;

import java.io.File;
import java.util.Observable;

public class DictionaryStore extends Observable {

    /**
     * The base dictionary
     */
    private UserDictionary2 baseDictionary = new UserDictionary2(DeviceConfig.MAX_HEAP_BYTES, 2);

    /**
     * The middle dictionary
     */
    private UserDictionary2 middleDictionary = new UserDictionary2(DeviceConfig.MAX_HEAP_BYTES, 3);

    /**
     * The extra dictionary
     */
    private UserDictionary2 extraDictionary = new UserDictionary2(DeviceConfig.MAX_HEAP_BYTES, 4);

    /**
     * keep track of the set of dictionaries loaded
     */
    private boolean dictionariesLoaded = false;



    public UserDictionary2[] getDictionaries() {
        // The array is ordered extra, middle, base. The fields are never set to null in this
        // class, so the three-element array is what gets returned.
        if (extraDictionary != null) return new UserDictionary2[]{extraDictionary,middleDictionary,baseDictionary};
        else if (middleDictionary != null) return new UserDictionary2[]{middleDictionary,baseDictionary};
        else if (baseDictionary != null) return new UserDictionary2[]{baseDictionary};
        return new UserDictionary2[]{};
    }

    public void populate(File root, String localeStr) {

        if (baseDictionary != null) {
            baseDictionary.load(root, localeStr);
        }

        if (middleDictionary != null) {
            middleDictionary.load(root, localeStr);
        }

        if (extraDictionary != null) {
            extraDictionary.load(root, localeStr);
        }

        // The flag is set after the loads whatever they did, because no result from load is
        // checked.
        dictionariesLoaded = true;
    }

    public void persist(File root) {

        // only save dictionaries that have been loaded
        if (dictionariesLoaded) {
            if (baseDictionary != null) {
                baseDictionary.save(root);
            }

            if (middleDictionary != null) {
                middleDictionary.save(root);
            }

            if (extraDictionary != null) {
                extraDictionary.save(root);
            }
        }
    }

    /**
     * Nothing in this class notifies observers, so learned text does not trigger a refresh on its
     * own.
     */
    public void learn(String text) {
        if (baseDictionary != null) baseDictionary.loadString(text);
        if (middleDictionary != null) middleDictionary.loadString(text);
        if (extraDictionary != null) extraDictionary.loadString(text);
    }

    public boolean isDictionariesLoaded() {
        return dictionariesLoaded;
    }




}
