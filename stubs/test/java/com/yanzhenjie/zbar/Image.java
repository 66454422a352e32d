package com.yanzhenjie.zbar;

/**
 * Stand-in for ZBar's Image (test classpath only): a frame of the given size whose data starts with
 * its Y800 (8-bit luminance) plane, as a camera's NV21 preview frame does.
 */
public class Image {
    final int width;
    final int height;
    byte[] data;

    /**
     * The format is ignored and the data is always read as luminance, unlike ZBar's Image.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
