package com.peltatix.magickeyboard2.preferences;

/**
 * Receives the colour the user picked.
 */
public interface SelectionCallback {
	public void onSelected(int colour);
}
