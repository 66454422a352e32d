/*
 * Routes activity results and permission results to callbacks that modules register beforehand,
 * each kept in a static map keyed by request code. MainActivity's result overrides call
 * onActivityResult and onRequestPermissionsResult here. Each looks up the request code and returns
 * whether a callback took the result. The PermissionGrantCallback overload wraps its callback as a
 * PermissionResultCallback that sorts the permissions into granted and denied lists first.
 * Registering again under the same code replaces the earlier callback.
 */
package com.zallelix.xcahost.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Modules register here, by request code, for the activity and permission results that
 * MainActivity hands on.
 */
public class ActivityResults {

    public interface ActivityResultCallback {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    /**
     * Returning false tells the caller that the result was not taken.
     */
    public interface PermissionResultCallback {
        boolean onPermissionResult(Activity activity, int requestCode, List<String> permissions, int[] grantResults);
    }

    public interface PermissionGrantCallback {
        void onPermissionResult(Activity activity, int requestCode, List<String> granted, List<String> denied);
    }

    /**
     * Each map holds one callback per request code. Because the maps are static, a registration
     * outlives the activity instance that made it.
     */
    private static final Map<Integer, ActivityResultCallback> activityResults = new HashMap<>();
    private static final Map<Integer, PermissionResultCallback> permissionResults = new HashMap<>();

    public static void registerForActivityResult(int requestCode, ActivityResultCallback callback) {
        activityResults.put(requestCode, callback);
    }

    public static void registerForPermissionResult(int requestCode, PermissionResultCallback callback) {
        permissionResults.put(requestCode, callback);
    }

    /**
     * Stores an adapter under the code, so a later registration of either kind for that code
     * replaces this one.
     */
    public static void registerForPermissionResult(int requestCode, PermissionGrantCallback callback) {
        registerForPermissionResult(requestCode, (activity, code, permissions, grantResults) -> {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.size(); i++) {
                // A permission with no matching grant entry counts as denied. For example, with 3
                // permissions and grantResults of length 2, the third is denied.
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions.get(i));
                } else {
                    denied.add(permissions.get(i));
                }
            }
            callback.onPermissionResult(activity, code, granted, denied);
            // The adapter always reports the result as taken.
            return true;
        });
    }

    /**
     * @return whether a module took the result
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // An unregistered request code falls through to return false.
        ActivityResultCallback callback = activityResults.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(activity, requestCode, resultCode, data);
        return true;
    }

    /**
     * @return whether a module took the result
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionResultCallback callback = permissionResults.get(requestCode);
        // With no callback the && stops early, so the array is never wrapped and false is
        // returned.
        return callback != null && callback.onPermissionResult(activity, requestCode, Arrays.asList(permissions), grantResults);
    }
}
