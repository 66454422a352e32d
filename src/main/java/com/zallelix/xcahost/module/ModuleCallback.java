package com.zallelix.xcahost.module;

/**
 * How a module answers the web page.
 */
public interface ModuleCallback {
    /**
     * Sends the page an event that no call is waiting on.
     */
    void callJs(String module, String func, String params);

    /**
     * Answers the page call with this callbackID.
     */
    void callJsFunc(int callbackID, String result);

    void callJsFunc(int callbackID, String result, String module);
}
