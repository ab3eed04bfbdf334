package com.peltatix.dictionary;

/**
 * One word of the Android user dictionary.
 */
public class DictionaryWord {
	/** Frequency given to a word the user adds by picking it from the suggestions. */
	public static final int USER_DICTIONARY = 250;

	public int id;
	/** The word as the user spelled it. */
	public String word;
	/** The lower-case form the suggestions search and sort by. */
	public String lowercaseWord;
	public short frequency;

	public DictionaryWord(int id, String lowercaseWord, String word, short frequency) {
		this.id = id;
		this.lowercaseWord = lowercaseWord;
		this.word = word;
		this.frequency = frequency;
	}
}
