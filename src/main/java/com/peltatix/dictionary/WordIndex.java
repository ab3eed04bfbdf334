/*
 * Holds scored word sequences of one fixed length, loaded from a binary stream, and answers prefix
 * queries. load reads a header, derives a minimum score so the kept records fit a capacity
 * computed from the heap size, and fills parallel word-id and score arrays, which the binary
 * searches assume are ordered by their joined text. findNextWords ranks entries by stored score
 * and fuzzyMatch scores their last words against typed text; both find their range with searchLow
 * and searchHigh and use static buffers shared by all instances.
 */
package com.peltatix.dictionary;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WordIndex implements Comparable {
	
	/**
	 * words[j][k] is the id of word j of entry k, turned into text by SuggestionIndex.getChars.
	 */
	private short [][] words;
	
	/**
	 * One unsigned score byte per entry.
	 */
	private byte [] scores;

	/**
	 * Entries filled by load; searches only use indices below it.
	 */
	private int count;
	
	private int wordCount;
	private int baseScore;
	
	private int scale;
	private final long heapSize;
	
	private int entryCount;

	private int [] counts = new int [256];
	
	/**
	 * Shared by all instances for fuzzyMatch hits, doubled when full and reused across calls.
	 */
	private static Candidate [] matches = new Candidate [12000];

	/**
	 * Checked between chunks in load, so setting it stops loading in every instance.
	 */
	public static volatile boolean cancelled;

	private static int [] scratch = new int [256];
	private static int [] histogram = new int [256];
	
	private static final char [] wordBuffer = new char [100];

	@Override
	public int compareTo(Object o) {
		return compareWordCount((WordIndex) o);
	}

	/**
	 * A record takes 2 * length + 1 bytes: length 16-bit ids and one score byte.
	 */
	public WordIndex (long heapSize, int length, int scale) {
		wordCount = length;
		
		baseScore = baseScoreFor(wordCount);
		
		this.scale = scale;
		this.heapSize = heapSize;
		entryCount = entriesFor(this.heapSize, wordCount);
		this.words = new short[this.wordCount][entryCount];
		this.scores = new byte[entryCount];
	}
	
	public WordIndex (long heapSize, int length) {
		this(heapSize, length, (length > 3) ? 20: 16);
	}
	
	/**
	 * 616 for 2 words, 680 for 3.
	 */
	public static int baseScoreFor (int wordCount) {
		return 64 * wordCount + 488;
	}
	
	public final void reset() {
		count = 0;
	}
	
	/**
	 * The buffer holds exactly 10000 records. Records below minScore are skipped; once index
	 * passes the array capacity the IndexOutOfBoundsException ends loading, so count is the number
	 * that fit. Loading also ends at end of stream or when cancelled is set.
	 */
	public final void load (FilterInputStream input) throws IOException {
		
		Header header;
		
		header = readHeader (input);
		
		int [] inCounts = header.counts;
		
		int counter = 0;
		
		for (int i: inCounts) {
			counts [counter++] = i;
		}
		
		int minScore = minScore(header);
		
		byte[] buffer = new byte [(wordCount * 2 + 1) * 10000];
		
		int n = 1;
		
		int index = 0;
		
		while (! cancelled && n > 0) {		
			try {
				
				n = input.read (buffer);
				// A read may return fewer bytes than asked: fill the buffer up to the end of the
				// stream, so that no record is split between two reads.
				int more = n;
				while (more > 0 && n < buffer.length) {
					more = input.read (buffer, n, buffer.length - n);
					n += Math.max (more, 0);
				}
				
				// each record: one score byte, then wordCount big-endian word ids
				for (int i = 0; i < n; i++) {
					int score = (buffer[i] & 0xff);
					
					if (score >= minScore) {
						scores [index] = (byte) score;
						for (int j = 0; j < wordCount; j++) {
							i++;
							int high = (buffer [i] & 0xff) << 8;
							i++;
							int low = (buffer[i] & 0xff);
							words [j][index] = (short) (high | low);
						}
						index++;
					} else {
						i += 2 * wordCount;						
					}
				}
			} catch (IndexOutOfBoundsException e) {
				System.out.println("Could only read " + index + " entries for N = " + wordCount + ", heap is " + heapSize);
				System.out.println ("Min score " + minScore);
				break;
			}
		}
		
		count = index;
	}
	
	/**
	 * With the flag set, counts are summed from 255 down, and the score above the one where the
	 * total reaches capacity is returned, so kept records fit: capacity 1000, 600 records at 255
	 * and 500 at 254 return 255. If the total never reaches it, all are kept. Otherwise a
	 * histogram entry is chosen by memory tier, one tier lower for three or more words under
	 * 64,000,000 bytes.
	 */
	private int minScore(Header header) {
		int result = 0;
		
		if (header.flag != 0) {
			long capacity = entriesFor(heapSize, wordCount);
			
			int total = 0;
			
			for (int i = header.counts.length - 1; i >= 0; i--) {
				total += header.counts[i];
				if (total >= capacity) {
					return 1 + i;
				}
			}
		} else {
			int band = MemoryTuning.getMemoryTier(heapSize);
			
			if (wordCount >= 3 && heapSize < 64000000 && band > 0)	{
				band--;
			}
			
			result = header.histogram[band];
		}
		
		return result;
	}

	/**
	 * 64,000,000 bytes and 2 words: 32,000,000 / 3 = 10,666,666, then / 5 = 2,133,333 entries.
	 */
	protected static int entriesFor (long heapAvailable, int wordCount) {
		return (int) (((long) (0.5 * heapAvailable) / 3) / (2 * wordCount + 1));
	}

	/**
	 * If the first three bytes are zero the fourth is the flag, followed by a 4-byte base and 256
	 * big-endian counts; otherwise those four bytes are the base and six histogram bytes follow.
	 * Each read is assumed to fill its buffer.
	 */
	private Header readHeader(FilterInputStream input) throws IOException {
		Header result = new Header();
		
		byte[] leadBytes = new byte [4];
		
		byte[] baseBytes = new byte [4];
		
		input.read(leadBytes);
		
		if (leadBytes [0] == 0 && leadBytes [1] == 0 && leadBytes [2] == 0)	{
			result.flag = leadBytes [3] & 0xff;
			input.read(baseBytes);			
			byte[] buf = new byte [4];
			
			for (int i = 0; i <= 255;  i++)	{
				input.read(buf);
				result.counts [i] = readInt (buf);
			}					   				  
		} else {
			result.flag = 0;
			byte[] buf = new byte [6];
			input.read (buf);
			for (int i = 0; i < 6; i++)	{
				result.histogram [i] = buf [i] & 0xff;
			}
			baseBytes = leadBytes;
		}
		
		result.base = readInt(baseBytes);
		
		return result;
	}
	
	private int readInt(byte[] bytes)	{
		return ( ((bytes [0] & 0xff) << 24) | ((bytes [1] & 0xff) << 16) 
				 | ( ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff)));
	}

	/**
	 * Scores the last word of each entry beginning with target against typed, only for words at
	 * least expectedLength - 1 long, keeps those reaching threshold and returns at most
	 * maxSuggestions sorted; null when none pass or an exception is caught.
	 */
	public final Candidate[] fuzzyMatch (CharTrie [] charTries, 
			String target, String typed, int expectedLength, 
			SuggestionIndex lang, int maxSuggestions) {
		Candidate[] result = null;
		
		try {
			int first = findIndex (lang, target);
			
			if (first < 0) { return null; }
			
			int last = searchHigh 
			(lang, target.toCharArray(), first, count - 1);
			
			short[] words = this.words [this.wordCount - 1];
			
			byte[] scores = this.scores;
			
			char[] typedChars = typed.toCharArray();
			
			int maxDistance = SuggestionIndex.toQuarter (expectedLength) + 1;
			
			int scaledLimit = SuggestionIndex.scaleLimit (expectedLength, true);
			
			int threshold = SuggestionIndex.fiveTimesPlusOne (expectedLength);
			
			List lowList = new ArrayList();
			
			List highList = new ArrayList();
			
			int rangeNum = 0;
			
			// Wide ranges are narrowed to sub-ranges for target followed by the typed text's first
			// character or a key of charTries[0].
			if (last - first > 100) {
				Set chars = new HashSet();
				
				chars.add (typed.charAt (0));
				
				// add possible next chars
				if (charTries != null && charTries.length > 0) {
					Set answerNext = charTries [0].keySet();
					
					for (Iterator iter = answerNext.iterator(); iter.hasNext();) {
						char character = ((Character) iter.next()).charValue();
						chars.add ( character );
					}
				}
				
				for (Iterator iter = chars.iterator(); iter.hasNext();)	{
					char nextChar = ((Character) iter.next()).charValue();
					char[] prefix = (target + nextChar).toCharArray();
					int lastLo = searchLow (lang, prefix, first, last);
					// A character with no entry after target adds no range.
					if (lastLo < 0) {	continue;	}
					lowList.add (lastLo);
					rangeNum++;
					Integer hi = searchHigh(lang, prefix, first, last);
					highList.add (hi);					
				}
			} else {
				lowList.add (first);
				highList.add (last);
				rangeNum = 1;
			}
			
			int count = 0;
			
			int entry = 0;
			
			for (int range = 0; range < rangeNum; range++)	{
				
				int index = (Integer) lowList.get (range);
				
				int high = (Integer) highList.get (range);
				
				int scoreLimit = lang.scoreLimit;
				
				while (index <= high) {					
					int deltaLength = expectedLength - 
						lang.wordLength (words [index]);
					
					if (deltaLength <= 1)	{
						char[] characters = lang.getChars (words [index]);
						
						boolean hasApostrophe = 
							(lang.getFlags (words [index]) & 2) == 2;
						
						int score = SuggestionIndex.score (typedChars, 
								expectedLength, expectedLength - 1, charTries, characters, 
								words [index], false, false, hasApostrophe, maxDistance, 
								scoreLimit, deltaLength);						
						
						if (score >= threshold) {
							// Scores that pass are rescaled by baseScore / scaledLimit, and the
							// stored score byte divided by 4 (0 to 63) is added.
							score = score * baseScore / scaledLimit;							
							
							// Slots past entry may hold candidates from earlier calls, so only the
							// first count are copied out.
							if (entry == matches.length) {
								matches = Arrays.copyOf (matches, 2 * entry);
							}
							matches [entry] = new Candidate (lang, words [index],
									((scores [index] & 0xff) >> 2) + score, 
									wordCount, false);
							count++;
							entry++;
						}
					}
					index++;
				}
			}

			if (count == 0) {
				result = null;
			} else {
				
				result = new Candidate[count];
				System.arraycopy(matches, 0, result, 0, count);
				
				Arrays.sort(result);
				
				int bound = maxSuggestions;
				
				if (count <= maxSuggestions) { 
					bound = count; 
				}
				
				Candidate[] result2 = new Candidate[bound];
				System.arraycopy(result, 0, result2, 0, bound);
				
				result = result2;
			}
		} catch (Exception e) {
			System.out.println("Fuzzy match exception |" + target + "| " + e.getClass().getCanonicalName()
					+ ": " + e.getMessage()); 
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Scans at most 12001 entries from the first match; computeThreshold picks a score cut keeping
	 * at least maxSuggestions entries, each kept entry scores baseScore plus its byte / 4, and the
	 * sorted array is cut to maxSuggestions. Null when the index is empty, nothing matches or an
	 * exception is caught.
	 */
	public final Candidate[] findNextWords (String target, SuggestionIndex lang,
			int maxSuggestions) {
		Candidate[] result = null;
		
		if (count <= 0) return result;
		
		try {
			int first = findIndex (lang, target);
			
			if (first < 0) { return null; }
			
			int last = Math.min (count - 1, first + 12000);
			
			last = searchHigh (lang, target.toCharArray(), first, last);
			
			short[] words = this.words [wordCount - 1];
			
			byte[] scores = this.scores;
			
			int[] limits = computeThreshold 
			(maxSuggestions, first, last);
			
			int scoreLimit = limits [0];
			
			int entries = limits [1];
			
			Candidate[] selected = new Candidate [entries];			
			
			int write = 0;
			
			for (int i = first; i <= last; i++) {
				if ((scores [i] & 0xff) >= scoreLimit) {
					selected [write++] 
					            = new Candidate (lang, words [i], 
					            		baseScore + ((scores [i] & 0xff) >> 2),
					            		wordCount, false);					
				}
			}

			Arrays.sort(selected);

			int resultCount = entries;
			if (resultCount > maxSuggestions) { resultCount = maxSuggestions; }
			
			if (selected.length > maxSuggestions) {
				result = new Candidate[resultCount];
				System.arraycopy (selected, 0, result, 0, resultCount);
			} else {
				result = selected;
			}

		} catch (Exception e) {
			System.out.println("Error finding next words: " + e.getClass().getCanonicalName()
					+ ": " + e.getMessage()); 
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	public final int getCount()	{
		return count;
	}
	
	public final int getWordCount() {
		return wordCount;
	}

	/**
	 * Lowest entry whose joined text starts with word, or -1.
	 */
	public final int findIndex (SuggestionIndex lang, String word) {
		int result = -1;
		if (count > 0) {
			result = searchLow (lang, word.toCharArray(), 0, count - 1);
		}
		return result;
	}

	/**
	 * compareChars gives 0 for a prefix, and a result below 1 keeps the midpoint in the left half,
	 * so the range closes on the lowest match; with two or fewer indices left, start is checked
	 * before end, and -1 means no match.
	 */
	public final int searchLow (SuggestionIndex lang, char [] array, int start, int end) {
		int index = (start + end) / 2;
		
		int diff = end - start;
		
		if (diff <= 1) {
			int comp = TextUtil.compareChars (array, wordsAt (lang, start), true);
			if (comp < 0) { return -1; } // before
			if (comp == 0) { return start; }
			comp = TextUtil.compareChars (array, wordsAt (lang, end), true);
			if (comp == 0) { return end; }
			return -1;
		}
		if (TextUtil.compareChars (array, wordsAt (lang, index), true) < 1) {
			return searchLow (lang, array, start, index);
		} else {
			return searchLow (lang, array, index, end);
		}
	}	
	
	/**
	 * Only a result below 0 moves left, so matches push the range right and the highest match is
	 * found, end checked first.
	 */
	public final int searchHigh (SuggestionIndex lang, char [] array, int start, int end) {
		int index = (start + end) / 2;
		
		int diff = end - start;
		
		if (diff <= 1) {
			int comp = TextUtil.compareChars (array, wordsAt (lang, end), true);
			if (comp > 0) { return -1; } // after
			if (comp == 0) { return end; }
			comp = TextUtil.compareChars (array, wordsAt (lang, start), true);
			if (comp == 0) { return start; }
			return -1;
		}
		if (TextUtil.compareChars (array, wordsAt (lang, index), true) < 0) {
			return searchHigh (lang, array, start, index);
		} else {
			return searchHigh (lang, array, index, end);
		}
	}
	
	/**
	 * Returns {score limit, entries at or above it}. For ranges of more than n entries, score
	 * counts are summed from 255 down until reaching n: scores 200, 180, 180, 90 with n 2 give
	 * {180, 3}, so ties can exceed n. Smaller ranges get limit 0 and all entries.
	 */
	private final int [] computeThreshold (int n, int start, int end) {
		int scoreLimit = 0;
		int validWords = 0;
		
		if (end - start >= n) {
			byte[] rangeScores = Arrays.copyOfRange(scores, start, end + 1);
			histogram = new int [256];
			
			for (byte b: rangeScores)	{	histogram [b & 0xff]++;	}
			
			validWords = 0;
			
			for (int i = 255; i >= 0; i--) {
				validWords += histogram [i];
				
				if (validWords >= n) {
					scoreLimit = i;
					break;
				}
			}			
		} else {
			validWords = end - start + 1;
		}

		return new int [] {scoreLimit, validWords};
	}

	/**
	 * Joins the entry's words with single spaces in the shared 100-char wordBuffer and returns a
	 * copy without the trailing space; sb only feeds the error message.
	 */
	private final char[] wordsAt(SuggestionIndex lang, int index) {
		
		StringBuilder sb = new StringBuilder ("");
		
		int count = 0;
		
		for (int i = 0; i < wordCount; i++) {
			char[] chars = lang.getChars (words [i][index]);
			
			try {
				sb.append(new String (chars) + " ");
				System.arraycopy (chars, 0, WordIndex.wordBuffer, count, chars.length);
				count += chars.length;
				System.arraycopy (new char[] {' '} , 0, WordIndex.wordBuffer, count, 1);
				count++;
			} catch (Exception e) {
				System.out.println ("Caught " + e.getMessage() + " sb:" + sb + ", " +
						index + ", N=" + wordCount + ", i=" + i + ", index =" 
						+ index + ",  words[i][index]="+ (words[i][index] & 0xffff));
			}
		}
		
		return Arrays.copyOfRange(WordIndex.wordBuffer, 0, count - 1);
	}

	public final int compareWordCount (WordIndex other) {
		return Integer.compare (wordCount, other.getWordCount());
	}
	
	/**
	 * flag chooses whether minScore uses counts or histogram.
	 */
	private class Header {
		int flag;
		int base;
		int[] counts = new int [256];	
		int[] histogram = new int [6];
	}
}
