/*
 * Font family list preference whose dialog picks and saves a font with a single tap. On releases
 * before Jelly Bean it first removes the light and condensed sans-serif choices. The dialog lists
 * the fonts through a FontListAdapter and marks the current value. A tapped choice is stored at
 * once, and the dialog has no OK button, so closing it leaves nothing to do.
 */
package com.peltatix.magickeyboard2.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class FontFamilyListPreference extends ListPreference {


	public FontFamilyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Remove some fonts prior to Jelly Bean
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            CharSequence[] oldEntries = getEntries();
            CharSequence[] oldEntryValues = getEntryValues();
            List<CharSequence> newEntries = new ArrayList<CharSequence>();
            List<CharSequence> newEntryValues = new ArrayList<CharSequence>();
            // Labels and values are filtered together by index, so each label keeps its own value.
            for (int e=0; e<oldEntryValues.length; e++) {
            	if (oldEntryValues[e].equals("sans-serif-light") || oldEntryValues[e].equals("sans-serif-condensed")){
            		continue;
            	}
            	newEntries.add(oldEntries[e]);
            	newEntryValues.add(oldEntryValues[e]);
            }
            this.setEntries(newEntries.toArray(new CharSequence[newEntries.size()]));
            this.setEntryValues(newEntryValues.toArray(new CharSequence[newEntryValues.size()]));
        }
	}


	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        FontListAdapter adapter = new FontListAdapter(this.getEntryValues(), this.getEntries());
        builder.setAdapter(adapter, null);
        // findIndexOfValue returns -1 when the stored value is not among the values, e.g. a font
        // removed on an older release. In that case the value is left alone and no row is marked.
        int foundAt = findIndexOfValue(getValue());
        if (foundAt > -1) {
        	setValueIndex(foundAt);
        }
        builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
           		// The click is recorded as the positive button, and then setValueIndex stores the
           		// value at the tapped index, e.g. row 2 stores the third entry value.
           		FontFamilyListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            	setValueIndex(which);
                dialog.dismiss();
            }
        });        
        // Disable (make invisible) predefined buttons
        builder.setPositiveButton(null, null);
    }


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Nothing to do: the value is already set when an item is clicked.
	}


}
