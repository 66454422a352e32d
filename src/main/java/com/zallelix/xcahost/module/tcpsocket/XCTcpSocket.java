/*
 * Wraps one client TCP connection whose connect and reads run on an executor thread, with every
 * event reported to a single listener. connect() creates the socket and hands a Listener runnable
 * to the executor. That runnable connects within the timeout, reports onOpen, then reads chunks
 * and passes copies to onData until the stream ends, the run flag is cleared or an error occurs,
 * after which it closes the streams and reports onClose. write() and end() run on the caller's
 * thread and share the socket, the stream fields and the run flag with the reader. Every listener
 * call is wrapped so that its exceptions are printed or ignored rather than thrown on.
 */
package com.zallelix.xcahost.module.tcpsocket;

import android.util.Log;

import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class XCTcpSocket {
    private Socket socket;
    /**
     * Milliseconds, used both as the connect timeout and as the read timeout, so an idle open
     * connection reports onTimeout once per period.
     */
    private int timeout = 5000;
    private String host;
    private int port;
    private int callbackID;
    /**
     * Only stored and returned for the listener; this class sends and receives raw bytes.
     */
    private String encoding = "utf8";
    private String socketID;

    private XCTcpSocketListener listener;
    private Listener socketListener;

    /**
     * Fetched lazily from the socket and set back to null by close(), so a later connection gets
     * fresh streams.
     */
    private InputStream is;
    private OutputStream os;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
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

    public XCTcpSocketListener getListener() {
        return listener;
    }

    public void setListener(XCTcpSocketListener mListener) {
        this.listener = mListener;
    }

    public XCTcpSocket(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A call while a socket exists is ignored, so an instance holds one connection at a time. The
     * socket is created unconnected and connects on the executor thread, so this returns at once
     * and success arrives as onOpen.
     */
    public void connect(Executor executor) {
        if (socket != null) return;
        socket = new Socket();
        socketListener = new Listener();
        executor.execute(socketListener);
    }

    /**
     * Does nothing without data or before connect()/after close(). The write blocks the calling
     * thread, and an IOException is passed to onError without closing the socket.
     */
    public void write(byte[] data) {
        if (data == null || socket == null) {
            return;
        }
        try {
            if (os == null) {
                // getOutputStream throws if the socket is not yet connected, for example when
                // write() comes between connect() and onOpen, and that lands in the catch as
                // onError.
                os = socket.getOutputStream();
            }
            os.write(data);
        } catch (IOException e) {
            if (listener != null) {
                try {
                    listener.onError(this, e);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    public void end() {
        // With no socket there is no reader thread to report the close, so onClose is sent from
        // here.
        if (socket == null) {
            close();
            if (listener != null) {
                try {
                    listener.onClose(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Clearing the flag before closing lets the reader treat the exception from its blocked
        // read as a requested stop: it skips onError, breaks out, and runs its own close() and
        // onClose.
        if (socket != null && socketListener != null) {
            socketListener.run.set(false);
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        close();
    }

    /**
     * Copies only the first length bytes because the read buffer is reused by the next read; a
     * 3-byte read into the 10240-byte buffer gives the listener a 3-byte array. Exceptions from
     * onData propagate to the read loop, which drops them.
     */
    private void receiveData(byte[] data, int length) throws Exception {
        final byte[] buffer = new byte[length];
        System.arraycopy(data, 0, buffer, 0, length);
        if (listener != null) {
            listener.onData(this, buffer);
        }
    }

    /**
     * close inputstream, outputstream and socket
     */
    private void close() {
        // Closing a stream obtained from a Socket also closes that socket.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
        }
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            os = null;
        }
        // Dropping the socket reference lets connect() start a new connection on this same
        // instance.
        socketListener = null;
        socket = null;
    }

    private class Listener implements Runnable {

        /**
         * Shared by the reader and end(); false until the connection opens, and cleared by end()
         * to mark the coming close as requested.
         */
        private AtomicBoolean run = new AtomicBoolean(false);

        @Override
        public void run() {

            try {
                // Set before connecting so it governs every later read on this socket.
                socket.setSoTimeout(timeout);
                InetSocketAddress socketAddress = new InetSocketAddress(host, port);
                socket.connect(socketAddress, timeout);
            } catch (SocketTimeoutException e) {
                if (listener != null) {
                    try {
                        listener.onTimeout(XCTcpSocket.this);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                socket = null;
                return;
            } catch (Exception e) {
                if (listener != null) {
                    try {
                        listener.onError(XCTcpSocket.this, e);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                socket = null;
                return;
            }
            if (listener != null) {
                try {
                    listener.onOpen(XCTcpSocket.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Raised only once the connection is open, so the read loop starts.
            run.set(true);
            readLoop:
            while (run.get()) {
                try {
                    if (is == null) {
                        is = socket.getInputStream();
                    }
                    // TCP keeps no message boundaries, so one read may carry part of a sent
                    // message or several of them.
                    byte[] buffer = new byte[1024 * 10];
                    int readCount;
                    while (true) {
                        readCount = is.read(buffer);
                        // -1 means the peer closed its side; this leaves both loops and goes to
                        // the close path.
                        if (readCount == -1) {
                            Log.d("XCAHost", "[XCTcp #" + socketID + "] inputstream closed");
                            break readLoop;
                        }
                        // failures while delivering data are ignored, reading goes on
                        try {
                            Log.d("XCAHost", "[XCTcp #" + socketID + "] receive data " + Util.toHex(buffer, 0, readCount));
                            receiveData(buffer, readCount);
                        } catch (Exception e) {
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // a read timeout is reported, then reading resumes
                    if (!run.get()) {
                        // When end() cleared the flag during the wait, the timeout ends reading
                        // instead of being reported.
                        break;
                    }
                    if (listener != null) {
                        try {
                            listener.onTimeout(XCTcpSocket.this);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // A closed or reset socket lands here; it is reported only while the flag is
                    // still set, and reading stops either way.
                    if (run.get() && listener != null) {
                        try {
                            listener.onError(XCTcpSocket.this, e);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    break;
                }
            }
            // Reached after end of stream, end() or a read error, so onClose follows any onError
            // from the loop.
            run.set(false);
            try {
                close();
                if (listener != null)
                    listener.onClose(XCTcpSocket.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface XCTcpSocketListener {
        void onOpen(XCTcpSocket socket) throws Exception;

        void onData(XCTcpSocket socket, byte[] bytes) throws Exception;

        void onError(XCTcpSocket socket, Throwable throwable) throws Exception;

        void onClose(XCTcpSocket socket) throws Exception;

        void onTimeout(XCTcpSocket socket) throws Exception;
    }
}
