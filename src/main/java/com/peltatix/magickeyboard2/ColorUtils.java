package com.peltatix.magickeyboard2;

import android.graphics.Color;

/**
 * Static colour helpers and the Flat UI palettes used by ThemeFactory and ThemeList. Every result
 * is opaque.
 */
public class ColorUtils {

    /**
     * Each palette is a light to dark ramp of 11 entries: 0-4 tints, 5 the named colour, 6-9
     * shades, and 10 a light accent of the same hue.
     */
    public static int[] TURQUOISE = ramp(0xff1abc9c);
    public static int[] EMERALD = ramp(0xff2ecc71);
    public static int[] PETER_RIVER = ramp(0xff3498db);
    public static int[] AMETHYST = ramp(0xff9b59b6);
    public static int[] WET_ASPHALT = ramp(0xff34495e);
    public static int[] BELIZE_HOLE = ramp(0xff2980b9);
    public static int[] WISTERIA = ramp(0xff8e44ad);
    public static int[] SUNFLOWER = ramp(0xfff1c40f);
    public static int[] CARROT = ramp(0xffe67e22);
    public static int[] ALIZARIN = ramp(0xffe74c3c);
    public static int[] CONCRETE = ramp(0xff95a5a6);
    public static int[] ORANGE = ramp(0xfff39c12);
    public static int[] PUMPKIN = ramp(0xffd35400);
    public static int[] POMEGRANATE = ramp(0xffc0392b);
    public static int[] SILVER = ramp(0xffbdc3c7);
    public static int[] ASBESTOS = ramp(0xff7f8c8d);

    /**
     * The same ramps built around a lighter tint of the named colour, so dark text reads well on
     * index 5.
     */
    public static int[] PETER_RIVER_ALT = ramp(tint(0xff3498db, 0.8f));
    public static int[] EMERALD_ALT = ramp(tint(0xff2ecc71, 0.8f));
    public static int[] ALIZARIN_ALT = ramp(tint(0xffe74c3c, 0.8f));

    private static int[] ramp(int colour) {
        return new int[]{tint(colour, 0.12f), tint(colour, 0.3f), tint(colour, 0.5f), tint(colour, 0.7f), tint(colour, 0.85f),
                colour | 0xff000000, shade(colour, 10), shade(colour, 22), shade(colour, 35), shade(colour, 50),
                tone(colour, 0.35f, 1.0f)};
    }

    /**
     * Darkens colour by pct percent (0 gives colour, 100 black) in CIELAB.
     */
    public static int shade(int colour, int pct) {
        return mixLab(colour, 0, (100 - pct) / 100d);
    }

    /**
     * Mixes colour toward white in CIELAB, keeping the fraction f of the colour (1 gives colour,
     * 0 white).
     */
    public static int tint(int colour, float f) {
        return mixLab(colour, 100, f);
    }

    /**
     * Keeps the hue of colour and sets its HSV saturation and value.
     */
    public static int tone(int colour, float saturation, float value) {
        float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        hsv[1] = saturation;
        hsv[2] = value;
        return Color.HSVToColor(hsv);
    }

    /**
     * Moves the CIELAB lightness of colour by amount toward the middle: a dark colour is
     * lightened and a light one darkened, so the result stands out a little from colour.
     */
    public static int adjust(int colour, int amount) {
        double[] lab = ColorConverter.rgbToLab(new int[]{Color.red(colour), Color.green(colour), Color.blue(colour)});
        lab[0] += lab[0] < 50 ? amount : -amount;
        return toColour(ColorConverter.labToRgb(lab));
    }

    private static int mixLab(int colour, double lightness, double keep) {
        if (keep >= 1) {
            return colour | 0xff000000;
        }
        double[] lab = ColorConverter.rgbToLab(new int[]{Color.red(colour), Color.green(colour), Color.blue(colour)});
        lab[0] = lab[0] * keep + lightness * (1 - keep);
        lab[1] *= keep;
        lab[2] *= keep;
        return toColour(ColorConverter.labToRgb(lab));
    }

    private static int toColour(int[] rgb) {
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }
}
