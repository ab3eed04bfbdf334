/*
 * Slider dialog for the long-press delay in milliseconds, bounded by the
 * LongPressDelayDialogPreference attributes (index 1 as minimum, index 0 as maximum). It opens on
 * the model's current delay and saves under longPressDelayMs.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.peltatix.magickeyboard2free.R;
import com.peltatix.magickeyboard2.model.AppModels;

public class PopupKeysDialogPreference extends SeekBarDialogPreference {

    public PopupKeysDialogPreference(Context context, AttributeSet attrs) {
        super(context,
              attrs,
              context.obtainStyledAttributes(attrs, R.styleable.LongPressDelayDialogPreference),
              1,
              0);
        setValue(AppModels.getPopupKeysPreferences().getLongPressDelayMs());
    }

    @Override
    protected void writeToEditor(SharedPreferences.Editor editor) {
        editor.putInt("longPressDelayMs", getValue());
        editor.commit();
    }

}
