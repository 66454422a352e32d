/*
 * Wraps Google Play services location calls in two one-shot helpers that each report through a
 * small callback taking either an exception or a result. getCurrentLocation asks the fused
 * provider for a single fix at balanced-power priority and ties that request to the activity
 * lifecycle. requireLocationSettings checks whether the device settings satisfy a request of the
 * same priority. Every Task listener is registered against the activity.
 */
package com.zallelix.xcahost.module.locationservice;

import android.app.Activity;
import android.location.Location;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

public class LocationProvider {

    public static void getCurrentLocation(@NonNull ComponentActivity activity, LocationCallback callback) {
        final CancellationTokenSource source = new CancellationTokenSource();
        // the observer cancels this one request: it goes once the request ends or is cancelled
        final DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                owner.getLifecycle().removeObserver(this);
                source.cancel();
                // When the activity stops, the callback receives (null, null). This is the same
                // shape as a successful call with no fix, so callers must treat a null location as
                // a failure in both cases.
                callback.onResult(null, null);
            }
        };
        activity.getLifecycle().addObserver(observer);
        // A success can deliver a null location, which reaches the callback unchanged. The
        // complete listener detaches the observer so that a later stop does not report a second
        // time.
        LocationServices.getFusedLocationProviderClient(activity)
                .getCurrentLocation(locationRequest(), source.getToken())
                .addOnCompleteListener(activity, task -> activity.getLifecycle().removeObserver(observer))
                .addOnFailureListener(activity, (exception) -> callback.onResult(exception, null))
                .addOnSuccessListener(activity, location -> callback.onResult(null, location));
    }

    /**
     * Both entry points use this request, so the settings check and the actual fetch run at the
     * same priority.
     */
    private static CurrentLocationRequest locationRequest() {
        return new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                .build();
    }

    public static void requireLocationSettings(@NonNull Activity activity, LocationSettingCallback callback) {
        // the settings check takes a legacy LocationRequest with the same priority
        LocationRequest oldRequest = LocationRequest.create()
                .setPriority(locationRequest().getPriority())
                .setNumUpdates(1);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(oldRequest).build();
        LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
                .addOnSuccessListener(activity, locationSettingsResponse
                        -> callback.onResult(null, locationSettingsResponse))
                .addOnFailureListener(activity, exception -> callback.onResult(exception, null));
    }

    @FunctionalInterface
    interface LocationSettingCallback {
        void onResult(Exception exception, LocationSettingsResponse response);
    }

    @FunctionalInterface
    interface LocationCallback {
        void onResult(Exception exception, Location location);
    }

}
