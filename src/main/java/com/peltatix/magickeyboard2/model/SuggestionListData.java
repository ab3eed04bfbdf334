package com.peltatix.magickeyboard2.model;

import com.peltatix.dictionary.Candidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Stores the list of suggested words shared with the observers that display them.
 */
public class SuggestionListData extends Observable {

    // A list of words
    private List<Candidate> suggestions = new ArrayList<>();
    private boolean partial = false;

    /**
     * Sets up this list as a list of words to display. Note that calling this
     * method with a non-null list notifies observers of change, passing along
     * the list of candidates.
     * @param candidates the candidates to display
     */
    public void setSuggestions(List<Candidate> candidates, boolean partial) {
        if(candidates!=null) {
            // Set an upper limit on how many candidates will be displayed
            if (candidates.size() > 20) {
                // subList is a view of the caller's list, so later changes to that list show
                // through. Example: 25 candidates keep the first 20.
                candidates = candidates.subList(0, 20);
            }
            // use the passed candidate object directly to eliminate the candidate list copying
            this.suggestions = candidates;
            this.partial = partial;
            setChanged();
            // Observers receive the trimmed list as the notification argument.
            notifyObservers(candidates);
        } else {
            // A null list clears the suggestions without notifying observers and leaves partial
            // unchanged.
            this.suggestions = new ArrayList<>();
        }
    }

    /**
     * Return the list of words to be displayed
     * @return the list of words
     */
    public List<Candidate> getSuggestions() {
        return suggestions;
    }

    public boolean isPartial() {
        return partial;
    }
}
