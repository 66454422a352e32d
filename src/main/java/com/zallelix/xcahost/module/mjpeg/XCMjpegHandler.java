/*
 * Lets script code pull single JPEG frames from HTTP MJPEG streams and tracks the open stream
 * clients by string id, as a single shared module. callHostFunc dispatches by name to buildSocket,
 * getMjpegFile or close. Each XCMjpegSocket is stored in mSocketMap under an id from
 * clientIdCounter and calls back into onGetFileReady, onGetFileError, mjpegSocketStopped and
 * executeRunnable. getMjpegFile reuses a registered client when given a known clientID; otherwise
 * it creates one and returns the new id along with the file path. destroyAll closes and forgets
 * every client.
 */
package com.zallelix.xcahost.module.mjpeg;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCMjpegHandler implements Module {

    private static XCMjpegHandler instance;
    private Map<String, XCMjpegSocket> mSocketMap;

    /**
     * Incremented before use, so the first id is "1"; a new init starts counting again.
     */
    private int clientIdCounter = 0;
    private WeakReference<ModuleCallback> callback;

    /**
     * A cached pool that runs the stream readers and the file writers of all sockets.
     */
    private Executor executor;

    private XCMjpegHandler(ModuleCallback callback){
        this.callback = new WeakReference<ModuleCallback>(callback);
        this.mSocketMap = new ConcurrentHashMap<>();
        executor = Executors.newCachedThreadPool();
    }

    /**
     * An uninitialised lookup here throws the checked IllegalAccessException rather than a
     * NullPointerException.
     */
    public static XCMjpegHandler getInstance() throws IllegalAccessException {
        if (instance == null){
            throw new IllegalAccessException("XCMjpegHandler did not initialized yet");
        }
        return instance;
    }

    public static XCMjpegHandler init(ModuleCallback callback){
        instance = new XCMjpegHandler(callback);
        return instance;
    }

    public void callHostFunc(Activity activity, String func, String reqStr, int id) throws Exception {
        Method method = getClass().getDeclaredMethod(func, Activity.class, String.class, Integer.TYPE);
        method.invoke(this, activity, reqStr, id);
    }

    public void buildSocket(Activity activity, String reqStr, int id) throws Exception {
        Log.d("XCAHost", "buildSocket");
        JSONTokener jsonTokener = new JSONTokener(reqStr);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        // Missing keys become null. A null or empty url makes the XCMjpegSocket constructor throw
        // IllegalArgumentException, and user and password take effect only when both are given.
        String url = jsonObject.has("url") ? jsonObject.getString("url") : null;
        String user = jsonObject.has("user") ? jsonObject.getString("user") : null;
        String pwd = jsonObject.has("password") ? jsonObject.getString("password") : null;
        // This only registers the client; no connection opens until the first getMjpegFile.
        String clientID = buildSocket(url, user, pwd);
        JSONObject jResult = new JSONObject();
        jResult.put("clientID", clientID);
        callback.get().callJsFunc(id, jResult.toString());
    }

    public void getMjpegFile(Activity activity, String reqStr, int id) throws Exception {
        Log.d("XCAHost", "getMjpegFile");
        JSONTokener jsonTokener = new JSONTokener(reqStr);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        String clientID = jsonObject.has("clientID") ? jsonObject.getString("clientID") : null;
        String url = jsonObject.has("url") ? jsonObject.getString("url") : null;
        String user = jsonObject.has("user") ? jsonObject.getString("user") : null;
        String pwd = jsonObject.has("password") ? jsonObject.getString("password") : null;
        // Each call creates a fresh temp file in the app cache directory, even if the frame fetch
        // later fails; its path is what the caller receives.
        File cache = File.createTempFile("XCAHost_" + System.currentTimeMillis(), null, activity.getCacheDir());

        // An unknown or already stopped clientID falls back to a new client. The true flag makes
        // the reply include the new id so the caller can reuse it.
        if (clientID != null && mSocketMap.get(clientID) != null){
            XCMjpegSocket socket = mSocketMap.get(clientID);
            socket.getJpegFile(cache, id, false);
        } else {
            clientID = buildSocket(url, user, pwd);
            XCMjpegSocket socket = mSocketMap.get(clientID);
            socket.getJpegFile(cache, id, true);
        }
    }

    public void close(Activity activity, String reqStr, int id) throws Exception {
        Log.d("XCAHost", "close");
        JSONTokener jsonTokener = new JSONTokener(reqStr);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        String clientID = jsonObject.has("clientID") ? jsonObject.getString("clientID") : null;
        // close sends no reply, and nothing happens when clientID is absent.
        if (clientID != null){
            XCMjpegSocket socket = mSocketMap.get(clientID);
            if (socket != null) {
                socket.close();
            }
            mSocketMap.remove(clientID);
        }
    }

    /**
     * clientID is non-null only for a client created by this request, telling the caller which id
     * to reuse.
     */
    public void onGetFileReady(String location, String clientID, int id){
        try {
            JSONObject jResult = new JSONObject();
            if (clientID != null) {
                jResult.put("clientID", clientID);
            }
            jResult.put("file", location);
            callback.get().callJsFunc(id, jResult.toString());
        } catch (JSONException ignored) {
        }
    }

    public void onGetFileError(Exception err, int id){
        try {
            JSONObject jResult = new JSONObject();
            jResult.put("error", err.getMessage());
            callback.get().callJsFunc(id, jResult.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Constructing the socket first means a rejected url throws before the counter advances, so no
     * id is consumed.
     */
    private String buildSocket(String url, String user, String pwd){
        XCMjpegSocket socket = new XCMjpegSocket(url, user, pwd, this);
        String clientID = String.valueOf(++clientIdCounter);
        socket.setClientID(clientID);
        mSocketMap.put(clientID, socket);

        return clientID;
    }

    public void destroyAll(){
        Log.d("XCAHost", "destroy all binded mjpeg socket");
        // Iterating the ConcurrentHashMap's live values view tolerates removals made by reader
        // threads through mjpegSocketStopped during the loop.
        Collection<XCMjpegSocket> sockets = mSocketMap.values();
        for (XCMjpegSocket socket : sockets) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        mSocketMap.clear();
    }

    /**
     * Called from a socket's reader thread when its stream ends, so a later getMjpegFile with that
     * id falls back to a new client.
     */
    public void mjpegSocketStopped(String clientID){
        mSocketMap.remove(clientID);
    }

    public void executeRunnable(Runnable runnable){
        executor.execute(runnable);
    }
}
