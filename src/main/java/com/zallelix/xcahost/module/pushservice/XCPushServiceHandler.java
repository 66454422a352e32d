/*
 * Hands a push device token to the web side through a module bridge. init creates the single
 * instance and must run before getInstance. Calls arrive through callHostFunc, which looks up a
 * method by name reflectively with the (Activity, String, int) signature and invokes it.
 * getDeviceToken first asks for the notification permission. It then answers the call id with the
 * token held in memory, or falls back to the device_token value in default shared preferences and
 * caches it, or sends a "token not ready" error. setFcmToken can supply the token from outside.
 */
package com.zallelix.xcahost.module.pushservice;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.module.localstorage.LocalStorageHandler;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class XCPushServiceHandler implements Module {
    /**
     * Set only by init, and each init call replaces the previous instance.
     */
    private static XCPushServiceHandler instance = null;
    /**
     * Held weakly, so the handler does not keep the callback alive; get() returns null once the
     * callback has been collected.
     */
    private WeakReference<ModuleCallback> callback;
    private String fcmToken = null;

    /**
     * Request code passed to requestPermissions so the permission result can be matched to this
     * request.
     */
    public static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 102;

    private XCPushServiceHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCPushServiceHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("XCPushServiceHandler did not initialized yet");
        } else {
            return instance;
        }
    }

    public static XCPushServiceHandler init(ModuleCallback callback) {
        instance = new XCPushServiceHandler(callback);
        return instance;
    }

    public void setFcmToken(String token) {
        fcmToken = token;
    }

    @Override
    public void callHostFunc(Activity activity, String functionName, String params, final int callId) throws Exception {
        // Reaches only methods declared on this class with exactly (Activity, String, int)
        // parameters, such as "getDeviceToken"; an unknown name throws NoSuchMethodException.
        getClass().getDeclaredMethod(functionName, Activity.class, String.class, int.class).invoke(this, activity, params, callId);
    }

    private String getTokenFromPrefs(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getString("device_token", null);
    }

    /**
     * Returns at once when the permission is already granted. Below API 33 nothing is requested,
     * and the asked-before flag is written only after a request is issued.
     */
    public static void checkNotificationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
            // The request is asynchronous, so this flag records that the prompt was shown, not
            // that the user answered it.
            LocalStorageHandler.getInstance().setKey("permission.push_notifications.asked_before", "true");
        }
    }

    public void getDeviceToken(final Activity activity, String params, final int callId) throws Exception {
        checkNotificationPermission(activity);
        // A token already in memory wins over the stored one; it may have come from setFcmToken or
        // from an earlier preferences read.
        if (fcmToken != null) {
            JSONObject fcmTokenObj = new JSONObject();
            fcmTokenObj.put("token", fcmToken);
            this.callback.get().callJsFunc(callId, fcmTokenObj.toString());
        } else {
            String tokenFromPrefs = getTokenFromPrefs(activity);
            // A missing value and an empty value both count as not ready, and the caller gets
            // {"error":"token not ready"} under the same callId.
            if (tokenFromPrefs == null || tokenFromPrefs.length() <= 0) {
                JSONObject fcm_error = new JSONObject();
                fcm_error.put("error", "token not ready");
                this.callback.get().callJsFunc(callId, fcm_error.toString());
                return;
            }
            // Cached so later calls skip the preferences read.
            fcmToken = tokenFromPrefs;
            JSONObject fcmTokenObj = new JSONObject();
            fcmTokenObj.put("token", fcmToken);
            this.callback.get().callJsFunc(callId, fcmTokenObj.toString());
        }
    }
}
