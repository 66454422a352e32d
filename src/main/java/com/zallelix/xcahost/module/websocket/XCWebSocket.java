/*
 * Opens one WebSocket connection and turns the bytes it receives into listener events. The
 * constructor parses a ws or wss URL into host, port and path. open hands a Listener runnable to
 * the executor, which connects, sends the handshake and then reads until the stream ends, passing
 * each read to receiveData. receiveData gathers bytes in pending, checks the 101 reply once, and
 * then cuts whole frames out with decodeWSData. send encodes on the caller's thread and writes to
 * the same socket. close clears the run flag, so the reader thread stops without reporting onClose
 * or onError.
 */
package com.zallelix.xcahost.module.websocket;

import android.util.Log;

import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal client WebSocket over a raw Socket: it sends masked text frames and delivers each
 * received data frame, after the handshake, whole; pings are answered and a close is returned.
 */
public class XCWebSocket {

    /**
     * Holds "wss:" or "ws:" for those schemes, or else the URL's own protocol without a colon,
     * such as "https". Only "wss:" selects TLS in Listener and the default port 443.
     */
    private String protocol = null;
    private String host = null;
    private String path = null;
    private int port = 0;
    /**
     * Set by the owner and used here only as a log prefix.
     */
    private String socketID;
    private int callbackID;
    /**
     * Assigned by the Listener thread after connecting and set to null by close; send treats null
     * as not open.
     */
    private Socket socket = null;
    private OutputStream os = null;
    private InputStream is = null;
    private XCWebSocketListener listener;
    private Listener socketListener = null;
    /**
     * Set once, by the first complete 101 reply; after that, all received bytes are parsed as
     * frames.
     */
    private boolean handshakeDone = false;
    /** Received bytes not yet taken as the handshake reply or as a whole frame. */
    private byte[] pending = new byte[0];
    /**
     * Format arguments, in order: the path with its query, the host without a port, and the Base64
     * key.
     */
    private static String HANDSHAKE_REQ =
        "GET %s HTTP/1.1\r\nUpgrade: websocket\r\n" +
        "Connection: keep-alive, Upgrade\r\nOrigin: null\r\n" +
        "Host: %s\r\nSec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n";

    /**
     * Rewrites ws: and wss: to http: and https: so that java.net.URL, which has no handler for
     * websocket schemes, accepts the string. When the URL has no port, getPort() returns -1, so
     * the default applies: 443 for wss and 80 for every other protocol.
     */
    public XCWebSocket(String url)
        throws MalformedURLException {
        if (url.startsWith("wss:")) {
            url = url.replace("wss:", "https:");
            this.protocol = "wss:";
        } else if (url.startsWith("ws:")) {
            url = url.replace("ws:", "http:");
            this.protocol = "ws:";
        }
        URL u = new URL(url);
        if (this.protocol == null) {
            this.protocol = u.getProtocol();
        }
        this.host = u.getHost();
        this.port = u.getPort();
        // The path with its query, if any, makes the request line; a URL without a path asks
        // for "/".
        this.path = u.getFile();
        if (!this.path.startsWith("/")) {
            this.path = "/" + this.path;
        }
        if (this.protocol != null && this.port <= 0) {
            if (this.protocol.equalsIgnoreCase("wss:")) {
                this.port = 443;
            } else {
                this.port = 80;
            }
        }
    }

    public String getSocketID() {
        return socketID;
    }

    public void setSocketID(String socketID) {
        this.socketID = socketID;
    }

    public int getCallbackID() {
        return callbackID;
    }

    public void setCallbackID(int callbackID) {
        this.callbackID = callbackID;
    }

    public XCWebSocketListener getListener() {
        return listener;
    }

    public void setListener(XCWebSocketListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; connecting and the handshake run on the executor's thread, and their
     * outcome arrives as onOpen or onError. Until the socket is assigned, send reports onError
     * instead of writing.
     */
    public void open(Executor executor) throws Exception{
        socketListener = new Listener();
        executor.execute(socketListener);
    }

    /**
     * Sends msg as one masked text frame in UTF-8 on the calling thread. Write failures go to
     * listener.onError instead of being thrown, but anything the listener itself throws still
     * propagates.
     */
    public void send(String msg) throws Exception{
        if (msg == null) {
            if (listener != null) {
                listener.onError(this, new IllegalArgumentException("websocket is not open"));
            }
            return;
        }
        if (socket == null) {
            if (listener != null) {
                listener.onError(this, new IllegalStateException("websocket is not open"));
            }
            return;
        }
        try {
            writeData(encodeWSData(msg.getBytes("UTF-8")));
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(this, e);
            }
        }
    }

    /**
     * Synchronized because both the reader thread and other callers reach it. Clearing run first
     * makes the reader treat the end of the stream, or a read error, as local, and report nothing.
     */
    public synchronized void close() {
        try {
            // socketListener and socket are null before open, and after a first close.
            if (socketListener != null) {
                socketListener.run.set(false);
            }
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e2) {

        } finally {
            socket = null;
            socketListener = null;
        }
    }

    private void startHandshake()
        throws UnsupportedEncodingException, IOException {
        // The handshake key is 16 random bytes encoded in Base64.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String encStr = Base64.encodeToString(key, false);
        String hsReq = String.format(HANDSHAKE_REQ, this.path, this.host, encStr);
        writeData(hsReq.getBytes("UTF-8"));
    }

    /**
     * The output stream is fetched on the first write and kept, so socket must already be
     * assigned.
     */
    private void writeData(byte[] data)
        throws IOException {
        if (os == null) {
            os = socket.getOutputStream();
        }
        os.write(data);
    }

    private void receiveData(byte[] data, int len)
        throws Exception {
        // Copied because buf is reused by the read loop; reads are gathered, as a frame may span
        // reads and one read may hold several frames.
        byte[] rd = Arrays.copyOf(pending, pending.length + len);
        System.arraycopy(data, 0, rd, pending.length, len);
        pending = rd;
        if (!handshakeDone) {
            // The reply up to its blank line is the handshake; frame bytes after it are kept.
            String shs = new String(pending, "ISO-8859-1");
            // ISO-8859-1 maps each byte to exactly one char, so this index is also the byte offset
            // used to cut pending.
            int end = shs.indexOf("\r\n\r\n");
            if (end < 0) {
                return;
            }
            pending = Arrays.copyOfRange(pending, end + 4, pending.length);
            // Only 101 Switching Protocols opens the websocket; any other status refuses it.
            String status = shs.substring(0, shs.indexOf("\r\n"));
            // "HTTP/1.1 101 Switching Protocols" matches, while "HTTP/1.1 200 OK" does not and
            // closes the socket before onError is called.
            if (!status.matches("HTTP/\\S+ 101( .*)?")) {
                close();
                if (listener != null) {
                    listener.onError(this, new IOException("websocket refused: " + status));
                }
                return;
            }
            handshakeDone = true;
            if (listener != null) {
                listener.onOpen(this);
            }
        }
        while (pending.length > 0) {
            // Read before decodeWSData, which drops the header with the frame. Opcodes 9 (ping)
            // and 8 (close) are answered, 0 to 7 go to onData with each fragment delivered on its
            // own, and other control opcodes such as pong (10) are dropped.
            int opcode = pending[0] & 0x0f;
            byte[] ret = decodeWSData();
            if (ret == null) {
                break;
            }
            if (opcode == 9 || opcode == 8) {
                // A ping is answered with a pong and a close with a close, each with its payload;
                // the peer then ends the stream, which reports onClose.
                byte[] reply = encodeWSData(ret);
                // encodeWSData always writes 0x81, a final text frame, so byte 0 is overwritten
                // with 0x8A for a pong or 0x88 for a close, keeping the final bit.
                reply[0] = (byte)(0x80 | (opcode == 9 ? 0xa : 8));
                writeData(reply);
            } else if (opcode < 8 && listener != null) {
                listener.onData(this, ret);
            }
        }
    }

    /**
     * Builds one final text frame with the mask bit set. For example, 5 payload bytes give 11
     * bytes: 0x81, 0x85, four mask bytes and the five masked bytes. 300 payload bytes give 0x81,
     * 0xFE, 0x01, 0x2C, the mask and the payload, 308 bytes in all.
     */
    private byte[] encodeWSData(byte[] data) {
        int pos = 0;
        byte[] frame;
        // The length picks the header: up to 125 fits in the second byte, up to 65535 follows
        // marker 126 in two bytes, and anything larger follows marker 127 in eight bytes, most
        // significant first.
        if (data.length <= 125) {
            frame = new byte[data.length + 6];
            frame[pos++] = (byte)(0x80 | 1);
            frame[pos++] = (byte)(0x80 | data.length);
        } else if (data.length <= 65535) {
            frame = new byte[data.length + 8];
            frame[pos++] = (byte)(0x80 | 1);
            frame[pos++] = (byte)(0x80 | 0x7e);
            frame[pos++] = (byte)((data.length >> 8) & 0xff);
            frame[pos++] = (byte)((data.length) & 0xff);
        } else {
            frame = new byte[data.length + 14];
            frame[pos++] = (byte)(0x80 | 1);
            frame[pos++] = (byte)(0x80 | 0x7f);
            // An int length shifted this far always yields 0, so these top four bytes are zero.
            frame[pos++] = (byte)(((long) data.length >> 56) & 0xff);
            frame[pos++] = (byte)(((long) data.length >> 48) & 0xff);
            frame[pos++] = (byte)(((long) data.length >> 40) & 0xff);
            frame[pos++] = (byte)(((long) data.length >> 32) & 0xff);
            frame[pos++] = (byte)((data.length >> 24) & 0xff);
            frame[pos++] = (byte)((data.length >> 16) & 0xff);
            frame[pos++] = (byte)((data.length >> 8) & 0xff);
            frame[pos++] = (byte)((data.length) & 0xff);
        }
        // Each payload byte i is XORed with mask byte i mod 4, as RFC 6455 requires of frames that
        // a client sends.
        Random rand = new Random();
        byte[] mask = new byte[4];
        rand.nextBytes(mask);
        for (int i = 0; i < 4; i++) {
            frame[pos++] = mask[i];
        }
        for (int i = 0; i < data.length; i++) {
            frame[pos++] = (byte)(data[i] ^ mask[i % 4]);
        }
        return frame;
    }

    // Takes the first frame off pending and returns its payload, taken as unmasked, or null
    // while the frame is not yet whole.
    private byte[] decodeWSData() {
        // For example, pending starting 0x81 0x7E 0x01 0x00 reads a length of 256 from the two
        // extra bytes, uses header size 4, and returns null until 260 bytes are held.
        if (pending.length < 2) {
            return null;
        }
        int pos;
        long len = pending[1] & 0x7f;
        if (len == 126) {
            pos = 4;
        } else if (len == 127) {
            pos = 10;
        } else {
            pos = 2;
        }
        if (pending.length < pos) {
            return null;
        }
        if (pos > 2) {
            len = 0;
            for (int i = 2; i < pos; i++) {
                len = (len << 8) | (pending[i] & 0xff);
            }
        }
        if (pending.length - pos < len) {
            return null;
        }
        byte[] fd = Arrays.copyOfRange(pending, pos, pos + (int) len);
        pending = Arrays.copyOfRange(pending, pos + (int) len, pending.length);
        return fd;
    }

    /**
     * Called on the Listener thread, or on the thread that calls send or close. The methods may
     * throw; the Listener catches what its own calls throw.
     */
    public interface XCWebSocketListener {
        void onData(XCWebSocket socket, byte[] data) throws Exception;
        void onOpen(XCWebSocket socket) throws Exception;
        void onClose(XCWebSocket socket) throws Exception;
        void onError(XCWebSocket socket, Throwable e) throws Exception;
    }

    /**
     * Runs on the executor thread for the life of one connection. The run flag is read by that
     * loop and cleared by close from any thread, hence an AtomicBoolean.
     */
    private class Listener implements Runnable {

        private AtomicBoolean run = new AtomicBoolean(true);

        public void run() {
            try {
                if (protocol.equalsIgnoreCase("wss:")) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // Passing null managers selects the platform's default key and trust managers.
                    sc.init(null, null, null);
                    SSLSocketFactory sf = sc.getSocketFactory();
                    SSLSocket sslSocket = (SSLSocket) sf.createSocket(host, port);
                    // the socket factory checks the certificate chain but not the host name
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                        sslSocket.close();
                        throw new SSLPeerUnverifiedException("host name mismatch: " + host);
                    }
                    socket = sslSocket;
                } else {
                    socket = new Socket(host, port);
                }
                socket.setKeepAlive(true);
                startHandshake();
            } catch (Exception e){
                close();
                if (listener != null) {
                    try {
                        listener.onError(XCWebSocket.this, e);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                return;
            }
            // A close() while connecting found no socket to close; it is closed here.
            if (!run.get()) {
                close();
                return;
            }
            while (run.get()) {
                try {
                    if (is == null) {
                        is = socket.getInputStream();
                    }
                    // Each read fills at most 1024 bytes, and receiveData copies out what it
                    // keeps.
                    byte[] buf = new byte[1024];
                    int r = 0;
                    // receiveData reassembles frames that are split or merged across reads.
                    while ((r = is.read(buf)) != -1) {
                        try {
                            Log.d("XCAHost", socketID + " receive data " + Util.toHex(buf, 0, r));
                            // Exceptions from receiveData, including those thrown by listener
                            // callbacks, are dropped here, so the read loop keeps going.
                            receiveData(buf, r);
                        } catch (Exception ex) {

                        }
                    }
                    Log.d("XCAHost", socketID + " inputstream closed");
                    // read returned -1. If run is still set, the peer ended the stream, so this
                    // side closes and reports onClose once; after a local close nothing is
                    // reported.
                    if (run.get()) {
                        run.set(false);
                        try{
                            close();
                            if (listener != null) {
                                listener.onClose(XCWebSocket.this);
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                } catch (SocketTimeoutException e) {
                    if (run.get()) {
                        continue;
                    }
                    break;
                } catch (IOException e) {
                    // close shuts the stream under the blocking read, so a read error after a
                    // local close is expected and is not reported.
                    if (run.get()) {
                        if (listener != null) {
                            try {
                                listener.onError(XCWebSocket.this, e);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
