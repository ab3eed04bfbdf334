package com.peltatix.magickeyboard2.preferences;

/**
 * Receives the id of the item the user picked.
 */
public interface SelectionCallback {
	public void onSelected(int selectedId);
}
