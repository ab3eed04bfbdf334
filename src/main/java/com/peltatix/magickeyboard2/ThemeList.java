/*
 * Builds the shared list of built-in keyboard themes once, when the class is first used. Two
 * hand-built themes come first, then flat, shaded, dark and glossy themes made by ThemeFactory
 * from ColorUtils palettes, then two more hand-built ones. KeyboardTheme's no-argument constructor
 * copies the entry at defaultThemeIndex. scaleThemes turns each theme's pixel sizes into device
 * pixels in place and is meant to run once, because each call multiplies the sizes again.
 */
package com.peltatix.magickeyboard2;

import android.content.res.Resources;

import com.peltatix.magickeyboard2free.R;

import java.util.ArrayList;

public class ThemeList {


    /**
     * Entries are referred to by index, so inserting or reordering themes shifts defaultThemeIndex
     * and any index stored elsewhere.
     */
    public static ArrayList<KeyboardTheme> themes = new ArrayList<>();

    public static int defaultThemeIndex;

    static  {

        ThemeFactory themeFactory = new ThemeFactory();

        // Arguments follow the full KeyboardTheme constructor: twelve colours, then highlight
        // bits, separator type, gap, corner, highlight width, gradient percentage, background
        // image URI, background alpha and highlight alpha.
        themes.add(new KeyboardTheme (0xffeceff1, 0xffeceff1, 0xff37474f, 0xff90a4ae,
                0xffeceff1, 0xffeceff1, 0xff4db6ac, 0xff90a4ae,
                0xffeceff1, 0xffe4e7e9, 0xff6b777d, 0xff4db6ac,
                KeyboardTheme.FLAGS_ALL, KeyboardTheme.TYPE_FIRST, 0, 2, 0, 0, null, 255, 255));

        themes.add(new KeyboardTheme (0xff263238, 0xff263238, 0xffd4d6d7, 0xff93999c,
                0xff263238, 0xff263238, 0xff80cbc4, 0xff93999c,
                0xff263238, 0xff21272b, 0xffbdbfc0, 0xff80cbc4,
                KeyboardTheme.FLAGS_ALL, KeyboardTheme.TYPE_FIRST, 0, 2, 0, 0, null, 255, 255));

        // The flat themes read entries 0, 5, 6 and 10 of each palette array, so every palette
        // passed here needs at least 11 entries.
        themes.add(themeFactory.createFlatTheme(ColorUtils.PETER_RIVER));
        themes.add(themeFactory.createFlatTheme(ColorUtils.CARROT));
        themes.add(themeFactory.createFlatTheme(ColorUtils.EMERALD));
        themes.add(themeFactory.createFlatTheme(ColorUtils.PUMPKIN));
        themes.add(themeFactory.createFlatTheme(ColorUtils.WISTERIA));
        themes.add(themeFactory.createFlatTheme(ColorUtils.ALIZARIN));
        themes.add(themeFactory.createFlatTheme(ColorUtils.AMETHYST));
        themes.add(themeFactory.createFlatTheme(ColorUtils.BELIZE_HOLE));

        themes.add(themeFactory.createFlatTheme(ColorUtils.POMEGRANATE));
        themes.add(themeFactory.createFlatTheme(ColorUtils.TURQUOISE));
        themes.add(themeFactory.createFlatTheme(ColorUtils.SILVER));

        // The shaded themes use the *_ALT palettes and take their foreground colours from
        // ColorUtils.shade and ColorUtils.tone.
        themes.add(themeFactory.createShadedTheme(ColorUtils.PETER_RIVER_ALT));
        themes.add(themeFactory.createShadedTheme(ColorUtils.EMERALD_ALT));
        themes.add(themeFactory.createShadedTheme(ColorUtils.ALIZARIN_ALT));

        themes.add(themeFactory.createFlatTheme(ColorUtils.CONCRETE));
        themes.add(themeFactory.createFlatTheme(ColorUtils.SUNFLOWER));
        themes.add(themeFactory.createFlatTheme(ColorUtils.ORANGE));
        themes.add(themeFactory.createFlatTheme(ColorUtils.ASBESTOS));
        themes.add(themeFactory.createFlatTheme(ColorUtils.WET_ASPHALT));

        // The dark themes use a fixed black and white base, with a 3 px gap, a 10 px corner and a
        // 15 percent gradient; only some key colours come from the palette.
        themes.add(themeFactory.createDarkTheme(ColorUtils.PETER_RIVER));
        themes.add(themeFactory.createDarkTheme(ColorUtils.CARROT));
        themes.add(themeFactory.createDarkTheme(ColorUtils.EMERALD));
        themes.add(themeFactory.createDarkTheme(ColorUtils.PUMPKIN));
        themes.add(themeFactory.createDarkTheme(ColorUtils.WISTERIA));
        themes.add(themeFactory.createDarkTheme(ColorUtils.ALIZARIN));
        themes.add(themeFactory.createDarkTheme(ColorUtils.AMETHYST));
        themes.add(themeFactory.createDarkTheme(ColorUtils.BELIZE_HOLE));

        themes.add(themeFactory.createDarkTheme(ColorUtils.POMEGRANATE));
        themes.add(themeFactory.createDarkTheme(ColorUtils.TURQUOISE));
        themes.add(themeFactory.createDarkTheme(ColorUtils.SILVER));

        themes.add(themeFactory.createDarkTheme(ColorUtils.PETER_RIVER_ALT));
        themes.add(themeFactory.createDarkTheme(ColorUtils.EMERALD_ALT));
        themes.add(themeFactory.createDarkTheme(ColorUtils.ALIZARIN_ALT));

        themes.add(themeFactory.createDarkTheme(ColorUtils.CONCRETE));
        themes.add(themeFactory.createDarkTheme(ColorUtils.SUNFLOWER));
        themes.add(themeFactory.createDarkTheme(ColorUtils.ORANGE));
        themes.add(themeFactory.createDarkTheme(ColorUtils.ASBESTOS));
        themes.add(themeFactory.createDarkTheme(ColorUtils.WET_ASPHALT));

        // The glossy themes highlight the bottom side only and use a highlight alpha of 127.
        themes.add(themeFactory.createGlossyTheme(ColorUtils.PETER_RIVER));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.CARROT));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.EMERALD));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.PUMPKIN));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.WISTERIA));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.ALIZARIN));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.AMETHYST));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.BELIZE_HOLE));

        themes.add(themeFactory.createGlossyTheme(ColorUtils.POMEGRANATE));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.TURQUOISE));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.SILVER));

        themes.add(themeFactory.createGlossyTheme(ColorUtils.PETER_RIVER_ALT));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.EMERALD_ALT));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.ALIZARIN_ALT));

        themes.add(themeFactory.createGlossyTheme(ColorUtils.CONCRETE));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.SUNFLOWER));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.ORANGE));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.ASBESTOS));
        themes.add(themeFactory.createGlossyTheme(ColorUtils.WET_ASPHALT));

        // Counting the additions gives 2 hand-built, 19 flat or shaded, 19 dark and 19 glossy
        // themes, so this one lands at index 59 and the next at 60.
        themes.add(new KeyboardTheme (0xffb1b1b1, 0xff7e7e7e, 0xff000000, 0xffffffff,
                0xff7e7e7e, 0xff646464, 0xffffffff, 0xff00cdff,
                0xffe5e5e5, 0xffe5e5e5, 0xff000000, 0xff00cdff,
                KeyboardTheme.FLAGS_ALL, KeyboardTheme.FLAG_NONE, 3, 6, 2, 0, null, 255, 255));

        themes.add(new KeyboardTheme (0xff3d3d3d, 0xff3d3d3d, 0xffffffff, 0xff40c8fb,
                0xff3d3d3d, 0xff3d3d3d, 0xff40c8fb, 0xffffffff,
                0xff000000, 0xff000000, 0xffffffff, 0xffeb7908,
                KeyboardTheme.FLAGS_ALL, KeyboardTheme.FLAG_NONE, 4, 4, 0, 10, null, 255, 255));

        // Must stay in step with the count above; an index of 61 or more would make
        // KeyboardTheme's no-argument constructor throw IndexOutOfBoundsException.
        defaultThemeIndex = 59;

    }

    /**
     * Each (int) cast truncates. If the key_scale_factor dimension is 1.0 on a density 3.0 screen,
     * scale is 1.5, so a gap of 3 becomes 4, a corner of 6 becomes 9 and a highlight of 2 becomes
     * 3.
     */
    public static void scaleThemes(Resources res) {
        // Halving the density makes a density of 2.0 the unscaled case.
        final float baseScale = res.getDisplayMetrics().density / 2;
        final float scale = baseScale * res.getDimension(R.dimen.key_scale_factor);

        // The list entries are changed in place, so themes copied from the list before this call
        // keep their unscaled sizes.
        for (KeyboardTheme theme:themes) {
            theme.setGapPx((int)(theme.getGapPx() * scale));
            theme.setCornerPx((int)(theme.getCornerPx() * scale));
            theme.setHighlightPx((int)(theme.getHighlightPx() * scale));
        }
    }
}
