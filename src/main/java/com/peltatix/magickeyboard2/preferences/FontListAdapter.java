package com.peltatix.magickeyboard2.preferences;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Single-choice rows of font families for FontFamilyListPreference. Each row shows its entry
 * drawn in the family named by the value at the same index.
 */
public class FontListAdapter extends BaseAdapter {

	private CharSequence[] entryValues;
	private CharSequence[] entries;

	public FontListAdapter(CharSequence[] entryValues, CharSequence[] entries) {
		this.entryValues = entryValues;
		this.entries = entries;
	}

	public int getCount() {
		return entries.length;
	}

	public Object getItem(int position) {
		return entries[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is a CheckedTextView, so the dialog's list can show the checked family.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_singlechoice, parent, false);
		}
		view.setText(entries[position]);
		view.setTypeface(Typeface.create(entryValues[position].toString(), Typeface.NORMAL));
		return view;
	}

}
