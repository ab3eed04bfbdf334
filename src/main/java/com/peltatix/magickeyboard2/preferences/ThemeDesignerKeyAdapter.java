/*
 * Fills a two-column grid of twelve cells, one per colourable key part of a theme. Each cell has a
 * sample key, styled by the part's type and role, and a swatch filled with the colour at the same
 * index. The colours array is shared with whoever built the adapter: the constructor keeps the
 * reference, setSelectedColour writes into it at selectedIndex, and getColours hands it back. Both
 * setSelectedIndex and setSelectedColour refresh the grid, and the selected cell is drawn on a
 * grey background.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.peltatix.magickeyboard2free.R;

public class ThemeDesignerKeyAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts at 0, so the first cell is highlighted until setSelectedIndex is called.
	 */
	private int selectedIndex;
	/**
	 * Replaced by the constructor's array, which must hold at least 12 entries because getView
	 * reads colours[position] for positions 0 to 11.
	 */
	private int[] colours = new int[12];
	/**
	 * Entry i describes the key part whose colour is colours[i], so this order and the colour
	 * array's order must agree.
	 */
	private KeyDescriptor[] keys = new KeyDescriptor[] {
			new KeyDescriptor(KeyType.Letter, KeyRole.Background),
			new KeyDescriptor(KeyType.Letter, KeyRole.Edge),
			new KeyDescriptor(KeyType.Letter, KeyRole.Label),
			new KeyDescriptor(KeyType.Letter, KeyRole.Symbol),
			new KeyDescriptor(KeyType.Alt, KeyRole.Background),
			new KeyDescriptor(KeyType.Alt, KeyRole.Edge),
			new KeyDescriptor(KeyType.Alt, KeyRole.Label),
			new KeyDescriptor(KeyType.Alt, KeyRole.Symbol),
			new KeyDescriptor(KeyType.Screen, KeyRole.Background),
			new KeyDescriptor(KeyType.Suggestion, KeyRole.Background),
			new KeyDescriptor(KeyType.Suggestion, KeyRole.Label),
			new KeyDescriptor(KeyType.Autotext, KeyRole.Label),
	};
	
	public ThemeDesignerKeyAdapter(Context context, int[] colours) {
		this.context = context;
		this.colours = colours;
	}

	public int getCount() {
		// Fixed at 12 to match the keys table. It is also halved in getView to get six rows.
		return 12;
	}

	public Object getItem(int position) {
		// Cells carry no item object. The cell's colour is exposed through the view tag set in
		// getView instead.
		return "";
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so every call inflates and styles a fresh cell.
		View view = inflater.inflate(R.layout.theme_designer_key, null);

		if (selectedIndex == position) {
			view.setBackgroundColor(0xffcccccc);
		} else {
			view.setBackgroundColor(0x00000000);
		}
		
		// mutate() gives this view its own drawable state, so setting its colour does not change
		// other views inflated from the same resource.
		GradientDrawable indicator = (GradientDrawable) view.findViewById(R.id.theme_designer_key_indicator).getBackground().mutate();
		indicator.setColor(colours[position]);
		
		Button keyButton = (Button) view.findViewById(R.id.theme_designer_key_button);
		int height = context.getResources().getDisplayMetrics().heightPixels;
		// Sizes scale with screen height. For example, on a 1920 px screen the padding is 38 px, a
		// letter label is 64 px (1920/30) and a symbol label is 38 px (1920/50).
		int padding = height / 50;
		
		KeyDescriptor key = keys[position];
		// Screen has no case here, so its button keeps whatever text the inflated layout gives it.
		switch (key.type) {
		case Alt:
			if (key.role != KeyRole.Symbol) {
				keyButton.setText("\u21e7");
				keyButton.setTypeface(null, Typeface.BOLD);
				keyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 35);
			} else {
				keyButton.setPadding(padding, 0, 0, padding);
				keyButton.setText("GB");
				keyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 50);
			}
			break;
		case Autotext:
			keyButton.setText("<x>");
			keyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 40);
			break;
		case Letter:
			if (key.role != KeyRole.Symbol) {
				keyButton.setText("a");
				keyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 30);
			} else {
				keyButton.setText("$");
				keyButton.setPadding(padding, 0, 0, padding);
				keyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 50);
			}
			break;
		case Suggestion:
			  keyButton.setText("yy");
			  keyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 40);
			break;
		}
		
		
		GradientDrawable buttonBackground = (GradientDrawable) keyButton.getBackground().mutate();
		int indicatorHighlight = context.getResources().getDimensionPixelSize(R.dimen.key_indicator_highlight);
		// The role sets the sample's base look: a white fill with a dark stroke for Background,
		// black with a white stroke for Edge, and white text on black for Label and Symbol.
		switch (key.role) {
		case Background:
			buttonBackground.setColor(0xffffffff);
			buttonBackground.setStroke(indicatorHighlight, 0xff444444);
			break;
		case Edge:
			buttonBackground.setColor(0xff000000);
			buttonBackground.setStroke(indicatorHighlight, 0xffffffff);
			break;
		case Label:
		case Symbol:
			buttonBackground.setColor(0xff000000);
			keyButton.setTextColor(0xffffffff);
			buttonBackground.setStroke(indicatorHighlight, 0xff444444);
			break;
		}
		
		keyButton.setBackgroundDrawable(buttonBackground);

		// Each cell gets half the parent's width and one sixth of its height (12/2 rows). For
		// example, a 600×900 parent gives 300×150 cells.
		view.setLayoutParams(new AbsListView.LayoutParams(parent.getMeasuredWidth()/2, parent.getMeasuredHeight() / (getCount()/2)));
		view.setTag(colours[position]);
		return view;
	}

	private enum KeyType {
		Letter,
		Alt,
		Suggestion,
		Autotext,
		Screen
	}
	
	private enum KeyRole {
		Label,
		Symbol,
		Background,
		Edge
	}
	
	private class KeyDescriptor {
		private KeyType type;
		private KeyRole role;
		
		public KeyDescriptor(KeyType type, KeyRole role) {
			this.type = type;
			this.role = role;
		}
	}
	
	public void setSelectedColour(int colour) {
		// Writes into the shared array in place, so the array returned by getColours, and the
		// caller's original reference, see the new colour.
		colours[selectedIndex] = colour;
		notifyDataSetChanged();
	}
	
	public int[] getColours() {
		return colours;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		notifyDataSetChanged();
	}
}
