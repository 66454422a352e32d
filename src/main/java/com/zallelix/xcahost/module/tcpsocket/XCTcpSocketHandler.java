/*
 * Gives a web page TCP sockets as a host module: callHostFunc routes a function name to the
 * same-named method here, and each method parses a JSON options string. connect creates an
 * XCTcpSocket with a new numeric ID and registers this handler as its listener. The socket enters
 * the map only in onOpen and leaves it in onClose, so write and end find only open sockets. Each
 * socket event becomes a JSON message sent to the callback under the callbackID given at connect,
 * so a single page callback receives open, data, error, timeout and close for that socket.
 * Payloads travel as UTF-8 text, a hex string or an array of byte values, as the encoding option
 * chooses.
 */
package com.zallelix.xcahost.module.tcpsocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCTcpSocketHandler implements Module, XCTcpSocket.XCTcpSocketListener {

    /**
     * Incremented once per connect call that passes validation, so IDs run "0", "1", "2";
     * destroyAll does not reset it.
     */
    private int socket_id = 0;
    /**
     * Set by init(); each init replaces it with a new instance holding an empty map and a new
     * pool, and getInstance() throws before the first init.
     */
    private static XCTcpSocketHandler instance;
    /**
     * Held weakly so this handler does not keep the callback alive; each event handler
     * dereferences it with get().
     */
    private WeakReference<ModuleCallback> callback;

    private Executor executor;
    private Map<String, XCTcpSocket> mSocketMap;

    private XCTcpSocketHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        // sockets open and close on the executor threads while the page calls from its own
        this.mSocketMap = new ConcurrentHashMap<>();
        // Each connection's reader holds a pool thread for the connection's whole life, so the
        // thread count grows with the number of open sockets.
        executor = Executors.newCachedThreadPool();
    }

    public static XCTcpSocketHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCTcpSocketHandler did not initialized yet");
        }
        return instance;
    }

    public static XCTcpSocketHandler init(ModuleCallback callback) {
        instance = new XCTcpSocketHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String funcName, String jsonString, int callbackID) throws Exception {
        // Any declared method taking (String, int) can be named, which here means connect, write
        // and end. An unknown name throws NoSuchMethodException, and exceptions from the target
        // arrive wrapped in InvocationTargetException.
        Method m = getClass().getDeclaredMethod(funcName, String.class, int.class);
        m.invoke(this, jsonString, callbackID);
    }

    /**
     * Reads host, port, timeout (default 5000) and encoding (default "utf8"). It returns before
     * any connection exists, and the outcome reaches the page later as onOpen carrying the
     * socketID, or as onError or onTimeout.
     */
    public void connect(String jsonString, int callbackID) throws Exception {
        Log.d("XCAHost", "connect");
        JSONTokener jsonParser = new JSONTokener(jsonString);
        JSONObject options = new JSONObject(jsonParser);
        String host = null;
        if (options.has("host")) {
            host = options.getString("host");
        }
        int port = 0;
        if (options.has("port")) {
            port = options.getInt("port");
        }
        int timeout = 5000;
        if (options.has("timeout")) {
            timeout = options.getInt("timeout");
        }
        String encoding = "utf8";
        if (options.has("encoding")) {
            encoding = options.getString("encoding");
        }
        // A missing host and an empty host give the same error. The port must be above 0, and
        // values above 65535 pass here but fail on the reader thread and reach the page as
        // onError.
        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("host is empty");
        }
        if (port <= 0) {
            throw new IllegalArgumentException("port invalid");
        }
        // The ID is taken only after validation, so rejected calls use up no numbers.
        String socketID = String.valueOf(socket_id++);
        XCTcpSocket mSocket = new XCTcpSocket(host, port);
        mSocket.setCallbackID(callbackID);
        mSocket.setListener(this);
        mSocket.setSocketID(socketID);
        mSocket.setTimeout(timeout);
        // The encoding stored on the socket decides how onData formats received bytes; each write
        // call names its own.
        mSocket.setEncoding(encoding);
        mSocket.connect(executor);
    }


    public void write(String jsonString, int callbackID) throws Exception {
        Log.d("XCAHost", "write");
        JSONTokener jsonParser = new JSONTokener(jsonString);
        JSONObject options = new JSONObject(jsonParser);
        String socketID = null;
        if (options.has("socketID")) {
            socketID = options.getString("socketID");
        }
        String encoding  = "utf8";
        if (options.has("encoding")) {
            encoding = options.getString("encoding");
        }
        // An encoding other than utf8, hex or binary leaves msg null and is rejected below as "msg
        // is empty".
        Object msg = null;
        if (options.has("msg")) {
            if (encoding.equalsIgnoreCase("utf8")) {
                msg = options.getString("msg");
            } else if (encoding.equalsIgnoreCase("hex")) {
                msg = options.getString("msg");
            } else if (encoding.equalsIgnoreCase("binary")) {
                // binary accepts an array of numbers, or otherwise falls back to a string that is
                // sent as its UTF-8 bytes.
                JSONArray array = options.optJSONArray("msg");
                if (array == null) {
                    msg = options.optString("msg");
                } else {
                    msg = array;
                }
            }
        }
        if (socketID == null || socketID.length() == 0) {
            throw new IllegalArgumentException("socketID is empty");
        }
        if (msg == null) {
            throw new IllegalArgumentException("msg is empty");
        }
        // Sockets are in the map only between onOpen and onClose, so a write sent before the open
        // message arrives throws here.
        XCTcpSocket tcpSocket = mSocketMap.get(socketID);
        if (tcpSocket == null) {
            throw new NoSuchElementException("no tcpsocket with id " + socketID);
        }
        byte[] data = null;
        if (encoding.equalsIgnoreCase("utf8")) {
            data = ((String) msg).getBytes("UTF-8");
        } else if (encoding.equalsIgnoreCase("hex")) {
            data = Util.toByte((String) msg);
        } else if (encoding.equalsIgnoreCase("binary")) {
            if (msg instanceof JSONArray) {
                JSONArray array = (JSONArray) msg;
                data = new byte[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    // Each number is cast to byte, keeping its low 8 bits, so 255 and -1 both send
                    // 0xFF and 256 sends 0x00.
                    data[i] = (byte) array.getInt(i);
                }
            } else if (msg instanceof String) {
                data = ((String) msg).getBytes("UTF-8");
            }
        }
        // A write failure reaches the page through onError on this thread, under the callbackID
        // stored at connect rather than this call's.
        tcpSocket.write(data);
    }

    public void end(String jsonString, int callbackID) throws Exception {
        Log.d("XCAHost", "end");
        JSONTokener jsonParser = new JSONTokener(jsonString);
        JSONObject options = new JSONObject(jsonParser);
        String socketID = null;
        if (options.has("socketID")) {
            socketID = options.getString("socketID");
        }
        if (socketID == null || socketID.length() == 0) {
            throw new IllegalArgumentException("socketID is empty");
        }
        XCTcpSocket tcpSocket = mSocketMap.get(socketID);
        if (tcpSocket == null) {
            throw new NoSuchElementException("no tcpsocket with id " + socketID);
        }
        // The onClose message, and removal from the map, come from the socket's reader thread once
        // it stops.
        tcpSocket.end();
    }

    public void destroyAll() {
        Log.d("XCAHost", "destroy all binded tcp socket");
        // ConcurrentHashMap iteration lets onClose remove entries while this loop runs.
        for (XCTcpSocket tcpSocket : mSocketMap.values()) {
            if (tcpSocket != null) {
                tcpSocket.end();
            }
        }
        mSocketMap.clear();
    }

    @Override
    public void onOpen(XCTcpSocket socket) throws Exception {
        int callbackID = socket.getCallbackID();
        String socketID = socket.getSocketID();
        Log.d("XCAHost", "socket open: socketID " + socketID + " to callbackID " + callbackID);
        // Registered on the executor thread; from here on, write and end can find this ID.
        mSocketMap.put(socketID, socket);
        JSONObject message = new JSONObject();
        message.put("socketID", socketID);
        // The page receives {"socketID":"0"} and must pass that ID to write and end.
        callback.get().callJsFunc(callbackID, message.toString());
    }

    @Override
    public void onData(XCTcpSocket socket, byte[] bytes) throws Exception {
        int callbackID = socket.getCallbackID();
        String encoding = socket.getEncoding();
        JSONObject message = new JSONObject();
        if (encoding.equalsIgnoreCase("utf8")) {
            String msg = new String(bytes, "UTF-8");
            Log.d("XCAHost", "get data:" + msg + " to callbackID " + callbackID);
            message.put("msg", msg);
        } else if (encoding.equalsIgnoreCase("hex")) {
            String msg =  Util.toHex(bytes);
            Log.d("XCAHost", "get data:" + msg + " to callbackID " + callbackID);
            message.put("msg", msg);
        } else if (encoding.equalsIgnoreCase("binary")) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < bytes.length; i++) {
                // Masking gives unsigned values 0 to 255, so a received byte -1 appears as 255. An
                // encoding matching none of these branches sends an object without "msg".
                array.put(i, bytes[i] & 0xFF);
            }
            message.put("msg", array);
        }
        callback.get().callJsFunc(callbackID, message.toString());
    }

    @Override
    public void onError(XCTcpSocket socket, Throwable throwable) throws Exception {
        int callbackID = socket.getCallbackID();
        Log.d("XCAHost", "get error " + socket.getSocketID() + " : to callbackID " + callbackID, throwable);
        JSONObject message = new JSONObject();
        // Only the exception's message is passed on, under the key "error".
        message.put("error", throwable.getMessage());
        callback.get().callJsFunc(callbackID, message.toString());
    }

    @Override
    public void onClose(XCTcpSocket socket) throws Exception {
        String socketID = socket.getSocketID();
        // Removed before the page is told, so a later write or end with this ID throws
        // NoSuchElementException.
        mSocketMap.remove(socketID);
        int callbackID = socket.getCallbackID();
        Log.d("XCAHost", "socket " + socketID + " close: to callbackID " + callbackID);
        JSONObject message = new JSONObject();
        // The close message is an empty object; the page tells it apart from the other events by
        // the absence of keys.
        callback.get().callJsFunc(callbackID, message.toString());
    }

    @Override
    public void onTimeout(XCTcpSocket socket) throws Exception {
        int callbackID = socket.getCallbackID();
        Log.d("XCAHost", "get timeout " + socket.getSocketID() + " : to callbackID " + callbackID);
        JSONObject message = new JSONObject();
        // Sent as the string "true", both for a connect timeout and for each idle read period.
        message.put("timeout", "true");
        callback.get().callJsFunc(callbackID, message.toString());
    }

}
