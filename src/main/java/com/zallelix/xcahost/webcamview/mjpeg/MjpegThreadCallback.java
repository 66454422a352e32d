/*
 * Lets an MJPEG reader hand over each received image's bytes, or an exception.
 */
package com.zallelix.xcahost.webcamview.mjpeg;

public interface MjpegThreadCallback {
    void onReceiveImage(byte[] data);

    void onReceiveError(Exception ex);
}
