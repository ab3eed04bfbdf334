package com.peltatix.magickeyboard2;

/**
 * Callbacks for text, key codes, actions, swipes and special keys.
 */
public interface KeyboardActionListener {

    void onText(CharSequence text);

    void onKeyCode(int keyName);

    void onAction(int actionId);

    /**
     * A key released: its code, its shifted code and the touch point.
     */
    void onSwipe(int fromX, int fromY, int toX, int toY);

    void onSpecialKey(int keyId);

}
