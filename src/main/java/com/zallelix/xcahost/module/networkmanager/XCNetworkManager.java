/*
 * Connects the device to a Wi-Fi network on request from JavaScript and reports the outcome
 * through a ModuleCallback as a JSON string tagged with the caller's callback ID. init creates the
 * process-wide instance, and getInstance returns it. bind attaches it to an activity, registers it
 * for Wi-Fi state broadcasts and, on Android P and later, logs default-network changes.
 * callHostFunc dispatches by name to connectWifi, which builds a ConnectWifiTask and, after a
 * location-permission check on P and later, saves and enables a WifiConfiguration. Each request
 * ends through finishTask, called from an early error, the connected broadcast in onReceive, or a
 * one-minute timer, which clears the running flag and the task.
 */
package com.zallelix.xcahost.module.networkmanager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zallelix.xcahost.activity.ActivityResults;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

public class XCNetworkManager extends BroadcastReceiver {
    /**
     * Replaced on every init call; getInstance throws until init has run at least once.
     */
    private static XCNetworkManager instance;
    /**
     * Held weakly so the manager does not keep the activity alive; bind compares against it so the
     * same activity is not registered twice.
     */
    private WeakReference<Activity> mContext;
    /**
     * Set only after a reconnect request succeeds and cleared by finishTask; connectWifi rejects
     * new requests while it is set, and onReceive and the timer act only while it is set.
     */
    protected AtomicBoolean connectWifiRunning = new AtomicBoolean(false);
    protected ConnectWifiTask connectWifiTask = null;
    private ConnectivityManager.NetworkCallback cmCallback;
    /**
     * Kept so that the next successful connection unregisters this request before making a new
     * one.
     */
    private ConnectivityManager.NetworkCallback wifiCallback;
    /**
     * Weak reference: get() returns null once the callback object has been collected.
     */
    protected WeakReference<ModuleCallback> callback;

    /**
     * Used both as the requestPermissions code and as the key for the result handler registered in
     * the constructor.
     */
    public static int REQUEST_LOCATION_PERMISSION = 9000;

    private XCNetworkManager(ModuleCallback cb) {
        callback = new WeakReference<>(cb);
        // The handler only logs the granted and denied values it receives.
        ActivityResults.registerForPermissionResult(REQUEST_LOCATION_PERMISSION, (act, req, granted, denied) -> {
            Log.d("XCAHost", "XCNetwork granted" + granted + " denied " + denied);
        });
    }

    public static XCNetworkManager getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCNetworkManager has not been initialized.");
        }
        return instance;
    }

    /**
     * Each call builds a fresh manager with no bound activity and calls
     * registerForPermissionResult again.
     */
    public static XCNetworkManager init(ModuleCallback cb) {
        instance = new XCNetworkManager(cb);
        return instance;
    }

    /**
     * Binding the same activity again does nothing. The receiver is registered for network-state
     * and supplicant-state actions, but onReceive acts only on network-state broadcasts.
     */
    public void bind(@NonNull Activity activity) {
        if (mContext == null || mContext.get() != activity) {
            mContext = new WeakReference<>(activity);
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            activity.registerReceiver(this, filter);

            // P is API level 28; the callback below only logs events.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                cmCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onAvailable:" + network);
                    }

                    @Override
                    public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onBlockedStatusChanged:" + network);
                    }

                    @Override
                    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onCapabilitiesChanged:" + network);
                    }

                    @Override
                    public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onLinkPropertiesChanged:" + network);
                    }

                    @Override
                    public void onLosing(@NonNull Network network, int maxMsToLive) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onLosing:" + network);
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        Log.d("XCAHost", "XCNetworkManager ConnectivityManager onLost:" + network);
                    }
                };
                ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.registerDefaultNetworkCallback(cmCallback);
            }
        }
    }

    /**
     * Looks up a method declared on this class with exactly the parameters (Activity, String,
     * int); connectWifi is the public one that matches. A missing name throws
     * NoSuchMethodException, and exceptions from the target arrive wrapped in
     * InvocationTargetException. Example: funcName "connectWifi", param "{\"ssid\":\"Home\"}",
     * callbackID 7.
     */
    public void callHostFunc(@NonNull final Activity activity,
                             @NonNull String funcName,
                             @NonNull String param,
                             int callbackID) throws Exception {
        Method m = this.getClass().getDeclaredMethod(funcName, Activity.class, String.class, int.class);
        m.invoke(this, activity, param, callbackID);
    }

    public void connectWifi(@NonNull final Activity activity,
                            @NonNull String option, int callbackID)
            throws Exception {
        Log.d("XCAHost", "XCNetworkManager.connectWifi()");
        // The rejection goes to the new caller's callbackID and leaves the running task untouched.
        if (connectWifiRunning.get()) {
            Log.d("XCAHost", "XCNetworkManager previous connect wifi process running");
            JSONObject info = new JSONObject();
            info.put("error", "connect wifi is running");
            callback.get().callJsFunc(callbackID, info.toString());
            return;
        }

        // getString throws JSONException when ssid is absent; optString returns an empty string
        // for absent password or type. Example: {"ssid":"Home","password":"pw"} gives type "",
        // which later selects the WPA2 branch.
        JSONTokener tokener = new JSONTokener(option);
        JSONObject wifiInfo = new JSONObject(tokener);
        String ssid = wifiInfo.getString("ssid");
        String password = wifiInfo.optString("password");
        String type = wifiInfo.optString("type");//(open,wep,wpa2_personal)

        // Catches an ssid that is present but empty.
        if (ssid == null || ssid.length() == 0) {
            JSONObject info = new JSONObject();
            info.put("error", "ssid invalid");
            callback.get().callJsFunc(callbackID, info.toString());
            return;
        }

        // Replaces any earlier task object; the running flag is false here, so no timer from an
        // active request is lost.
        connectWifiTask = new ConnectWifiTask();
        connectWifiTask.manager = this;
        connectWifiTask.ssid = ssid;
        connectWifiTask.password = password;
        connectWifiTask.type = type;
        connectWifiTask.callbackID = callbackID;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            _connectWifiAPI29(activity);
        } else {
            _connectWifi(activity);
        }
    }

    private void _connectWifiAPI29(Activity activity) throws Exception {
        // Without fine location permission, the system prompt is started and the JavaScript side
        // immediately receives an error with code "requesting-location-permission", so it must
        // call connectWifi again after the user grants it.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            Map<String, String> params = new HashMap<>(2);
            params.put("error", "Location permission required first.");
            params.put("code", "requesting-location-permission");
            connectWifiTask.finishTask(params);
        } else {
            connectWifiLocationPermissionGranted(true);
        }
    }

    /**
     * With true, connects using the activity held in mContext from bind, not the one passed to
     * connectWifi. The false branch only logs.
     */
    public void connectWifiLocationPermissionGranted(boolean granted) {
        if (!granted) {
            Log.d("XCAHost", "XCNetworkManager location permission not granted");
            Map<String, String> params = new HashMap<>(1);
            params.put("error", "location permission not granted");
            // TODO: notify location permission not granted
        } else {
            // connect to wifi
            try {
                // Any exception thrown while configuring ends the task with the exception's
                // message.
                _connectWifi(mContext.get());
            } catch (Exception e) {
                Map<String, String> params =  new HashMap<>(1);
                params.put("error", e.getLocalizedMessage());
                connectWifiTask.finishTask(params);
            }
        }
    }

    private void _connectWifi(Activity activity) throws Exception {
        final String ssid = connectWifiTask.ssid;
        final String password = connectWifiTask.password;
        final String type = connectWifiTask.type;

        // WifiConfiguration expects a quoted SSID, e.g. Home becomes "Home" with quotes. The same
        // quoted form is compared with saved networks below and with the connected SSID in
        // onReceive.
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"" + ssid + "\"";

        WifiManager manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // check existed
        WifiConfiguration existedWifiConfig = null;

        int newNetworkId = -1;
        List<WifiConfiguration> sets = manager.getConfiguredNetworks();
        // The first saved network whose quoted SSID matches is used.
        for (WifiConfiguration config : sets) {
            if (config.SSID.equals(wc.SSID)) {
                existedWifiConfig = config;
                newNetworkId = config.networkId;
                break;
            }
        }

        // Status CURRENT means that saved network is the one in use, so ok is reported at once and
        // no timer starts.
        if (existedWifiConfig != null && existedWifiConfig.status == WifiConfiguration.Status.CURRENT) {
            Log.d("XCAHost", "XCNetworkManager already connect to wifi " + ssid);
            Map<String, String> params = new HashMap<>(1);
            params.put("result", "ok");
            connectWifiTask.finishTask(params);
        } else {
            boolean removed = false;
            boolean added = false;
            // A missing or empty type is treated as WPA2 personal; the passphrase is quoted, while
            // a WEP key goes unquoted into key slot 0.
            if (type == null || type.length() == 0 || type.equals("wpa2_personal")) {//wpa2_personal
                wc.preSharedKey = "\"" + password + "\"";
            } else if (type.equals("open")) {
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (type.equals("wep")) {// wep
                wc.wepKeys[0] = password;
                wc.wepTxKeyIndex = 0;
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            } else {
                Map<String, String> params = new HashMap<>(1);
                params.put("error", "type not support");
                connectWifiTask.finishTask(params);
                return;
            }
            // The old entry is removed so the new credentials take its place.
            if (existedWifiConfig != null) {
                removed = manager.removeNetwork(newNetworkId);
            }
            manager.saveConfiguration();

            // addNetwork returns -1 when it fails.
            newNetworkId = manager.addNetwork(wc);
            added = newNetworkId != -1;
            // Removed but not added leaves no usable entry, so the task fails. Neither removed nor
            // added falls back to the old entry, e.g. id 4 with its old credentials; with no old
            // entry the id stays -1 and enableNetwork is expected to return false.
            if (removed && !added) {
                Log.d("XCAHost", "XCNetworkManager failed to add wifi configuration");
                Map<String, String> params = new HashMap<>(1);
                params.put("error", "failed to add wifi configuration");
                connectWifiTask.finishTask(params);
                return;
            } else if (!removed && !added) {
                // still use existed network config
                if (existedWifiConfig != null) newNetworkId = existedWifiConfig.networkId;
            }

            // Disconnecting first lets enableNetwork(id, true), which disables the other networks,
            // and reconnect aim at the chosen network.
            manager.disconnect();
            boolean enableOK = manager.enableNetwork(newNetworkId, true);
            if (!enableOK) {
                Log.d("XCAHost", "XCNetworkManager failed to enable wifi configuration");
                Map<String, String> params =  new HashMap<>(1);
                params.put("error", "failed to enable wifi configuration");
                connectWifiTask.finishTask(params);
            } else {
                boolean connectOK = manager.reconnect();
                if (!connectOK) {
                    Log.d("XCAHost", "XCNetworkManager failed to connect to wifi (0)");
                    Map<String, String> params =  new HashMap<>(1);
                    params.put("error", "failed to connect to wifi (0)");
                    connectWifiTask.finishTask(params);
                } else {
                    // The flag is set only here; every earlier failure finishes without it, and
                    // from now on the result comes from onReceive or the timer.
                    connectWifiRunning.set(true);
                    connectWifiTask.startTimer();
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only NETWORK_STATE_CHANGED_ACTION broadcasts get past the check below; supplicant
        // broadcasts are ignored.
        String action = intent.getAction();
        if (!action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.d("XCAHost",  "XCNetworkManager NETWORK_STATE_CHANGED_ACTION:" + info);
            // The timeout task locks its manager, which is this same object while init has not
            // replaced the instance, so only one of the two paths sees the flag set and reports.
            synchronized(instance) {
                Activity activity = mContext.get();
                if (connectWifiRunning.get() && connectWifiTask != null && activity != null) {
                    String expectSSID = "\"" + connectWifiTask.ssid + "\"";
                    NetworkInfo.State state = info.getState();
                    NetworkInfo.DetailedState detailedState = info.getDetailedState();
                    String extra = info.getExtraInfo();
                    // Intermediate states such as CONNECTING produce no result; the timer covers a
                    // connection that never completes.
                    if (state == NetworkInfo.State.CONNECTED && detailedState == NetworkInfo.DetailedState.CONNECTED) {
                        // On P and later, the SSID is taken from the current connection info
                        // instead of the broadcast's extra info; both are compared in quoted form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            WifiManager wm = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wm != null) {
                                WifiInfo wi = wm.getConnectionInfo();
                                extra = wi.getSSID();
                            }
                        }
                        // Connecting to any other network, e.g. a saved "Office" instead of
                        // "Home", fails the task.
                        if (extra == null || !extra.equals(expectSSID)) {
                            Log.d("XCAHost", "XCNetworkManager failed to connect to wifi (1)");
                            Map<String, String> params = new HashMap<>(1);
                            params.put("error", "failed to connect to wifi (1)");
                            connectWifiTask.finishTask(params);
                        } else {
                            // This request binds the current App process to the Wi-Fi network once it is available.
                            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
                            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (cm != null) {
                                // Releases the previous request so only one process-binding
                                // request is held at a time.
                                if (wifiCallback != null) {
                                    cm.unregisterNetworkCallback(wifiCallback);
                                }
                                wifiCallback = new ConnectivityManager.NetworkCallback() {
                                    @Override
                                    public void onAvailable(Network network) {
                                        // Routes this process's traffic over the Wi-Fi network
                                        // once it becomes available; setProcessDefaultNetwork is
                                        // the older static form used before API 23.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) cm.bindProcessToNetwork(network);
                                        else ConnectivityManager.setProcessDefaultNetwork(network);
                                    }
                                };
                                cm.requestNetwork(networkRequestBuilder.build(), wifiCallback);
                            }

                            try {
                                Log.d("XCAHost", "XCNetworkManager success to connect to wifi");
                                Map<String, String> params = new HashMap<>(1);
                                params.put("result", "ok");
                                // Success is reported right after the request is made, without
                                // waiting for onAvailable.
                                connectWifiTask.finishTask(params);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one request's parameters and its timeout timer; manager links back to the owning
     * XCNetworkManager until finishTask clears it.
     */
    private class ConnectWifiTask {
        private XCNetworkManager manager;
        protected String ssid;
        protected String password;
        protected String type;
        protected int callbackID;

        protected Timer timer;

        /**
         * Started only after a successful reconnect request; the timer's background thread is
         * stopped by finishTask through cancel.
         */
        protected void startTimer() {
            final XCNetworkManager m = manager;
            timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // the connected broadcast finishes the task under the same lock
                    synchronized (m) {
                        // If the flag is already cleared, another path has already finished the
                        // task, so the timeout does nothing.
                        if (m.connectWifiRunning.get()) {
                            try {
                                Log.d("XCAHost", "XCNetworkManager failed to connect to wifi (3)");
                                Map<String, String> params = new HashMap<>(1);
                                params.put("error", "connect to wifi timeout");
                                finishTask(params);
                            } catch (Exception e) {
                            }

                        }
                    }
                }
            };
            // 1000 * 60 = 60000 ms, so the request times out after one minute.
            timer.schedule(tt, 1000 * 60);
        }

        /**
         * Copies params into a flat JSON object, e.g. {"error":"ssid invalid"} or {"result":"ok"},
         * and passes it to the JavaScript callback under the task's callbackID.
         */
        protected void finishTask(Map<String, String> params) {
            if (timer != null) {
                timer.cancel();
            }
            try {
                JSONObject info = new JSONObject();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    info.put(entry.getKey(), entry.getValue());
                }
                manager.callback.get().callJsFunc(callbackID, info.toString());
            } catch (Exception e) {
            } finally {
                // Done in finally so the manager accepts a new request even when the callback has
                // been collected or throws.
                manager.connectWifiRunning.set(false);
                manager.connectWifiTask = null;
                // Drops the link to the manager so the finished task no longer reaches it.
                manager = null; // self release
            }
        }
    }

}
