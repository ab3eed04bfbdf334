/*
 * Slider dialog for the autocorrect aggression setting. It takes its bounds from styled
 * attributes, with index 1 as the minimum and index 0 as the maximum. It opens on the model's
 * current value and, on OK, writes the key autoCorrectAggression.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.peltatix.magickeyboard2free.R;
import com.peltatix.magickeyboard2.model.AppModels;

public class AutoCorrectAggressionDialogPreference extends SeekBarDialogPreference {


	public AutoCorrectAggressionDialogPreference(Context context, AttributeSet attrs) {
		super(context, 
			  attrs,
			  context.obtainStyledAttributes(attrs, R.styleable.AutoCorrectAggressionDialogPreference),
			  1,
			  0);
		// setValue clamps this value, so a stored value outside the bounds opens at the nearest
		// bound.
		setValue(AppModels.getTypingPreferences().getAutoCorrectAggression());
	}

    @Override
    protected void writeToEditor(SharedPreferences.Editor editor) {
        editor.putInt("autoCorrectAggression", getValue());
        editor.commit();
    }

}
