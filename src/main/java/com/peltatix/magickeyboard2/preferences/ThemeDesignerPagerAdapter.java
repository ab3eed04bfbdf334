package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.support.v4.app.o;
import android.support.v4.app.s;
import android.support.v4.app.w;

import com.peltatix.magickeyboard2free.R;

public class ThemeDesignerPagerAdapter extends w {
	
	Context context = null;
	
	public ThemeDesignerPagerAdapter(Context context, s fm) {
		super(fm);
		this.context = context;
	}

	/**
	 * Positions 0 to 2 give the colour, style and background fragments; any other position gives
	 * null.
	 */
	@Override
	public o a(int i) {
		
		o fragment = null;
		switch (i) {
		case 0:
			fragment = new ThemeDesignerColourFragment();
			break;
		case 1:
			fragment = new ThemeDesignerStyleFragment();
			break;
		case 2:
			fragment = new ThemeDesignerBackgroundFragment();
			break;
		}
		return fragment;
	}

	@Override
	public int b() {
		// Must match the three cases in a and c.
		return 3;
	}
	
	@Override
	public CharSequence c(int position) {
		CharSequence title = null;
		switch (position) {
		case 0:
			title = context.getResources().getString(R.string.themes_designer_colour).toUpperCase();
			break;
		case 1:
			title = context.getResources().getString(R.string.themes_designer_style).toUpperCase();
			break;
		case 2:
			title = context.getResources().getString(R.string.themes_designer_background).toUpperCase();
			break;
		}
		return title;
	}
	
}
