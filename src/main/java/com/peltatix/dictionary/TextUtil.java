/*
 * Static helpers for word-level text work: extracting the words before the end of a text, deciding
 * whether the next word starts a sentence, classifying characters, comparing text by prefix, and
 * splitting or reversing text by code point. firstWord builds on splitWords, and WordIndex's
 * binary searches rely on compareChars; no method keeps state.
 */
package com.peltatix.dictionary;

import java.util.Arrays;

public class TextUtil {
	
	/**
	 * Walks input backwards and fills a maxWords + 1 array whose slots all start empty: slot 0
	 * gets the last word, and slot k the k words before it, each followed by a space, because the
	 * builder is only cleared after the first word. For "xy ab cd" with maxWords 2 the result is
	 * {"cd", "ab ", "xy ab "}. Input ending in "." gives all empty slots.
	 */
	public static final String[] splitWords(String input, int maxWords, boolean forceLower) {
		String[] result = new String [maxWords + 1];
		Arrays.fill (result, "");
		
		if (input == null || input.length() == 0) {
			return result;
		}

		char character;
		char next = 0;

		char previous;

		StringBuilder sb = new StringBuilder("");

		int wordCount = 0;
		
		boolean eol = false;
		
		boolean preQuote = false;
		
		boolean postQuote = false;
		
		int i = input.length() - 1;
		
		previous = input.charAt (i);

		// walks the input backwards, collecting the last words
		while (i >= 0) {
			
			character = previous;
			
			if (i > 0) {
				previous = input.charAt (i - 1);
			} else {
				previous = 0;
			}

			// A punctuation or symbol character at the input end or just before a separator stops
			// the walk, so "ab. cd" yields only "cd".
			if (!isControlChar (character) || character == 0) {
				if (isWordEdge (character, previous) && 
					(eol || i == input.length() - 1)) {
					return result;
				}
				eol = false;
				if (isWordChar (character)) {
					sb.insert (0, character);
				} else if (isOpenQuote (character)) {
					sb.insert (0, character);
					// An opening quote at the start of a word sets preQuote, one followed by a
					// separator stops the walk, and one that is the input's last character sets
					// postQuote.
					if (isControlChar (previous) || previous == 0) {
						preQuote = true;
					} else if (isControlChar (next)) {
						return result;
					} else if (next == 0) {
						postQuote = true;
					}
				} else {
					return result;
				}
			}

			// eol stops a run of separators from storing the same word twice.
			if ((isControlChar (character) || i == 0) && !eol) {

				eol = true;
				
				if (preQuote) {
					if (postQuote) {
						return result;
					} else {
						sb.deleteCharAt (0);
					}
				}

				if (sb.length() > 0) {
					if (forceLower) {
						result [wordCount] = sb.toString().toLowerCase();
					} else {
						result [wordCount] = sb.toString();
					}
				}

				// Only the last word is stored alone; later slots keep growing, with the space
				// inserted below as separator.
				if (wordCount == 0) { sb.setLength (0);	}
				
				wordCount++;

				sb.insert (0, ' ');
				
				// A quoted word, a tab or newline, the input start or more than maxWords stored
				// words ends the walk.
				if (preQuote || character != ' ' || wordCount > maxWords) {
					return result;
				} else {
					preQuote = postQuote = false;
				}
			}
			i--;
			next = character;
		} // while
		
		return result;
	}
	
	/**
	 * Turns splitWords output around: slot 0 becomes the longest context slot, trimmed, and each
	 * slot k is cut to its first word, the k-th word before the last. "xy ab cd" with maxWords 2
	 * gives {"xy ab", "ab", "xy"}; with no context slot 0 keeps the last word.
	 */
	public static final String[] firstWord (String input, int maxWords, boolean forceLower) {
		
		String[] words = splitWords(input, maxWords, forceLower);
		
		for (int i = maxWords; i > 0; i--)	{
			if (words [i].length() > 0) {
				words [0] = words [i].trim();
				break;
			}
		}
		
		for (int i = 1; i <= maxWords; i++)	{
			if (words [i].contains (" ")) {
				words [i] = words [i].substring(0, words[i].indexOf (' '));
			}
		}
		
		return words;
	}

	/**
	 * Scans backwards past spaces, tabs and opening brackets or quotes: true at the start, on
	 * empty input, at a line break or at an earlier '.', '?' or '!', false at any other character.
	 * "Hi. " returns true; for "Hi." the trailing period is skipped and 'i' gives false.
	 */
	public static final boolean isCapitalized (CharSequence word) {
		boolean result = true;
		
		int length = word.length();

		if (length != 0) {
			
			char character;
			
			boolean cond = true;
			
			for (int i = length - 1; i >= 0; i--) {
				
				character = word.charAt (i);
				
				if (character >= 'a' && character <= 'z') {
					return false;
				}
				
				switch (character) {
					case '\n':
					case '\r':
						return true;
					case ' ':
					case '[':
					case '{':
					case '(':
					case '\'':
					case '"':
					case '<':
					case '\u00AB':
					case '\t':
						break;
					case '.': // a trailing mark is skipped, an earlier one ends a sentence
						if (cond)
							break;
						return true;
					case '?':
						if (cond)
							break;
						return true;
					case '!':
						if (cond)
							break;
						return true;
					default:
						return false;
				}
				cond = false;
			}
		}
		
		return result;
	}

	public static boolean isWordChar (char c) {
		return (Character.isLetterOrDigit (c) 
				|| c == '_' 
				|| c == '-'
				|| c == '@');	}

	public static boolean isOpenQuote (char c) {
		return (c == '"' || c == '\'' || c == '\u00AB'
				|| c == '(' || c == '[' || c == '{');
	}
	
	public static boolean isControlChar (int c) { 
		return (c <= ' ' && c > 0);	}

	/**
	 * True when the first size characters are digits with no leading zero; size 0 gives false.
	 */
	public static boolean isDigitsUpTo (String input, int size)	{

		boolean result = false;
		
		if (size != 0) {
			if (Character.isDigit (input.charAt(0)) && input.charAt(0) != '0') {
				result = true;
				for (int i = 1; i < size; i++)	{					
					if (!Character.isDigit (input.charAt(i)))	{
						result = false;
						break;
					}					
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns -1, 0 or 1 char by char. When word1 is a prefix of word2 it returns -1, or 0 if
	 * exact is set, so with exact "ab" against "abc" gives 0; a longer word1 gives 1.
	 */
	public static final int compareStrings (String word1, String word2, boolean exact) {
		int result = 1;
		
		char c1; char c2;
		
		int l1 = word1.length();
		
		int l2 = word2.length();
		
		for (int i = 0; i < l1; i++) {
			if (i >= word2.length()) {	return result;	}
			c1 = word1.charAt(i);
			c2 = word2.charAt(i);
			
			if (c1 < c2) {
				return -1;
			} else if (c1 > c2) {
				return result;
			}
		}

		if (l2 > l1 && !exact) {	result = -1;	} else {	result = 0;	}

		return result;
	}

	/**
	 * Same ordering on arrays; with prefixIsLess a prefix of word2 returns 0, which lets
	 * WordIndex's searches match entries by prefix.
	 */
	public static final int compareChars (char [] word1, char [] word2, boolean prefixIsLess) {
		int result = 1;
		char c1; char c2;
		
		int l1 = word1.length;
		
		int l2 = word2.length;
		
		for (int i = 0; i < l1; i++) {
			if (i >= l2)	{	return result;	}
			c1 = word1 [i];
			c2 = word2 [i];
			if (c1 < c2) {
				return -1;
			} else if (c1 > c2) {
				return result;
			}
		}

		if (l2 > l1 && !prefixIsLess) {	result = -1;	} else {	result = 0;	}

		return result;
	}
	
	public static int indexOfSpace (CharSequence sb) {
		int result = -1;
		
		for (int i = 0; i < sb.length(); i++) {
			if (Character.isWhitespace (sb.charAt (i))) {
				return i;
			}
		}
		
		return result;
	}

	public static final boolean isWordEnd(int character) {
		boolean result = false;

		if (isSentenceEnd (character) || isComma (character) 
				|| character == ')' || character == '}' || character == ']') {
			result = true;
		}

		return result;
	}

	public static final boolean isWordEndOrSeparator (int character) {
		boolean result = false;
		
		if (isSentenceEnd(character) || isComma(character)
				|| character == ')' || character == '}' || character == ']' || character == '\u00BB') {
			result = true;
		}

		return result;
	}

	public static final boolean isComma(int character) {
		boolean result = false;
		
		if (character == ',' || character == ':' || character == ';') {
			result = true;
		}
		
		return result;
	}

	public static final boolean isSentenceEnd(int character) {
		boolean result = false;
		
		if (character == '.' || character == '?' || character == '!') {
			result = true;
		}

		return result;
	}

	public static final boolean isSpace(int codePoint) {
		boolean result = false;

		if (codePoint == ' ') {
			result = true;
		}

		return result;
	}

	/**
	 * True for characters in java.lang.Character general categories from 12 up (separators,
	 * controls, punctuation, symbols), from space upward, except '@', '-' and '_'; an apostrophe
	 * counts only after a space.
	 */
	public static final boolean isWordEdge(int character, int previous) {
		boolean result = false;

		if (Character.getType ((char) character) >= 12 && character >= 32 && character != '@' && character != '-' && character != '_'
				&& (character != '\'' || previous == ' ')) {
			result = true;
		}

		return result;
	}

	public static final boolean isWordSeparator(int character) {
		boolean result = true;

		if (Character.getType((char) character) < 12 || character < 32 || character == '@' || character == '-' || character == '_') {
			result = false;
		}

		return result;
	}
	
	public static final String [] splitCodePoints (String input) {
		String[] result = new String [Character.codePointCount (input, 0, input.length())];
		int p = 0;
		int j = 0;
		while (p < input.length()) {
			int codePoint = input.codePointAt(p);
			int charCount = Character.charCount (codePoint);
			char [] cp = new char [charCount];
			for (int i = 0; i < charCount; i++)	{ cp [i] = input.charAt (p + i); }
			result [j] = new String (cp);
			p += charCount;
			j++;
		}

		return result;
	}
	
	/**
	 * Reverses by code point, so surrogate pairs keep their internal order.
	 */
	public static final String reverse (String input) {
		
		StringBuffer sb = new StringBuffer ("");
		
		String[] parts = splitCodePoints (input);
		
		for (int i = 0; i < parts.length; i++) {
			sb.insert (0, parts[i]);
		}

		return sb.toString();
	}
}
