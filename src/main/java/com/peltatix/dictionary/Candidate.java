/*
 * Represents one suggested word with a rank, and merges and dedupes lists of them. Each candidate
 * packs a 16-bit character index into a SuggestionIndex, six case-flag bits and a 10-bit weight
 * into one int. It may hold its word text directly or fetch it later through resolveWord. Ordering
 * puts higher weights first and breaks ties on the lower 22 packed bits. The static helpers drop
 * repeated display words that do not raise the weight, then join a local and a remote array into
 * one limited result.
 */
package com.peltatix.dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the raw Comparable, so Collections.sort on a List<Candidate> goes through compareTo
 * and then compareRank.
 */
public class Candidate implements Comparable {

	/**
	 * Low 16 bits: character index; bits 16-21: case flags; high 10 bits: weight.
	 */
	private int packed;
	/**
	 * Null when built with defer set, or when built from a packed value without a usable index,
	 * until resolveWord fills it on demand.
	 */
	private String word = null;
	private boolean proper;
	private int index;
	private boolean useAlt;
	/**
	 * Set only when the index reports a collection entry; getDisplayWord shows it instead of word
	 * while useAlt is true.
	 */
	private String altWord = null;
	/**
	 * Char-index value meaning there is no index position; resolveWord then leaves word as it is.
	 */
	private static int NO_INDEX = 0xFFFF;
	
	private boolean fromUser;
	public int compareTo(Object other) {
		return compareRank((Candidate)other);
	}

	/**
	 * With defer set and no collection entry, the word lookup waits for resolveWord, so only the
	 * packed offset, flags and weight are stored here.
	 */
	public Candidate(SuggestionIndex suggestionIndex,
			int offset, int weight, int index, boolean defer) {
		this.index = index;
		packed = offset & 0xFFFF;
		packed |= suggestionIndex.getFlags(offset) << 16;
		packed |= weight << 22;

		proper = suggestionIndex.isFromList();
		this.useAlt = suggestionIndex.isFromCollection();
		if (useAlt) {
			// Collection entries fetch both texts at once, so defer has no effect for them.
			word = suggestionIndex.wordAt(offset & 0xFFFF);
			altWord = suggestionIndex.getWord(offset & 0xFFFF);
		} else if (!defer) {
			word = suggestionIndex.getWord(offset & 0xFFFF);
		} 
	}
	
	/**
	 * Character index and flags stay zero, so this candidate reports no case flags.
	 */
	public Candidate(String word, int weight, int index) {
		this.index = index;
		packed |= weight << 22;
		proper = false;
		useAlt = false;
		this.word = word;
	}

	/**
	 * The packed value decodes to weight 1023, zero flags and char index 0xFFFF (NO_INDEX), so
	 * resolveWord never replaces the given word.
	 */
	public Candidate(String word, boolean fromUser) {
		// maximum weight, no character index
		packed = 0xFFC0FFFF;
		this.word = word;
		this.fromUser = fromUser;
	}

	protected final int getCharIndex() {
		return packed & 0xFFFF;
	}
	public final String getWord() {
		return word;
	}

	public final String getDisplayWord() {
		return isUseAlt() ? altWord : word;
	}
	
	/**
	 * Looks the word up only while it is null; after that the cached text, including any case
	 * changes, is returned unchanged.
	 */
	public final String resolveWord(SuggestionIndex suggestionIndex) {
		
		if (word == null) {
			
			int charIndex = getCharIndex();
			if (charIndex != NO_INDEX) {
				word = suggestionIndex.getWord(charIndex);
			}
		}
		return word;
		
	}
	public final int getWeight() {
		// Clears the low 22 bits and shifts the top 10 down without sign extension, so 0xFFC0FFFF
		// yields 1023 and not a negative number.
		return (packed & ~0x003FFFFF) >>> 22;
	}
	
	/**
	 * Clamps values above 1023 to 1023 (1500 becomes 1023), then replaces only the top 10 bits so
	 * the char index and flags are kept.
	 */
	public void setWeight(int newWeight) {
		
		int w;
		
		if (newWeight > 0x3FF) {
			w = 0x3FF;
		} else {
			w = newWeight;
		}
		packed = (packed & 0x003FFFFF) + (w << 22);   

	}
	
	public final int getIndex() {
		return index;
	}
	
	public boolean isFromUser() {
		return fromUser;
	}
	
	public boolean isUseAlt() {
		return useAlt;
	}

	/**
	 * Apply the cases (upper/title/lower) to the word and its alternative.
	 * @param suggestionIndex
	 *            the word index used to resolve and adjust the word
	 * @param upper
	 *            if true, the whole word is upper-cased
	 * @param forceTitleCase
	 *            if true, the first letter is upper-cased
	 */
	public final void applyCase(SuggestionIndex suggestionIndex, boolean upper,
			boolean forceTitleCase) {
		// Ensures word holds text before the case changes below use it.
		resolveWord(suggestionIndex);
		if (upper) {
			word = word.toUpperCase();
			if (altWord != null) {
				altWord = altWord.toUpperCase();
			}
		} else {
			// On the non-upper path the index's English-I adjustment runs on both texts before any
			// title casing.
			word = suggestionIndex.fixEnglishI(word);
			if (altWord != null) {
				altWord = suggestionIndex.fixEnglishI(altWord);
			}
			// An all-caps flag only capitalises the first letter here; full upper case comes only
			// from the upper argument.
			if (forceTitleCase || isTitleCase() || isAllCaps()) {
				if (word.length() > 1) {
					word = word.substring(0, 1).toUpperCase() + word.substring(1);
				} else {
					word = word.substring(0, 1).toUpperCase();						
				}
				if (altWord != null) {
					if (altWord.length() > 1) {
						altWord = altWord.substring(0, 1).toUpperCase() + altWord.substring(1);
					} else {
						altWord = altWord.substring(0, 1).toUpperCase();						
					}
				}
			}
		}
	}
	public final boolean isProper() {
		// Reads bit 16 of packed, which comes from the index flags; the proper field is not
		// consulted.
		return (packed & 0x00010000) != 0;
	}
	public final boolean isTitleCase() {
		return (packed & 0x00040000) != 0;
	}
	public final boolean isAllCaps() {
		return (packed & 0x00080000) != 0;
	}

	public void setUseAlt(boolean useAlt) {
		this.useAlt = useAlt;
		
	}
	
	public String toString() {
		return word + "=" + getWeight() + "(" + getIndex() + ") " + isProper() + 
		isTitleCase() + isAllCaps() + " ";
	}
	 
	/**
	 * Orders by weight, highest first: this 500 against other 300 gives 300 - 500 = -200, so this
	 * sorts first. Equal weights fall back to the low 22 bits (flags, then char index), also
	 * highest first. Both differences stay well inside int range.
	 */
	public final int compareRank(Candidate other) {

		int otherWeight = other.getWeight();
		int thisWeight = getWeight();
		return (otherWeight - thisWeight != 0) ? (otherWeight - thisWeight)
				: ((other.packed & 0x003FFFFF) - (packed & 0x003FFFFF));
	}

	/**
	 * Keeps list order and drops an entry whose display word was already seen with an equal or
	 * higher weight. A later duplicate with a higher weight is kept too: weights 500, 400 and 600
	 * for one word keep the 500 and 600 entries.
	 */
	public static final List<Candidate> dedupeList(List<Candidate> list) {
		
		Map<String, Integer> scores = new HashMap<String, Integer>();
		List<Candidate> result = new ArrayList<Candidate>();
        for (Candidate cd : list) {
            if (scores.containsKey(cd.getDisplayWord()) && (scores.get(cd.getDisplayWord()) >= cd.getWeight())) {
            	continue;
            }
            scores.put(cd.getDisplayWord(), cd.getWeight());
            result.add(cd);
        }				
		
        return result;
    }

	/**
	 * Same rule as dedupeList, but also skips null slots and returns an array sized exactly to the
	 * kept entries.
	 */
	public final static Candidate[] dedupeArray(Candidate[] candList) {
		
		Map<String, Integer> scores = new HashMap<String, Integer>();
		List<Candidate> result = new ArrayList<Candidate>();
        for (int i = 0; i < candList.length; i++) {
            if ((candList[i] == null) || 
            		(scores.containsKey(candList[i].getDisplayWord()) 
                    && (scores.get(candList[i].getDisplayWord()) >= candList[i].getWeight()))) {
            	continue;
            }
            scores.put(candList[i].getDisplayWord(), candList[i].getWeight());
            result.add(candList[i]);
        }				
		
		Candidate[] dedupedArray = new Candidate[result.size()];
		dedupedArray = result.toArray(dedupedArray);
		return dedupedArray;
	}

	/**
	 * Dedupes each input, then appends the local candidates in order, followed by remote ones
	 * whose display word is not among the locals. A remote match for a local word raises that
	 * local entry's weight to the remote one when higher, which changes the local object in place.
	 */
	public final static Candidate[] mergeCandidates(Candidate[] localPrediction, Candidate[] remotePredictions, int limit) {
		
		if (localPrediction != null) {
			localPrediction = dedupeArray(localPrediction);
		}
		if (remotePredictions != null) {
			remotePredictions= dedupeArray(remotePredictions);
		}
		
		// Holds only local display words, so an index in this list is also that candidate's index
		// in results.
		List<String> resultsWords = new ArrayList<String>();
		List<Candidate> results = new ArrayList<Candidate>();
		
		for (int i = 0; i < localPrediction.length; i++) {
			Candidate cd = localPrediction[i];
			results.add(cd);
			resultsWords.add(cd.getDisplayWord());
        }

		for (int i = 0; i < remotePredictions.length; i++) {
			Candidate cd = remotePredictions[i];
			String w = cd.getDisplayWord();
			if (resultsWords.contains(w)) {	
				Candidate alreadyAdded = results.get(resultsWords.indexOf(w));
				if (cd.getWeight() > alreadyAdded.getWeight()) {
					alreadyAdded.setWeight(cd.getWeight());
				}
			} else {
				cd.setWeight(cd.getWeight());
				results.add(cd);
			}
		}
		
        // Over the limit, entries are sorted by rank only when both sources supplied candidates;
        // otherwise the first limit entries keep input order. At or under the limit nothing is
        // sorted.
        if (results.size() > limit) {
            if (localPrediction.length > 0 && remotePredictions.length > 0) 
                Collections.sort(results);
            return results.subList(0, limit).toArray(new Candidate[limit]);
        }
        return results.toArray(new Candidate[results.size()]);

		
	}

}
