/*
 * Slider dialog for sound volume, with bounds from styled attribute indices 1 and 0. It opens on
 * the model's current volume and saves under soundVolume.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.peltatix.magickeyboard2free.R;
import com.peltatix.magickeyboard2.model.AppModels;

public class SoundVolumeDialogPreference extends SeekBarDialogPreference {

	public SoundVolumeDialogPreference(Context context, AttributeSet attrs) {
		super(context,
			  attrs,
			  context.obtainStyledAttributes(attrs, R.styleable.SoundVolumeDialogPreference),
			  1,
			  0);
		// setValue clamps this, so a stored volume outside the bounds opens at the nearest bound.
		setValue(AppModels.getSpecialEffectsPreferences().getSoundVolume());
	}

    @Override
    protected void writeToEditor(SharedPreferences.Editor editor) {
        editor.putInt("soundVolume", getValue());
        editor.commit();
    }

}
