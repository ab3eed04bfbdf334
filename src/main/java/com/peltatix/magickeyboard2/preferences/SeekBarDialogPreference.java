/*
 * Base for settings chosen with a slider in a dialog. Subclasses pass styled attributes with the
 * indices of the minimum and maximum, seed the value through setValue, and write it in
 * writeToEditor. The slider's zero-based progress is offset by the minimum in both directions. On
 * OK the value is written and committed to the app's preference store.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.peltatix.magickeyboard2.MagicKeyboardApplication;
import com.peltatix.magickeyboard2free.R;

public abstract class SeekBarDialogPreference extends DialogPreference {

	private SeekBar seekBar;
	private int currentValue;
	private int minValue;
	private int maxValue;

	public SeekBarDialogPreference(Context context,
								AttributeSet attrs,
								TypedArray styledAttrs,
								int minValueIndex,
								int maxValueIndex) {
		super(context, attrs);
		// A missing bound attribute defaults to -1. The subclasses pass a freshly obtained array,
		// which is recycled here once read.
		minValue = styledAttrs.getInteger(minValueIndex, -1);
		maxValue = styledAttrs.getInteger(maxValueIndex, -1);
		styledAttrs.recycle();
	}


	/**
	 * Clamps the value into the bounds, e.g. with 10..50 a value of 5 becomes 10 and 80 becomes
	 * 50; when both bounds are missing (-1), every value becomes -1.
	 */
	protected void setValue(int value) {
		if (value < minValue) {
			currentValue = minValue;
		} else if (value > maxValue) {
			currentValue = maxValue;
		} else {
			currentValue = value;
		}
	}

	@Override
	protected View onCreateDialogView() {

		super.onCreateDialogView();

		LinearLayout view = new LinearLayout(getContext());
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		seekBar = new SeekBar(getContext());
		// A SeekBar counts from 0, so the range is shifted: with 10..50 the max is 40, and a value
		// of 30 shows as progress 20.
		seekBar.setMax(maxValue - minValue);
		seekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		seekBar.setProgress(currentValue - minValue);

		int padding =  (int) getContext().getResources().getDimension(R.dimen.standard_spacing);
		view.setPadding(padding, padding, padding, padding);
		seekBar.setPadding(padding * 3, padding * 2, padding * 3, padding);

		view.addView(seekBar);
		return view;
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Reverses the shift, e.g. progress 25 with minimum 10 gives 35. A cancelled dialog
			// keeps the old value and skips the base handling.
			currentValue = seekBar.getProgress() + minValue;
			persistValue();
			super.onDialogClosed(positiveResult);
		}
	}


	private void persistValue() {
        SharedPreferences.Editor editor = MagicKeyboardApplication.getInstance().getPreferences().edit();
        writeToEditor(editor);
        // Committed here after the subclass writes, so a subclass does not need to commit by
        // itself.
        editor.commit();
	}


    protected abstract void writeToEditor(SharedPreferences.Editor editor);


    public int getValue() {
		return currentValue;
	}

}
