/*
 * A page-callable module kept as one static instance. Every init creates a new instance, and
 * getInstance throws IllegalAccessException until one exists.
 */
package com.zallelix.xcahost.module.file;

import android.app.Activity;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;

public class XCFileHandler implements Module {
    private static XCFileHandler instance;
    /**
     * A weak reference, so the bridge can be collected while this handler still lives.
     */
    private WeakReference<ModuleCallback> callback;

    private XCFileHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    public static XCFileHandler init(ModuleCallback callback) {
        instance = new XCFileHandler(callback);
        return instance;
    }

    public static XCFileHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCFileHandler did not initialized yet");
        }
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String func, String json, int callbackID) throws Exception {
        // Dispatches by reflection to a method in this class named func with parameters (Activity,
        // String, int). NoSuchMethodException is thrown if there is none, and the method's own
        // exceptions come wrapped in InvocationTargetException.
        getClass().getDeclaredMethod(func, Activity.class, String.class, int.class).invoke(this, activity, json, callbackID);
    }
}
