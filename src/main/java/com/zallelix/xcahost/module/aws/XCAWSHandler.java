/*
 * A module reached from the page through a single static instance. init replaces that instance on
 * every call, and getInstance throws IllegalAccessException until init has run.
 */
package com.zallelix.xcahost.module.aws;

import android.app.Activity;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;

public class XCAWSHandler implements Module {
    private static XCAWSHandler instance;
    /**
     * The callback is held weakly, so this handler does not keep the bridge alive.
     */
    private WeakReference<ModuleCallback> callback;

    private XCAWSHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCAWSHandler init(ModuleCallback callback) {
        instance = new XCAWSHandler(callback);
        return instance;
    }

    public static XCAWSHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCAWSHandler did not initialized yet");
        }
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String func, String json, int callbackID) throws Exception {
        // Finds by name a method declared in this class that takes (Activity, String, int), then
        // calls it. An unknown name throws NoSuchMethodException, and an exception thrown by the
        // method arrives wrapped in InvocationTargetException.
        getClass().getDeclaredMethod(func, Activity.class, String.class, int.class).invoke(this, activity, json, callbackID);
    }
}
