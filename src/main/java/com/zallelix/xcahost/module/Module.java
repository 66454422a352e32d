package com.zallelix.xcahost.module;

import android.app.Activity;

/**
 * A native module the web page reaches through WebAppInterface.callHostFunc.
 */
public interface Module {
    /**
     * func names a method on the module. callbackID ties the answer back to the page's call.
     */
    void callHostFunc(Activity activity, String func, String json, int callbackID) throws Exception;
}
