/*
 * Wraps a DatagramSocket for the JS bridge. bind opens it on the requested port, or on a
 * system-chosen port when none is given, and uses the local port as the socket ID. It also starts
 * a daemon thread that reports each incoming datagram to JS. send transmits UTF-8 text or raw
 * bytes and records which kind it sent in isBinary, which the receive thread reads to choose how
 * to encode packets. All results go out under callbackID, which setCallbackID may change while the
 * thread runs.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.util.Log;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONObject;

public class XCUDPSocketImpl implements XCUDPSocket {
    
    protected DatagramSocket socket = null;
    /**
     * The requested port; 0 means the system picks one at bind time.
     */
    private int port;
    /**
     * Read by the receive thread for every packet, so incoming data is reported under the latest
     * call ID.
     */
    private int callbackID;
    private WeakReference<ModuleCallback> callback;
    /**
     * Set by bind to the actual local port in decimal; null before the first bind.
     */
    private String socketID;
    private UdpSocketMonitorRunnable udpSocketMonitor;
    private Thread udpSocketMonitorThread;
    /**
     * Set by the last send and read by the receive thread: true sends every packet through
     * Util.toHex, false applies the "ID:" and UTF-8 rules.
     */
    private boolean isBinary ;

    /**
     * A null port, or "null" in any case, means port 0. Other text goes through Integer.valueOf,
     * so non-numeric input throws NumberFormatException. A null callback leaves the field null,
     * and every callback site checks for that.
     */
    public XCUDPSocketImpl(String port, int callbackID, ModuleCallback callback) {
        if (port == null || port.equalsIgnoreCase("null")) {
            this.port = 0;
        } else {
            this.port = Integer.valueOf(port);
        }
        if (this.port < 0) {
            throw new IllegalArgumentException("port " + port + " is negative or zero");
        }
        this.callbackID = callbackID;
        if (callback != null) {
            this.callback = new WeakReference<ModuleCallback>(callback);
        }
    }

    @Override
    public void setCallbackID(int callbackID) {
        this.callbackID = callbackID;
    }

    @Override
    public String getSocketID() {
        return this.socketID;
    }

    @Override
    public void bind() throws IOException {
        // A socket that is still bound is refused. close() then drops a leftover closed socket and
        // stops any old monitor before the new socket is made.
        if (this.socket != null && this.socket.isBound()) {
            throw new IOException("udp socket with port " + this.port + " is already bounded");
        }
        this.close();
        if (this.port > 0) {
            this.socket = new DatagramSocket(this.port);
        } else {
            this.socket = new DatagramSocket();
        }
        // The ID is the real port, so a system-chosen 50321 gives "50321" even when port 0 was
        // requested.
        this.socketID = String.valueOf(this.socket.getLocalPort());
        this.socket.setReuseAddress(true);
        // Broadcast is enabled so send can address broadcast destinations.
        this.socket.setBroadcast(true);

        udpSocketMonitor = new UdpSocketMonitorRunnable();
        udpSocketMonitorThread = new Thread(udpSocketMonitor, "UDP_Monitor@" + socketID);
        // A daemon thread, so the receive loop does not keep the JVM alive; its name ends with the
        // socket ID.
        udpSocketMonitorThread.setDaemon(true);
        udpSocketMonitorThread.start();
        if (this.callback != null) {
            Log.d("XCAHost", "[XCUdp #" + this.socketID + "] bind");
            // Tells JS the new ID, e.g. {"socketID":"50321"}.
            this.callback.get().callJsFunc(this.callbackID, String
                    .format(Locale.US, "{\"socketID\":\"%s\"}", this.socketID), "udpsocket");
        }

    }

    @Override
    public void send(String host, String port, String msg) throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException("udp socket with port " + port + " is already closed");
        }
        // Clearing isBinary makes the receive thread decode later packets as text where it can.
        byte[] data = msg.getBytes("UTF-8");
        isBinary = false;
        // InetAddress.getByName accepts a host name or a literal address; the port text must parse
        // as an integer.
        DatagramPacket dPacket = new DatagramPacket(data, data.length, InetAddress.getByName(host), Integer.valueOf(port));
        this.socket.send(dPacket);
        if (null != callback) {
            // A successful send is acknowledged with a null payload.
            callback.get().callJsFunc(this.callbackID, null, "udpsocket");
        }
    }

    @Override
    public void send(String host, String port, byte[] msg) throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException("udp socket with port " + port + " is already closed");
        }
        // From now on the receive thread passes each packet to Util.toHex.
        isBinary = true;
        DatagramPacket dPacket = new DatagramPacket(msg, msg.length, InetAddress.getByName(host), Integer.valueOf(port));
        this.socket.send(dPacket);
        if (null != callback) {
            callback.get().callJsFunc(this.callbackID, null, "udpsocket");
        }
    }

    @Override
    public void close() throws IOException {
        if (socket == null) {
            return;
        }
        // The flag is cleared before the socket closes. The exception that closing raises in the
        // blocked receive is then seen with running false and is not printed.
        if (this.udpSocketMonitor != null) {
            this.udpSocketMonitor.stop();
            this.udpSocketMonitor = null;
        }
        if (this.udpSocketMonitorThread != null) {
            // The thread is not joined; it ends once receive fails and the loop sees the cleared
            // flag.
            this.udpSocketMonitorThread = null;
        }
        // Repeated calls are harmless: a missing socket returns early, and a closed one is just
        // dropped.
        if (this.socket.isClosed()) {
            this.socket = null;
            return;
        }
        this.socket.close();
        this.socket = null;
    }

    /**
     * Hash and equality use only the requested port, so two sockets both created with port 0 are
     * equal even after binding different local ports.
     */
    @Override
    public int hashCode() {
        return 31 + this.port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        XCUDPSocketImpl other = (XCUDPSocketImpl) obj;
        return port == other.port;
    }

    /**
     * Runs on the monitor thread and reads the outer socket, isBinary, callback and callbackID, so
     * changes to these apply to the next packet.
     */
    private class UdpSocketMonitorRunnable implements Runnable {

        /**
         * Volatile, as stop() runs on the thread that calls close().
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            // The buffer is reused for every packet. A longer datagram is cut to 1024 bytes, and
            // only the first getLength() bytes count.
            byte[] buff = new byte[1024];// 接收缓冲区 1024 字节
            while (running) {
                DatagramPacket dPacket = new DatagramPacket(buff, buff.length);
                try {
                    socket.receive(dPacket);
                    String resultMsg = null;
                    org.json.JSONArray resultBytes = null;
                    if(isBinary) {
                        resultMsg = Util.toHex(buff, 0, dPacket.getLength());
                    } else {
                        if (dPacket.getLength() == 11 && buff[0] == 'I' && buff[1] == 'D' && buff[2] == ':') {
                            // 11字节的 "ID:" 数据包以byte数组传给js
                            resultBytes = new org.json.JSONArray();
                            for (int i = 0; i < 11; i++) {
                                // Masking gives values 0 to 255, e.g. byte -1 becomes 255.
                                resultBytes.put(buff[i]&0xFF);
                            }

                        } else {
                            // copyOf trims to the received length, so leftover bytes from an
                            // earlier, longer packet are not checked. Text that fails the check
                            // goes through Util.toHex.
                            if(Util.validateUTF8(java.util.Arrays.copyOf(buff, dPacket.getLength()))) {
                                resultMsg = new String(buff, 0, dPacket.getLength(), "UTF-8");
                            } else {
                                resultMsg = Util.toHex(buff, 0, dPacket.getLength());
                            }
                        }
                    }

                    if (callback != null && (resultMsg != null || resultBytes != null)) {
                        JSONObject resultJson = new JSONObject();
                        if(resultMsg != null) {
                            resultJson.put("msg", resultMsg);
                        } else {
                            if(resultBytes != null) {
                                resultJson.put("msg", resultBytes);
                            }
                        }
                        // The reply holds msg, the sender's address, and its port as a string,
                        // e.g. "port":"1901".
                        resultJson.put("address", dPacket.getAddress().getHostAddress());
                        resultJson.put("port", String.valueOf(dPacket.getPort()));
                        callback.get().callJsFunc(callbackID, resultJson.toString(), "udpsocket");
                    }

                } catch (IOException e) {
                    if (running) {
                        e.printStackTrace();
                    } // 手动调用close()会触发异常，socket关闭时不需要抛出异常
                } catch (Exception e) {
                    // Any other failure, such as a JSON error, is printed and the loop waits for
                    // the next packet.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only clears the flag; a receive already blocked keeps waiting until the socket is
         * closed.
         */
        public void stop() {
            this.running = false;
        }
    }
}
