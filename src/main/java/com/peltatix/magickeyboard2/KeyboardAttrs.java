package com.peltatix.magickeyboard2;

import com.peltatix.magickeyboard2free.R;

/** The attribute arrays read on a keyboard XML's Row (res/values/attrs.xml). */
public final class KeyboardAttrs {
    public static final class Styleable {
        public static final int[] Keyboard = R.styleable.KeyboardRow;
        public static final int[] Keyboard_Row = R.styleable.Keyboard_Row;
    }
}
