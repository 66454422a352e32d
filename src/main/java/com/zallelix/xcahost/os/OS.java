package com.zallelix.xcahost.os;

import android.os.Build;

public class OS {
    /**
     * The device name: manufacturer and model.
     */
    public static String getDevice() {
        // Joined with one space, as given, with no trimming.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
