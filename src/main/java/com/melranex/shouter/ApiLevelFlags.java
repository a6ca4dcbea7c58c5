package com.melranex.shouter;

import android.os.Build;

/**
 * Compatibility flags for API-level dependent behavior in Shouter.
 */
public class ApiLevelFlags {

    /**
     * True on API 22 (Android 5.1) and below.
     */
    public static final boolean isLegacyDevice = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1);

}
