/*
 * A module held as one static instance that init replaces on each call. getInstance throws
 * IllegalAccessException before the first init. Page calls reach its methods by reflection.
 */
package com.zallelix.xcahost.module.doorbird;

import android.app.Activity;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;

public class XCDoorBirdHandler implements Module {
    private static XCDoorBirdHandler instance;
    /**
     * A weak reference, so the handler does not keep the bridge from being collected.
     */
    private WeakReference<ModuleCallback> callback;

    private XCDoorBirdHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCDoorBirdHandler init(ModuleCallback callback) {
        instance = new XCDoorBirdHandler(callback);
        return instance;
    }

    public static XCDoorBirdHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCDoorBirdHandler did not initialized yet");
        }
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String func, String json, int callbackID) throws Exception {
        // Looks up a method declared in this class with the given name and parameters (Activity,
        // String, int). A missing name raises NoSuchMethodException, and a thrown error comes back
        // wrapped in InvocationTargetException.
        getClass().getDeclaredMethod(func, Activity.class, String.class, int.class).invoke(this, activity, json, callbackID);
    }
}
