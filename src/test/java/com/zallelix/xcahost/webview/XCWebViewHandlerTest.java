/*
 * Robolectric tests for the webview module, which places overlay WebViews in the main layout. The
 * tests check how an overlay's position and size are scaled, that bad requests add nothing, and
 * how overlays are shown, hidden, reloaded on a timer and removed. Each call is followed by
 * page.idle() before the layout is checked.
 */
package com.zallelix.xcahost.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XCWebViewHandlerTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void addPlacesAScaledOverlay() {
        Page page = new Page();
        RelativeLayout main = page.activity.findViewById(R.id.main_view);
        int before = main.getChildCount();
        page.call("webview", "add", "{\"id\":\"a\",\"url\":\"about:blank#a\",\"left\":10,\"top\":20,"
                + "\"width\":100,\"height\":50,\"scale\":1.5,\"userAgent\":\"XCAgent\"}");
        page.idle();
        assertEquals(before + 1, main.getChildCount());
        WebView overlay = (WebView) main.getChildAt(before);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        // The size gets density times scale, so 100 becomes 100×2×1.5=300 and 50 becomes 150. The
        // margins get density only, so left 10 becomes 20 and top 20 becomes 40.
        assertEquals(300, params.width);
        assertEquals(150, params.height);
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals("about:blank#a", shadowOf(overlay).getLastLoadedUrl());
        assertEquals("XCAgent", overlay.getSettings().getUserAgentString());
    }

    @Test
    public void overlaysAreShownHiddenRefreshedAndRemoved() {
        Page page = new Page();
        RelativeLayout main = page.activity.findViewById(R.id.main_view);
        int before = main.getChildCount();
        // A request without a url, or with a zero width, adds no overlay.
        page.call("webview", "add", "{\"id\":\"a\",\"width\":10,\"height\":10}");
        page.call("webview", "add", "{\"id\":\"a\",\"url\":\"about:blank#a\",\"width\":0,\"height\":10}");
        page.idle();
        assertEquals(before, main.getChildCount());

        page.call("webview", "add", "{\"id\":\"a\",\"url\":\"about:blank#a\",\"width\":10,\"height\":10}");
        page.call("webview", "add", "{\"id\":\"b\",\"url\":\"about:blank#b\",\"width\":10,\"height\":10,"
                + "\"refresh\":true,\"refreshInterval\":2}");
        page.idle();
        WebView a = (WebView) main.getChildAt(before);
        WebView b = (WebView) main.getChildAt(before + 1);
        // hide acts on the named overlay only.
        page.call("webview", "hide", "{\"id\":\"a\"}");
        page.idle();
        assertEquals(View.INVISIBLE, a.getVisibility());
        assertEquals(View.VISIBLE, b.getVisibility());
        page.call("webview", "show", "{\"id\":\"a\"}");
        // hideAll also hides a, which was just shown again.
        page.call("webview", "hideAll", "{}");
        page.idle();
        assertEquals(View.INVISIBLE, a.getVisibility());
        assertEquals(View.INVISIBLE, b.getVisibility());
        page.call("webview", "showAll", "{}");
        page.idle();
        assertEquals(View.VISIBLE, b.getVisibility());

        // refreshAll reloads every overlay once, without idling first.
        page.call("webview", "refreshAll", "{}");
        assertEquals(1, shadowOf(a).getReloadInvocations());
        assertEquals(1, shadowOf(b).getReloadInvocations());
        // b reloads its page refreshInterval seconds after each load
        shadowOf(b).getWebViewClient().onPageFinished(b, "about:blank#b");
        b.loadUrl("about:blank#elsewhere");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("about:blank#elsewhere", shadowOf(b).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("about:blank#b", shadowOf(b).getLastLoadedUrl());

        // Removing a shifts b down to a's place in the layout.
        page.call("webview", "remove", "{\"id\":\"a\"}");
        page.idle();
        assertEquals(before + 1, main.getChildCount());
        assertEquals(b, main.getChildAt(before));
        // removeAll takes every overlay out, which leaves the starting child count.
        page.call("webview", "removeAll", "{}");
        page.idle();
        assertEquals(before, main.getChildCount());
    }
}
