package com.peltatix.magickeyboard2.model;

import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Observable;

/**
 * Base class for the preference data models. Subclasses store the values in declared fields,
 * which are filled from the shared preferences by field name, and notify their observers
 * when the data changes.
 */
public abstract class AbstractPreferenceData extends Observable {

    /*
     * Set the field of this object's class which has the given name to the value.
     * Returns true if a field was changed.
     */
    public boolean setValue(String target, Object value) {
        // getDeclaredFields returns only the fields declared by the concrete subclass, not
        // inherited ones. So a preference key only takes effect if that subclass declares a field
        // with exactly the same name.
        Field[] fields = this.getClass().getDeclaredFields();
        boolean modified = false;
        for (int i = 0; i < fields.length; i++) {
            if (target.equals(fields[i].getName())) {
                try {
                    fields[i].setAccessible(true);
                    // An int or Integer field also accepts a String preference by parsing it. A
                    // non-numeric string throws NumberFormatException, which the last catch logs.
                    if (value instanceof String
                            && (fields[i].getType() == int.class || fields[i].getType() == Integer.class)) {
                        value = Integer.valueOf((String) value);
                    }
                    Object originalValue = fields[i].get(this);
                    // Only a differing value counts as a change, so reloading identical
                    // preferences does not notify observers.
                    if (originalValue == null || !originalValue.equals(value)) {
                        fields[i].set(this, value);
                        modified = true;
                    }
                } catch (IllegalArgumentException e) {
                    Log.e("Magic Keyboard 2", "Illegal argument " + target);
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.e("Magic Keyboard 2", "Illegal access " + target);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Magic Keyboard 2", "Exception on " + target);
                    e.printStackTrace();
                }
            }
        }
        return modified;
    }


    /**
     * Load the values into this object from the shared preferences object
     */
    public void loadPreferences(SharedPreferences prefs) {
        boolean modified = false;
        for (String key : prefs.getAll().keySet()) {
            // Keys starting with an underscore and the "lastUpdated" key are skipped. Keys that
            // match no field are silently ignored by setValue.
            if (!key.startsWith("_") && !key.equals("lastUpdated")) {
                // store every key in the preferences storage
                modified = setValue(key, prefs.getAll().get(key)) || modified;
            }
        }
        // Observers are notified once per load, and only if at least one field actually changed.
        if (modified) {
            setChanged();
            notifyObservers();
        }
    }

}
