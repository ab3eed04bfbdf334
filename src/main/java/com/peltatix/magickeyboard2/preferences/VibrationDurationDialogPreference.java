/*
 * Seek bar dialog preference for the key vibration duration; it starts at the value stored in the
 * special effects preferences and saves the chosen value under the "keyVibrationDurationMs" key.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.peltatix.magickeyboard2free.R;
import com.peltatix.magickeyboard2.model.AppModels;

/**
 * Seek bar dialog preference for the vibration duration preference.
 */
public class VibrationDurationDialogPreference extends SeekBarDialogPreference {

  public VibrationDurationDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs, context.obtainStyledAttributes(attrs, R.styleable.VibrationDurationDialogPreference), 1, 0);
    setValue(AppModels.getSpecialEffectsPreferences().getKeyVibrationDurationMs());
  }

  @Override
  protected void writeToEditor(SharedPreferences.Editor editor) {
    editor.putInt("keyVibrationDurationMs", getValue());
    // commit writes at once rather than in the background.
    editor.commit();
  }
}
