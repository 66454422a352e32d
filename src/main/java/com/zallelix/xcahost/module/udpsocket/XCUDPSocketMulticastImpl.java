/*
 * Follows the same bind, send, receive and close flow as XCUDPSocketImpl but on a MulticastSocket.
 * The handler builds this class when the requested port is "1901". bind opens the socket on the
 * requested or an ephemeral port, names it by its local port and starts a daemon receive thread.
 * send sets isBinary, which decides how that thread encodes later packets for JS. Callbacks use
 * callbackID, which may change while the thread runs. close halts the loop before closing the
 * socket.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.util.Log;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Locale;

import org.json.JSONObject;

public class XCUDPSocketMulticastImpl implements XCUDPSocket {

    protected MulticastSocket socket = null;
    /**
     * Requested port, with 0 meaning ephemeral; from the handler it is 1901.
     */
    private int port;
    /**
     * Shared with the receive thread, which reads it for every incoming packet.
     */
    private int callbackID;
    private WeakReference<ModuleCallback> callback;
    /**
     * Decimal local port set by bind; null until then.
     */
    private String socketID;
    private UdpSocketMonitorRunnable udpSocketMonitor;
    private Thread udpSocketMonitorThread;
    /**
     * Written by send and read by the receive thread to choose between Util.toHex and the text
     * rules.
     */
    private boolean isBinary ;

    /**
     * A null port or "null" maps to 0; other text must parse as an integer or Integer.valueOf
     * throws. Without a callback the field stays null and all callback sites skip it.
     */
    public XCUDPSocketMulticastImpl(String port, int callbackID, ModuleCallback callback) {
        if(port == null || port.equalsIgnoreCase("null")) {
            this.port = 0;
        } else {
            this.port = Integer.valueOf(port);
        }
        if(this.port < 0) {
            throw new IllegalArgumentException("port " + port + " is negative or zero");
        }
        this.callbackID = callbackID;
        if(callback != null) {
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
        // A bound socket cannot be bound again. close() clears a leftover closed socket and stops
        // the old monitor first.
        if(this.socket != null && this.socket.isBound()) {
            throw new IOException("udp socket with port " + this.port + " is already bounded");
        }
        this.close();
        if(this.port > 0) {
            this.socket = new MulticastSocket(this.port);
        } else {
            this.socket = new MulticastSocket();
        }
        // The socket ID is the bound local port, e.g. "1901" for the port the handler uses.
        this.socketID = String.valueOf(this.socket.getLocalPort());
        this.socket.setReuseAddress(true);
        // Lets send reach broadcast addresses as well as unicast ones.
        this.socket.setBroadcast(true);

        udpSocketMonitor = new UdpSocketMonitorRunnable();
        udpSocketMonitorThread = new Thread(udpSocketMonitor, "UDP_Monitor@" + socketID);
        // A daemon thread, so it does not hold the JVM open; its name carries the socket ID.
        udpSocketMonitorThread.setDaemon(true);
        udpSocketMonitorThread.start();
        if(this.callback != null) {
            Log.d("XCAHost", "[XCUdp #]" +this.socketID+" ] bind");
            // Reports the ID to JS as {"socketID":"<port>"} under the current call ID.
            this.callback.get().callJsFunc(this.callbackID, String
                    .format(Locale.US, "{\"socketID\":\"%s\"}", this.socketID), "udpsocket");
        }
    }

    @Override
    public void send(String host, String port, String msg) throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException("udp socket with port " + port + " is already closed");
        }
        // The text goes out as UTF-8, and false here switches incoming packets to text decoding.
        byte[] data = msg.getBytes("UTF-8");
        isBinary = false;
        // The host is resolved by name or literal address; a non-numeric port throws
        // NumberFormatException.
        DatagramPacket dPacket = new DatagramPacket(data, data.length, InetAddress.getByName(host), Integer.valueOf(port));
        this.socket.send(dPacket);
        if (null != callback) {
            // Success is reported to JS with a null payload.
            callback.get().callJsFunc(this.callbackID, null, "udpsocket");
        }
    }

    @Override
    public void send(String host, String port, byte[] msg) throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException("udp socket with port " + port + " is already closed");
        }
        // Later incoming packets are all reported through Util.toHex.
        isBinary = true;
        DatagramPacket dPacket = new DatagramPacket(msg, msg.length, InetAddress.getByName(host), Integer.valueOf(port));
        this.socket.send(dPacket);
        if (null != callback) {
            callback.get().callJsFunc(this.callbackID, null, "udpsocket");
        }
    }

    @Override
    public void close() throws IOException {
        if(socket == null){
            return;
        }
        // Stopping the loop first means the exception that close causes in receive is swallowed
        // rather than printed.
        if(this.udpSocketMonitor != null) {
            this.udpSocketMonitor.stop();
            this.udpSocketMonitor = null;
        }
        if(this.udpSocketMonitorThread != null) {
            this.udpSocketMonitorThread = null;
        }
        // Calling again is harmless: a closed socket is only nulled.
        if(this.socket.isClosed()){
            this.socket = null;
            return;
        }
        this.socket.close();
        this.socket = null;
    }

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
        XCUDPSocketMulticastImpl other = (XCUDPSocketMulticastImpl) obj;
        return port == other.port;
    }

    /**
     * Receive loop for the monitor thread; it uses the outer socket, isBinary, callback and
     * callbackID.
     */
    private class UdpSocketMonitorRunnable implements Runnable {

        /**
         * Volatile, as stop() runs on the thread that calls close().
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            // Datagrams over 1024 bytes are truncated, and getLength() limits what is read from
            // this reused buffer.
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
                                // Each byte is masked to 0 to 255, e.g. 0x80 becomes 128.
                                resultBytes.put(buff[i]&0xFF);
                            }

                        } else {
                            // Only the received bytes are checked, so stale data from a longer
                            // earlier packet has no effect; invalid UTF-8 falls back to
                            // Util.toHex.
                            if(Util.validateUTF8(java.util.Arrays.copyOf(buff, dPacket.getLength()))) {
                                resultMsg = new String(buff, 0, dPacket.getLength(), "UTF-8");
                            } else {
                                resultMsg = Util.toHex(buff, 0, dPacket.getLength());
                            }
                        }
                    }

                    // The JSON sent to JS carries msg, the sender's address and its port as text.
                    if (callback != null && (resultMsg != null || resultBytes != null)) {
                        JSONObject resultJson = new JSONObject();
                        if(resultMsg != null) {
                            resultJson.put("msg", resultMsg);
                        } else {
                            if(resultBytes != null) {
                                resultJson.put("msg", resultBytes);
                            }
                        }
                        resultJson.put("address", dPacket.getAddress().getHostAddress());
                        resultJson.put("port", String.valueOf(dPacket.getPort()));
                        callback.get().callJsFunc(callbackID, resultJson.toString(), "udpsocket");
                    }

                } catch (IOException e) {
                    if(running) {
                        e.printStackTrace();
                    } // 手动调用close()会触发异常，socket关闭时不需要抛出异常
                } catch (Exception e) {
                    // Other errors are printed, and the loop keeps receiving.
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Clears the flag only; a pending receive ends when the socket is closed.
         */
        public void stop() {
            this.running = false;
        }
    }
}
