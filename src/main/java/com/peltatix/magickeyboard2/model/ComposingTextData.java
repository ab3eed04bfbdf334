/*
 * Holds the text being composed; setComposingText notifies observers, but clearComposingText
 * resets it to empty without notifying them.
 */
package com.peltatix.magickeyboard2.model;

import java.util.Observable;

public class ComposingTextData extends Observable {

    String composingText = "";

    public String getComposingText() {
        return composingText;
    }

    public void setComposingText(String composingText) {
        this.composingText = composingText;
        setChanged();
        notifyObservers();
    }

    public void clearComposingText() {
        this.composingText = "";
    }

}
