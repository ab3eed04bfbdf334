package com.peltatix.dictionary;

/**
 * An auto-text shortcut and the text it expands to.
 */
public class AutoTextEntry implements Comparable<AutoTextEntry> {
	/** Frequency given to every expansion offered as a suggestion. */
	public static final int DEFAULT_FREQUENCY = 255;

	private String shortcut;
	private String expansion;

	public AutoTextEntry(String shortcut, String expansion) {
		this.shortcut = shortcut;
		this.expansion = expansion;
	}

	public String getShortcut() {
		return shortcut;
	}

	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}

	public String getExpansion() {
		return expansion;
	}

	public void setExpansion(String expansion) {
		this.expansion = expansion;
	}

	/**
	 * Orders by shortcut, so the auto-text index can be binary-searched.
	 */
	@Override
	public int compareTo(AutoTextEntry other) {
		return shortcut.compareTo(other.shortcut);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AutoTextEntry && shortcut.equals(((AutoTextEntry) o).shortcut)
				&& expansion.equals(((AutoTextEntry) o).expansion);
	}

	@Override
	public int hashCode() {
		return shortcut.hashCode() * 31 + expansion.hashCode();
	}
}
