package com.zallelix.xcahost.module.udpsocket;

import java.io.IOException;

/**
 * A UDP socket opened from the page; its socket ID is its local port.
 */
public interface XCUDPSocket {
    void setCallbackID(int callbackID);

    String getSocketID();

    void bind() throws IOException;

    /**
     * Two forms: text from the page or raw bytes; host and port arrive as strings.
     */
    void send(String host, String port, String msg) throws IOException;

    void send(String host, String port, byte[] msg) throws IOException;

    void close() throws IOException;
}
