/*
 * Places native WebViews over the activity's main RelativeLayout and drives them with commands
 * that are named by a string and carry a JSON payload. callHostFunc uses reflection to find a
 * method in this class whose name matches the command, then calls it. Each command parses its JSON
 * on the caller's thread and posts the view work to the UI thread. One shared instance keeps a
 * list of every added webview and a map of the ones added with an id. add fills both, remove and
 * removeAll empty them, and show, hide and refresh act on them. A NativeWebViewClient can reload a
 * page at a fixed interval after each load finishes.
 */
package com.zallelix.xcahost.webview;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Native webview module
 */
public class XCWebViewHandler implements Module {

    /**
     * Held weakly so this long-lived singleton does not keep the callback object reachable on its
     * own.
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * Every webview that add placed in the layout, in insertion order. The *All commands iterate
     * it, and it is only changed inside UI-thread runnables.
     */
    private List<WebView> webviews;
    /**
     * Only webviews added with an id. A repeated id replaces the map entry, but the earlier
     * webview stays in the list and the layout, so only removeAll still reaches it.
     */
    private Map<String, WebView> webviewsMap;
    private static XCWebViewHandler instance;
    /**
     * Multiplier from the caller's layout units to pixels, default 1. It is read only when add
     * computes geometry.
     */
    private float scale = 1;

    private XCWebViewHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
        this.webviews = new ArrayList<>(0);
        this.webviewsMap = new HashMap<String, WebView>();
    }

    /**
     * Throws until init has run; nothing here ever resets instance to null.
     */
    public static XCWebViewHandler getInstance() throws IllegalAccessException {
        if (instance == null) {
            throw new IllegalAccessException("XCWebViewHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * The first call wins. Later calls ignore their callback and return the existing instance.
     */
    public static XCWebViewHandler init(ModuleCallback callback) {
        if (instance == null) {
            instance = new XCWebViewHandler(callback);
        }
        return instance;
    }

    /**
     * Affects only webviews added after the change; existing views keep their size and position.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void callHostFunc(Activity activity, String funcName, String data, int callbackId) throws Exception {
        // Matches only methods declared in this class with the exact (Activity, String, int)
        // signature. An unknown name throws NoSuchMethodException, and an exception thrown inside
        // the command arrives wrapped in InvocationTargetException.
        Method method = this.getClass().getDeclaredMethod(funcName, Activity.class, String.class, Integer.TYPE);
        method.invoke(this, activity, data, callbackId);
    }

    public void add(Activity activity, String data, int callbackId) throws Exception {
        Log.d("XCAHost", "webview add");
        JSONTokener jsonTokener = new JSONTokener(data);
        JSONObject jsonObject = new JSONObject(jsonTokener);

        // A key that is absent from the JSON leaves its default here.
        float top = 0;
        float left = 0;
        float width = 0;
        float height = 0;
        float initScale = 1;
        boolean refresh = false;
        // default refresh interval in milliseconds
        int refreshInterval = 5 * 1000;
        String url = null;
        String id = null;
        String userAgent = null;


        if (jsonObject.has("scale")) {
            initScale = (float) jsonObject.getDouble("scale");
        }

        if (jsonObject.has("left")) {
            left = (float) jsonObject.getDouble("left");
        }

        if (jsonObject.has("top")) {
            top = (float) jsonObject.getDouble("top");
        }

        if (jsonObject.has("width")) {
            width = (float) jsonObject.getDouble("width");
        }

        if (jsonObject.has("height")) {
            height = (float) jsonObject.getDouble("height");
        }

        if (jsonObject.has("refresh")) {
            refresh = jsonObject.getBoolean("refresh");
        }

        if (jsonObject.has("refreshInterval")) {
            // The payload gives seconds and the client needs milliseconds, e.g. 3 becomes 3000.
            // getInt truncates a fractional value such as 2.5 to 2.
            refreshInterval = jsonObject.getInt("refreshInterval") * 1000;
        }

        if (jsonObject.has("url")) {
            url = jsonObject.getString("url");
        }

        if (jsonObject.has("id")) {
            id = jsonObject.getString("id");
        }

        if (jsonObject.has("userAgent")) {
            userAgent = jsonObject.getString("userAgent");
        }

        // Returns silently without creating a view when the scale is not positive, the width or
        // height is exactly zero, or no url was given. Negative sizes are not rejected here.
        if (initScale <= 0 || width == 0 || height == 0 || url == null) {
            return;
        }

        // Size uses both scales, while position uses only the global one. For example, width 300,
        // initScale 0.5 and scale 2 give 300 px; left 10 gives 20 px; webviewScale is
        // round(0.5*2*100) = 100 percent.
        final int imageWidth = Math.round(width * initScale * scale);
        final int imageHeight = Math.round(height * initScale * scale);
        final int imageTop = Math.round(top * scale);
        final int imageLeft = Math.round(left * scale);
        final int webviewScale = Math.round(initScale * scale * 100);

        // One client per webview, built before posting so that its refresh settings are fixed now.
        final WebViewClient webviewClient = new NativeWebViewClient(refresh, webviewScale, refreshInterval);
        // Final copies let the anonymous Runnable capture these values.
        final String finalUserAgent = userAgent;
        final String finalUrl = url;
        final String finalId = id;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // WebView must be created and configured on the UI thread, which is why all of
                    // this runs inside the posted Runnable.
                    final WebView webview = new WebView(activity);
                    webview.setWebViewClient(webviewClient);
                    webview.setWebChromeClient(new WebChromeClient());
                    // This white is replaced by the nearly transparent color set further down.
                    webview.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    webview.setInitialScale(webviewScale);
                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.getSettings().setDomStorageEnabled(true);
                    webview.getSettings().setDatabasePath(activity.getFilesDir().getAbsolutePath());
                    webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webview.setVerticalScrollBarEnabled(false);
                    webview.setHorizontalScrollBarEnabled(false);
                    if (finalUserAgent != null) {
                        webview.getSettings().setUserAgentString(finalUserAgent);
                    }

                    webview.setBackgroundColor(Color.argb(1, 0, 0, 0));
                    webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    // Loading starts before the view is attached. If the attach below fails, the
                    // webview is not recorded and no command can reach it later.
                    webview.loadUrl(finalUrl);

                    // Requires a RelativeLayout with id main_view in the activity's current
                    // layout. If it is missing, addView throws, and the catch logs the error.
                    RelativeLayout relativeLayout = activity.findViewById(R.id.main_view);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                    layoutParams.topMargin = imageTop;
                    layoutParams.leftMargin = imageLeft;
                    webview.setLayoutParams(layoutParams);
                    relativeLayout.addView(webview);

                    // Recorded only after addView succeeds, so both collections hold attached
                    // views.
                    webviews.add(webview);
                    if (finalId != null) {
                        webviewsMap.put(finalId, webview);
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "add webview error", e);
                }
            }
        });
    }

    public void remove(Activity activity, String data, int callbackId) throws Exception {
        Log.d("XCAHost", "webview remove");
        JSONTokener jsonTokener = new JSONTokener(data);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (!jsonObject.has("id")) {
            return;
        }
        final String id = jsonObject.getString("id");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is dropped from the map even when no webview is found, so repeating a
                    // remove does nothing.
                    WebView webView = webviewsMap.get(id);
                    if (webView != null) {
                        RelativeLayout relativeLayout = activity.findViewById(R.id.main_view);
                        // Detaches the view from the hierarchy before destroy, the order WebView
                        // requires; the list entry is dropped as well so the *All commands stop
                        // reaching it.
                        relativeLayout.removeView(webView);
                        webviews.remove(webView);
                        webView.destroy();
                    }
                    webviewsMap.remove(id);
                } catch (Exception e) {
                    Log.w("XCAHost", "remove webview error", e);
                }
            }
        });
    }

    public void removeAll(Activity activity, String data, int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout relativeLayout = activity.findViewById(R.id.main_view);

                    // Removes while iterating without changing the list; the clear afterwards
                    // avoids a ConcurrentModificationException from modifying the list inside the
                    // for-each.
                    for (WebView view : webviews) {
                        if (view != null) {
                            relativeLayout.removeView(view);
                            view.destroy();
                        }
                    }

                    webviews.clear();
                    webviewsMap.clear();
                } catch (Exception e) {
                    Log.w("XCAHost", "remove all webview error", e);
                }
            }
        });
    }

    public void hide(Activity activity, String data, int callbackId) throws Exception {
        JSONTokener jsonTokener = new JSONTokener(data);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (!jsonObject.has("id")) {
            return;
        }
        final String id = jsonObject.getString("id");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = webviewsMap.get(id);
                    if (webView != null) {
                        // INVISIBLE keeps the view's layout space, and the page keeps running,
                        // including any scheduled refresh.
                        webView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "hide webview error", e);
                }
            }
        });
    }

    public void hideAll(Activity activity, String data, int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (WebView webView : webviews) {
                        if (webView != null) {
                            // Touches every listed webview, including ones without an id that show
                            // and hide cannot address.
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "hide all webview error", e);
                }
            }
        });
    }

    public void show(Activity activity, String data, int callbackId) throws Exception {
        JSONTokener jsonTokener = new JSONTokener(data);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        if (!jsonObject.has("id")) {
            return;
        }
        final String id = jsonObject.getString("id");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = webviewsMap.get(id);
                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "show webview error", e);
                }
            }
        });
    }

    public void showAll(Activity activity, String data, int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (WebView webView : webviews) {
                        if (webView != null) {
                            // Also shows webviews that were hidden individually by id.
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.w("XCAHost", "show all webview error", e);
                }
            }
        });
    }

    /**
     * Posts to the UI thread like the others: WebView.reload must be called on the thread that
     * created the view, and the page calls from the bridge's thread.
     */
    public void refreshAll(Activity activity, String data, int callbackId) throws Exception {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (WebView webView : webviews) {
                    if (webView != null) {
                        // reload repeats the current page load, unlike the timed refresh, which
                        // calls loadUrl with the finished url.
                        webView.reload();
                    }
                }
            }
        });
    }

    /**
     * Each instance belongs to one webview and carries that view's refresh settings and zoom
     * percentage.
     */
    private class NativeWebViewClient extends WebViewClient {

        /**
         * Ensures at most one delayed reload is pending, even if onPageFinished fires several
         * times for one load, for example on redirects.
         */
        private AtomicBoolean reloading = new AtomicBoolean(false);
        private boolean refresh;
        /**
         * This default is always overwritten by the constructor.
         */
        private int refreshInterval = 5000;
        private int webviewScale;

        public NativeWebViewClient(boolean refresh, int webviewScale, int refreshInterval) {
            this.refresh = refresh;
            this.refreshInterval = refreshInterval;
            this.webviewScale = webviewScale;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.d("XCAHostJS", "load webview page finish");
            super.onPageFinished(view, url);
            // The cycle is: load finishes, wait refreshInterval, load again, finish, and schedule
            // again. It repeats until refresh is false.
            if (refresh && !reloading.get()) {
                reloading.set(true);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("XCAHostJS", "reload webview");
                        // Cleared before loading so that the next onPageFinished can schedule the
                        // following reload.
                        reloading.set(false);
                        try {
                            // Reapplies the zoom before each reload. url is the address that just
                            // finished, so after a redirect the redirected page is reloaded.
                            view.setInitialScale(webviewScale);
                            view.loadUrl(url);
                        } catch (Throwable e) {
                            Log.w("XCAHostJS", "reload webview error", e);
                        }
                    }
                }, refreshInterval);
            }
        }
    }
}
