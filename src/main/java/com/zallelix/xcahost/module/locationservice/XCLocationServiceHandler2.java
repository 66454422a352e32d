/*
 * Answers getCurrentLocation calls from JavaScript with JSON holding either latitude and longitude
 * or an error string. Each call's callback id joins a shared waiting set. The request then passes
 * a Play services availability check, a location settings check and a permission check before
 * LocationProvider fetches a fix. If permission is missing it is requested, and the listener
 * registered in the constructor resumes the flow when the answer arrives. The first outcome is
 * sent to every waiting id and the set is then cleared, so overlapping calls share one answer.
 */
package com.zallelix.xcahost.module.locationservice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationSettingsStates;
import com.zallelix.xcahost.activity.ActivityResults;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class XCLocationServiceHandler2 implements Module {

    private static final String TAG = "XCLocationService";

    private final WeakReference<ModuleCallback> callback;
    /**
     * Because this is a Set, the same id added twice is answered only once.
     */
    private final Set<Integer> waitingCallbacks = new HashSet<>();

    private static final int REQUEST_LOCATION = 5002;
    private static final String ERR_NO_PERMISSION = "require permission";
    private static final String ERR_USER_REJECT = "user reject location permission";
    private static final String ERR_PROVIDER_DISABLED = "location provider is disabled";

    private static XCLocationServiceHandler2 instance;

    /**
     * Each call builds a new instance and registers a permission listener under REQUEST_LOCATION
     * again.
     */
    public static XCLocationServiceHandler2 init(ModuleCallback callback) {
        instance = new XCLocationServiceHandler2(callback);
        return instance;
    }

    public static XCLocationServiceHandler2 getInstance() {
        if (instance == null)
            throw new NullPointerException("XCLocationServiceHandler did not initialized yet");
        else
            return instance;
    }

    private XCLocationServiceHandler2(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        ActivityResults.registerForPermissionResult(REQUEST_LOCATION, (activity, requestId, grantedPermissions, deniedPermissions) -> {
            // Either fine or coarse permission is enough. needRequestPermission is false here, so
            // a permission that is still missing ends in ERR_NO_PERMISSION instead of another
            // request.
            if (!grantedPermissions.isEmpty()) requestLocation(activity, false);
            else onGetLocationFailed(ERR_USER_REJECT);
        });
    }


    @Override
    public void callHostFunc(Activity activity, String funcName, String jsonString, int callback) throws Exception {
        // Dispatches by name to a method taking (Activity, String, int), such as
        // getCurrentLocation.
        getClass().getDeclaredMethod(funcName, Activity.class, String.class, int.class).invoke(this, activity, jsonString, callback);
    }

    public void getCurrentLocation(@NonNull Activity activity, String jsonString, int callback) throws Exception {
        // The id is added before any check, so every failure path below also answers it.
        waitingCallbacks.add(callback);
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            onGetLocationFailed("google play service not available:" + result);
            return;
        }
        LocationProvider.requireLocationSettings(activity, (exception, settingsResponse) -> {
            Log.d(TAG, "location service get location settings result");
            // Any exception from the settings check ends the request with a failure. A provider
            // that is present but unusable is reported as ERR_PROVIDER_DISABLED.
            if (exception != null || settingsResponse == null || settingsResponse.getLocationSettingsStates() == null) {
                onGetLocationFailed("get location settings failed");
            } else {
                LocationSettingsStates state = settingsResponse.getLocationSettingsStates();
                if (!state.isLocationPresent()) onGetLocationFailed("no location provider for android device");
                else if (!state.isLocationUsable()) onGetLocationFailed(ERR_PROVIDER_DISABLED);
                else requestLocation(activity, true);
            }
        });
    }

    private void requestLocation(@NonNull Activity activity, boolean needRequestPermission) {
        boolean permissionGranted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            if (needRequestPermission)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            else onGetLocationFailed(ERR_NO_PERMISSION);
            return;
        }
        // The cast requires a ComponentActivity because LocationProvider ties the request to its
        // lifecycle. A null location, whether from an activity stop or from a success without a
        // fix, becomes an error.
        LocationProvider.getCurrentLocation((ComponentActivity) activity, (exception, location) -> {
            if (location != null) onGetLocationSuccess(location);
            else onGetLocationFailed("error getting location");
        });
    }

    private void onGetLocationFailed(String reason) {
        Log.d(TAG, "get location failed:" + (reason == null ? "" : reason));
        // For example, a denied permission sends {"error":"user reject location permission"}.
        JSONObject data = JsonUtil.create(json -> json.put("error", reason));
        notifyAllCallbacks(data);
    }

    private void onGetLocationSuccess(@NonNull Location location) {
        Log.d(TAG, "get location success: " + location);
        JSONObject result = JsonUtil.create(json -> {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
        });
        notifyAllCallbacks(result);
    }


    private void notifyAllCallbacks(JSONObject data) {
        // An outcome that arrives after the set was cleared goes only to ids added since then, and
        // to none if no new call is waiting.
        Log.d(TAG, "Sending " + data.toString() + " to " + waitingCallbacks);
        for (Integer callbackId : waitingCallbacks) {
            callback.get().callJsFunc(callbackId, data.toString());
        }
        waitingCallbacks.clear();
    }

}
