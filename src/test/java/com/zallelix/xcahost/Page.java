package com.zallelix.xcahost;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zallelix.xcahost.activity.MainActivity;
import com.zallelix.xcahost.module.videoplayer.XCVideoPlayerHandler;
import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;
import com.zallelix.xcahost.webview.WebAppInterface;
import com.zallelix.xcahost.webview.XCWebViewHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the web page: starts MainActivity, calls its bridge as the page does and reads what the page
 * gets back from the javascript URLs the WebView loads.
 */
public class Page {
    /**
     * Group 1 is the callback ID and group 2 the Base64 of the JSON answer.
     */
    private static final Pattern CALLBACK = Pattern.compile("XC\\.callCallbackB64\\((\\d+), '([^']*)'\\)");

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebAppInterface host;
    /** every javascript URL the WebView loaded, in order */
    public final List<String> urls = new ArrayList<>();
    private final List<String[]> answers = new ArrayList<>();
    private String lastUrl;
    private int nextId = 1;

    public Page() {
        try {
            // these keep their first instance for good; each test starts the app anew
            for (Class<?> c : new Class<?>[]{XCWebViewHandler.class, XCWebCamViewHandler.class, XCVideoPlayerHandler.class}) {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // Fails the test if one of these classes no longer has a static "instance" field.
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        host = (WebAppInterface) shadowOf(webView()).getJavascriptInterface("XCAHost");
        // Runs what onCreate posted before the activity is started.
        idle();
        controller.start().postCreate(null).resume().visible();
        idle();
    }

    public WebView webView() {
        return activity.findViewById(R.id.web_view);
    }

    /** calls the bridge; returns the callback ID */
    public int call(String module, String func, String json) {
        // IDs start at 1 for each Page, so tests can compare them with what the page receives.
        int id = nextId++;
        host.callHostFunc(module, func, json, id);
        return id;
    }

    /** calls the bridge and waits for the first answer */
    public JSONObject ask(String module, String func, String json) {
        return answer(call(module, func, json));
    }

    /** waits up to 10 s for the next answer to the callback */
    public JSONObject answer(int id) {
        JSONObject answer = answer(id, 10000);
        if (answer == null) {
            throw new AssertionError("no answer to callback " + id);
        }
        return answer;
    }

    /** the next answer to the callback within the time, or null */
    public JSONObject answer(int id, long millis) {
        // Polls every 10 ms. Each answer is removed once taken, so several answers to one ID come
        // out in the order they arrived.
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            for (Iterator<String[]> it = answers.iterator(); it.hasNext(); ) {
                String[] a = it.next();
                if (a[0].equals(String.valueOf(id))) {
                    it.remove();
                    try {
                        return new JSONObject(a[1]);
                    } catch (Exception e) {
                        throw new AssertionError(a[1], e);
                    }
                }
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** runs what waits on the main thread, noting each URL the WebView loads */
    public void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one task at a time and reads the last loaded URL after each one. The shadow keeps
        // only the latest URL, so an answer could otherwise be lost to the next load. The loop
        // also runs once when the looper is already idle.
        do {
            if (!looper.isIdle()) {
                looper.runOneTask();
            }
            String url = shadowOf(webView()).getLastLoadedUrl();
            if (url != null && url != lastUrl) {
                lastUrl = url;
                urls.add(url);
                Matcher m = CALLBACK.matcher(url);
                if (m.find()) {
                    answers.add(new String[]{m.group(1), new String(Base64.decode(m.group(2)), StandardCharsets.UTF_8)});
                }
            }
        } while (!looper.isIdle());
    }

    /** draws the activity's window into a PNG */
    public void screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out. A width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file needs a parent directory; a bare file name has none.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void sleep(long millis) {
        try {
            // An interruption fails the test instead of being swallowed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
