/*
 * Opens websockets for the page, sends on them and closes them. callHostFunc dispatches by
 * reflection to a declared method taking (String, int). open checks the url, gives the socket the
 * next numeric ID and starts it on the executor. A socket is added to mSocketMap only in onOpen,
 * so send and close with its ID fail until it has opened. Every event is answered to the
 * callbackID given at open. The page receives socketID on open, msg on data, an empty object on
 * close and error on failure.
 */
package com.zallelix.xcahost.module.websocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;

public class XCWebSocketHandler implements Module, XCWebSocket.XCWebSocketListener {

    /**
     * IDs count up from 0 as strings "0", "1" and so on, and are never reused by this handler.
     * Each init makes a new handler, which starts again at 0.
     */
    private int socket_id = 0;
    private static XCWebSocketHandler instance;
    private WeakReference<ModuleCallback> callback;

    /**
     * A cached pool creates threads as sockets need them and reuses idle ones.
     */
    private Executor executor;
    private Map<String, XCWebSocket> mSocketMap;

    private XCWebSocketHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        // sockets open and close on the executor threads while the page calls from its own
        this.mSocketMap = new ConcurrentHashMap<>();
        executor = Executors.newCachedThreadPool();
    }

    public static XCWebSocketHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCWebSocketHandler did not initialized yet");
        }
        return instance;
    }

    public static XCWebSocketHandler init(ModuleCallback callback) {
        instance = new XCWebSocketHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String funcName, String jsonString, int callbackID) throws Exception {
        // Only methods declared with (String, int) match. Here that is open, send and close; the
        // listener callbacks and getSocket have other signatures.
        Method m = getClass().getDeclaredMethod(funcName, String.class, int.class);
        m.invoke(this, jsonString, callbackID);
    }

    public void open(String jsonString, int callbackID) throws Exception {
        Log.d("XCAHost", "websocket open");
        JSONObject options = new JSONObject(new JSONTokener(jsonString));
        String url = options.optString("url");
        // optString returns "" for a missing key, so an absent url and an empty url both throw.
        if (url.length() == 0) {
            throw new IllegalArgumentException("url is empty");
        }
        XCWebSocket socket = new XCWebSocket(url);
        // Post-increment, so the first socket gets "0" and the counter moves to 1.
        socket.setSocketID(String.valueOf(socket_id++));
        socket.setCallbackID(callbackID);
        socket.setListener(this);
        socket.open(executor);
    }

    public void send(String jsonString, int callbackID) throws Exception {
        Log.d("XCAHost", "websocket send");
        JSONObject options = new JSONObject(new JSONTokener(jsonString));
        // With no msg key, null is passed to send.
        getSocket(options).send(options.optString("msg", null));
    }

    public void close(String jsonString, int callbackID) throws Exception {
        Log.d("XCAHost", "websocket close");
        XCWebSocket socket = getSocket(new JSONObject(new JSONTokener(jsonString)));
        socket.close();
        // onClose is called directly, so the map entry goes and the page gets its close reply at
        // once.
        onClose(socket);
    }

    private XCWebSocket getSocket(JSONObject options) {
        // A missing socketID reads as "", which matches no numeric ID, so NoSuchElementException
        // is thrown.
        String socketID = options.optString("socketID");
        XCWebSocket socket = mSocketMap.get(socketID);
        if (socket == null) {
            throw new NoSuchElementException("no websocket with id " + socketID);
        }
        return socket;
    }

    @Override
    public void onOpen(XCWebSocket socket) throws Exception {
        // The socket becomes reachable by ID only once it is open.
        mSocketMap.put(socket.getSocketID(), socket);
        JSONObject message = new JSONObject();
        message.put("socketID", socket.getSocketID());
        callback.get().callJsFunc(socket.getCallbackID(), message.toString());
    }

    @Override
    public void onData(XCWebSocket socket, byte[] data) throws Exception {
        JSONObject message = new JSONObject();
        // Incoming bytes are decoded as UTF-8 text.
        message.put("msg", new String(data, "UTF-8"));
        callback.get().callJsFunc(socket.getCallbackID(), message.toString());
    }

    @Override
    public void onClose(XCWebSocket socket) throws Exception {
        mSocketMap.remove(socket.getSocketID());
        // An empty object, "{}", signals the close.
        callback.get().callJsFunc(socket.getCallbackID(), new JSONObject().toString());
    }

    @Override
    public void onError(XCWebSocket socket, Throwable e) throws Exception {
        Log.d("XCAHost", "websocket " + socket.getSocketID() + " error", e);
        JSONObject message = new JSONObject();
        // Falls back to toString when the exception has no message, which gives at least its class
        // name.
        message.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        callback.get().callJsFunc(socket.getCallbackID(), message.toString());
    }
}
