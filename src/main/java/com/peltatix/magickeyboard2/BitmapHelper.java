package com.peltatix.magickeyboard2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Static helpers for decoding bitmaps at reduced size.
 */
public class BitmapHelper {
    /**
     * Tries to set the hidden inNativeAlloc flag of the options via reflection.
     * Returns whether this succeeded.
     */
    static public boolean enableNativeAlloc(BitmapFactory.Options opt) {
        // Reflection failures are swallowed; the result is false and the options remain usable
        // without the flag.
        boolean result = false;
        if (opt != null) {
            Class<?> optionsClass = opt.getClass();
            try {
                Field inNativeAlloc = optionsClass.
                        getDeclaredField("inNativeAlloc");
                inNativeAlloc.setAccessible(true);
                inNativeAlloc.setBoolean(opt, true);
                result = true;
            } catch (SecurityException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return result;
    }

    /**
     * load scaled bitmap from filePath using options calculated to lower sample size
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) throws IOException{

        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream f = new FileInputStream(new File(filePath));
        // The first pass only fills outWidth and outHeight and returns no bitmap. The stream is
        // consumed, so the file is reopened for the real decode.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(f, null, options);
        } finally {
            f.close();
        }

        // Calculate inSampleSize
        f = new FileInputStream(new File(filePath));
        // Must run after the bounds pass, because it reads outWidth and outHeight.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inPurgeable = true; // release pixel array of bitmap when running low on memory
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        enableNativeAlloc(options);

        System.gc();

        // decodeStream returns null when the file cannot be decoded, and the caller receives that
        // null.
        Bitmap result;
        try {
            result = BitmapFactory.decodeStream(f, null, options);
        } finally {
            f.close();
        }

        return result;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int imgHeight = options.outHeight;
        final int imgWidth = options.outWidth;
        int inSampleSize = 1;
        int scaleByHeight;
        int scaleByWidth;

        // Images that fit within both requested sides keep a sample size of 1.
        if (imgHeight > reqHeight || imgWidth > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            scaleByHeight = Math.round((float) imgHeight / (float) reqHeight);
            scaleByWidth = Math.round((float) imgWidth / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = scaleByHeight < scaleByWidth ? scaleByHeight : scaleByWidth;

        }

        return inSampleSize;
    }

}
