/*
 * Robolectric tests that drive WebAppInterface through the Page helper. They check the device and
 * screen getters, toasts, and local storage kept under an encrypted key. They also check the error
 * answers to host calls, answers held back while setup shows, and lifecycle events, which are read
 * back from the javascript URLs recorded in page.urls.
 */
package com.zallelix.xcahost.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    @Test
    @Config(qualifiers = "fr-w400dp-h700dp-xhdpi")
    public void deviceAndScreenInfoFollowTheDisplay() {
        // The device name should join manufacturer and model with one space.
        ShadowBuild.setManufacturer("Zallelix");
        ShadowBuild.setModel("Z1");
        Page page = new Page();
        WebAppInterface host = page.host;
        assertEquals("Android", host.getType());
        assertEquals("Zallelix Z1", host.getDevice());
        assertEquals(android.os.Build.VERSION.RELEASE, host.getOSVersion());
        // The fixed 35 has to match the SDK level Robolectric runs these tests at.
        assertEquals(35, host.getSDK());
        assertEquals(35, host.getAPILevel());
        // At xhdpi there are 2 px per dp, so the 400x700 dp qualifier gives 800x1400 px, and
        // getScale reports that factor as 200.
        assertEquals(800, host.getWidth());
        assertEquals(1400, host.getHeight());
        assertEquals(400, host.getWidthDP());
        assertEquals(700, host.getHeightDP());
        assertEquals(200, host.getScale());
        assertEquals("fr", host.getLanguage());
        assertEquals(page.activity.getFilesDir().getAbsolutePath(), host.getDocumentsFolder());
        assertEquals(page.webView().getSettings().getTextZoom(), host.getWebViewTextZoom());
    }

    @Test
    public void showToastShowsTheText() {
        new Page().host.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localStorageKeepsItemsEncrypted() {
        // The provider is added before the Page is built so the host finds an AndroidKeyStore.
        // Security.addProvider ignores a name already installed, so each test can repeat this.
        Security.addProvider(new AndroidKeyStoreStandIn());
        WebAppInterface host = new Page().host;
        host.setLocalStorageItem("pin", "1234");
        assertEquals("1234", host.getLocalStorageItem("pin"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.zallelix.xcahost.localstorage", Context.MODE_PRIVATE);
        // The value is stored under the key plus the ___[enc] suffix, never under the bare key,
        // and the stored text must not contain the plain value.
        assertFalse(prefs.contains("pin"));
        String stored = prefs.getString("pin___[enc]", null);
        assertTrue(stored.length() > 0);
        assertFalse(stored.contains("1234"));
    }

    @Test
    public void localStorageEmptyValueAndMissingKey() {
        Security.addProvider(new AndroidKeyStoreStandIn());
        WebAppInterface host = new Page().host;
        assertNull(host.getLocalStorageItem("none"));
        host.setLocalStorageItem("pin", "1234");
        // An empty string is stored as an empty string under the encrypted key, not removed, and
        // reading it gives "" rather than null.
        host.setLocalStorageItem("pin", "");
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.zallelix.xcahost.localstorage", Context.MODE_PRIVATE);
        assertEquals("", prefs.getString("pin___[enc]", null));
        assertEquals("", host.getLocalStorageItem("pin"));
        // an item kept in plain text (stored before encryption) is cleared too
        prefs.edit().putString("gate", "old").commit();
        // Setting null removes the item, including one kept under its bare key.
        host.setLocalStorageItem("gate", null);
        assertNull(host.getLocalStorageItem("gate"));
    }

    @Test
    public void errorsAnswerAnErrorObject() throws Exception {
        Page page = new Page();
        // An unknown module and an unknown function answer with different error texts, and the
        // second names the handler method that was looked up.
        assertEquals("no such module:nosuch", page.ask("nosuch", "getIP", "{}").getString("error"));
        assertTrue(page.ask("system", "nosuch", "{}").getString("error").contains("SystemHandler.nosuch("));
        // no music ships with the app: what a function throws answers an error too
        assertEquals("nosuch.mp3",
                page.ask("system", "play", "{\"music\":\"nosuch.mp3\"}").getString("error"));
        // a call without a callback (the page's three-argument form) gets no answer
        page.host.callHostFunc("nosuch", "getIP", "{}");
        page.idle();
        // The last URL is still the answer to the third ask, with callback 3, so the callback-less
        // call added no URL.
        assertTrue(page.urls.get(page.urls.size() - 1).contains("XC.callCallbackB64(3,"));
    }

    @Test
    public void setupHoldsBackCallJsAndUdpAnswers() throws Exception {
        Page page = new Page();
        page.host.showSetup();
        page.host.callJs("XC.refresh()");
        page.host.callJsFunc(7, "{\"data\":1}", "udpsocket");
        // While setup shows, the udpsocket answer and the callJs URL are held back, but the
        // tcpsocket answer below still reaches the page.
        assertNull(page.answer(7, 100));
        page.host.callJsFunc(8, "{\"data\":2}", "tcpsocket");
        assertEquals(2, page.answer(8).getInt("data"));
        assertFalse(page.urls.contains("javascript:XC.refresh()"));

        // After hideSetup the same calls reach the page.
        page.host.hideSetup();
        page.host.callJs("XC.refresh()");
        page.host.callJsFunc(7, "{\"data\":1}", "udpsocket");
        assertEquals(1, page.answer(7).getInt("data"));
        assertTrue(page.urls.contains("javascript:XC.refresh()"));
    }

    @Test
    public void lifecycleReachesThePage() throws Exception {
        Page page = new Page();
        page.controller.pause();
        page.idle();
        assertTrue(last(page).contains("XC.applicationPause()"));
        page.controller.resume();
        page.idle();
        assertTrue(last(page).contains("XC.applicationResume()"));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.idle();
        assertEquals("javascript:XC.onReturnKeyDown()", last(page));
        // The new size is reported to the page in dp, and getWidth reads the new configuration.
        RuntimeEnvironment.setQualifiers("w470dp-h320dp");
        page.controller.configurationChange();
        page.idle();
        assertEquals("javascript:XC.webviewSizechange(470, 320)", last(page));
        assertEquals(470, page.host.getWidth());
        // MainActivity handles night mode itself: the handlers that keep the first page still reach it
        RuntimeEnvironment.setQualifiers("+night");
        page.controller.configurationChange();
        // The same activity instance shows it was not recreated, and createPlayer still gets an
        // answer with playerID 1 from the video player handler.
        assertSame(page.activity, page.controller.get());
        assertEquals(1, page.ask("videoplayer", "createPlayer", "{}").getJSONObject("init").getInt("playerID"));
        // Destroying the activity is what sends applicationWillExit.
        page.controller.pause().stop().destroy();
        page.idle();
        assertEquals("javascript:XC.applicationWillExit()", last(page));
    }

    private static String last(Page page) {
        return page.urls.get(page.urls.size() - 1);
    }
}
