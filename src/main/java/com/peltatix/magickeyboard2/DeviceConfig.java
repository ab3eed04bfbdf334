/*
 * Holds process-wide device facts, each read once at class load: the heap limit and a Jelly
 * Bean-or-later check.
 */
package com.peltatix.magickeyboard2;

import android.os.Build;

public class DeviceConfig {
    static public final long MAX_HEAP_BYTES = Runtime.getRuntime().maxMemory();
    static public boolean isJellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; // API >=16
}
