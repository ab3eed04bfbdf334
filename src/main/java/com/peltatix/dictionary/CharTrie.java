package com.peltatix.dictionary;

import java.util.HashMap;

/**
 * The characters a touch at one typed position may stand for, each with its closeness score (0-10).
 */
public class CharTrie extends HashMap<Character, Short> {

	/**
	 * Returns the score of c, or 0 when c is not near the touch.
	 */
	public short getScore(char c) {
		Short score = get(c);
		return score == null ? 0 : score;
	}
}
