/*
 * Hosts the web app and links it to the native modules. onCreate builds the WebAppInterface
 * bridge, initialises every module with it, sends it the display metrics, then sets up the WebView
 * and loads START_PAGE. Lifecycle events, configuration changes and the back key are forwarded to
 * the bridge. Activity and permission results go on to ActivityResults. As the
 * SystemHandlerListener, the activity hides the splash, reloads the page or changes the allowed
 * orientation, always on the UI thread.
 */
package com.zallelix.xcahost.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.aws.XCAWSHandler;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.doorbird.XCDoorBirdHandler;
import com.zallelix.xcahost.module.file.XCFileHandler;
import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.keystore.AndroidKeyStoreHandler;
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
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;
import com.zallelix.xcahost.webview.WebAppInterface;
import com.zallelix.xcahost.webview.XCWebViewHandler;

import java.util.Locale;

/**
 * The start: hosts the web app in a WebView and hands its bridge calls to the native modules.
 */
public class MainActivity extends AppCompatActivity implements SystemHandlerListener {
    /**
     * Page loaded from the app's bundled assets on startup.
     */
    public static final String START_PAGE = "file:///android_asset/index.html";

    private WebView webView;
    private ImageView splashView;
    private WebAppInterface webAppInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        splashView = findViewById(R.id.splash_view);

        // The Handler is bound to the main looper, so any work the bridge posts through it runs on
        // the UI thread.
        webAppInterface = new WebAppInterface(this, new Handler(Looper.getMainLooper()), this);
        webAppInterface.setWebView(webView);
        webAppInterface.setLanguage(Locale.getDefault().getLanguage());

        // The key store module gets a handler that supplies the AES key and IV, and local storage
        // then has encryption turned on.
        XCKeyStoreServiceHandler.init(webAppInterface).setXCKeyStoreHandler(new AndroidKeyStoreHandler(this));
        LocalStorageHandler.getInstance().setEnableEncryption(true);
        XCAWSHandler.init(webAppInterface);
        XCBarcodeScannerHandler.init(webAppInterface);
        XCWebCamViewHandler.init(webAppInterface);
        XCFileHandler.init(webAppInterface);
        XCHTTPRequestHandler.init(webAppInterface);
        // In-app purchase and network manager are also bound to this activity; the purchase
        // binding is released again in onDestroy.
        XCInAppPurchaseHandler.init(webAppInterface).bind(this);
        XCLocationServiceHandler2.init(webAppInterface);
        XCmDNSHandler.init(webAppInterface);
        XCMjpegHandler.init(webAppInterface);
        XCPushServiceHandler.init(webAppInterface);
        XCTcpSocketHandler.init(webAppInterface);
        XCUDPSocketHandler.init(webAppInterface);
        XCWebSocketHandler.init(webAppInterface);
        XCWebViewHandler.init(webAppInterface);
        XCDoorBirdHandler.init(webAppInterface);
        XCVideoPlayerHandler.init(webAppInterface);
        XCNetworkManager.init(webAppInterface).bind(this);
        // Runs after webAppInterface exists, because it writes the metrics into the bridge.
        updateScreenSize();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media playback without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Exposes the bridge to page JavaScript as the global XCAHost. It is added before loadUrl
        // so the start page already sees it.
        webView.addJavascriptInterface(webAppInterface, "XCAHost");
        webView.loadUrl(START_PAGE);
    }

    /**
     * Hands the display's figures to the bridge and to the modules that place native views.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        webAppInterface.setWidth(metrics.widthPixels);
        webAppInterface.setHeight(metrics.heightPixels);
        // Converts pixels to dp with the density. For example, 1080 px at density 2.625 is 411.43,
        // which rounds to 411.
        webAppInterface.setWidthDP(Math.round(metrics.widthPixels / metrics.density));
        webAppInterface.setHeightDP(Math.round(metrics.heightPixels / metrics.density));
        // The scale is sent as a percentage: density 2.625 gives 262.5, which Math.round makes
        // 263.
        webAppInterface.setScale(Math.round(metrics.density * 100));
        XCWebViewHandler.init(webAppInterface).setScale(metrics.density);
        XCWebCamViewHandler.init(webAppInterface).setScale(metrics.density);
        // Finds the physical diagonal in inches from the per-axis dpi. For example, 1080/420 ≈
        // 2.571 and 2340/420 ≈ 5.571 give hypot ≈ 6.14.
        SystemHandler.getInstance().setScreenInchSize(Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Metrics are refreshed before the notice, so the bridge already holds the new size when
        // it reports the change.
        updateScreenSize();
        webAppInterface.notifyWebviewSizeChange();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webAppInterface.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webAppInterface.resume();
    }

    @Override
    protected void onDestroy() {
        // The bridge is told first. getInstance throws IllegalAccessException for a handler that
        // was never initialised. The catch swallows it, and any destroyAll calls after the one
        // that threw are skipped.
        webAppInterface.terminated();
        try {
            XCTcpSocketHandler.getInstance().destroyAll();
            XCUDPSocketHandler.getInstance().destroyAll();
            XCMjpegHandler.getInstance().destroyAll();
        } catch (IllegalAccessException ignored) {
        }
        XCInAppPurchaseHandler.getInstance().unbind();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and handed to the page, so the default back action never
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webAppInterface.onReturnKeyDown();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The return value is not used; super has already run.
        ActivityResults.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityResults.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void hideStartscreen() {
        // Views may only be touched on the UI thread, so each listener method posts its change
        // with runOnUiThread.
        runOnUiThread(() -> splashView.setVisibility(View.GONE));
    }

    @Override
    public void refreshWebView() {
        runOnUiThread(() -> webView.reload());
    }

    @Override
    public void setRotation(boolean allowRotation) {
        // Rotation not allowed gives LOCKED. Rotation allowed with landscape allowed gives USER,
        // so the user's rotation setting applies. Otherwise the result is NOSENSOR.
        runOnUiThread(() -> setRequestedOrientation(!allowRotation ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                : SystemHandler.getInstance().isAllowLandscape() ? ActivityInfo.SCREEN_ORIENTATION_USER
                : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR));
    }
}
