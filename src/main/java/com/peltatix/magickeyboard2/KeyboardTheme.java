/*
 * Holds one keyboard look: twelve base colours, four dark variants derived from them, a
 * highlight-side bitmask, a separator type, pixel sizes for gap, corner and highlight, a gradient
 * percentage, an optional background image URI and two alphas. A theme comes from the full
 * constructor (used by ThemeList and ThemeFactory), from a copy of another theme, or from a copy
 * of ThemeList's default entry. loadTheme and writePreferences then read and stage it in
 * SharedPreferences under matching key prefixes. setColours and setGradientPct recompute the dark
 * variants from the current gradientPct, so that value must be set before the colours.
 */
package com.peltatix.magickeyboard2;

import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * Every field is an int or a String, so default Java serialization captures the whole theme.
 */
public class KeyboardTheme implements Serializable {

    /**
     * Highlight type bits, one per key side. All four are set in FLAGS_ALL.
     */
    public static int FLAGS_ALL = 0x0000000F;
    /**
     * Each side has one bit, and FLAGS_ALL is 8|4|2|1 = 0xF; has*Highlight tests highlightType
     * against these bits.
     */
    public static int HIGHLIGHT_LEFT = 0x00000008;
    public static int HIGHLIGHT_TOP = 0x00000004;
    public static int HIGHLIGHT_RIGHT = 0x00000002;
    public static int HIGHLIGHT_BOTTOM = 0x00000001;

    /**
     * Zero serves both as "no highlight side" and as the default separatorType.
     */
    public static int FLAG_NONE = 0x00000000;

    /**
     * Values for separatorType, not highlightType.
     */
    public static int TYPE_FIRST = 0x00000001;
    public static int TYPE_SECOND = 0x00000002;

    /**
     * Each *Dark field pairs with its base colour and is the result of ColorUtils.shade(base,
     * gradientPct) when set through setColours, setGradientPct or the copy constructor.
     * readPreferences can instead load a stored dark value.
     */
    private int backgroundColour;
    private int backgroundColourDark;
    private int highlightColour;
    private int highlightColourDark;
    private int foregroundColour;
    private int symbolForegroundColour;
    private int altBackgroundColour;
    private int altBackgroundColourDark;
    private int altHighlightColour;
    private int altHighlightColourDark;
    private int altForegroundColour;
    private int altSymbolForegroundColour;
    private int screenBackgroundColour;
    private int suggBarBackgroundColour;
    private int suggBarForegroundColour;
    private int suggBarAutoForegroundColour;

    /**
     * Bitmask of HIGHLIGHT_* values; defaults to every side.
     */
    private int highlightType = FLAGS_ALL;
    /**
     * Compared against TYPE_FIRST and TYPE_SECOND; defaults to 0, which matches neither.
     */
    private int separatorType = FLAG_NONE;
    /**
     * May be null; every built-in theme passes null.
     */
    private String backgroundImageUri;
    /**
     * Both alphas default to 255, the top of the 0 to 255 range; the glossy factory theme uses 127
     * for the highlight.
     */
    private int backgroundAlpha = 255;
    private int highlightAlpha = 255;

    /**
     * These three are in pixels and are rescaled in place by ThemeList.scaleThemes; gradientPct is
     * the percentage passed to ColorUtils.shade.
     */
    private int gapPx;
    private int cornerPx;
    private int highlightPx;
    private int gradientPct;

    /**
     * The colour arguments run in the same order as setColours expects. setLayoutParams must run
     * before setColours, because setColours shades with this.gradientPct; reversed, the dark
     * colours would be shaded with the default gradient of 0.
     */
    public KeyboardTheme(int backgroundColour, int highlightColour, int foregroundColour, int symbolForegroundColour, int altBackgroundColour, int altHighlightColour, int altForegroundColour, int altSymbolForegroundColour, int screenBackgroundColour, int suggBarBackgroundColour, int suggBarForegroundColour, int suggBarAutoForegroundColour, int highlightType, int separatorType, int gapPx, int cornerPx, int highlightPx, int gradientPct, String backgroundImageUri, int backgroundAlpha, int highlightAlpha) {
        setBackgroundParams(backgroundImageUri, backgroundAlpha, highlightAlpha);
        setLayoutParams(highlightType, separatorType, gapPx, cornerPx, highlightPx, gradientPct);
        setColours(new int[]{backgroundColour, highlightColour, foregroundColour, symbolForegroundColour, altBackgroundColour, altHighlightColour, altForegroundColour, altSymbolForegroundColour, screenBackgroundColour, suggBarBackgroundColour, suggBarForegroundColour, suggBarAutoForegroundColour});
    }

    public KeyboardTheme(KeyboardTheme theme) {
        // The fields copied here are ints or an immutable String, so later setter calls on the
        // copy leave the source theme unchanged.
        this.highlightType = theme.highlightType;

        gapPx = theme.gapPx;
        cornerPx = theme.cornerPx;
        highlightPx = theme.highlightPx;
        gradientPct = theme.gradientPct;

        backgroundColour = theme.backgroundColour;
        highlightColour = theme.highlightColour;
        // The dark colours are recomputed from the source's base colours and gradient rather than
        // copied. A dark value that the source loaded from preferences, and that differs from this
        // shade, is therefore not carried over.
        backgroundColourDark = ColorUtils.shade(theme.backgroundColour, theme.gradientPct);
        highlightColourDark = ColorUtils.shade(theme.highlightColour, theme.gradientPct);
        foregroundColour = theme.foregroundColour;
        symbolForegroundColour = theme.symbolForegroundColour;

        altBackgroundColour = theme.altBackgroundColour;
        altHighlightColour = theme.altHighlightColour;
        altBackgroundColourDark = ColorUtils.shade(theme.altBackgroundColour, theme.gradientPct);
        altHighlightColourDark = ColorUtils.shade(theme.altHighlightColour, theme.gradientPct);
        altForegroundColour = theme.altForegroundColour;
        altSymbolForegroundColour = theme.altSymbolForegroundColour;

        suggBarBackgroundColour = theme.suggBarBackgroundColour;
        screenBackgroundColour = theme.screenBackgroundColour;
        suggBarForegroundColour = theme.suggBarForegroundColour;
        suggBarAutoForegroundColour = theme.suggBarAutoForegroundColour;

        highlightType = theme.highlightType;
        separatorType = theme.separatorType;
        backgroundImageUri = theme.backgroundImageUri;
        backgroundAlpha = theme.backgroundAlpha;
        highlightAlpha = theme.highlightAlpha;
    }

    /**
     * Copies entry ThemeList.defaultThemeIndex (59, the first of the two hand-built themes at the
     * end of the list). Any pixel scaling already applied to that list entry comes with it.
     */
    public KeyboardTheme() {
        this(ThemeList.themes.get(ThemeList.defaultThemeIndex));
    }

    private void setBackgroundParams(String backgroundImageUri, int backgroundAlpha, int highlightAlpha) {

        this.backgroundImageUri = backgroundImageUri;
        this.backgroundAlpha = backgroundAlpha;
        this.highlightAlpha = highlightAlpha;
    }

    /**
     * The array needs at least 12 entries in toColourArray's order; a shorter one throws
     * ArrayIndexOutOfBoundsException partway through, after some fields have already been
     * assigned.
     */
    public void setColours(int[] colours) {

        this.backgroundColour = colours[0];
        this.highlightColour = colours[1];
        // Uses the gradientPct already on this object, so calling setGradientPct afterwards is
        // needed if the gradient is meant to change too.
        this.backgroundColourDark = ColorUtils.shade(colours[0], this.gradientPct);
        this.highlightColourDark = ColorUtils.shade(colours[1], this.gradientPct);
        this.foregroundColour = colours[2];
        this.symbolForegroundColour = colours[3];

        this.altBackgroundColour = colours[4];
        this.altHighlightColour = colours[5];
        this.altBackgroundColourDark = ColorUtils.shade(colours[4], this.gradientPct);
        this.altHighlightColourDark = ColorUtils.shade(colours[5], this.gradientPct);
        this.altForegroundColour = colours[6];
        this.altSymbolForegroundColour = colours[7];

        // Indices 8 to 11 have no dark variant.
        this.screenBackgroundColour = colours[8];
        this.suggBarBackgroundColour = colours[9];
        this.suggBarForegroundColour = colours[10];
        this.suggBarAutoForegroundColour = colours[11];
    }

    /**
     * Only stores values and does not recompute the dark colours; the constructor relies on
     * setColours running afterwards.
     */
    private void setLayoutParams(int highlightType, int separatorType, int gapPx, int cornerPx, int highlightPx, int gradientPct) {

        this.highlightType = highlightType;
        this.separatorType = separatorType;
        this.gapPx = gapPx;
        this.cornerPx = cornerPx;
        this.highlightPx = highlightPx;
        this.gradientPct = gradientPct;
    }

    /**
     * For position 3 the keys read look like "_3_keyBackgroundColour", matching
     * writePreferences(editor, 3).
     */
    public void loadTheme(SharedPreferences prefs, int position) {

        String id = "_" + position;
        readPreferences(prefs, id);
    }

    private void readPreferences(SharedPreferences prefs, String id) {
        // Each read falls back to the field's current value, so keys missing from the preferences
        // leave that part of the theme as it was.
        backgroundColour = prefs.getInt(id + "_keyBackgroundColour", backgroundColour);
        // Dark colours are read as stored values rather than shaded again, so a stored value
        // overrides the gradient-derived one.
        backgroundColourDark = prefs.getInt(id + "_keyBackgroundColourDark", backgroundColourDark);
        highlightColour = prefs.getInt(id + "_keyBackgroundHighlightColour", highlightColour);
        highlightColourDark = prefs.getInt(id + "_keyBackgroundHighlightColourDark", highlightColourDark);
        foregroundColour = prefs.getInt(id + "_keyForegroundColour", foregroundColour);
        symbolForegroundColour = prefs.getInt(id + "_keySymbolForegroundColour", symbolForegroundColour);
        altBackgroundColour = prefs.getInt(id + "_altKeyBackgroundColour", altBackgroundColour);
        altBackgroundColourDark = prefs.getInt(id + "_altKeyBackgroundColourDark", altBackgroundColourDark);
        altHighlightColour = prefs.getInt(id + "_altKeyBackgroundHighlightColour", altHighlightColour);
        altHighlightColourDark = prefs.getInt(id + "_altKeyBackgroundHighlightColourDark", altHighlightColourDark);
        altForegroundColour = prefs.getInt(id + "_altKeyForegroundColour", altForegroundColour);
        altSymbolForegroundColour = prefs.getInt(id + "_altKeySymbolForegroundColour", altSymbolForegroundColour);
        suggBarBackgroundColour = prefs.getInt(id + "_suggBarBackgroundColour", suggBarBackgroundColour);
        screenBackgroundColour = prefs.getInt(id + "_screenBackgroundColour", screenBackgroundColour);
        suggBarForegroundColour = prefs.getInt(id + "_suggBarForegroundColour", suggBarForegroundColour);
        suggBarAutoForegroundColour = prefs.getInt(id + "_suggBarAutoForegroundColour", suggBarAutoForegroundColour);
        highlightType = prefs.getInt(id + "_keyHighlightType", highlightType);
        separatorType = prefs.getInt(id + "_suggestionsSeparatorType", separatorType);
        gapPx = prefs.getInt(id + "_keyGapPx", gapPx);
        cornerPx = prefs.getInt(id + "_keyCornerPx", cornerPx);
        highlightPx = prefs.getInt(id + "_keyHighlightPx", highlightPx);
        gradientPct = prefs.getInt(id + "_keyGradientPct", gradientPct);
        // A missing key keeps the current URI, which may be null.
        backgroundImageUri = prefs.getString(id + "_backgroundImageUri", backgroundImageUri);
        backgroundAlpha = prefs.getInt(id + "_keyBackgroundAlpha", backgroundAlpha);
        highlightAlpha = prefs.getInt(id + "_keyHighlightAlpha", highlightAlpha);
    }

    /**
     * Only stages values on the editor; nothing is saved until the caller calls apply or commit.
     */
    public void writePreferences(SharedPreferences.Editor editor, Integer id) {
        String prefix = "";
        if (id != null) {
            // With id 3 the prefix is "_3", giving keys like "_3_keyGapPx". With a null id the
            // keys start with a bare underscore, as in "_keyGapPx".
            prefix = "_" + id.toString();
        }

        editor.putInt(prefix + "_keyBackgroundColour", backgroundColour);
        editor.putInt(prefix + "_keyBackgroundColourDark", backgroundColourDark);
        editor.putInt(prefix + "_keyBackgroundHighlightColour", highlightColour);
        editor.putInt(prefix + "_keyBackgroundHighlightColourDark", highlightColourDark);
        editor.putInt(prefix + "_keyForegroundColour", foregroundColour);
        editor.putInt(prefix + "_keySymbolForegroundColour", symbolForegroundColour);
        editor.putInt(prefix + "_altKeyBackgroundColour", altBackgroundColour);
        editor.putInt(prefix + "_altKeyBackgroundColourDark", altBackgroundColourDark);
        editor.putInt(prefix + "_altKeyBackgroundHighlightColour", altHighlightColour);
        editor.putInt(prefix + "_altKeyBackgroundHighlightColourDark", altHighlightColourDark);
        editor.putInt(prefix + "_altKeyForegroundColour", altForegroundColour);
        editor.putInt(prefix + "_altKeySymbolForegroundColour", altSymbolForegroundColour);
        editor.putInt(prefix + "_suggBarBackgroundColour", suggBarBackgroundColour);
        editor.putInt(prefix + "_screenBackgroundColour", screenBackgroundColour);
        editor.putInt(prefix + "_suggBarForegroundColour", suggBarForegroundColour);
        editor.putInt(prefix + "_suggBarAutoForegroundColour", suggBarAutoForegroundColour);
        editor.putInt(prefix + "_keyHighlightType", highlightType);
        editor.putInt(prefix + "_suggestionsSeparatorType", separatorType);
        editor.putInt(prefix + "_keyGapPx", gapPx);
        editor.putInt(prefix + "_keyCornerPx", cornerPx);
        editor.putInt(prefix + "_keyHighlightPx", highlightPx);
        editor.putInt(prefix + "_keyGradientPct", gradientPct);
        editor.putString(prefix + "_backgroundImageUri", backgroundImageUri);
        editor.putInt(prefix + "_keyBackgroundAlpha", backgroundAlpha);
        editor.putInt(prefix + "_keyHighlightAlpha", highlightAlpha);
    }

    /**
     * Formats the colours as hex without leading zeros, then the pixel sizes, gradient, URI and
     * alphas, as a multi-line statement shaped like a ThemeList entry. highlightType and
     * separatorType are left out.
     */
    @Override
    public String toString() {

        return "themes.add(new Theme (0x" + Integer.toHexString(backgroundColour)+ ", 0x" + Integer.toHexString(highlightColour) + ", 0x" + Integer.toHexString(foregroundColour) + ", 0x" + Integer.toHexString(symbolForegroundColour) + ",\n" +
               "0x" + Integer.toHexString(altBackgroundColour) + ", 0x" + Integer.toHexString(altHighlightColour) + ", 0x" + Integer.toHexString(altForegroundColour) + ", 0x" + Integer.toHexString(altSymbolForegroundColour) + ",\n" +
               "0x" + Integer.toHexString(screenBackgroundColour) + ", 0x" + Integer.toHexString(suggBarBackgroundColour) + ", 0x" + Integer.toHexString(suggBarForegroundColour) + ", 0x" + Integer.toHexString(suggBarAutoForegroundColour) + ",\n" +
               Integer.toString(gapPx) + ", " + Integer.toString(cornerPx) + ", " + Integer.toString(highlightPx) + ", " + Integer.toString(gradientPct) + ",\n" +
               backgroundImageUri + ", " + backgroundAlpha + ", " + highlightAlpha + "));\n";
    }

    public boolean hasLeftHighlight() {
        // For example, FLAGS_ALL (0xF) & 0x8 gives 0x8, so true; for the glossy themes'
        // HIGHLIGHT_BOTTOM (0x1) only hasBottomHighlight is true.
        return (highlightType & HIGHLIGHT_LEFT) == HIGHLIGHT_LEFT;
    }
    public boolean hasTopHighlight() {
        return (highlightType & HIGHLIGHT_TOP) == HIGHLIGHT_TOP;
    }
    public boolean hasRightHighlight() {
        return (highlightType & HIGHLIGHT_RIGHT) == HIGHLIGHT_RIGHT;
    }
    public boolean hasBottomHighlight() {
        return (highlightType & HIGHLIGHT_BOTTOM) == HIGHLIGHT_BOTTOM;
    }

    public int getBackgroundColour() {
        return backgroundColour;
    }

    public int getBackgroundColourDark() {
        return backgroundColourDark;
    }

    public int getHighlightColour() {
        return highlightColour;
    }

    public int getHighlightColourDark() {
        return highlightColourDark;
    }

    public int getForegroundColour() {
        return foregroundColour;
    }

    public int getSymbolForegroundColour() {
        return symbolForegroundColour;
    }

    public int getAltBackgroundColour() {
        return altBackgroundColour;
    }

    public int getAltBackgroundColourDark() {
        return altBackgroundColourDark;
    }

    public int getAltHighlightColour() {
        return altHighlightColour;
    }

    public int getAltHighlightColourDark() {
        return altHighlightColourDark;
    }

    public int getAltForegroundColour() {
        return altForegroundColour;
    }

    public int getAltSymbolForegroundColour() {
        return altSymbolForegroundColour;
    }

    public int getSuggBarBackgroundColour() {
        return suggBarBackgroundColour;
    }

    public int getScreenBackgroundColour() {
        return screenBackgroundColour;
    }

    public int getSuggBarForegroundColour() {
        return suggBarForegroundColour;
    }

    public int getSuggBarAutoForegroundColour() {
        return suggBarAutoForegroundColour;
    }

    public int getSeparatorType() {
        return separatorType;
    }

    public String getBackgroundImageUri() {
        return backgroundImageUri;
    }

    public int getGapPx() {
        return gapPx;
    }

    public int getCornerPx() {
        return cornerPx;
    }

    /**
     * The pixel setters do not touch the colours; ThemeList.scaleThemes uses them to write the
     * scaled sizes back.
     */
    public void setGapPx(int px) {
        this.gapPx = px;
    }

    public int getHighlightPx() {
        return highlightPx;
    }

    public void setCornerPx(int px) {
        this.cornerPx = px;
    }

    public int getGradientPct() {
        return gradientPct;
    }

    public void setHighlightPx(int px) {
        this.highlightPx = px ;
    }

    /**
     * Recomputes the four dark variants from the current base colours and the new percentage,
     * keeping each base and dark pair consistent.
     */
    public void setGradientPct(int pct) {
        this.gradientPct = pct;

        this.backgroundColourDark = ColorUtils.shade(this.backgroundColour, pct);
        this.highlightColourDark = ColorUtils.shade(this.highlightColour, pct);
        this.altBackgroundColourDark = ColorUtils.shade(this.altBackgroundColour, pct);
        this.altHighlightColourDark = ColorUtils.shade(this.altHighlightColour, pct);
    }

    public void setBackgroundImageUri(String backgroundImageUri) {
        this.backgroundImageUri = backgroundImageUri;
    }

    /**
     * The screen background has no dark variant, so nothing else needs updating.
     */
    public void setScreenBackgroundColour(int screenBackgroundColour) {
        this.screenBackgroundColour = screenBackgroundColour;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public int getHighlightAlpha() {
        return highlightAlpha;
    }

    public void setHighlightAlpha(int highlightAlpha) {
        this.highlightAlpha = highlightAlpha;
    }

    /**
     * Returns a new 12-entry array in the order setColours reads, so setColours(toColourArray())
     * restores the same base colours and reshades them with the current gradient.
     */
    public int[] toColourArray() {
        return new int[]{this.backgroundColour, this.highlightColour, this.foregroundColour, this.symbolForegroundColour, this.altBackgroundColour, this.altHighlightColour, this.altForegroundColour, this.altSymbolForegroundColour, this.screenBackgroundColour, this.suggBarBackgroundColour, this.suggBarForegroundColour, this.suggBarAutoForegroundColour};
    }
}
