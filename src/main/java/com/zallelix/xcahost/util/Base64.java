/*
 * Wraps java.util.Base64. It encodes either as MIME, with line breaks, or as a single line. It
 * decodes with the MIME decoder, which skips line breaks and any characters outside the alphabet.
 */
package com.zallelix.xcahost.util;

public class Base64 {
    public static String encodeToString(byte[] data, boolean lineBreaks) {
        if (lineBreaks) {
            return java.util.Base64.getMimeEncoder().encodeToString(data);
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
