/*
 * Exposes device-level actions to the web side. These cover start screen and web view control
 * through a listener, looping asset music, keeping the screen awake, launching apps or URLs,
 * orientation rules, haptic and click feedback, and binding the process to Wi-Fi. init creates the
 * single instance, which getInstance returns. setModuleCallback must run before bindToWifi,
 * unbindFromWifi and getIP reply, since callback is only assigned there. callHostFunc dispatches
 * by method name reflectively, and each action takes a JSON params string plus the call id used
 * for any reply.
 */
package com.zallelix.xcahost.module.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SystemHandler implements Module {
    private static SystemHandler instance = null;
    /**
     * Receives UI-level requests and may be null; hideStartscreen and refreshWebView skip the call
     * in that case.
     */
    private SystemHandlerListener listener;
    /**
     * Starts true and is changed only by setAllowLandcapeOnPhone; the host reads it through
     * isAllowLandscape.
     */
    private boolean allowLandscape = true;
    /**
     * Stays 0 until setScreenInchSize is called, and 0 passes the "at most 6 inches" phone check
     * in setAllowLandcapeOnPhone.
     */
    private double screenInchSize;
    /**
     * Created lazily on the first keep-alive request and nulled after release, so a later request
     * builds a new one.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Created on the first play and reused by later ones, so only one track plays at a time.
     */
    private MediaPlayer mediaPlayer = null;

    private WeakReference<ModuleCallback> callback;


    private SystemHandler(SystemHandlerListener listener) {
        this.listener = listener;
    }

    public static SystemHandler init(SystemHandlerListener listener) {
        instance = new SystemHandler(listener);
        return instance;
    }

    public static SystemHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("SystemHandler did not initialized");
        }
        return instance;
    }

    public void setModuleCallback(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void callHostFunc(Activity activity, String functionName, String params, final int callId) throws Exception {
        // Same reflective dispatch as other modules: only methods of this class taking (Activity,
        // String, int) are callable by name.
        getClass().getDeclaredMethod(functionName, Activity.class, String.class, int.class).invoke(this, activity, params, callId);
    }

    public void setScreenInchSize(double size) {
        screenInchSize = size;
    }

    public boolean isAllowLandscape() {
        return allowLandscape;
    }

    public void hideStartscreen(Activity activity, String params, final int callId) throws Exception {
        if (listener != null) {
            listener.hideStartscreen();
        }
    }

    /**
     * Expects params such as {"music":"path"} with a path relative to the app assets; without the
     * key nothing happens and no reply is sent.
     */
    public void play(Activity activity, String params, final int callId) throws Exception {
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (jsonObject.has("music")) {
            Log.d("XCAHost", jsonObject.getString("music"));
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                // the player may be playing the last music: back to idle before the new source
                mediaPlayer.reset();
            }

            // openFd needs an uncompressed asset. The descriptor points into the package file, so
            // the start offset and length select just this asset.
            AssetFileDescriptor afd = activity.getAssets().openFd(jsonObject.getString("music"));
            try {
                mediaPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength()
                );
            } finally {
                // Closed in finally so the descriptor is released even when setDataSource throws.
                afd.close();
            }
            // Synchronous prepare blocks the calling thread until the source is ready. The track
            // then loops at full volume until the next play resets it.
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public void refreshWebView(Activity activity, String params, final int callId) {
        if (listener != null) {
            listener.refreshWebView();
        }
    }

    public void exit(Activity activity, String params, final int callId) {
        try {
            activity.finish();
        } catch (Exception ex) {
        }
        // The process ends here whether or not finish succeeded, since any exception from finish
        // is swallowed.
        System.exit(0);
    }

    public void setKeepAlive(final Activity activity, String params, final int callId) throws Exception {
        Log.d("XCAHost", "setKeepAlive");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (jsonObject.has("value")) {
            // Reads the value as a string, so {"value":true} and {"value":"true"} both give true,
            // while any other text gives false.
            final Boolean alive = Boolean.valueOf(jsonObject.getString("value"));

            // Window flags must change on the UI thread. Running both branches there also keeps
            // the wakeLock updates on that one thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (alive) {
                        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        if (wakeLock == null) {
                            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                            // A partial wake lock keeps only the CPU running; the screen stays on
                            // through the window flag instead.
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HCAHostWakeLock");
                        }
                        if (!wakeLock.isHeld()) {
                            // Timed acquire of 60 * 60 * 1000 = 3,600,000 ms releases by itself
                            // after one hour; the isHeld check stops a second acquire while the
                            // lock is held.
                            wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);
                        }
                    } else {
                        activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Nulled after release so the next keep-alive request creates a fresh
                        // lock.
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }
                }
            });
        }
    }

    public void startApp(Activity activity, String params, final int callId) throws Exception {
        Log.d("XCAHost", "startApp");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (jsonObject.has("scheme")) {
            String scheme = jsonObject.getString("scheme");
            if (scheme != null && scheme.length() > 0) {
                if (scheme.contains("://")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(scheme));
                    try {
                        activity.startActivity(browserIntent);
                    } catch (android.content.ActivityNotFoundException e) {
                        Log.d("XCAHost", "can not find activity for " + scheme, e);
                    }
                } else {
                    try {
                        // getLaunchIntentForPackage gives null for an uninstalled package or one
                        // without a launcher activity. Any failure in starting it is caught and
                        // logged, and no reply is sent.
                        Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage(scheme);
                        activity.startActivity(appIntent);
                    } catch (Exception e) {
                        Log.d("XCAHost", "can not launch app for " + scheme, e);
                    }
                }
            }
        }
    }

    public void setAllowLandcapeOnPhone(final Activity activity, String params, final int callId) throws Exception {
        Log.d("XCAHost", "setAllowLandcapeOnPhone");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        int autoRotate = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
        Log.d("XCDEBUG", "auto rotate setting:" + autoRotate); //0 off, 1 on, -1 undefined

        if (jsonObject.has("value")) {
            boolean newValue = jsonObject.getBoolean("value");
            // Applies only when auto-rotate is on, the value differs from the current one, and the
            // screen is at most 6 inches. E.g. autoRotate 1, allowLandscape true, value false and
            // 5.5 inches switches to NOSENSOR; a 7-inch screen keeps the current state.
            if (autoRotate == 1 && newValue != allowLandscape && screenInchSize <= 6) {
                allowLandscape = newValue;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // USER follows the user's rotation preference, while NOSENSOR ignores the
                        // sensor.
                        activity.setRequestedOrientation(allowLandscape == true ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                });
            }
        }
    }

    public void enableRotation(Activity activity, String params, final int callId) throws Exception {
        Log.d("XCAHost", "enableRotation");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (jsonObject.has("value")) {
            boolean newValue = jsonObject.getBoolean("value");
            // Requires a non-null listener; the call is passed on without a check.
            listener.setRotation(newValue);
        }
    }

    /**
     * Gives a fixed 50 ms pulse and ignores params; a missing service or any failure is only
     * logged.
     */
    public void vibrate(Activity activity, String params, final int callId) {
        Log.d("XCAHost", "vibrate");
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
        } catch (Exception ex) {
            Log.e("XCERROR", ex.getMessage());
        }
    }

    /**
     * Plays the key-click effect at half volume (0.5f) and ignores params; failures are only
     * logged.
     */
    public void playClickSound(Activity activity, String params, final int callId) {
        try {
            ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
        } catch (Exception ex) {
            Log.e("XCERROR", ex.getMessage());
        }
    }

    public void loadUrl(final Activity activity, String params, final int callId) throws Exception {
        Log.d("XCAHost", "loadUrl");
        JSONTokener jsonTokener = new JSONTokener(params);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (jsonObject.has("url")) {
            String url = jsonObject.getString("url");

            try {
                // ACTION_VIEW lets the system pick the handling app. Errors such as no matching
                // activity are printed and not reported back.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                // A null activity ends the call quietly.
                if (activity == null) return;
                activity.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the system for a Wi-Fi network and, once one is available, binds the whole process to
     * it so later connections use Wi-Fi. The reply is "{}" on success or an error object, and
     * nothing is sent until a Wi-Fi network appears.
     */
    public void bindToWifi(Activity activity, String params, final int callId) throws Exception {
        Log.d("XCAHost", "bindToWifi");
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        //set the transport type do WIFI
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.bindProcessToNetwork(network);
                    } else {
                        //This method was deprecated in API level 23
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    callback.get().callJsFunc(callId, "{}");
                } catch (Exception e) {
                    try {
                        JSONObject res = new JSONObject();
                        res.put("error", "do not support bind to wifi");
                        // The failure reply reuses the callId, so the web side gets exactly one
                        // answer per request.
                        callback.get().callJsFunc(callId, res.toString());
                    } catch (JSONException ex) {
                    }
                } finally {
                    // Unregistered in finally so only the first onAvailable acts; otherwise each
                    // later network would rebind and reply again to the same callId.
                    manager.unregisterNetworkCallback(this);
                }
            }
        });
    }

    public void unbindFromWifi(Activity activity, String params, final int callId) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Passing null clears the binding, so traffic returns to the system default network.
            manager.bindProcessToNetwork(null);
        } else {
            //This method was deprecated in API level 23
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        callback.get().callJsFunc(callId, "{}");
    }

    public void getIP(Activity activity, String params, final int callId) throws Exception {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        JSONObject res = new JSONObject();
        res.put("ip", ipAddress);
        callback.get().callJsFunc(callId, res.toString());
    }
}
