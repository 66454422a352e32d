/*
 * Receives each image's bytes, or the exception that ended receiving.
 */
package com.zallelix.xcahost.webcamview.jpeg;

public interface JpegThreadCallback {
    void onReceiveImage(byte[] data);

    void onReceiveError(Exception ex);
}
