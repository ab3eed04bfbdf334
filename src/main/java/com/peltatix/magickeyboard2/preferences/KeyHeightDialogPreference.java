/*
 * Slider dialog for key height as a percentage, with one instance per orientation. Styled
 * attribute index 2 picks the orientation, defaulting to portrait, and indices 1 and 0 give the
 * bounds. The orientation decides which model value it opens on and which preference key it
 * writes.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.peltatix.magickeyboard2free.R;
import com.peltatix.magickeyboard2.model.AppModels;

public class KeyHeightDialogPreference extends SeekBarDialogPreference {

	private static int PORTRAIT = 1 ;
	private static int LANDSCAPE = 2 ;
	private final int orientation ;

	public KeyHeightDialogPreference(Context context, AttributeSet attrs) {
		super(context,
			  attrs,
			  context.obtainStyledAttributes(attrs, R.styleable.KeyHeightDialogPreference),
			  1,
			  0);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.KeyHeightDialogPreference);
		// Any value other than PORTRAIT's 1, not only LANDSCAPE's 2, makes writeToEditor use the
		// landscape key.
		orientation = styledAttrs.getInteger(2, PORTRAIT);
		styledAttrs.recycle();
		setValue(AppModels.getAppearancePreferences().getKeyHeightPct(orientation));
	}

    @Override
    protected void writeToEditor(SharedPreferences.Editor editor) {
        if (orientation == PORTRAIT) {
        	editor.putInt("portraitKeyHeightPct", getValue());
        } else {
            editor.putInt("landscapeKeyHeightPct", getValue());
        }
    }

}
