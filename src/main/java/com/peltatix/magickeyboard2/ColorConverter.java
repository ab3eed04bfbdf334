package com.peltatix.magickeyboard2;

/**
 * - group of static methods that converts colours from one model to another
 * including RGB, CIEXYZ and CIELAB
 * - all input parameters are formatted as arrays, eg. rgb[0] = red
 */

public class ColorConverter {

    /**
     * converts from RGB to CIELAB
     */
    public static double[] rgbToLab(int[] rgb) {
        // convert from rgb to xyz
        double[] xyz = rgbToXyz(rgb);

        // convert from xyz to lab
        return xyzToLab(xyz);
    }

    /**
     * converts from CIELAB to RGB
     */
    public static int[] labToRgb(double[] lab) {
        // convert from lab to xyz
        double[] xyz = labToXyz(lab);

        // convert from xyz to rgb
        return xyzToRgb(xyz);
    }

    /**
     * converts from RGB to CIEXYZ
     */
    public static double[] rgbToXyz(int[] input) {
        double[] temp = new double[3];
        double[] result = new double[3];
        // X, Y, Z input refer to a D65/2&deg; standard reflectance illuminant &amp; 2&deg; observer
        // normalize and undo gamma-correction
        temp[0] = srgbToLinear(input[0] / 255d);
        temp[1] = srgbToLinear(input[1] / 255d);
        temp[2] = srgbToLinear(input[2] / 255d);

        // matrix multipication (sRGB D65)
        result[0] = temp[0] * 0.4124 + temp[1] * 0.3576 + temp[2] * 0.1805;
        result[1] = temp[0] * 0.2126 + temp[1] * 0.7152 + temp[2] * 0.0722;
        result[2] = temp[0] * 0.0193 + temp[1] * 0.1192 + temp[2] * 0.9505;
        return result;
    }

    /**
     * converts from CIEXYZ to RGB
     */
    public static int[] xyzToRgb(double[] input) {
        double[] temp = new double[3];
        int[] result = new int[3];
        // X, Y, Z input refer to a D65/2&deg; standard reflectance illuminant &amp; 2&deg; observer
        // matrix multipication (sRGB D65)
        temp[0] = (input[0] / 100d) * 3.2406 + (input[1] / 100d) * -1.5372 + (input[2] / 100d) * -0.4986;
        temp[1] = (input[0] / 100d) * -0.9689 + (input[1] / 100d) * 1.8758 + (input[2] / 100d) * 0.0415;
        temp[2] = (input[0] / 100d) * 0.0557 + (input[1] / 100d) * -0.2040 + (input[2] / 100d) * 1.0570;

        // encode normalized RGB space
        temp[0] = temp[0] > 0.0031308 ? 1.055 * Math.pow(temp[0], (1 / 2.4)) - 0.055 : 12.92 * temp[0];
        temp[1] = temp[1] > 0.0031308 ? 1.055 * Math.pow(temp[1], (1 / 2.4)) - 0.055 : 12.92 * temp[1];
        temp[2] = temp[2] > 0.0031308 ? 1.055 * Math.pow(temp[2], (1 / 2.4)) - 0.055 : 12.92 * temp[2];

        // map to RGB space
        int r = (int) Math.min(255, temp[0] * 255);
        int g = (int) Math.min(255, temp[1] * 255);
        int b = (int) Math.min(255, temp[2] * 255);
        result[0] = Math.max(0, r);
        result[1] = Math.max(0, g);
        result[2] = Math.max(0, b);
        return result;
    }

    /**
     * converts CIEXYZ to CIELAB
     */
    public static double[] xyzToLab(double[] input) {
        double[] temp = new double[3];
        double[] result = new double[3];
        // regular CIE XYZ to CIE Lab conversion
        temp[0] = input[0] / 95.047;
        temp[1] = input[1] / 100d;
        temp[2] = input[2] / 108.883;

        // forward transformation
        temp[0] = labForward(temp[0]);
        temp[1] = labForward(temp[1]);
        temp[2] = labForward(temp[2]);

        // For white all three values are 1, so L = 116 - 16 = 100.
        result[0] = 116.000 * temp[1] - 16.000;
        result[1] = 500.000 * (temp[0] - temp[1]);
        result[2] = 200.000 * (temp[1] - temp[2]);
        return result;
    }

    /**
     * converts CIELAB to CIEXYZ
     */
    public static double[] labToXyz(double[] input) {
        double[] temp = new double[3];
        double[] result = new double[3];
        // regular CIE Lab to CIE XYZ conversion
        temp[0] = (input[0] + 16) / 116d;
        temp[1] = temp[0] + input[1] / 500d;
        temp[2] = temp[0] - input[2] / 200d;

        // backward transformation (temp[0] holds fy, temp[1] holds fx)
        result[0] = labInverse(temp[1]) * 95.047;
        result[1] = labInverse(temp[0]) * 100d;
        result[2] = labInverse(temp[2]) * 108.883;
        return result;
    }


    //---------------------------------------------------------------------------------------
    //private methods                                                                   private
    //---------------------------------------------------------------------------------------


    // apply srgb gamma-correction
    private static double srgbToLinear(double c) {
        double result;
        // Piecewise sRGB decode, with a linear segment near black. The result is scaled to 0..100.
        if (c > 0.04045) {
            result = Math.pow(((c + 0.055) / 1.055), 2.4);
        } else {
            result = c / 12.92;
        }

        return 100 * result;
    }

    // helper method for CIE Lab conversion
    private static double labForward(double t) {
        // Below the threshold the cube root is replaced by a line that starts at about 16/116,
        // matching the offset used in xyzToLab.
        if (t > 0.008856) {
            return Math.cbrt(t);
        } else {
            return 7.787 * t + 0.13793103396892548;
        }
    }

    // helper method for CIE Lab conversion
    private static double labInverse(double t) {
        // The inverse tests the cubed value against the same threshold as labForward.
        double cubedT = Math.pow(t, 3);
        if (cubedT > 0.008856) {
            return cubedT;
        } else {
            return (t - 0.13793103396892548) / 7.787;
        }
    }


}
