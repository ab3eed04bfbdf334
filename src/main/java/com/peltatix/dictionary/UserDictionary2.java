/*
 * Keeps learned words or word sequences in memory, sorted by their space-joined text, each with a
 * use count, a byte score and an age, and answers prefix and fuzzy completion queries. Storage is
 * column-wise: entries[j] holds the j-th word of every entry, and scores, frequencies and ages are
 * parallel arrays with the same index, so every insert, removal and shift must move all of them
 * together. load or loadString fills the store. complete and fuzzyComplete read it through binary
 * searches that depend on the sort order, and save writes the binary layout that readEntries
 * parses. save, loadString, complete and fuzzyComplete synchronize on the instance.
 */
package com.peltatix.dictionary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDictionary2 {

	/**
	 * Scratch space for fuzzyComplete, one per dictionary so that the instance lock guards it; only
	 * the first candidateCount slots of the current call are copied out. It grows when one call
	 * has more than it holds.
	 */
	private Candidate[] matchBuffer = new Candidate[10000];
	
	/**
	 * Indexed [word position][entry]; each column is capacity long and only the first size slots
	 * are live.
	 */
	private char[][][] entries;
	private int size;
	private int capacity;
	/**
	 * Always derived from frequencies by scoreFromFrequency, never read from or written to the
	 * file; readers mask with 0xFF to get 0..255.
	 */
	private byte[] scores;
	/**
	 * Use counts, read unsigned with & 0xFFFF and capped at 0xFFFF by addEntry.
	 */
	private short[] frequencies;
	/**
	 * Day number from daysSinceEpoch at last use; a larger value keeps an entry longer under
	 * evictLowest.
	 */
	private short[] ages;
	/**
	 * Fixes the number of columns, the file name suffix and baseScore.
	 */
	private int wordsPerEntry;
	private String name;
	private int baseScore;
	/**
	 * save writes nothing while this is false, and load clears it first, so a failed load leaves
	 * the stored file alone.
	 */
	private boolean loaded;

	/**
	 * baseScore grows with entry length, for example 504 for one word and 560 for two, and enters
	 * every returned candidate's score. All arrays are allocated at full capacity up front.
	 */
	public UserDictionary2(long memory, int numWords) {
		size = 0;
		name = "";
		loaded = false;
		wordsPerEntry = numWords;
		baseScore = wordsPerEntry * 56 + 448;
		capacity = MemoryTuning.getLimit(memory, wordsPerEntry);
		entries = new char[wordsPerEntry][capacity][];
		frequencies = new short[capacity];
		scores = new byte[capacity];
		ages = new short[capacity];
	}
	
	/**
	 * Clears the store and reads usr_<language><wordsPerEntry>.dic from folder; for languages
	 * starting with en it falls back to user_<language><wordsPerEntry>.dic. With neither file the
	 * store stays empty but counts as loaded. Returns false when the folder is missing, the name
	 * is null or empty, or reading throws anything but FileNotFoundException; in that last case
	 * any entries read before the failure remain.
	 */
	public boolean load(File folder, String language) {
		loaded = false;
		size = 0;
		name = language;
		if (!folder.exists() || name == null || name == "") {
			return false;
		}
		try {
			String folderPath = folder.getAbsolutePath();
			File userFile = new File(folderPath + "/" + userFileName(name));
			if (userFile.exists()) {
				FileInputStream in = new FileInputStream(userFile);
				try {
					readEntries(in, name);
				} finally {
					in.close();
				}
			} else if (language.startsWith("en")) {
				File defaultUserFile = new File(folderPath + "/" + defaultFileName(name));
				if (defaultUserFile.exists()) {
					FileInputStream in = new FileInputStream(defaultUserFile);
					try {
						readEntries(in, name);
					} finally {
						in.close();
					}
				}
			}
			loaded = true;
		} catch (FileNotFoundException fnf) {
			size = 0;
			loaded = true;
		} catch (Exception e) {
			System.err.println("Cannot read " + userFileName(name));
			e.printStackTrace();
		}
		return loaded;
	}
	
	//Reads entries in the format written by save(File)
	private void readEntries(FileInputStream inputStream, String language) throws IOException {
		// Layout: one 0x11 header byte, then for each entry wordsPerEntry words, each as UTF-8
		// bytes passed through BitUtil.swapNibbles and ended by a 0x11, followed by a two-byte
		// big-endian frequency and a two-byte big-endian age. A stream without the header, or with
		// nothing after it, adds no entries.
		int i = 0;
		BufferedInputStream reader = new BufferedInputStream(inputStream, 8192);
		boolean byteLimit = language.equals("he_IL");
		// One encoded word must fit in these 500 bytes.
		byte[] buffer = new byte[500];
		int newByte = reader.read();
		int byteCount = 0;
		if (newByte == '\u0011') {
			newByte = reader.read();
			if ( newByte > 0) {
				newByte = BitUtil.swapNibbles(newByte);
				while (newByte >= 0 ) {
					i = 0;
					while (i < wordsPerEntry && newByte >= 0) {
						if (newByte != '\u0011') {
							buffer[byteCount] = (byte)newByte;
							byteCount++;
						} else {
							entries[i][size] = new String(buffer, 0, byteCount, "UTF-8").toCharArray();
							byteCount = 0;
							i++;							
						}
						newByte = BitUtil.swapNibbles(reader.read());
					}
					// The inner loop has already read the frequency's high byte and passed it
					// through swapNibbles. It goes through swapNibbles once more before being
					// joined with the raw low byte, because save writes both frequency bytes
					// without the transform.
					newByte = (BitUtil.swapNibbles(newByte) << 8) + reader.read();
					frequencies[size] = (short)newByte;
					// The score is rebuilt from the count rather than read.
					scores[size] = scoreFromFrequency(newByte);
					newByte = ( ( reader.read() << 8 ) | reader.read()) & 0xFFFF;
					ages[size] = (short)newByte;
					size++;
					
					// -1 marks end of stream and stops the outer loop; only bytes above zero are
					// transformed.
					newByte = reader.read();
					if (newByte > 0) {
						newByte = BitUtil.swapNibbles(newByte);						
					}
				}
				reader.close();
			}
		}
	}
	
	/**
	 * Counts days from a fixed reference instant: the elapsed milliseconds are shifted right by
	 * 10, then divided by 86400. Returns 0 when the clock reads earlier than that instant.
	 */
	protected final static int daysSinceEpoch() {
		long elapsed = System.currentTimeMillis() - 1325376000000L;
		return elapsed > 0 ? (int)(elapsed >> 10) / 86400 : 0;
	}

	/**
	 * Maps a use count to 0..255: 1 gives 1, 2 gives 25, and larger counts give log base 1.03 plus
	 * 20. For example, 3 gives 37 + 20 = 57 and 100 gives 155 + 20 = 175; the cap of 255 is
	 * reached at about 1,040 uses.
	 */
	private final static byte scoreFromFrequency(int f) {
		return f == 1 ? (byte)1 : f == 2 ? (byte) 25 : (byte) Math.min(255, (int) log(0xFFFF & f, 1.03F) + 20);
	}
	
	private final static double log(double x, float base) {
		return Math.log(x)/Math.log(base);
	}
	
	/**
	 * Writes the layout readEntries parses, replacing usr_<language><wordsPerEntry>.dic. Does
	 * nothing unless a load has completed. On any exception it prints the file name and closes the
	 * stream.
	 */
	public synchronized void save(File folder) {
		BufferedOutputStream writer = null;
		try {
			if (loaded && name != null && name != "" && folder != null ) {
				String folderPath = folder.getAbsolutePath();
				FileOutputStream out = new FileOutputStream(folderPath + "/" + userFileName(name));
				writer = new BufferedOutputStream(out, 8192);
				writer.write('\u0011');
				byte[] realBytes;
				for (int i = 0; i < size; i++) {
					for (int j = 0; j < wordsPerEntry; j++) {
						realBytes = new String(entries[j][i]).getBytes("UTF-8");
						for (byte b : realBytes) {
							writer.write(BitUtil.swapNibbles(b));
						}
						writer.write( '\u0011');
					}
					realBytes = new byte[2];
					realBytes[1] = (byte)(0xFF & frequencies[i]);
					realBytes[0] = (byte)(0xFF & (frequencies[i] >> 8));
					writer.write(realBytes);
					realBytes[1] = (byte)(0xFF & ages[i]);
					realBytes[0] = (byte)(0xFF & (ages[i] >> 8));
					writer.write(realBytes);
				}
				writer.close();
			}
		} catch (Exception e) {
			System.err.println("Cannot write " + userFileName(name));
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}

	/**
	 * Evicts before searching so the position found is valid after the shift. A key already
	 * present gets its count raised (up to 0xFFFF), its score recomputed and its age set to today;
	 * a new key is inserted at its sorted position.
	 */
	private void addEntry(String[] entry, int today) {
		if (size >= capacity) {
			evictLowest();
		}
		int[] searchResult = prefixRange(entry[0]);
		int pos = searchResult[0];
		boolean found = searchResult[1] == 1;
		if (found) {
			if ((frequencies[pos] & 0xFFFF) < 0xFFFF) {
				frequencies[pos]++;
			}
			scores[pos] = scoreFromFrequency(frequencies[pos]);
			ages[pos] = (short) today;
		} else {
			insertEntry(entry, pos, today);
		}
	}

	/**
	 * Shifts the tail of every parallel array one slot right to open pos, then fills the columns
	 * in reverse: column i takes entry[wordsPerEntry - i]. With two words, column 0 gets entry[2]
	 * and column 1 gets entry[1]. Needs size < capacity, which addEntry secures by evicting.
	 */
	private void insertEntry(String[] entry, int pos, int today) {
		if (pos < size) {
			for (int i = 0; i < wordsPerEntry; i++) {
				System.arraycopy(entries[i], pos, entries[i],pos + 1, size - pos );
			}
			System.arraycopy(scores, pos, scores, pos + 1, size - pos);
			System.arraycopy(frequencies, pos, frequencies, pos + 1, size - pos);
			System.arraycopy(ages, pos, ages, pos + 1, size - pos);
		}
		for (int i = 0; i < wordsPerEntry; i++) {
			entries[i][pos] = entry[wordsPerEntry - i].toCharArray();
		}
		frequencies[pos] = 1;
		scores[pos] = scoreFromFrequency(1);
		ages[pos] = (short) today;
		size++;
	}

	/**
	 * Closes the gap by shifting later slots left; removing the last entry only lowers size.
	 */
	private void removeEntry(int pos) {
		int diff = size - 1 - pos;
		if (diff > 0) {
			for (int i = 0; i < wordsPerEntry; i++) {
				System.arraycopy(entries[i], pos + 1, entries[i], pos, diff);
			}
			System.arraycopy(scores, pos + 1, scores, pos, diff);
			System.arraycopy(frequencies, pos + 1, frequencies, pos, diff);
			System.arraycopy(ages, pos + 1, ages, pos, diff);
		}
		size--;
	}
	
	/**
	 * Parses content with the platform default charset under the current name, adding to the
	 * entries already stored.
	 */
	public synchronized void loadString(String content) {
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		loadReader(reader, name);
	}

	/**
	 * Walks each line character by character. At every word edge not preceded by a separator, it
	 * passes the text built so far plus a space to TextUtil.firstWord, and adds an entry when
	 * words[wordsPerEntry] is non-empty. The builder is cleared per line, so entries never span
	 * lines. Errors are printed and leave loaded as it was.
	 */
	protected void loadReader(BufferedReader input, String language) {
		name = language;
		int today = UserDictionary2.daysSinceEpoch();
		try {
			String line = input.readLine();
			StringBuilder wordBuilder = new StringBuilder("");
			char[] charArray;
			while (line != null) {
				charArray = line.toCharArray();
				int length = charArray.length;
				char prevChar = 0;
				for (int i = 0; i <= length; i++) {
					// The line's end, which readLine drops, is an edge as a space would be.
					char current = i < length ? charArray[i] : ' ';
					if (TextUtil.isWordEdge(current, prevChar) && !TextUtil.isWordSeparator(prevChar)) {
						String[] words = TextUtil.firstWord(wordBuilder + " ", wordsPerEntry, true);
						if (words[wordsPerEntry].length() > 0) {
							addEntry(words, today);
						}
					}
					wordBuilder.append(current);
					prevChar = current;
				}
				wordBuilder.setLength(0);
				line = input.readLine();
			}
			input.close();
			loaded = true;
		} catch (IOException io) {
			io.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the entry with the smallest unsigned count plus age, the first one on ties. For
	 * example, count 3 at age 400 (403) stays, while count 1 at age 401 (402) goes. An empty store
	 * is left unchanged.
	 */
	private void evictLowest() {
		int pos = -1;
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < size; i++) {
			if ((frequencies[i] & 0xFFFF) + (ages[i]) < min) {
				min = (frequencies[i] & 0xFFFF) + (ages[i]);
				pos = i;
			}
		}
		if (pos >= 0) {
			removeEntry(pos);
		}
	}

	/**
	 * Returns up to limit entries whose key matches word as a prefix, each as the entry's last
	 * word, or null when none match or on error. Only entries scoring at or above the threshold
	 * from frequencyThreshold become candidates, scored (stored score >> 2) + baseScore; for a
	 * one-word entry, 175 becomes 43 + 504 = 547. Ties at the threshold can overshoot limit, so
	 * the sorted array is cut back.
	 */
	public final synchronized Candidate[] complete(String word, int limit) {
		Candidate[] matches = null;
		try {
			int firstMatch = findFirst(word);
			if(firstMatch < 0) {
				return null;
			}
			int lastMatch = findUpperBound(word, firstMatch, size - 1);
			if (lastMatch < firstMatch) {
				return null;
			}
			char[][] targetArray = entries[wordsPerEntry - 1];
			byte[] scoreArray = scores;
			int[] scoreStats = frequencyThreshold(limit, firstMatch, lastMatch);
			int candidateThreshold = scoreStats[0];
			int arraySize = scoreStats[1];
			matches = new Candidate[arraySize];
			int candidateCount = 0;
			while (firstMatch <= lastMatch) {
				if ((scoreArray[firstMatch] & 0xFF) >= candidateThreshold) {
					matches[candidateCount] = new Candidate(new String(targetArray[firstMatch]), ((scoreArray[firstMatch] & 0xFF) >> 2) + baseScore, wordsPerEntry);
					candidateCount++;
				}
				firstMatch++;
			}
			Arrays.sort(matches);
			if (arraySize > limit) {
				arraySize = limit;
			}
			if (matches.length > limit) {
				Candidate[] result = new Candidate[arraySize];
				System.arraycopy(matches, 0, result, 0, arraySize);
				matches = result;
			}
		} catch (NoSuchFieldError e) {
			System.out.println("Error fuzzy matching words: " + e.getClass().getCanonicalName() + ": " + e.getMessage());
			e.printStackTrace();
			matches = null;
		} catch (Exception e) {
			System.out.println("Error finding words.  Num entries: "+ size + " "
					+ e.getClass().getCanonicalName() + ": "
					+ e.getMessage());
			e.printStackTrace();
			matches = null;
		}
		return matches;
	}
	
	//Finds the lowest score that at least arraySize entries in [firstMatch, lastMatch] reach, and how many entries reach it
	protected final int[] frequencyThreshold(int arraySize, int firstMatch, int lastMatch) {
		// Example: arraySize 3 over scores 57, 57, 175, 1, 25 counts 175 once, then 57 twice,
		// reaching 3 at threshold 57, giving { 57, 3 }. matchesCount can exceed arraySize when
		// several entries share the threshold score.
		int candidateThreshold = 255;
		int matchesCount = 0;
		int[] result;
		// lastMatch - firstMatch is one less than the range size, so a range of at most arraySize
		// entries takes everything at threshold 0.
		if (lastMatch - firstMatch >= arraySize) {
			byte[] rangeScores = Arrays.copyOfRange(scores, firstMatch, lastMatch + 1);
			int[] byteCount = new int[256];
			int x = rangeScores.length;
			for (int i = 0; i < x; i++) {
				byteCount[rangeScores[i] & 0xFF]++;
			}
			for(; candidateThreshold >= 0; candidateThreshold--) {
				matchesCount += byteCount[candidateThreshold];
				if (matchesCount >= arraySize) {
					break;
				}
			}
		} else {
			matchesCount = lastMatch - firstMatch + 1;
			candidateThreshold = 0;
		}
		result = new int[2];
		result[0] = candidateThreshold;
		result[1] = matchesCount;
		return result;
	}

	//Returns the position of the entry (or where it would be inserted) and 1 if it is already present, else 0
	protected final int[] prefixRange(String prefix) {
		// The lowercased key is compared exactly; an empty store yields { 0, 0 }, an insert at the
		// front.
		int[] result = new int[2];
		if (size > 0) {
			result = searchRange(prefix.toLowerCase(), 0, size - 1);
		}
		return result;
	}

	//Binary search within [low, high] returning { position, 1 if found else 0 }
	protected final int[] searchRange(String searched, int low, int high) {
		int[] results;
		int mid;
		// Recursion keeps mid in both halves until at most two slots remain, then decides
		// directly. With apple at low and cat at high, bat sorts above low and below high, giving
		// { low + 1, 0 }.
		if (high - low <= 1) {
			int vsLow = TextUtil.compareStrings(searched, wordsAt(low), false);
			if (vsLow == 0) {
				results = new int[] { low, 1 };
			} else if (vsLow < 0) {
				results = new int[] { low, 0 };
			} else {
				int vsHigh = TextUtil.compareStrings(searched, wordsAt(high), false);
				if (vsHigh == 0) {
					results = new int[] { high, 1 };
				} else if (vsHigh < 0) {
					results = new int[] { low + 1, 0 };
				} else {
					results = new int[] { high + 1, 0 };
				}
			}
		} else {
			mid = (low + high) / 2;
			int vsMiddle = TextUtil.compareStrings(searched, wordsAt(mid), false);
			if (vsMiddle == 0) {
				results = new int[] { mid, 1 };
			} else if (vsMiddle < 1) {
				// An exact match has already returned, so < 1 here means searched sorts before
				// mid.
				results = searchRange(searched, low, mid);
			} else {
				results = searchRange(searched, mid, high);
			}
		}
		return results;
	}

	/**
	 * Returns -1 on an empty store or when no entry matches prefix.
	 */
	protected final int findFirst(String prefix) {
		int res = -1;
		if (size > 0) {
			res = findLowerBound(prefix, 0, size - 1);
		}
		return res;
	}

	//First index in [start, end] whose entry matches prefix, or -1
	protected final int findLowerBound(String prefix, int start, int end) {
		// Uses prefix-mode comparison. A mid that the prefix matches or precedes keeps the search
		// on the left half, so the earliest match is reached.
		int mid = (start + end) / 2;
		int result = -1;
		if (end - start <= 1) {
			int vsLow = TextUtil.compareStrings(prefix, wordsAt(start), true);
			if(vsLow < 0) {
				result = -1;
			} else if(vsLow == 0) {
				result = start;
			} else if (TextUtil.compareStrings(prefix, wordsAt(end), true) == 0) {
				result = end;
			} else {
				result = -1;
			}
		} else {
			if (TextUtil.compareStrings(prefix, wordsAt(mid), true) < 1) {
				result = findLowerBound(prefix, start, mid);
			} else {
				result = findLowerBound(prefix, mid, end);
			}
		}
		return result;
	}

	//Last index in [start, end] whose entry matches prefix, or -1
	protected final int findUpperBound(String prefix, int start, int end) {
		// A mid that the prefix matches or follows keeps the search on the right half, so the
		// latest match is reached; callers pass findFirst's result as start.
		int mid = (start + end) / 2;
		int result = -1;
		if (end - start <= 1) {
			int vsHigh = TextUtil.compareStrings(prefix, wordsAt(end), true);
			if(vsHigh > 0) {
				result = -1;
			} else if(vsHigh == 0) {
				result = end;
			} else if (TextUtil.compareStrings(prefix, wordsAt(start), true) == 0) {
				result = start;
			} else {
				result = -1;
			}
		} else {
			if (TextUtil.compareStrings(prefix, wordsAt(mid), true) < 0) {
				result = findUpperBound(prefix, start, mid);
			} else {
				result = findUpperBound(prefix, mid, end);
			}
		}
		return result;
	}

	/**
	 * This space-joined string is the key the store is sorted and searched by.
	 */
	protected String wordsAt(int index) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < wordsPerEntry; i++) {
			sb.append(entries[i][index]);
			if (i < wordsPerEntry -1 ) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * For example, en_US with two words per entry gives usr_en_US2.dic, and defaultFileName gives
	 * user_en_US2.dic.
	 */
	private String userFileName(String language) {
		return "usr.dic".replace(".dic", "_" + language + wordsPerEntry + ".dic");
	}

	private String defaultFileName(String language) {
		return "user.dic".replace(".dic", "_" + language + wordsPerEntry + ".dic");
	}

	@Override
	public String toString() {
		// One line per entry: index, an asterisk, the joined words and the unsigned score.
		StringBuffer sb = new StringBuffer("");
		for (int i = 0 ; i < size; i++) {
			sb.append(i);
			sb.append("* ");
			sb.append(wordsAt(i));
			sb.append(" ");
			sb.append(scores[i] & 0xFF);
			sb.append("\n");
			
		}
		return sb.toString();
	}
	
	/**
	 * Scores entries whose key matches word as a prefix against typed, and returns up to numTerms
	 * of them as each entry's last word, or null when none pass or on error. Only targets at least
	 * length - 1 characters long are scored with SuggestionIndex.score. A score at or above
	 * fiveTimesPlusOne(length) is scaled by baseScore / scaledLimit, and the stored score >> 2 is
	 * added.
	 */
	public final synchronized Candidate[] fuzzyComplete(CharTrie[] charTries, String word,
			String typed, int length, SuggestionIndex si, int numTerms) {
		Candidate[] matches = null;
		try {
			int firstMatch = findFirst(word);
			if(firstMatch < 0) {
				return null;
			}
			int lastMatch = findUpperBound(word, firstMatch, size - 1);
			char[][] targetArray = entries[wordsPerEntry - 1];
			byte[] scoreArray = scores;
			char[] charArray = typed.toCharArray();
			int maxMisses = SuggestionIndex.toQuarter(length) + 1;
			int scaledLimit = SuggestionIndex.scaleLimit(length, true);
			int threshold = SuggestionIndex.fiveTimesPlusOne(length);
			int rangeCount = 0;
			int candidateCount = 0;
			List<Integer> starts = new ArrayList<Integer>();
			List<Integer> ends = new ArrayList<Integer>();
			int scoreLimit;
			int lengthDiff;
			int s = 0;
			int e = 0;
			
			// With over 100 matches, only the sub-ranges for word followed by the typed first
			// character or a key of charTries[0] are scanned.
			if (lastMatch - firstMatch > 100) {
				List<Character> firstChars = new ArrayList<Character>();
				firstChars.add(typed.charAt(0));
				if (charTries != null && charTries.length > 0) {
					for (char c : charTries[0].keySet()) {
						if (c != typed.charAt(0)) {
							firstChars.add(c);
						}
					}
				}
				for (Character c : firstChars) {
					// Subranges are looked up inside [firstMatch, lastMatch]; an end of -1 leaves
					// its range empty in the scan below.
					s = findLowerBound(word + c, firstMatch, lastMatch);
					if(s >= 0) {
						rangeCount++;
						starts.add(s);
						e = findUpperBound(word + c, firstMatch, lastMatch);
						ends.add(e);
					}
				}
			} else {
				rangeCount++;
				starts.add(firstMatch);
				ends.add(lastMatch);
			}
			for (int r = 0; r < rangeCount; r++) {
				s = starts.get(r);
				e = ends.get(r);
				scoreLimit = si.scoreLimit;
				while (s <= e) {
					lengthDiff = length - targetArray[s].length;
					if (lengthDiff <= 1) {
						boolean hasApostrophe = new String(targetArray[s]).contains("'");
						int score = SuggestionIndex.score(charArray, length, length - 1, charTries,
								targetArray[s], scoreArray[s], false, false, 
								hasApostrophe, maxMisses, scoreLimit, lengthDiff);
						if (score >= threshold) {
							score = score * baseScore / scaledLimit;
							if (candidateCount == matchBuffer.length) {
								matchBuffer = Arrays.copyOf(matchBuffer, 2 * candidateCount);
							}
							matchBuffer[candidateCount] = new Candidate(new String(targetArray[s]), score + 
									((scoreArray[s] & 0xFF) >> 2), wordsPerEntry);
							candidateCount++;
						}
					}
					s++;
				}
			}				
			if (candidateCount == 0) {
				return null;
			}
			matches = new Candidate[candidateCount];
			System.arraycopy(matchBuffer, 0, matches, 0, candidateCount);
			Arrays.sort(matches);
			// numTerms drops to the count found, so the copy never reads past matches.
			if (candidateCount <= numTerms) {
				numTerms = candidateCount;
			}
			Candidate[] result = new Candidate[numTerms];
			System.arraycopy(matches, 0, result, 0, numTerms);
			matches = result;			
		} catch (Exception e) {
			System.out.println("Fuzzy match exception |" + word + "| "
					+ e.getClass().getCanonicalName() + ": " +e.getMessage());
			e.printStackTrace();
			matches = null;
		}
		return matches;
	}
}
