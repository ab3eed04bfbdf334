package com.peltatix.magickeyboard2;

/**
 * Callbacks for text, key codes, actions, released keys and special keys.
 */
public interface KeyboardActionListener {

    void onText(CharSequence text);

    void onKeyCode(int keyCode);

    void onAction(int actionCode);

    /**
     * A key released: its code, its shifted code and the touch point.
     */
    void onKey(int keyCode, int shiftedKeyCode, int x, int y);

    void onSpecialKey(int keyCode);

}
