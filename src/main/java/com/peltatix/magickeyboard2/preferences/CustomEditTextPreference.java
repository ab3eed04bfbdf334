/*
 * Text preference whose summary line shows its stored value. The summary is refreshed each time
 * the row's view is built and again after the user confirms a new text.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CustomEditTextPreference extends EditTextPreference {

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected View onCreateView(ViewGroup parent) {
		// Show the value currently stored on disk as the summary.
		setSummary(getPersistedString(""));
		return super. onCreateView(parent);
	}

	
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The base call stores the new text first, so getText already returns it. A cancelled
        // dialog leaves the summary as it was.
        super.onDialogClosed(positiveResult);
    	if (positiveResult) {
    		setSummary(getText());
    	}
    }

	
}
