package com.peltatix.magickeyboard2;

/**
 * Builds themes from a colour array that must have at least 11 entries, since index 10 is read.
 */
public class ThemeFactory {

    public KeyboardTheme createFlatTheme(int[] colours) {
        // Index 5 fills the key and screen backgrounds, 6 the bar background, and 0 and 10 the
        // text colours. Gap 0 and corner 3 are later multiplied by scaleThemes.
        return new KeyboardTheme(colours[5], colours[5], colours[0], colours[10],
                colours[5], colours[5], colours[10], colours[0],
                colours[5], colours[6], colours[0], colours[10],
                KeyboardTheme.FLAGS_ALL, KeyboardTheme.TYPE_FIRST, 0, 3, 0, 0, null, 255, 255);
    }

    public KeyboardTheme createShadedTheme(int[] colours) {
        return new KeyboardTheme(colours[5], colours[5], ColorUtils.shade(colours[5], 50), colours[9],
                colours[5], colours[5], colours[9], ColorUtils.shade(colours[6], 20),
                colours[5], colours[6], ColorUtils.tone(colours[9], 1.0f, 0.5f), colours[0],
                KeyboardTheme.FLAGS_ALL, KeyboardTheme.TYPE_FIRST, 0, 3, 0, 0, null, 255, 255);
    }

    public KeyboardTheme createDarkTheme(int[] colours) {
        // Only indices 0, 3 and 8 are used. Alternate keys and the screen are fixed near-black or
        // black, and the gradient is 15.
        return new KeyboardTheme(colours[8], colours[8], 0xffffffff, 0xff000000,
                0xff101010, 0xff101010, colours[0], colours[3],
                0xff000000, 0xff000000, 0xffffffff, colours[3],
                KeyboardTheme.FLAGS_ALL, KeyboardTheme.FLAG_NONE, 3, 10, 0, 15, null, 255, 255);
    }

    public KeyboardTheme createGlossyTheme(int[] colours) {
        // Only the bottom side is highlighted. A highlightAlpha of
        // 127 is about half of 255.
        return new KeyboardTheme(ColorUtils.tone(colours[5], 0.01f, 1.0f), colours[9], ColorUtils.tone(colours[5], 0.2f, 0.3f), ColorUtils.tone(colours[5], 0.2f, 0.6f),  // 0=key BG, 1=key highlight, 2=key fore, 3=key symbol
                ColorUtils.tone(colours[5], 0.02f, 1.0f), colours[9], ColorUtils.tone(colours[5], 0.2f, 0.2f), colours[9],  // 4=alt key BG, 5=alt key highlight, 6=alt key fore, 7=alt key symbol
                ColorUtils.tone(colours[5], 0.025f, 0.82f), ColorUtils.tone(colours[5], 0.02f, 1.0f), ColorUtils.tone(colours[5], 0.025f, 0.4f), ColorUtils.tint(colours[9], 0.75f),  // 8=back BG, 9=bar BG, 10=bar fore, 11=bar auto
                KeyboardTheme.HIGHLIGHT_BOTTOM, KeyboardTheme.TYPE_FIRST, 4, 7, 5, 0, null, 255, 127);
    }
}
