/*
 * Maps each selectable background texture to its drawable resource id, and lets a stored name be
 * checked against the constant names.
 */
package com.peltatix.magickeyboard2.preferences;

import com.peltatix.magickeyboard2free.R;

public enum BackgroundTexture {
	BUBBLES(R.drawable.soap_bubbles),
	IVY(R.drawable.ivy_wall),
	LEAF(R.drawable.plants_foliage),
	GRUNGE(R.drawable.grunge),
	FIRE(R.drawable.fire_light_lines),
	PAPER(R.drawable.old_paper),
	STONE(R.drawable.stone),
	PINK_STUCCO(R.drawable.pink_stucco),
	SKY(R.drawable.sky_and_clouds),
	POOL(R.drawable.swimming_pool);
	
	private final int drawableRes;
	
	BackgroundTexture(final int id) {
		drawableRes = id;
	}
	
	public int getDrawableRes() {
		return drawableRes;
	}

	/**
	 * Case-sensitive match on the constant names. A null or unmatched string gives false, where
	 * valueOf would throw instead.
	 */
	public static boolean containsName(String name) {
		if (name != null) {
			for (BackgroundTexture option: values()) {
				if (name.equals(option.name())) {
					return true;
				}
			}
		}
		return false;
	}
}
