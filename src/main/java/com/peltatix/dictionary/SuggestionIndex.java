/*
 * Holds a dictionary as parallel arrays of lowercase characters, packed frequency-and-flag shorts
 * and optional display strings, and ranks its words against a typed string. loadWords, loadEntries
 * or loadBinary fills the arrays; only loadBinary also builds the first-letter ranges, the
 * per-letter top-ten buckets, the one-letter word frequencies, the optional word-to-position map
 * and the frequency-based scoreLimit. expandIndex can then add one-letter words to the buckets
 * once. getSimilarWords picks position ranges, scores each word through score (scoreLinear or
 * scoreTransposed), rescales by query length and frequency, gathers passing candidates in a static
 * buffer and trims them by score thresholds.
 */
package com.peltatix.dictionary;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Word index for suggestions, filled by loadWords, loadEntries or loadBinary. Word positions fit
 * in 16 bits: heap entries, wordAt and getFlags mask them with 65535.
 */
public class SuggestionIndex {
	/**
	 * Ten boxed zeros that seed each top-ten list; a slot still holding zero ends up as position 0
	 * after masking.
	 */
	private static final Integer[] zeroInts = new Integer[10];
	
	static {
		Arrays.fill(zeroInts, Integer.valueOf(0));
	}
	
	private boolean fromList;
	
	private boolean fromCollection;
	
	private int wordCount;
	
	/**
	 * In the same units as wordFlags; the default 5120 is frequency 80 shifted by six. loadBinary
	 * replaces it with (average frequency - 7) << 6.
	 */
	public int scoreLimit = 32 * 160;
	
	private int scoreCap = 200 * 32;
	
	/** First word index for each first letter. */
	private Map<Character, Integer> firstIndex = new HashMap<Character, Integer>();
	
	/** Frequencies of the one-letter words. */
	private Map<Character, Integer> singleLetters = new HashMap<Character, Integer>();

	/** Most frequent word indices for each first letter. */
	private Map<Character, List<Integer>> buckets = new HashMap<Character, List<Integer>>();
	
	/**
	 * Set by expandIndex so its insertions happen at most once per instance.
	 */
	private boolean expanded = false;
	
	/**
	 * Filled only by loadBinary when hashed is true; indexOf reads it instead of searching.
	 */
	private HashMap<String, Integer> wordIndex = new HashMap<String, Integer>();
	
	private String language;
	
	private boolean hashed;
	
	private boolean loading;
	
	private boolean firstLetterMode;
	
	private char[][] wordChars;
	
	/** Per word: frequency shifted left by six, flags in the low bits. */
	private short[] wordFlags;
	
	private String[] words;
	
	public SuggestionIndex(String language, boolean hashed, boolean firstLetterMode, boolean preAllocate) {
		this.language = language;
		this.hashed = hashed;
		this.firstLetterMode = firstLetterMode;
		
		if (preAllocate) {
			// 65536 slots cover every 16-bit position; loadBinary writes into these arrays without
			// allocating them, so it needs an instance built with preAllocate true.
			wordChars = new char[65536][];
			wordFlags = new short[65536];
		}
	}
	
	public void loadWords(List<DictionaryWord> dictionaryWords) {
		int size = dictionaryWords.size();
		// firstIndex is not built here, so with firstLetterMode set getSimilarWords finds no range
		// and returns null for this source.
		wordCount = 0;
		fromList = true;
		this.wordChars = new char[size][];
		words = new String[size];
		wordFlags = new short[size];
	
		int i = 0;
		for (DictionaryWord dictionaryWord : dictionaryWords) {
			wordChars[i] = dictionaryWord.lowercaseWord.toCharArray();
			words[i] = dictionaryWord.word;
			// Flags are zero; the frequency takes the bits above the low six.
			wordFlags[i] = (short) (dictionaryWord.frequency << 6);

			i++;
		}
		
		wordCount = size;
	}
	
	public void loadEntries(Collection<AutoTextEntry> autoTextEntries) {
		int size = autoTextEntries.size();
		wordCount = 0;
		fromCollection = true;
		this.wordChars = new char[size][];
		words = new String[size];
		wordFlags = new short[size];
	
		int i = 0;
		for (AutoTextEntry autoTextEntry : autoTextEntries) {
			// Matching runs on the shortcut while getWord returns the expansion, and every entry
			// gets the same frequency.
			wordChars[i] = autoTextEntry.getShortcut().toCharArray();
			words[i] = autoTextEntry.getExpansion();
			wordFlags[i] = (short) (AutoTextEntry.DEFAULT_FREQUENCY << 6);

			i++;
		}
		
		wordCount = size;
	}
	
	/**
	 * Loads words from a binary stream. Each word's bytes are nibble-swapped and end with
	 * the terminator byte from the header; a frequency byte and a flags byte follow.
	 */
	public final void loadBinary(BufferedInputStream stream) {
		buckets.clear();
		// Holds (frequency << 16) | position for the ten most frequent words of the current first
		// letter.
		List<Integer> wordFreqHeap = new ArrayList<Integer>(10);
		Collections.addAll(wordFreqHeap, zeroInts);
		wordCount = 0;
		loading = true;

		byte[] buffer = new byte[100];
		byte[] skippedBytes = new byte[2];
		byte[] terminatorBytes = new byte[8];
		byte[] wordCountBytes = new byte[2];
		
		try {
			stream.read(skippedBytes);
			stream.read(terminatorBytes);
			// Only the first of the eight header bytes is used, read unsigned; it is compared with
			// bytes after their nibble swap.
			int terminator = terminatorBytes[0] != 0 ? terminatorBytes[0] & 0xff : 0;
			
			stream.read(wordCountBytes);
			
			// swapNibbles keeps -1 as -1, so end of stream still ends the outer loop.
			int readLatest = BitUtil.swapNibbles(stream.read());
			
			int position = 0;
			int totalFreq = 0;
			int freq = 0;
			int minHeapFreq = 0;
			int resultIndex = 0;
			char prevFirstChar = '\0';
		
			while (readLatest >= 0) {
				resultIndex = 0;
				buffer = new byte[100];
				
				// A word longer than 100 bytes, or a stream ending before a terminator (-1 then
				// repeats), overflows the buffer and lands in the catch below.
				while (readLatest != terminator) {
					buffer[resultIndex] = (byte) readLatest;
					readLatest = BitUtil.swapNibbles(stream.read());
					resultIndex++;
				}
				
				String newString = new String(buffer, 0, resultIndex, "UTF-8");
				wordChars[position] = newString.toCharArray();
				if (position == 0) {
					firstIndex.put(newString.charAt(0), 0);
				}
				
				if (hashed) {
					String wordKey = new String(wordChars[position]);
					wordIndex.put(wordKey, position);
				}
				
				freq = stream.read();
				int flags = stream.read();
				// The highest frequency byte, 255, gives 16320 after the shift, which still fits a
				// positive short.
				wordFlags[position] = (short) (flags | (freq << 6));
				totalFreq += freq;
				
				if (wordChars[position].length == 1) {
					char singleLetter = newString.charAt(0);
					singleLetters.put(singleLetter, freq);
				}
	
				// This runs before the current word enters the top-ten list, so the finished list
				// goes to the previous letter and the new letter's first word lands in a fresh
				// list.
				if (position > 0 && prevFirstChar != wordChars[position][0]) {
					for (int heapIndex = 0; heapIndex < wordFreqHeap.size(); heapIndex++) {
						// Masking drops the frequency half and leaves only the position.
						wordFreqHeap.set(heapIndex, wordFreqHeap.get(heapIndex) & 0xffff);
					}
					
					buckets.put(prevFirstChar, wordFreqHeap);
					wordFreqHeap = new ArrayList<Integer>(10);
					Collections.addAll(wordFreqHeap, zeroInts);
					
					int nextChar;
					
					if (prevFirstChar == '\0') {
						nextChar = (char) (wordChars[position][0] - 1);
						firstIndex.put((char) nextChar, 0);
					}
					else {
						nextChar = prevFirstChar;
					}
					
					// every letter after the previous first letter up to this one starts here
					for (int letter = (char) (nextChar + 1); letter <= wordChars[position][0]; letter = (char) (letter + 1)) {
						firstIndex.put((char) letter, position);
					}
					
					// A fresh list holds only zeros, so the entry threshold restarts at zero.
					minHeapFreq = 0;
				}
				
				// keeps the ten most frequent words of the current first letter, smallest first
				if (freq > minHeapFreq) {
					// Replaces the smallest entry and re-sorts ascending, so index 0 holds the
					// minimum again. Example: with minimum frequency 40, freq 55 at position 900
					// puts (55 << 16) | 900 in its place and the new index-0 frequency becomes the
					// threshold; a frequency of 0 never enters.
					wordFreqHeap.set(0, (freq << 16) | position);
					Collections.sort(wordFreqHeap);
					
					minHeapFreq = wordFreqHeap.get(0) >> 16;
				}

				position++;
				readLatest = BitUtil.swapNibbles(stream.read());
				prevFirstChar = newString.charAt(0);
			}
		
			// Lets the last letter's range end at the number of words read.
			firstIndex.put((char) (prevFirstChar + 1), position); // lastIndex
			
			for (int heapIndex = 0; heapIndex < wordFreqHeap.size(); heapIndex++) {
				wordFreqHeap.set(heapIndex, wordFreqHeap.get(heapIndex) & 0xffff);
			}
	
			buckets.put(prevFirstChar, wordFreqHeap);
			
			// Little-endian count from the header, not the count of words read: bytes 0x10 and
			// 0x27 give 16 + 9984 = 10000.
			wordCount = (wordCountBytes[0] & 0xff) + (wordCountBytes[1] << 8 & 0xffff);
			
			// Example: total frequency 1200000 over 10000 words gives 120 - 7 = 113, scoreLimit
			// 113 << 6 = 7232 and scoreCap 169 << 6 = 10816. A zero word count throws here, and
			// after any exception loading stays true, so getSimilarWords keeps returning null.
			int averageScore = totalFreq / wordCount - 7;
			scoreLimit = averageScore << 6;
			scoreCap = (int) (averageScore * 1.5f) << 6;
			
			loading = false;
		} catch (Exception ex) {
			try {
				System.err.println(new String(buffer, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
	}
	
	public void expandIndex(HashMap<Character, CharTrie> charTrees) {
		if (!expanded) {
			// For each one-letter word and each bucket letter whose trie in charTrees contains it,
			// the word's position goes first in that bucket unless the bucket letter is itself a
			// one-letter word; buckets can grow past ten entries this way.
			for (Character singleLetter : singleLetters.keySet()) {
				for (Character lastWordChar : buckets.keySet()) {
					if (charTrees.containsKey(lastWordChar)) {
						if (charTrees.get(lastWordChar).containsKey(singleLetter)) {
							if (!singleLetters.keySet().contains(lastWordChar)) {
								buckets.get(lastWordChar).add(0, indexOf(Character.toString(singleLetter)));
							}
						}
					}
				}
			}
			
			expanded = true;
		}
	}
	
	/**
	 * Returns up to suggestionsCount candidates scored against the typed word, or null when none match.
	 */
	public final Candidate[] getSimilarWords(CharTrie[] charTries, String queryString, int suggestionsCount) {
		// While loadBinary is running or after it failed, no suggestions are made.
		if (!loading) {
			int countOver532 = 0;
			int resultCount = 0;
			char[] queryChars = queryString.toCharArray();
			int queryLength = queryChars.length;

			if (queryLength == 0) {
				return null;
			}
			
			int queryLengthMinus = queryLength - 1;
			int quarterLength = toQuarter(queryLength);
			int linearScoreLimit = fiveTimesPlusOne(queryLength);
			int matchScale = scaleLimit(queryLength, true);
			
			try {
				if (queryString == null || queryString.length() == 0) {
					return null;
				}
				else if (!fromCollection && !fromList && queryString.length() == 1) {
					// This one-letter path needs buckets, which only loadBinary builds, so list
					// and collection sources skip it.
					char cText = Character.toLowerCase(queryString.charAt(0));
					List<Integer> bucket = null;
					
					if ((bucket = buckets.get(cText)) != null) {
						Candidate[] simpleResult = new Candidate[bucket.size()];
						int simpleIndex = 0;
						int score = 0;
						
						for (Integer bucketPos : bucket) {
							int bucketPosInt = 65535 & bucketPos;
							
							if (charTries != null && charTries.length > 0) {
								int lengthDifference = 1 - wordChars[bucketPosInt].length;
								
								score = score(new char[] { cText }, 1, 0, charTries, wordChars[bucketPosInt], 
									wordFlags[bucketPosInt], true, false, false, 0, 0, lengthDifference);
								// For query length 1 matchScale is 16, so a raw score of 10
								// becomes 10 * 512 / 16 = 320, plus wordFlags >> 8, which is
								// frequency / 4.
								score = (score * 8 * 64) / matchScale + (wordFlags[bucketPosInt] >> 8);
								simpleResult[simpleIndex] = new Candidate(this, bucketPosInt, score, 1, false);
								simpleIndex++;
							}
						}
						
						Arrays.sort(simpleResult);
						// Candidates from this path are returned without resolveWord.
						return simpleResult;
					}
					else {
						return null;
					}
				}
				
				List<Integer> startList = new ArrayList<Integer>();
				List<Integer> endList = new ArrayList<Integer>();
				char firstChar = queryString.charAt(0);
				
				// Scans the range of the typed first letter and of every other letter charTries[0]
				// holds, from that letter's firstIndex start to the next letter's start; empty
				// ranges are skipped.
				if (firstLetterMode) {
					Integer startValue = firstIndex.get(firstChar);

					if (startValue != null) {
						startList.add(startValue);
						endList.add(firstIndex.get((char) (firstChar + 1)));
						
						if (charTries != null && charTries.length > 0) {
							for (Character character : charTries[0].keySet()) {
								int charValue = character.charValue();
								
								if (charValue != firstChar) {
									startValue = firstIndex.get((char) charValue);
									
									if (startValue != null) {
										Integer endValue = firstIndex.get((char) (charValue + 1));
										
										if (endValue != null && startValue.intValue() != endValue.intValue()) {
											startList.add(startValue);
											endList.add(endValue);
										}
									}
								}
							}
						}
					}
				}
				else {
					startList.add(0);
					endList.add(wordCount);
				}
				
				Candidate[] suggestionsA = null;
				Candidate[] suggestionsB = null;
				Candidate[] suggestionsC = null;
				Candidate[] suggestionsD = null;
				
				int countOver552 = 0;
				int computeScore = 0;
				int end = 0;
				int countOver412 = 0;
				
				for (int scoreIndex = 0; scoreIndex < startList.size(); scoreIndex++) {
					for (int startIndex = startList.get(scoreIndex); startIndex < endList.get(scoreIndex); startIndex++) {
						// Words more than one character shorter than the query are not scored.
						if (queryLengthMinus > wordChars[startIndex].length) {
							continue;
						}
						
						// Flag bit value 2 selects apostrophe-aware scoring; only binary-loaded
						// sources apply the frequency cut-off to words more than two characters
						// longer.
						computeScore = score(queryChars, queryLength, queryLength - 1, charTries, wordChars[startIndex], wordFlags[startIndex], true,
							(!fromCollection && !fromList), (wordFlags[startIndex] & 2) == 2, quarterLength, scoreLimit, 
							queryLength - wordChars[startIndex].length);
						
						// Example: a four-letter query needs a raw score of at least 21.
						if (computeScore < linearScoreLimit) {
							continue;
						}
						
						// Example, query length 4: matchScale 55, raw 40 gives 20480 / 55 = 372,
						// and frequency 200 adds 50, total 422, counted only over 412.
						computeScore = computeScore * 8 * 64 / matchScale + (wordFlags[startIndex] >> 8);
						// suggestionBuffer is static with 7500 slots used by every instance; more
						// matches throw, and the catch below leads to null.
						suggestionBuffer[resultCount] = new Candidate(this, startIndex, computeScore, 1, true);
						
						if (computeScore > 552) {
							countOver552++;
						}
						if (computeScore > 532) {
							countOver532++;
						}
						if (computeScore > 412) {
							countOver412++;
						}
						
						resultCount++;
					}
				}
				
				if (resultCount <= 0) {
					return null;
				}
				else if (countOver552 >= suggestionsCount) {
					// The highest threshold with at least suggestionsCount candidates above it
					// wins, so weaker matches drop out only when enough strong ones exist; kept
					// ones are sorted in Candidate's natural order and cut to suggestionsCount. A
					// suggestionsCount of 0 always takes this branch and returns an empty array.
					suggestionsD = new Candidate[countOver552];
					end = 0;
					
					for (int ix = 0; ix < resultCount; ix++) {
						if (suggestionBuffer[ix].getWeight() > 552) {
							suggestionsD[end] = suggestionBuffer[ix];
							end++;
						}
					}
					
					Arrays.sort(suggestionsD);
					suggestionsCount = suggestionsCount > resultCount ? resultCount : suggestionsCount;
					suggestionsA = new Candidate[suggestionsCount];
					System.arraycopy(suggestionsD, 0, suggestionsA, 0, suggestionsCount);
					
					for (Candidate suggestion : suggestionsA) {
						suggestion.resolveWord(this);
					}
					
					return suggestionsA;
				}
				else if (countOver532 >= suggestionsCount) {
					suggestionsC = new Candidate[countOver532];
					end = 0;
					
					for (int ax = 0; ax < resultCount; ax++) {
						if (suggestionBuffer[ax].getWeight() > 532) {
							suggestionsC[end] = suggestionBuffer[ax];
							end++;
						}
					}
					
					Arrays.sort(suggestionsC);
					suggestionsCount = suggestionsCount > resultCount ? resultCount : suggestionsCount;
					suggestionsA = new Candidate[suggestionsCount];
					System.arraycopy(suggestionsC, 0, suggestionsA, 0, suggestionsCount);
					
					for (Candidate suggestion : suggestionsA) {
						suggestion.resolveWord(this);
					}
					
					return suggestionsA;
				}
				else if (countOver412 >= suggestionsCount) {
					suggestionsB = new Candidate[countOver412];
					end = 0;
					
					for (int bx = 0; bx < resultCount; bx++) {
						if (suggestionBuffer[bx].getWeight() > 412) {
							suggestionsB[end] = suggestionBuffer[bx];
							end++;
						}
					}
					
					Arrays.sort(suggestionsB);					
					suggestionsCount = suggestionsCount > resultCount ? resultCount : suggestionsCount;
					suggestionsA = new Candidate[suggestionsCount];
					System.arraycopy(suggestionsB, 0, suggestionsA, 0, suggestionsCount);
					
					for (Candidate suggestion : suggestionsA) {
						suggestion.resolveWord(this);
					}
					
					return suggestionsA;
				}
				else {
					// Too few candidates pass 412, so all are sorted and the first
					// suggestionsCount returned.
					suggestionsA = new Candidate[resultCount];
					
					System.arraycopy(suggestionBuffer, 0, suggestionsA, 0, resultCount);
					Arrays.sort(suggestionsA);
					suggestionsCount = suggestionsCount > suggestionsA.length ? suggestionsA.length : suggestionsCount;
					suggestionsB = new Candidate[suggestionsCount];
					System.arraycopy(suggestionsA, 0, suggestionsB, 0, suggestionsCount);
					
					for (Candidate suggestion : suggestionsB) {
						suggestion.resolveWord(this);
					}
					
					return suggestionsB;
				}			
			}
			catch (Exception ex) {
				System.out.println("getSimilarWords Exception " + queryString + " (" + resultCount + ") : " + 
					ex.getClass().getCanonicalName() + ":" + ex.getMessage());
			}
		}
		
		return null;
	}

	public final static int score(
		final char[] mistypes, final int mistypeLen, final int realLastPos, final CharTrie[] charTries, 
		final char[] word, final short wordFlags, final boolean useScale, final boolean checkToLimit, final boolean apostropheAware, 
		final int quarterLength, int scoreLimit, final int lengthdiff) {
		
		// lengthdiff is query length minus word length: a word one longer gets 2 extra per shift
		// to the next character, one shorter gets 2 per shift to the previous. The end bonus
		// applies to equal lengths, and in apostrophe mode also to a word one longer, as don't is
		// to dont.
		return (apostropheAware) ? 
			scoreTransposed(mistypes, mistypeLen, realLastPos, charTries, word, wordFlags, useScale, checkToLimit, 
				quarterLength, scoreLimit, lengthdiff == -1 ? 2 : 0, lengthdiff == 1 ? 2 : 0, (lengthdiff == 0) || (lengthdiff == -1))
			: scoreLinear(mistypes, mistypeLen, realLastPos, charTries, word, wordFlags, useScale, checkToLimit, 
				quarterLength, scoreLimit, lengthdiff == -1 ? 2 : 0, lengthdiff == 1 ? 2 : 0, (lengthdiff == 0));
	}
	
	/**
	 * Scores a dictionary word against the typed characters position by position,
	 * allowing a character to match one position earlier or later.
	 */
	private final static int scoreLinear(
		final char[] mistypes, final int mistypesLen, final int realLastPos, final CharTrie[] charTries, 
		final char[] word, final short wordFlags, final boolean useScale, final boolean checkToLimit, 
		final int quarterLength, final int scoreLimit, final int nextShiftBonus,
		final int previousShiftBonus, final boolean applyBonus) {
		
		int score = 0;
		int mistypeLoopCount = 0;
		int missCount = 0;
		int matchCount = 0;
		int regionMismatchDetected = 0;
		
		// Example: with scoreLimit 7232, a word of frequency 100 (6400 plus flags) more than two
		// characters longer than the query scores 0.
		if (checkToLimit && mistypesLen < word.length - 2) {
			if (wordFlags < scoreLimit) {
				return 0;
			}
		}
		
		// charTries needs an entry for each typed position up to realLastPos, and mistypes at
		// least realLastPos + 1 characters.
		for (int scoreIndex = 0; scoreIndex <= realLastPos; scoreIndex++) {
			boolean lengthIsBigger = false;
			
			if (word.length > scoreIndex) {
				lengthIsBigger = true;
			}
			
			if (lengthIsBigger && mistypes[mistypeLoopCount] == word[scoreIndex]) { // compare chars
				score += charTries[mistypeLoopCount].getScore(word[scoreIndex]);
				matchCount++;
				regionMismatchDetected = 0;
			}
			else {
				short characterScore = 0;
			
				// Not an exact match: a positive trie score for the word's character counts as a
				// near hit; otherwise a one-position shift is tried before counting a miss.
				if (!lengthIsBigger || (characterScore = charTries[mistypeLoopCount].getScore(word[scoreIndex]))  <= 0) {
					if (word.length > scoreIndex + 1 && mistypes[mistypeLoopCount] == word[scoreIndex + 1]) { // allow shift to next
						// A shift right after another shift earns 7 instead of 4; a match or near
						// hit resets the run, a miss does not.
						score = regionMismatchDetected == 1 ? score + (nextShiftBonus + 7) : score + (nextShiftBonus + 4);
						regionMismatchDetected = 1;
					}
					else if (scoreIndex > 0 && mistypes[mistypeLoopCount] == word[scoreIndex - 1]) { // allow shift to previous
						score = regionMismatchDetected == 1 ? score + (previousShiftBonus + 7) : score + (previousShiftBonus + 4);
						regionMismatchDetected = 1;						
					}									
					else { // no match
						missCount++;
						// Penalties grow with each miss: -6, then -12, then -18. Example: a
						// four-letter query has quarterLength 1, so the second miss returns 0;
						// with three letters the first miss does.
						score -= missCount * 6;
						
						if (missCount > quarterLength) {
							return 0;
						}
					}
				}
				else {
					score += characterScore;
					regionMismatchDetected = 0;
				}
			}
			
			mistypeLoopCount++;
		}
		
		if (applyBonus) {	
		  // Example: raw 30 with every position matched gives (int) 38.4 + 4 = 42; with no misses
		  // but some near hits or shifts, (int) 33.6 + 3 = 36.
		  int adjusted = (matchCount >= mistypesLen) ? 
				adjustHigh(score) : missCount == 0 ? adjustLow(score) : score;
				
		  score = adjusted + (word.length == 1 ? 2 : 0);
		}
		
		return score;
	}
	
	/**
	 * Like scoreLinear, but an apostrophe in the dictionary word that was not typed is skipped.
	 */
	private final static int scoreTransposed(
		final char[] mistypes, final int mistypesLen, final int realLastPos, final CharTrie[] charTries, 
		final char[] word, final short wordFlags, final boolean useScale, final boolean checkToLimit, 
		final int quarterLength, final int scoreLimit, final int nextShiftBonus,
		final int previousShiftBonus, final boolean applyBonus) {
		
		int score = 0;
		int missCount = 0;
		int matchCount = 0;
		int mistypeLoopCount = 0;
		int regionMismatchDetected = 0;
		
		// Unlike scoreLinear, no frequency cut-off is applied first.
		for (int scoreIndex = 0; scoreIndex <= realLastPos; scoreIndex++) {
			boolean lengthIsBigger = false;
			
			if (word.length > scoreIndex) {
				lengthIsBigger = true;
			}
			
			if (lengthIsBigger && mistypes[mistypeLoopCount] == word[scoreIndex]) { // compare chars
				score += charTries[mistypeLoopCount].getScore(word[scoreIndex]);
				matchCount++;
				regionMismatchDetected = 0;
			}
			else if (lengthIsBigger && word[scoreIndex] == '\'') { // apostrophe handling
				// An untyped apostrophe is passed over: the next word character is scored and
				// mistypeLoopCount steps back so the same typed character meets the next position.
				// Example: dont against don't, realLastPos 3: d, o, n match, position 3 adds the
				// trie score of t, matchCount reaches 4 and adjustHigh applies.
				if (mistypes[mistypeLoopCount] == '\'') {
					score += charTries[mistypeLoopCount].getScore(word[scoreIndex]);
				}
				else {
					if (word.length > scoreIndex + 1) {
						score += charTries[mistypeLoopCount].getScore(word[scoreIndex + 1]);
					}
					mistypeLoopCount = mistypeLoopCount - 1;
				}	

				matchCount++;
			}
			else {
				short characterScore = 0;
			
				if (!lengthIsBigger || (characterScore = charTries[mistypeLoopCount].getScore(word[scoreIndex])) <= 0) {					
					if (word.length > scoreIndex + 1 && mistypes[mistypeLoopCount] == word[scoreIndex + 1]) { // allow shift to next
						score = regionMismatchDetected == 1 ? score + (nextShiftBonus + 7) : score + (nextShiftBonus + 4);
						regionMismatchDetected = 1;
					}
					else if (scoreIndex > 0 && mistypes[mistypeLoopCount] == word[scoreIndex - 1]) { // allow shift to previous
						score = regionMismatchDetected == 1 ? score + (previousShiftBonus + 7) : score + (previousShiftBonus + 4);
						regionMismatchDetected = 1;
					}									
					else { // no match
						missCount++;
						score -= missCount * 6;
						
						if (missCount > quarterLength) {
							return 0;
						}
					}
				}
				else {
					score += characterScore;
					regionMismatchDetected = 0;
				}
			}
			
			mistypeLoopCount++;
		}
		
		if (applyBonus) {
		  if (matchCount >= mistypesLen) {
		  	score = adjustHigh(score);
		  }
		  else if (missCount == 0) {
		  	score = adjustLow(score);
		  }
	
		  score = score + (word.length == 1 ? 2 : 0);
		}

		return score;
	}
	
	private static int adjustLow(int nval) {
		// Example: 50 becomes (int) 56.0 + 3 = 59.
		nval = (int) (nval * 1.12f);
		return nval + 3;
	}
	
	private static int adjustHigh(int nval) {
		// Example: 40 becomes (int) 51.2 + 4 = 55.
		nval = (int) (nval * 1.28f);
		return nval + 4;
	}
	
	public final String wordAt(int index) {
		// Only the low 16 bits count, so a position passed as a negative short still maps into 0
		// to 65535.
		index = 65535 & index;
	
	  return new String(wordChars[index]);
	}
	
	public final String getWord(int index) {
		// After loadWords or loadEntries this is the display word or expansion; otherwise the
		// string is rebuilt from the lowercase characters.
		return words != null ? words[index] : wordAt(index);
	}
	
	public final int getFlags(int index) {
		index = 65535 & index;
		// Positions at or past wordCount give 0; others give only the low six flag bits.
		return index >= wordCount ? 0 : wordFlags[index] & 63; 
	}
	
	public final int wordLength(short charIndex) {
	  return wordChars[65535 & charIndex].length;
	}
	
	public final char[] getChars(short charIndex) {
		return wordChars[65535 & charIndex];
	}
	
	public final int indexOf(String word) {
		int i = -1;
		
		// Returns -1 when absent. The map is filled only by loadBinary; the search needs wordChars
		// sorted in TextUtil.compareChars order.
		if (hashed) {
			if (wordIndex.containsKey(word)) {
				i = wordIndex.get(word);
			}
		}
		else if (wordCount != 0){
			i = binarySearch(word.toCharArray(), 0, wordCount - 1);
		}
		
		return i;
	}
	
	private final int binarySearch(char[] chars, int minIndex, int maxIndex) {
		int i = -1;
		int middleIndex = (minIndex + maxIndex) / 2;
		
		// Both halves keep middleIndex, which lies strictly between the bounds while they are two
		// or more apart, so each call shrinks the window until at most two positions remain for a
		// direct check. Example: 0..9 goes to 0..4 or 4..9.
		if (maxIndex - minIndex <= 1) {
			if (TextUtil.compareChars(chars, wordChars[minIndex], false) == 0) {
				i = minIndex;
			}
			else if (TextUtil.compareChars(chars, wordChars[maxIndex], false) == 0) {
				i = maxIndex;
			}
		}
		else {
			if (TextUtil.compareChars(chars, wordChars[middleIndex], false) < 0) {
				i = binarySearch(chars, minIndex, middleIndex);
			}
			else {
				i = binarySearch(chars, middleIndex, maxIndex);
			}
		}
		
		return i;
	}
	
	public final int size() {
		return wordCount;
	}

	public final String fixEnglishI(String value) {
		if (language.startsWith("en")) {
			if (value != null && value.length() > 0 && value.charAt(0) == 'i') {
				if (value.length() == 1) {
					value = "I";
				}
				else if (value.charAt(1) == '\'') {
					value = "I" + value.substring(1);
				}
			}
		}
	
		return value;
	} 
		
	public String ordinalSuffix(String word, int index) {
		String s = null;
		
		if (language.startsWith("en")) {
			// The digit at index - 1 picks the suffix. Examples: 12 gives 12th, 21 gives 21st, 0
			// with index 1 gives null; other languages also give null.
			if (word.length() == 2 && word.charAt(0) == '1') {
				s = word + "th";
			}
			else {
				char lastChar = word.charAt(index - 1);
				
				if (index == 1 && lastChar == '0') {
					// do nothing
				}
				else if (lastChar == '1') {
					s = word + "st";
				}
				else if (lastChar == '2') {
					s = word + "nd";
				}
				else if (lastChar == '3') {
					s = word + "rd";
				}
				else {
					s = word + "th";
				}
			}
		}
		
		return s;
	}

	public static final int toQuarter(int value) {
		return value / 4;
	}
	
	public static final int fiveTimesPlusOne(int value) {
		value = value * 5 + 1;
		return value;
	}
	
	/**
	 * Example: 4 with bonus gives 55.
	 */
	public static final int scaleLimit(int value, boolean bonus) {
		// With bonus this is the lift adjustHigh gives a fully matched word, so query length n
		// yields (int) (12.8n) + 4.
		value = value * 10;
		return bonus ? adjustHigh(value) : value;
	}
	
	public boolean isFromList() {
		return fromList;
	}
	
	public boolean isFromCollection() {
		return fromCollection;
	}
	
	private static final Candidate suggestionBuffer[] = new Candidate[1000 * 15 / 2];
}
