package com.peltatix.magickeyboard2;

/**
 * Callbacks for text, key codes, actions, swipes and special keys.
 */
public interface SuggestionListener {

    void onText(CharSequence text);

    void onKeyCode(int keyName);

    void onAction(int actionId);

    /**
     * Start and end points of the swipe.
     */
    void onSwipe(int fromX, int fromY, int toX, int toY);

    void onSpecialKey(int keyId);

}
