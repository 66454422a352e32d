/*
 * Routes UDP socket requests from JavaScript to bind, send and close. Each request arrives as a
 * JSON string with a call ID. Every bound socket is kept in a map under its socket ID, which is
 * its local port as text. When no socket ID is named, a new socket is created: the multicast class
 * for port "1901" and the plain class otherwise. Results return through the weakly held
 * ModuleCallback under the same call ID. init must run before getInstance.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCUDPSocketHandler implements Module {

    /**
     * Entries are added only after bind succeeds and are removed by close or destroyAll.
     */
    private Map<String, XCUDPSocket> mSocketMap;
    /**
     * Held weakly, so get() may yield null once the callback is collected; that value is passed to
     * new sockets, which skip callbacks when given null.
     */
    private WeakReference<ModuleCallback> callback;
    private static XCUDPSocketHandler instance;

    private XCUDPSocketHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        mSocketMap = new HashMap<>();

    }

    /**
     * Returns the instance from the latest init call; before any init it throws instead of
     * creating one.
     */
    public static XCUDPSocketHandler getInstance() throws IllegalAccessException {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalAccessException("XCUDPSocketHandler has not been initialized.");
        }
    }

    /**
     * Each call replaces the shared instance with one that has an empty map; sockets of the
     * previous instance are not closed here.
     */
    public static XCUDPSocketHandler init(ModuleCallback callback) {
        instance = new XCUDPSocketHandler(callback);

        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String functionName, String jsonString, int callID) throws Exception {
        // Only methods declared here with a (String, int) signature match, so the public bind,
        // send and close can be called by name, while the private four-argument bind and
        // destroyAll cannot. A failure inside the invoked method arrives wrapped in
        // InvocationTargetException.
        Method method = getClass().getDeclaredMethod(functionName, String.class, int.class);
        method.invoke(this, jsonString, callID);
    }

    public void bind(String jsonString, int callID) throws Exception {
        Log.d("XCAHost", "XCUDPSocketHandler.bind()");
        JSONTokener tokener = new JSONTokener(jsonString);
        JSONObject jsonObject = new JSONObject(tokener);
        String port = null;

        // optString returns the port as text, so a numeric 1901 becomes "1901", which selects the
        // multicast socket below.
        if(jsonObject.has("port")) {
            port = jsonObject.optString("port");
            if (port == null) {
                int portInt = jsonObject.getInt("port");
                if (portInt >= 0) {
                    port = String.valueOf(portInt);
                }
            }
        }
        bind(
                jsonObject.has("type") ? jsonObject.getString("type") : null,
                port,
                jsonObject.has("socketID") ? jsonObject.getString("socketID") : null,
                callID);

    }

    /**
     * A mapped socket is switched to the new call ID before it rebinds; otherwise a socket is
     * built and stored. Only the port decides the class; type takes no part.
     */
    private XCUDPSocket bind(String type, String port, String socketID, int callID) throws IOException {
        // 找到socket，如果没有创建新的socket
        XCUDPSocket target;
        if (socketID != null && mSocketMap.containsKey(socketID)) {
            target = mSocketMap.get(socketID);
            target.setCallbackID(callID);
            target.bind();
        } else {
            //创建udp socket
            if (port != null && port.equals("1901")) {
                target = new XCUDPSocketMulticastImpl(port, callID, callback.get());
            } else {
                target = new XCUDPSocketImpl(port, callID, callback.get());
            }
            // bind must run before put, because getSocketID stays null until binding records the
            // local port.
            target.bind();
            mSocketMap.put(target.getSocketID(), target);
        }
        return target;
    }

    public void send(String jsonString, int callID) throws Exception {
        Log.d("XCAHost", "XCUDPSocketHandler.send()");
        JSONTokener tokener = new JSONTokener(jsonString);
        JSONObject jsonObject = new JSONObject(tokener);
        String port;
        String host = jsonObject.getString("host");
        port = jsonObject.optString("port");
        if (port == null) {
            int portInt = jsonObject.getInt("port");
            if (portInt >= 0) {
                port = String.valueOf(portInt);
            }
        }

        String stringMsg = null;
        byte[] binaryMsg = null;
        // A "msg" array is read as bytes, each number cast to byte, so 255 becomes -1 and 256
        // becomes 0. A non-array value makes getJSONArray throw, and "msg" is then read as a
        // string.
        try {
            // msg 可以是byte数组，否则按字符串读取
            JSONArray jsonArray = jsonObject.getJSONArray("msg");
            binaryMsg = new byte[jsonArray.length()];
            for(int i = 0; i< jsonArray.length(); i++){
                binaryMsg[i] = (byte) jsonArray.getInt(i);
            }

        } catch (JSONException e) {
            stringMsg = jsonObject.getString("msg");
        }

        //确认type
        String type = jsonObject.has("type") ? jsonObject.getString("type") : null;
        //确认socketID
        String socketID = jsonObject.has("socketID") ? jsonObject.getString("socketID") : null;

        // 使用socket发送数据
        if (socketID != null) { // 确认现有socket
            XCUDPSocket target = mSocketMap.get(socketID);
            if (stringMsg != null) {
                target.send(host, port, stringMsg);
            } else if (binaryMsg != null) {
                target.send(host, port, binaryMsg);
            }
        } else { //无socket，先创建，再根据类型选择用哪个方法发送
            // The new socket gets a null port, so it is always the plain class on an ephemeral
            // port. This call ID then sees three callbacks: bind's {"socketID"}, the send's null,
            // and the reply below.
            XCUDPSocket target = bind(type, null, null, callID);
            if (stringMsg != null) {
                target.send(host, port, stringMsg);
            } else if (binaryMsg != null) {
                target.send(host, port, binaryMsg);
            }
            socketID = target.getSocketID();
        }

        // 回调JS函数
        JSONObject resultJson = new JSONObject();
        resultJson.put("socketID", socketID);
        callback.get().callJsFunc(callID, resultJson.toString(), "udpsocket");
    }

    public void close(String jsonString, int callID) throws Exception {
        Log.d("XCAHost", "XCUDPSocketHandler.close()");
        JSONTokener tokener = new JSONTokener(jsonString);
        JSONObject jsonObject = new JSONObject(tokener);
        String socketID = jsonObject.has("socketID") ? jsonObject.getString("socketID") : null;
        // With no socketID nothing happens; otherwise the socket is closed first and then removed
        // from the map.
        if (socketID != null) {
            XCUDPSocket target = mSocketMap.get(socketID);
            target.close();
            mSocketMap.remove(socketID);
        }

    }

    public void destroyAll() {
        Log.d("XCAHost", "Destroy all bound UDP sockets.");
        for(XCUDPSocket socket: mSocketMap.values()) {
            if(socket != null) {
                // An IOException from one socket is ignored so the others still close, and the map
                // is cleared afterwards.
                try {
                    socket.close();
                } catch(java.io.IOException e) {
                    // ignore
                }
            }
        }
        mSocketMap.clear();
    }

}
