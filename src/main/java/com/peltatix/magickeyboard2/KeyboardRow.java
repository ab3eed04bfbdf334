package com.peltatix.magickeyboard2;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.peltatix.magickeyboard2free.R;

/**
 * One row of keys. Sizes come from the row's XML attributes, with the parent keyboard's values as
 * fallbacks.
 */
public class KeyboardRow {
    /**
     * Default key height
     */
    public int rowHeight;
    /**
     * Default horizontal gap
     */
    public int horizontalGap;
    /**
     * Default key width
     */
    public int keyWidth;
    /**
     * Vertical gap between rows.
     */
    public int verticalGap;
    /**
     * Width of the screen available to fit the keyboard
     */
    public int keyboardWidth;
    /**
     * The keyboard mode for this row
     */
    public int mode;
    /**
     * The canonical common layout resource Id
     */
    public int layoutId;
    /**
     * Edge flags for this row of keys: 1 marks the top row, 2 the bottom row.
     */
    public int edgeFlags;

    /**
     * Leaves every field at zero, with no edge flags, so the row is neither top nor bottom.
     */
    public KeyboardRow() {
    }

    /**
     * The parser must be positioned on the row element, because both attribute reads take their
     * AttributeSet from its current tag.
     */
    public KeyboardRow(Resources res, Keyboard parent, XmlResourceParser parser) {
        // The index arguments below are positions in the Keyboard_Row styleable array, not
        // attribute IDs.
        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.Keyboard_Row);
        mode = a.getInt(1, 0);
        edgeFlags = a.getInt(2, 0);
        layoutId = a.getResourceId(0, 0);

        // Recycled before the variable is reassigned; the old TypedArray must not be read after
        // this.
        a.recycle();

        a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.KeyboardRow);
        this.keyboardWidth = parent.maxWidth;
        // keyboardWidth is set first because it is passed as the base for this size.
        this.rowHeight = Keyboard.readDimension(a, 1, keyboardWidth, parent.rowHeight);
        this.verticalGap = parent.verticalGap;
        if (isBottomRow() || isTopRow()) {
            this.rowHeight = Keyboard.readDimension(a, 1, keyboardWidth, parent.keyHeight);
        }
        this.horizontalGap = Keyboard.readDimension(a, 0, keyboardWidth, parent.horizontalGap);
        this.keyWidth = Keyboard.readDimension(a, 2, keyboardWidth, parent.keyWidth);
        a.recycle();
    }

    /**
     * A row with edgeFlags 3 is both the top and the bottom row.
     */
    public boolean isTopRow() {
        return (edgeFlags & 1) > 0;
    }

    public boolean isBottomRow() {
        return (edgeFlags & 2) > 0;
    }
}
