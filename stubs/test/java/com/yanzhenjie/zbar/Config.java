package com.yanzhenjie.zbar;

/**
 * Stand-in for ZBar's Config (test classpath only): ZBar's native decoder has no build for this JVM.
 * Only the settings that BarcodeScanner passes, with the values its code was compiled with.
 */
public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
