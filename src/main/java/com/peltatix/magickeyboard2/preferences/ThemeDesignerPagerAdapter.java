/*
 * Drives the three-page theme designer pager. Positions 0, 1 and 2 map to the colour, style and
 * background fragments, and getPageTitle returns the matching string resource in upper case.
 */
package com.peltatix.magickeyboard2.preferences;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.peltatix.magickeyboard2free.R;

public class ThemeDesignerPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Used only to look up the page title strings.
	 */
	Context context = null;
	
	public ThemeDesignerPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		
		Fragment fragment = null;
		// Any position outside 0 to 2 yields null, so getCount must not exceed the cases handled
		// here.
		switch (position) {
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
	public int getCount() {
		// Must match the three cases in getItem and getPageTitle.
		return 3;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence title = null;
		switch (position) {
		case 0:
			// toUpperCase() with no argument uses the device's default locale rules.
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
