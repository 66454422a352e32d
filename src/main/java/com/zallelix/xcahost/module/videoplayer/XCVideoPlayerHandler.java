/*
 * Bridges calls from script to native video players and sends each player event back as a JSON
 * string through the module callback. callHostFunc finds a method of this class by name and calls
 * it with the activity, a JSON string and a callback ID. createPlayer builds a player and starts
 * its init. The player joins the shared players list, with a new ID, only when it reports success
 * through onInit, and it is removed from that list only in onClose. The play and close requests
 * parse playerID, look the player up in that list and forward the call. init must run before
 * getInstance, which throws until then.
 */
package com.zallelix.xcahost.module.videoplayer;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements both Module for incoming host calls and XCVideoPlayer.Listener, so the one instance
 * that handles requests is also passed to each player in createPlayer as its event listener.
 */
public class XCVideoPlayerHandler implements Module, XCVideoPlayer.Listener {
    private static XCVideoPlayerHandler instance;
    /**
     * Static, but only the constructor assigns it, and init runs the constructor at most once.
     * Every lookup, add and remove synchronizes on this list object itself.
     */
    private static List<XCVideoPlayer> players;
    /**
     * Held weakly, so this handler alone does not keep the callback alive, and get() returns null
     * once it has been collected.
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * Starts at 1 and is only ever incremented. A request without playerID therefore looks up ID
     * 0, which onInit never assigns.
     */
    private int nextPlayerID = 1;

    private XCVideoPlayerHandler(ModuleCallback callback) {
        this.callback = new WeakReference<ModuleCallback>(callback);
        players = new ArrayList<XCVideoPlayer>(0);
    }

    public static XCVideoPlayerHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCVideoPlayerHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * Lazy singleton: only the first call's callback is kept, and later calls return the existing
     * instance and ignore their argument.
     */
    public static XCVideoPlayerHandler init(ModuleCallback callback) {
        if (instance == null) {
            instance = new XCVideoPlayerHandler(callback);
        }
        return instance;
    }

    public ModuleCallback getCallback() {
        return callback.get();
    }

    /**
     * methodName must name a method declared here that takes (Activity, String, int), such as
     * playHLS; otherwise getDeclaredMethod throws NoSuchMethodException. An exception thrown
     * inside the target method reaches the caller wrapped in InvocationTargetException.
     */
    public void callHostFunc(Activity activity, String methodName, String callData, int callbackID)
            throws Exception {
        Method method = this.getClass().getDeclaredMethod(methodName,
                Activity.class, String.class, Integer.TYPE);
        method.invoke(this, activity, callData, callbackID);
    }

    /**
     * callData is not read here. The new player gets callbackID, and its playerID arrives later
     * from onInit as {"init":{"playerID":n}}. A failure thrown straight out of init is reported in
     * the same shape as a failed onInit, with "close":1 added.
     */
    public void createPlayer(Activity activity, String callData, int callbackID) throws Exception {
        Log.d("XCVideoPlayerHandler", "create player");
        XCVideoPlayer player = new XCExoVideoPlayer(activity, callbackID);
        try {
            player.init(this);
        } catch (Exception e) {
            JSONObject paramJson = new JSONObject();
            JSONObject initErr = new JSONObject();
            initErr.put("error", "create player failed:" + e.getMessage());
            paramJson.put("init", initErr);
            paramJson.put("close", 1);
            callback.get().callJsFunc(callbackID, paramJson.toString());
        }
    }

    /**
     * Every field is optional: url stays null, and playerID and duration stay 0, when absent.
     * Malformed callData makes the JSONObject constructor throw out to callHostFunc, and no reply
     * is sent.
     */
    public void playHLS(Activity activity, String callData, int callbackID) throws Exception {
        Log.d("XCVideoPlayerHandler", "play hls");
        JSONTokener jsonparser = new JSONTokener(callData);
        JSONObject paramJson = new JSONObject(jsonparser);
        String playerUrl = null;
        if (paramJson.has("url")) {
            playerUrl = paramJson.getString("url");
        }
        int duration = 0;
        int playerID = 0;
        if (paramJson.has("playerID")) {
            playerID = paramJson.getInt("playerID");
        }
        if (paramJson.has("duration")) {
            duration = paramJson.getInt("duration");
        }

        // A missing player is reported under this request's callbackID rather than under a
        // player's callback ID. For example, playerID 7 with no such player gets {"error":"no
        // player with id:7","close":1}.
        XCVideoPlayer player = getPlayer(playerID);
        if (player == null) {
            JSONObject playerErr = new JSONObject();
            playerErr.put("error", "no player with id:" + playerID);
            playerErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playerErr.toString());
            return;
        }
        // Errors thrown while starting playback are sent with "close":1. Errors that the player
        // reports later come through onError, which adds no "close".
        try {
            player.playHLS(playerUrl, duration);
        } catch (Exception e) {
            JSONObject playErr = new JSONObject();
            playErr.put("error", "player url failed:" + e.getMessage());
            playErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playErr.toString());
        }
    }

    /**
     * Same parsing and replies as playHLS; only the forwarded call differs.
     */
    public void playFLV(Activity activity, String callData, int callbackID) throws Exception {
        Log.d("XCVideoPlayerHandler", "play flv");
        JSONTokener jsonparser = new JSONTokener(callData);
        JSONObject paramJson = new JSONObject(jsonparser);
        String playerUrl = null;
        if (paramJson.has("url")) {
            playerUrl = paramJson.getString("url");
        }
        int duration = 0;
        int playerID = 0;
        if (paramJson.has("playerID")) {
            playerID = paramJson.getInt("playerID");
        }
        if (paramJson.has("duration")) {
            duration = paramJson.getInt("duration");
        }
        XCVideoPlayer player = getPlayer(playerID);
        if (player == null) {
            JSONObject playerErr = new JSONObject();
            playerErr.put("error", "no player with id:" + playerID);
            playerErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playerErr.toString());
            return;
        }
        try {
            player.playFLV(playerUrl, duration);
        } catch (Exception e) {
            JSONObject playErr = new JSONObject();
            playErr.put("error", "player url failed:" + e.getMessage());
            playErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playErr.toString());
        }
    }

    /**
     * As playHLS, plus an optional "options" object that is passed on unchanged, or null when
     * absent. getJSONObject throws if "options" is present but is not an object.
     */
    public void playMP4(Activity activity, String callData, int callbackID) throws Exception {
        Log.d("XCVideoPlayerHandler", "play mp4");
        JSONTokener jsonparser = new JSONTokener(callData);
        JSONObject paramJson = new JSONObject(jsonparser);
        String playerUrl = null;
        if (paramJson.has("url")) {
            playerUrl = paramJson.getString("url");
        }
        int duration = 0;
        int playerID = 0;
        if (paramJson.has("playerID")) {
            playerID = paramJson.getInt("playerID");
        }
        if (paramJson.has("duration")) {
            duration = paramJson.getInt("duration");
        }
        JSONObject options = null;
        if (paramJson.has("options")) {
            options = paramJson.getJSONObject("options");
        }
        XCVideoPlayer player = getPlayer(playerID);
        if (player == null) {
            JSONObject playerErr = new JSONObject();
            playerErr.put("error", "no player with id:" + playerID);
            playerErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playerErr.toString());
            return;
        }
        try {
            player.playMP4(playerUrl, duration, options);
        } catch (Exception e) {
            JSONObject playErr = new JSONObject();
            playErr.put("error", "player url failed:" + e.getMessage());
            playErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playErr.toString());
        }
    }

    /**
     * Reads url, playerID and transport, but no duration. The transport string defaults to "https"
     * when absent.
     */
    public void playRTSP(Activity activity, String callData, int callbackID) throws Exception {
        Log.d("XCVideoPlayerHandler", "play rtsp");
        JSONTokener jsonparser = new JSONTokener(callData);
        JSONObject paramJson = new JSONObject(jsonparser);
        String playerUrl = null;
        int playerID = 0;
        String transport = null;
        if (paramJson.has("url")) {
            playerUrl = paramJson.getString("url");
        }
        if (paramJson.has("playerID")) {
            playerID = paramJson.getInt("playerID");
        }
        if (paramJson.has("transport")) {
            transport = paramJson.getString("transport");
        }
        if (transport == null) {
            transport = "https";
        }

        XCVideoPlayer player = getPlayer(playerID);
        if (player == null) {
            JSONObject playerErr = new JSONObject();
            playerErr.put("error", "no player with id:" + playerID);
            playerErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playerErr.toString());
            return;
        }
        try {
            player.playRTSP(playerUrl, transport);
        } catch (Exception e) {
            JSONObject playErr = new JSONObject();
            playErr.put("error", "player url failed:" + e.getMessage());
            playErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playErr.toString());
        }
    }

    /**
     * Only asks the player to close. The list entry is removed, and {"close":1} is sent, only when
     * the player calls onClose.
     */
    public void closePlayer(Activity activity, String callData, int callbackID) throws Exception {
        Log.d("XCVideoPlayerHandler", "close player");
        JSONTokener jsonparser = new JSONTokener(callData);
        JSONObject paramJson = new JSONObject(jsonparser);
        int playerID = 0;
        if (paramJson.has("playerID")) {
            playerID = paramJson.getInt("playerID");
        }
        XCVideoPlayer player = getPlayer(playerID);
        if (player == null) {
            JSONObject playerErr = new JSONObject();
            playerErr.put("error", "no player with id:" + playerID);
            playerErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playerErr.toString());
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
            JSONObject playErr = new JSONObject();
            playErr.put("error", "close player failed:" + e.getMessage());
            playErr.put("close", 1);
            callback.get().callJsFunc(callbackID, playErr.toString());
        }
    }

    /**
     * On failure the player gets no ID and never enters the list, and the error goes to its
     * callback ID with "close":1. Exceptions, including a NullPointerException from a collected
     * callback, are swallowed here and in every other event method below.
     */
    public void onInit(XCVideoPlayer player, Exception e) {
        try {
            if (e != null) {
                JSONObject paramJson = new JSONObject();
                JSONObject initErr = new JSONObject();
                initErr.put("error", "create player failed:" + e.getMessage());
                paramJson.put("init", initErr);
                paramJson.put("close", 1);
                callback.get().callJsFunc(player.getCallbackID(), paramJson.toString());
            } else {
                // The lock makes the ID assignment and the add one step for players that finish
                // init concurrently.
                synchronized (players) {
                    // Each player gets its own ID, never one of a closed player.
                    int playerID = nextPlayerID++;
                    // For example, the first two successful players get IDs 1 and 2; if player 1
                    // then closes, the next one still gets 3.
                    player.setPlayerID(playerID);
                    players.add(player);
                    JSONObject paramJson = new JSONObject();
                    JSONObject initPara = new JSONObject();
                    initPara.put("playerID", playerID);
                    paramJson.put("init", initPara);
                    callback.get().callJsFunc(player.getCallbackID(), paramJson.toString());
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * onStart, onEnd and onReplay each send an object with a single flag key set to 1 under the
     * player's callback ID.
     */
    public void onStart(XCVideoPlayer player) {
        try {
            JSONObject paramJson = new JSONObject();
            paramJson.put("start", 1);
            callback.get().callJsFunc(player.getCallbackID(), paramJson.toString());
        } catch (Exception e) {

        }
    }

    public void onEnd(XCVideoPlayer player) {
        try {
            JSONObject paramJson = new JSONObject();
            paramJson.put("end", 1);
            callback.get().callJsFunc(player.getCallbackID(), paramJson.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Sends no "close", so the player stays in the list. When e.getMessage() is null, org.json's
     * put removes the key, and the reply is {}.
     */
    public void onError(XCVideoPlayer player, Exception e) {
        try {
            JSONObject paramJson = new JSONObject();
            paramJson.put("error", e.getMessage());
            callback.get().callJsFunc(player.getCallbackID(), paramJson.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * Removal and the {"close":1} reply happen together under the lock. Removing a player that is
     * not in the list, such as one whose init failed, changes nothing, but close is still sent.
     */
    public void onClose(XCVideoPlayer player) {
        try {
            synchronized (players) {
                players.remove(player);
                JSONObject paramJson = new JSONObject();
                paramJson.put("close", 1);
                callback.get().callJsFunc(player.getCallbackID(), paramJson.toString());
            }
        } catch (Exception e) {

        }
    }

    public void onReplay(XCVideoPlayer player) {
        try {
            JSONObject paramJson = new JSONObject();
            paramJson.put("replay", 1);
            callback.get().callJsFunc(player.getCallbackID(), paramJson.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Linear search by ID that returns null when nothing matches; each request turns that null
     * into a "no player with id" reply.
     */
    private XCVideoPlayer getPlayer(int playerID) {
        // Under the players lock, as onInit and onClose change the list on the UI thread.
        synchronized (players) {
            for (XCVideoPlayer item : players) {
                if (item != null && item.getPlayerID() == playerID) {
                    return item;
                }
            }
        }
        return null;
    }
}
