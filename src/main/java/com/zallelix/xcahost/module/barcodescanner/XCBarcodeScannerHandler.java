/*
 * Module that lets the JavaScript side request a barcode scan. callHostFunc dispatches by
 * reflection to showScanner or supportScanner; showScanner checks the camera feature and
 * permission, launches BarcodeScanner with options taken from the JSON params, and queues the
 * caller's callback ID. Results arrive through onActivityResult, registered with ActivityResults
 * in the constructor, which answers every queued ID with one JSON payload and empties the queue. A
 * single instance is held statically, so init must run before getInstance, and the activityRunning
 * flag makes overlapping calls share one scanner activity.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.activity.ActivityResults;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XCBarcodeScannerHandler implements Module {

    /**
     * Replaced on every init call, and each construction registers its result handlers again.
     */
    private static XCBarcodeScannerHandler instance = null;
    private static int PERMISSIONS_REQUEST_CAMERA = 101;
    private static final int REQUEST_CODE = 2000;
    /**
     * Held weakly, so this module does not keep the callback alive.
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * IDs waiting for the current scan; a repeated ID is stored once and answered once.
     */
    private List<Integer> callbackIDs = new ArrayList<>(1);
    private boolean activityRunning = false;

    // Result param
    public static final String PARAM_RESULT = "RESULT";
    // Configuration params
    public static final String PARAM_AUTOCLOSE = "AUTOCLOSE";
    public static final String PARAM_TEXT = "TEXT";       // Mostly used to overwrite the standard button texts
    public static final String PARAM_FORMAT = "FORMAT";

    private XCBarcodeScannerHandler(ModuleCallback cb) {
        callback = new WeakReference<>(cb);

        // Maps results for REQUEST_CODE back to this instance, ignoring the activity argument.
        ActivityResults.registerForActivityResult(REQUEST_CODE, (a, req, res, i) -> onActivityResult(req, res, i));
        // Returns true when the permission list contains the camera permission, without looking at
        // the grant results.
        ActivityResults.registerForPermissionResult(PERMISSIONS_REQUEST_CAMERA, (a, req, perm, resultArray) -> {
            return perm.contains(Manifest.permission.CAMERA);
        });

    }

    public static XCBarcodeScannerHandler getInstance() {
        if(instance == null) {
            throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
        }
        return instance;
    }

    public static XCBarcodeScannerHandler init(ModuleCallback callback) {
        instance = new XCBarcodeScannerHandler(callback);
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String funcId, String params, int callbackId) throws Exception {
        // funcId must be the exact name of a method declared here taking (Activity, String, int),
        // e.g. "showScanner"; any other name throws NoSuchMethodException to the caller.
        Method m = getClass().getDeclaredMethod(funcId, Activity.class, String.class, int.class);
        m.invoke(this, activity, params, callbackId);
    }

    public void showScanner(Activity activity, String params, int callbackId) throws Exception {
        // Without a camera the caller gets {"error":"no camera"} at once and is not queued.
        if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
            JSONObject res = new JSONObject();
            res.put("error", "no camera");
            callback.get().callJsFunc(callbackId, res.toString());
            return;
        }
        // The permission request or dialog started by checkCameraPermission completes later, so
        // this call already answers with an error and the caller must ask again after granting.
        if(!checkCameraPermission(activity)) {
            JSONObject res = new JSONObject();
            res.put("error", "no camera permission");
            callback.get().callJsFunc(callbackId, res.toString());
            return;
        }

        // When a scan is already open, no second activity starts; the new ID is only queued and
        // gets the same result.
        if(activityRunning == false) {
            // Activity not running -> start it

            JSONObject options = null;
            String format = null;

            // Read params
            boolean autoClose = true;
            // Keys are read in order and a parse error stops the rest: if "autoClose" is valid but
            // "text" is not an object, autoClose is kept while format stays null.
            if(params != null) {
                try {
                    JSONObject data = new JSONObject(params);
                    if (data.has("autoClose")) {
                        autoClose = data.getBoolean("autoClose");
                    }
                    if (data.has("text")) {
                        options = data.getJSONObject("text");
                    }
                    if(data.has("format")) {
                        format = data.getString("format");
                    }
                }
                catch(JSONException e) {}
            }

            // Start barcode scanner activity
            Intent intent = new Intent(activity, BarcodeScanner.class);
            // Always sent, so the activity sees an explicit value even when params were null.
            intent.putExtra(PARAM_AUTOCLOSE, autoClose);
            if(options != null)
                intent.putExtra(PARAM_TEXT, options.toString());
            if(format != null)
                intent.putExtra(PARAM_FORMAT, format);
            activity.startActivityForResult(intent, REQUEST_CODE);
            // Stays true until onActivityResult clears it.
            activityRunning = true;
        }

        // register callback
        if(!callbackIDs.contains(callbackId))
            callbackIDs.add(callbackId);
    }

    public void supportScanner(Activity activity, String params, int callbackId) throws Exception {
        // Reports only whether the device has a camera; permission is not checked.
        boolean isSupported = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        JSONObject res = new JSONObject();
        res.put("value", isSupported);
        callback.get().callJsFunc(callbackId, res.toString());
    }

    /**
     * Delivers the scanner result to all registered callbacks.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset before the checks so a null-data result still allows a new scan, although the
        // queued IDs then stay unanswered until a later result.
        activityRunning = false;
        if(data == null || requestCode != REQUEST_CODE)
            return;

        String result = data.getStringExtra(PARAM_RESULT);
        JSONObject res = new JSONObject();
        // A result code other than OK or CANCELED sends an empty JSON object.
        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    res.put("value", result);
                } catch(JSONException e) { Log.e("XCHost", e.getMessage());}
                break;
            case Activity.RESULT_CANCELED:
                try {
                    res.put("error", "aborted");
                } catch(JSONException e) { Log.e("XCHost", e.getMessage());}
                break;
        }
        // Every queued caller receives the same payload, and the queue is emptied afterwards.
        for(int callbackId: callbackIDs) {
            callback.get().callJsFunc(callbackId, res.toString());
        }
        callbackIDs.clear();
    }

    /**
     * Check if the Apps got access to the camera.
     * @return true if the camera permission is granted
     */
    private boolean checkCameraPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, a dialog offers to open the app's system settings
            // page instead of asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.camera_permission)
                        .setTitle("");
                builder.setPositiveButton(R.string.barcode_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Uses request code 101, the code the constructor registered the permission
                // handler for.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAMERA);
            }
            return false;
        } else {
            return true;
        }
    }

}
