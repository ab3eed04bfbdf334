/*
 * Builds a ranked suggestion list for the text being typed by pooling candidates from word lists,
 * user dictionaries and up to three suggestion indexes. suggest splits the input with
 * TextUtil.splitWords and takes one of two paths. When the first split word is empty, it predicts
 * next words through combineFuzzy. Otherwise it gathers fuzzy matches for the partial word through
 * collectFuzzy and the indexes, then sorts them. No state is kept between calls.
 */
package com.peltatix.dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SuggestionBuilder {
	
	/**
	 * Returns a new list, which is empty when there is no word to work on. When ignoreProper is
	 * set, list and primary candidates that report isProper are dropped, but transform and
	 * secondary results are added unfiltered.
	 */
	public static final List<Candidate> suggest(CharTrie[] charTries, String word,
			boolean addTyped, boolean destBigrams, int numTerms,
			boolean searchLists, boolean ignoreProper, SuggestionIndex primary,
			SuggestionIndex secondary, SuggestionIndex transform,
			WordIndex[] wordLists, UserDictionary2[] userDictionaries) {
		List<Candidate> results = new ArrayList<Candidate>();
		Candidate[] primCandidates = null;
		Candidate[] secCandidates = null;
		Candidate[] tCandidates = null;
		String[] words =  TextUtil.splitWords(word, 3, true);
		// An empty first element means nothing follows the last space, so words[1] is the
		// preceding word and the next word is predicted rather than the current one corrected.
		boolean preSpace = words[0].equals("");
		String lastWord = preSpace ? (words.length > 1 ? words[1].trim() : "") : (words[0]); 
		int length = lastWord.length();
		if (length > 0) {
			if (preSpace) {
				Candidate[] rawCandidates = null;
				if (searchLists && ((wordLists != null && wordLists.length > 0) || (userDictionaries != null && userDictionaries.length > 0))) {
					rawCandidates = combineFuzzy(words, numTerms, primary, wordLists, userDictionaries);
				}
				if (rawCandidates != null) {
					int count = rawCandidates.length;
					for (int i = 0; i < count; i++) {
						Candidate r = rawCandidates[i];
						if ( !ignoreProper || !r.isProper()) {
							results.add(r);
						}
					}
				} else if (primary.indexOf(lastWord) == -1 && (secondary == null || 
						secondary.indexOf(lastWord) == -1) &&
						(transform == null || transform.indexOf(lastWord) == -1)){
					// Reached when searchLists is off, no list source exists, or the lookup found
					// nothing: the preceding word is offered (flagged true) if none of the indexes
					// knows it.
					results.add(new Candidate(lastWord, true));
				}
			} else {
				if ((wordLists != null && wordLists.length > 0) || (userDictionaries != null && userDictionaries.length > 0)) {
					// results is still empty here, so the full numTerms is requested.
					Candidate[] rawCandidates = collectFuzzy(charTries, words, numTerms - results.size(), primary, wordLists, userDictionaries);
					if (rawCandidates != null) {
						int count = rawCandidates.length;
						for (int i = 0; i < count; i++) {
							Candidate r = rawCandidates[i];
							if ( !ignoreProper || !r.isProper()) {
								results.add(r);
							}
						}
					}
				}
				if (transform != null) {
					tCandidates = transform.getSimilarWords(charTries, words[0], 4);
					if (tCandidates != null) {
						Collections.addAll(results, tCandidates);
					}
				}
				// Secondary and primary each get the remaining room plus four spare slots. For
				// example, numTerms 10 with 7 collected gives a fetch of 7. Nothing is truncated
				// afterwards, so the list can end up longer than numTerms.
				int fetch = numTerms - results.size();
				fetch += 4;
				if (secondary != null) {
					secCandidates = secondary.getSimilarWords(charTries, words[0], fetch);
					if (secCandidates != null) {
						for (Candidate q : secCandidates) {
							results.add(q);
						}
					}
				}
				primCandidates = primary.getSimilarWords(charTries, words[0], fetch);
				if (primCandidates != null) {
					for (Candidate p : primCandidates) {
						if ( !ignoreProper || !p.isProper()) {
							results.add(p);
						}
					}
				}
				Collections.sort(results);
				// If the top-ranked candidate differs from what was typed, the typed word goes
				// second, behind the best suggestion; an empty list just gets the typed word.
				if (addTyped) {
					if (results == null || results.size() == 0) {
						results.add(new Candidate(lastWord, false));
					} else if (!(results.get(0).getWord().equals(lastWord))) {
						results.add(1, new Candidate(lastWord, false));
					}
				}
			}
			// For all-digit input with no trailing space, each insert at index 0 pushes the
			// earlier one down, so the digits end first and their ordinal form, when primary gives
			// one, second.
			if (preSpace == false && TextUtil.isDigitsUpTo(lastWord, length)) {
				String suffix_candidate = primary.ordinalSuffix(lastWord, length);
				if (suffix_candidate != null) {
					results.add(0, new Candidate(suffix_candidate, false));
				}
				results.add(0, new Candidate(lastWord, false));
			}
		}
		return results;
	}
	
	/**
	 * Pairs wordLists[k] and userDictionaries[k] with words[length - k], so with two lists
	 * wordLists[0] gets words[2] and wordLists[1] gets words[1]; words must be longer than either
	 * array. Each lookup asks only for the room left (numTerms - i or numTerms - c), keeping
	 * copies inside the numTerms-long arrays. Empty context words and null sources are skipped.
	 * Returns null when nothing matched, else the merged and sorted result.
	 */
	private static final Candidate[] combineFuzzy(String[] words, int numTerms,
			SuggestionIndex primary, WordIndex[] wordLists, UserDictionary2[] userDictionaries) {
		Candidate[] result;
		Candidate[] listCandidates = new Candidate[numTerms];
		Candidate[] userCandidates = new Candidate[numTerms];
		int i = 0;
		int c = 0;
		Candidate[] matches;
		if ( wordLists != null ) {
			i = 0;
			for (int x = wordLists.length; x > 0; x--) {
				if ( (words[x].length() > 0) && (i < numTerms) &&
						wordLists[wordLists.length - x] != null) {
					matches = wordLists[wordLists.length - x].findNextWords(words[x], primary, numTerms - i);
					if (matches != null) {
						System.arraycopy(matches, 0, listCandidates, i, matches.length);
						i += matches.length;
					}
				}
			}
		}
		if (userDictionaries != null ) {
			c = 0;
			for (int x = userDictionaries.length; x > 0; x--) {
				if ( (words[x].length() > 0) && (c < numTerms) &&
						userDictionaries[userDictionaries.length - x] != null) {
					matches = userDictionaries[userDictionaries.length - x].complete(words[x], numTerms - c);
					if (matches != null) {
						System.arraycopy(matches, 0, userCandidates, c, matches.length);
						c += matches.length;
					}
				}
			}
		}
		if (c + i == 0) {
			result = null;
		} else {
			result = Candidate.mergeCandidates(listCandidates, 
					userCandidates, numTerms);
			Arrays.sort(result);
		}
		return result;
	}
	
	/**
	 * Same pairing and room accounting as combineFuzzy, but each source fuzzy-matches the typed
	 * partial word words[0] and its length under context word words[x]. Returns null when nothing
	 * matched, else the merged and sorted candidates.
	 */
	private static final Candidate[] collectFuzzy(CharTrie[] charTries, String[] words, int numTerms,
			SuggestionIndex primary, WordIndex[] wordLists, UserDictionary2[] userDictionaries) {
		Candidate[] result;
		Candidate[] fuzzyCandidates = new Candidate[numTerms];
		Candidate[] fuzzyUserCandidates = new  Candidate[numTerms];

		int i = 0;
		Candidate[] matches;
		if ( wordLists != null ) {
			for (int x = wordLists.length; x > 0; x--) {
				if ( (words[x].length() > 0) && (i < numTerms) &&
						wordLists[wordLists.length - x] != null) {
					matches = wordLists[wordLists.length - x].fuzzyMatch(charTries, words[x], words[0],
							words[0].length(), primary, numTerms - i);
					if (matches != null) {
						System.arraycopy(matches, 0, fuzzyCandidates, i, matches.length);
						i += matches.length;
					}
				}
			}
		}
		int c = 0;
		if (userDictionaries != null ) {
			for (int x = userDictionaries.length; x > 0; x--) {
				if ( (words[x].length() > 0) && (c < numTerms) &&
						userDictionaries[userDictionaries.length - x] != null) {
					matches = userDictionaries[userDictionaries.length - x].fuzzyComplete(charTries, words[x],
							words[0], words[0].length(), primary, numTerms - c);
					if (matches != null) {
						System.arraycopy(matches, 0, fuzzyUserCandidates, c, matches.length);
						c += matches.length;
					}
				}
			}
		}
		if (i + c == 0) {
			result = null;
		} else {
			result = Candidate.mergeCandidates(fuzzyCandidates, 
					fuzzyUserCandidates, numTerms);
			Arrays.sort(result);
		}
		return result;
	}
	
}
