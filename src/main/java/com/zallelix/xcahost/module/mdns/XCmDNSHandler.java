/*
 * Exposes mDNS browsing to script calls as a single shared module and sends results back by
 * numeric callback id. callHostFunc dispatches by method name to search or stop. search keeps one
 * XCmDNS per service type in a concurrent map, replacing and stopping any earlier one. Each XCmDNS
 * reports back through mDNSFind, mDNSError and mDNSStop. init must run before getInstance, and
 * each init replaces the shared instance.
 */
package com.zallelix.xcahost.module.mdns;

import android.app.Activity;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCmDNSHandler implements Module {

    /**
     * Keyed by service type string; each value is the latest browser started for that type.
     */
    private Map<String, XCmDNS> mDNSes;

    private WeakReference<ModuleCallback> callback;
    /**
     * The cached pool runs both XCmDNS.run and stop calls, keeping network and close work off the
     * caller's thread.
     */
    private ExecutorService executor;

    private static XCmDNSHandler instance;

    private XCmDNSHandler(ModuleCallback callback){
        this.callback = new WeakReference<ModuleCallback>(callback);
        mDNSes = new ConcurrentHashMap<>(0);
        executor = Executors.newCachedThreadPool();
    }

    public static XCmDNSHandler getInstance(){
        if (instance == null){
            throw new NullPointerException("XCmDNSHandler did not initialized yet");
        }
        return instance;
    }

    public static XCmDNSHandler init(ModuleCallback callback){
        instance = new XCmDNSHandler(callback);
        return instance;
    }

    public void callHostFunc(Activity activity, String func, String reqStr, int id) throws Exception {
        // Only methods declared in this class with the exact (Activity, String, int) signature
        // match, such as "search" or "stop". Any other name throws NoSuchMethodException to the
        // caller, and exceptions raised inside the target arrive wrapped by invoke.
        Method method = getClass().getDeclaredMethod(func, Activity.class, String.class, Integer.TYPE);
        method.invoke(this, activity, reqStr, id);
    }

    public void search(Activity activity, String reqStr, int id) throws Exception {
        JSONTokener jsonTokener = new JSONTokener(reqStr);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        // A missing or empty "service" gets an immediate error reply, and no browser is created.
        String service = jsonObject.has("service") ? jsonObject.getString("service") : null;
        if (service == null || service.length() == 0){
            JSONObject jResult = new JSONObject();
            jResult.put("error", "service is null");
            callback.get().callJsFunc(id, jResult.toString());
            return;
        }
        XCmDNS mDNS = new XCmDNS(service, id, this);
        // put returns the displaced browser, which is stopped in the background. Its stop reply
        // goes to its own stop callback id, which is 0 unless a stop was requested for it.
        final XCmDNS previous = mDNSes.put(service, mDNS);
        if (previous != null) {
            executor.execute(previous::stop);
        }
        mDNS.start(activity, this.executor);
    }

    public void stop(Activity activity, String reqStr, int id) throws Exception {
        JSONTokener jsonTokener = new JSONTokener(reqStr);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        String service = jsonObject.has("service") ? jsonObject.getString("service") : null;
        if (service == null || service.length() == 0){
            JSONObject jResult = new JSONObject();
            jResult.put("error", "service is null");
            callback.get().callJsFunc(id, jResult.toString());
            return;
        }
        // Stopping an unknown service still replies success, so repeated stop calls all succeed.
        final XCmDNS mDNS = mDNSes.get(service);
        if (null == mDNS) {
            JSONObject jResult = new JSONObject();
            jResult.put("data", "success");
            callback.get().callJsFunc(id, jResult.toString());
        } else {
            // The success reply is sent from mDNSStop with this id, only after the browser has
            // closed.
            mDNS.setStopCallback(id);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    mDNS.stop();
                }
            });
        }
    }

    void mDNSFind(XCmDNS mDNS, JSONObject object){
        int callbackID = mDNS.getCallback();
        callback.get().callJsFunc(callbackID, object.toString());
    }

    void mDNSError(XCmDNS mDNS, Throwable error){
        int callbackID = mDNS.getCallback();
        try {
            JSONObject object = new JSONObject();
            object.put("error", error.getMessage());
            callback.get().callJsFunc(callbackID, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void mDNSStop(XCmDNS mDNS){
        String serviceType = mDNS.getServiceType();
        // The two-argument remove deletes the entry only if it still maps to this instance, so a
        // replacement started by a later search stays registered.
        mDNSes.remove(serviceType, mDNS);
        int callbackID = mDNS.getStopCallback();
        try {
            JSONObject object = new JSONObject();
            object.put("data", "success");
            callback.get().callJsFunc(callbackID, object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
