/*
 * Bridges a WebView page and the native modules. The page calls the JavascriptInterface methods to
 * read the device, screen and language values the host pushes in through the setters. It also
 * reads and writes local storage and invokes native functions through callHostFunc, which routes
 * by module name to each module's singleton handler. Results and events return to the page as
 * javascript: URLs loaded into the activity's web_view, posted through the handler given at
 * construction; a null handler turns these calls into no-ops. The isSetupVisible flag, toggled
 * from the page, suppresses plain callJs calls and udpsocket results while it is set.
 */
package com.zallelix.xcahost.webview;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.module.aws.XCAWSHandler;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.doorbird.XCDoorBirdHandler;
import com.zallelix.xcahost.module.file.XCFileHandler;
import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;
import com.zallelix.xcahost.module.localstorage.LocalStorageHandler;
import com.zallelix.xcahost.module.locationservice.XCLocationServiceHandler2;
import com.zallelix.xcahost.module.mdns.XCmDNSHandler;
import com.zallelix.xcahost.module.mjpeg.XCMjpegHandler;
import com.zallelix.xcahost.module.networkmanager.XCNetworkManager;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;
import com.zallelix.xcahost.module.system.SystemHandler;
import com.zallelix.xcahost.module.system.SystemHandlerListener;
import com.zallelix.xcahost.module.tcpsocket.XCTcpSocketHandler;
import com.zallelix.xcahost.module.udpsocket.XCUDPSocketHandler;
import com.zallelix.xcahost.module.videoplayer.XCVideoPlayerHandler;
import com.zallelix.xcahost.module.websocket.XCWebSocketHandler;
import com.zallelix.xcahost.os.OS;
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

/**
 * A plain java object to publish functions to JavaScript via
 * webView.addJavascriptInterface method.
 */
public class WebAppInterface implements ModuleCallback {
    private static final String MODULE_PATH = Module.class.getPackage().getName();
    private Activity mContext;
    /**
     * Width, height and their DP values stay 0, and the scale stays 100, until the host sets them.
     */
    private int screenWidth, screenHeight, screenWidthDP, screenHeightDP, screenScale = 100;
    /**
     * Stays -1 until setWebView receives a non-null WebView.
     */
    private int webViewTextZoom = -1;
    private WebView webView;

    private Handler handler;
    private String language;

    private boolean isSetupVisible = false;
    /**
     * Instantiates a WebAppInterface using the App's context
     */
    public WebAppInterface(Activity c, Handler h, SystemHandlerListener callback) {
        mContext = c;
        // SystemHandler is initialised before its instance is used, and this object becomes its
        // module callback so system results flow through callJsFunc. LocalStorageHandler likewise
        // gets the activity before the storage methods are called.
        SystemHandler.init(callback);
        SystemHandler.getInstance().setModuleCallback(this);
        LocalStorageHandler.init(mContext);
        handler = h;
    }

    /**
     * Only stores the view and reads its text zoom; every callback looks up web_view in the
     * activity instead of using this field.
     */
    public void setWebView(WebView view) {
        webView = view;
        if (webView != null) {
            webViewTextZoom = webView.getSettings().getTextZoom();
        }
    }

    public Activity getContext() {
        return mContext;
    }

    /**
     * The lifecycle hooks post to the handler and swallow any failure, such as the web view not
     * being found, so a notification never throws on the handler thread.
     */
    public void terminated() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView wv = mContext.findViewById(R.id.web_view);
                    wv.loadUrl("javascript:XC.applicationWillExit()");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void pause() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView wv = mContext.findViewById(R.id.web_view);
                    // The hook is tested before it is called, so a page that does not define it is
                    // skipped.
                    wv.loadUrl("javascript:if(XC && XC.applicationPause){XC.applicationPause();}");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void resume() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView wv = mContext.findViewById(R.id.web_view);
                    wv.loadUrl("javascript:if(XC && XC.applicationResume){XC.applicationResume();}");
                } catch (Exception ignored) {
                }
            }
        });
    }

    public void notifyWebviewSizeChange() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView wv = mContext.findViewById(R.id.web_view);
                    // Locale.US keeps the numbers in ASCII digits; a 1080 by 1920 size gives
                    // XC.webviewSizechange(1080, 1920).
                    wv.loadUrl(String.format(Locale.US, "javascript:XC.webviewSizechange(%d, %s)", screenWidth, screenHeight));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * func is raw JavaScript appended after the javascript: scheme. Null or empty input, and an
     * open setup screen, drop the call.
     */
    public void callJs(String func) {
        if (isSetupVisible || handler == null || func == null || func.length() <= 0) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebView wv = mContext.findViewById(R.id.web_view);
                wv.loadUrl(String.format(Locale.US, "javascript:%s", func));
            }
        });
    }

    @Override
    public void callJs(String mod, String func, String params) {
        if (handler == null || mod == null || func == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                WebView wv = mContext.findViewById(R.id.web_view);
                wv.loadUrl(String.format(Locale.US, "javascript:if(XC && XC.callJS){XC.callJS('%s', '%s', %s);}", mod, func, params));
            }
        });
    }

    @JavascriptInterface
    public void showSetup() {
        // While set, callJs(String) drops its calls and callJsFunc drops udpsocket results;
        // hideSetup clears it.
        isSetupVisible = true;
    }

    @JavascriptInterface
    public void hideSetup() {
        isSetupVisible = false;
    }

    @JavascriptInterface
    public String getType() {
        return "Android";
    }

    @JavascriptInterface
    public String getDevice() {
        return OS.getDevice();
    }

    @JavascriptInterface
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public int getSDK() {
        // Returns the same value as getAPILevel.
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getVersion() {
        // Fixed bridge version string, independent of the OS version.
        return "1.0";
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    @JavascriptInterface
    public String getLanguage() {
        // Null until the host calls setLanguage.
        return language;
    }

    public void setWidth(int w) {
        screenWidth = w;
    }

    @JavascriptInterface
    public int getWidth() {
        return screenWidth;
    }

    public void setHeight(int h) {
        screenHeight = h;
    }

    @JavascriptInterface
    public int getHeight() {
        return screenHeight;
    }

    public void setScale(int s) {
        screenScale = s;
    }

    @JavascriptInterface
    public int getScale() {
        return screenScale;
    }

    public void setWidthDP(int w) {
        screenWidthDP = w;
    }

    @JavascriptInterface
    public int getWidthDP() {
        return screenWidthDP;
    }

    public void setHeightDP(int h) {
        screenHeightDP = h;
    }

    @JavascriptInterface
    public int getHeightDP() {
        return screenHeightDP;
    }

    @JavascriptInterface
    public String getDocumentsFolder() {
        // Absolute path of the app's internal files directory.
        return mContext.getFilesDir().getAbsolutePath();
    }

    @JavascriptInterface
    public void showToast(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @JavascriptInterface
    public void setLocalStorageItem(String key, String value) {
        Log.d("XCAHost", "setLocalStorageItem: key:" + key + " - item:" + value);
        LocalStorageHandler.getInstance().setKey(key, value);
    }

    @JavascriptInterface
    public String getLocalStorageItem(String key) {
        Log.d("XCAHost", "getLocalStorageItem: key:" + key);
        return LocalStorageHandler.getInstance().readKey(key);
    }

    @JavascriptInterface
    public int getWebViewTextZoom() {
        return webViewTextZoom;
    }

    @JavascriptInterface
    public int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public void callHostFunc(String module, String func, String params) {
        // A callback ID of -1 means no reply, because callJsFunc ignores IDs of 0 or less, error
        // replies included.
        callHostFunc(module, func, params, -1);
    }

    @JavascriptInterface
    public void callHostFunc(String module, String func, String params, int callbackID) {
        // Module names match case-insensitively, so MDNS and mdns both reach XCmDNSHandler. An
        // unknown name throws ClassNotFoundException, which the catch below turns into an error
        // reply like any handler failure.
        Log.d("XCAHost", "callHost: " + module + "." + func + " -> " + params + " with callbackID " + callbackID);
        try {
            if (module.equalsIgnoreCase("aws")) {
                XCAWSHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("barcodescanner")) {
                XCBarcodeScannerHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("camview")) {
                XCWebCamViewHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("file")) {
                XCFileHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("httprequest")) {
                XCHTTPRequestHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("inapppurchase")) {
                XCInAppPurchaseHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("keystoreservice")) {
                XCKeyStoreServiceHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("locationservice")) {
                XCLocationServiceHandler2.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("mdns")) {
                XCmDNSHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("mjpeg")) {
                XCMjpegHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("pushservice")) {
                XCPushServiceHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("system")) {
                SystemHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("tcpsocket")) {
                XCTcpSocketHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("udpsocket")) {
                XCUDPSocketHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("websocket")) {
                XCWebSocketHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("webview")) {
                XCWebViewHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("doorbird")) {
                XCDoorBirdHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("videoplayer")) {
                XCVideoPlayerHandler.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else if (module.equalsIgnoreCase("networkmanager")) {
                XCNetworkManager.getInstance().callHostFunc(mContext, func, params, callbackID);
            } else {
                throw new ClassNotFoundException("no such module:" + module);
            }
        } catch (Exception e) {
            Log.e("XCAHost", "callHost: " + module + "." + func + " -> " + params + " with callbackID " + callbackID + " error", e);
            // the modules dispatch by reflection: the page gets what the function itself threw
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            // A cause with no message falls back to toString, which at least names the exception
            // class.
            String errorMessage = cause.getMessage();
            if (errorMessage == null || errorMessage.length() == 0) {
                errorMessage = cause.toString();
            }
            callJsFunc(callbackID, buildError(errorMessage));
        }
    }

    @Override
    public void callJsFunc(int callbackID, String result) {
        // An empty module name never matches udpsocket, so this overload is never suppressed by
        // the setup screen.
        callJsFunc(callbackID, result, "");
    }

    @Override
    public void callJsFunc(int callbackID, final String result, String module) {
        Log.d("XCAHost", "callJsFunc: " + module + " -> " + result + " with callbackID " + callbackID);
        if (callbackID <= 0 || handler == null) {
            return;
        }
        if (isSetupVisible) {
            // During setup only udpsocket results are dropped; every other module still gets its
            // reply.
            if (module.equals("udpsocket")) {
                return;
            }
        }
        try {
            // The result is sent as UTF-8 Base64 without line breaks so it fits in a single-quoted
            // JavaScript string. The page uses callCallbackB64 when it exists; otherwise
            // callCallback receives the raw result as a literal.
            final String b64Result = Base64.encodeToString(result.getBytes("UTF-8"), Base64.NO_WRAP);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WebView wv = mContext.findViewById(R.id.web_view);
                    wv.loadUrl(String.format(Locale.US, "javascript:if(XC.callCallbackB64){XC.callCallbackB64(%d, '%s');}else {XC.callCallback(%d, %s);}", callbackID, b64Result, callbackID, result));
                }
            });

        } catch (Exception e) {
            // If encoding fails, the raw result is sent directly through callCallback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WebView wv = mContext.findViewById(R.id.web_view);
                    wv.loadUrl(String.format(Locale.US, "javascript:XC.callCallback(%d, %s)", callbackID, result));
                }
            });
        }
    }

    private String buildError(String error) {
        // JSONObject.quote escapes the message into a JSON string, so no such module:foo becomes
        // {"error":"no such module:foo"}.
        return String.format(Locale.US, "{\"error\":%s}", JSONObject.quote(error));
    }

    public void onReturnKeyDown() {
        if (handler == null) {
            return;
        }
        // Unlike the other calls, this loads the URL on the calling thread without posting; the
        // handler only serves as a gate.
        WebView wv = mContext.findViewById(R.id.web_view);
        wv.loadUrl(String.format(Locale.US, "javascript:XC.onReturnKeyDown()"));
    }

}
