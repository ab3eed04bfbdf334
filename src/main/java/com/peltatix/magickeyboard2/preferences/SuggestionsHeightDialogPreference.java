/*
 * A seek-bar dialog preference that edits the suggestions bar height percentage for one screen
 * orientation. The orientation comes from the preference's styled attributes. The constructor
 * loads that orientation's current percentage, and writeToEditor stores the chosen value under a
 * key for that orientation.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.peltatix.magickeyboard2free.R;
import com.peltatix.magickeyboard2.model.AppModels;

public class SuggestionsHeightDialogPreference extends SeekBarDialogPreference {
    /**
     * Read once in the constructor; writeToEditor uses it to pick which key gets the value.
     */
    private final int orientation;

    private static int PORTRAIT = 1;

    private static int LANDSCAPE = 2;

    public SuggestionsHeightDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, context.obtainStyledAttributes(attrs, R.styleable.SuggestionsHeightDialogPreference), 1, 0);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SuggestionsHeightDialogPreference);
        // Attribute index 2 falls back to PORTRAIT (1) when unset, and writeToEditor sends every
        // value other than 1 to the landscape key.
        orientation = styledAttrs.getInteger(2, PORTRAIT);
        styledAttrs.recycle();
        setValue(AppModels.getAppearancePreferences().getSuggestionsHeightPct(orientation));
    }

    @Override
    protected void writeToEditor(SharedPreferences.Editor editor) {
        // Only an exact match with PORTRAIT writes the portrait key, so an unexpected orientation
        // value lands on the landscape key.
        if (orientation == PORTRAIT) {
            editor.putInt("portraitSuggestionsHeightPct", getValue());
        } else {
            editor.putInt("landscapeSuggestionsHeightPct", getValue());
        }
    }
}
