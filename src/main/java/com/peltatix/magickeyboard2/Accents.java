package com.peltatix.magickeyboard2;

import java.util.HashMap;
import java.util.Map;

/**
 * One keyboard language and its accent characters. Letters in chars are placed first in a key's
 * accent popup.
 */
public class Accents {
	public String label;
	public boolean wordsOnly;
	public Integer nameRes;
	public String layoutName;
	public char[] chars;
	public Long timestamp;

	/**
	 * chars must not be null. A wordsOnly language has only its word list (file 1), no files 2 to 4.
	 */
	public Accents(String label, boolean wordsOnly, Integer nameRes, String layoutName, String chars, Long timestamp) {
		this.label = label;
		this.wordsOnly = wordsOnly;
		this.nameRes = nameRes;
		this.layoutName = layoutName;
		this.chars = chars.toCharArray();
		this.timestamp = timestamp;
	}
	
	/**
	 * Shared by all instances and keyed by lowercase letters only, so an upper-case label gets
	 * null.
	 */
	private final static Map<Character, CharSequence> accentsByLetter = new HashMap<Character, CharSequence>();
	
	static {
		accentsByLetter.put('a', "áàâãäåąæ");
		accentsByLetter.put('e', "éèêěęë");
		accentsByLetter.put('i', "íìîïı");
		accentsByLetter.put('o', "óòôõœöø");
		accentsByLetter.put('u', "úùûůü");
		accentsByLetter.put('c', "çćč");
		accentsByLetter.put('d', "ďð");
		accentsByLetter.put('f', "ƒ");
		accentsByLetter.put('g', "ğ");
		accentsByLetter.put('l', "ĺľł");
		accentsByLetter.put('n', "ñňń");
		accentsByLetter.put('r', "ř");
		accentsByLetter.put('s', "ßšśş");
		accentsByLetter.put('t', "ťþ");
		accentsByLetter.put('y', "ýÿ");
		accentsByLetter.put('z', "źžż");
	}

	/**
	 * A linear scan that returns false when chars is null.
	 */
	public boolean containsAccent(char key) {
		if (chars != null) {
			for (int i = 0; i < chars.length; i++) {
				if (key == chars[i]) {
					return true;
				}
			}
		}
		return false;
	}

	public CharSequence getAccents(char c) {
		return accentsByLetter.get(c);
	}
	
}
