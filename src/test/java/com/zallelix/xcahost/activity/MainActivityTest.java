/*
 * Checks the app's start: the first URL the WebView loads is MainActivity.START_PAGE with the
 * splash visible, each named bridge module answers an unknown function with an error naming it, an
 * unknown module gets a fixed error, and system hideStartscreen hides the splash.
 */
package com.zallelix.xcahost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startsWithTheStartPageUnderTheSplashAndDispatchesEveryModule() throws Exception {
        Page page = new Page();
        RelativeLayout main = page.activity.findViewById(R.id.main_view);
        assertNotNull(main);
        // Page records every URL the WebView loaded in order, so index 0 is whatever MainActivity
        // loaded first.
        assertEquals(MainActivity.START_PAGE, page.urls.get(0));
        View splash = page.activity.findViewById(R.id.splash_view);
        assertEquals(View.VISIBLE, splash.getVisibility());
        page.screenshot(new File("target/screen.png"));

        // every module the bridge names is inited: an unknown function answers its dispatcher's error
        for (String module : new String[]{"aws", "barcodescanner", "camview", "file", "httprequest", "inapppurchase",
                "keystoreservice", "locationservice", "mdns", "mjpeg", "pushservice", "system", "tcpsocket",
                "udpsocket", "websocket", "webview", "doorbird", "videoplayer", "networkmanager"}) {
            // ask fails with an AssertionError if no answer arrives within 10 s, so a module that
            // was never set up fails here instead of passing silently.
            JSONObject answer = page.ask(module, "nosuchfunction", "{}");
            assertTrue(module + ": " + answer, answer.getString("error").contains("nosuchfunction"));
        }
        // An unknown module is refused before any dispatcher is reached, so the error is the
        // bridge's own fixed text.
        assertEquals("no such module:nosuchmodule", page.ask("nosuchmodule", "any", "{}").getString("error"));

        // call does not wait for an answer; idle then runs the main-thread work that hides the
        // splash before its visibility is read.
        page.call("system", "hideStartscreen", "{}");
        page.idle();
        assertEquals(View.GONE, splash.getVisibility());
    }
}
