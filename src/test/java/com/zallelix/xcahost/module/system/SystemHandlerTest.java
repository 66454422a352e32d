/*
 * Drives the system module's calls through a Page and checks their effects on Robolectric's
 * shadows: the Wi-Fi address answer, window flags, wake lock, vibration, screen orientation,
 * started intents, media playback and binding the process to a network. The tests idle the page
 * before they read effects that the handler applies after its call.
 */
package com.zallelix.xcahost.module.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SystemHandlerTest {

    @Test
    public void getIPAnswersTheWifiAddress() throws Exception {
        Page page = new Page();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // getIP must answer the address set on the Wi-Fi connection info, as dotted text
        shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
        shadowOf((WifiManager) page.activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("10.1.2.3", page.ask("system", "getIP", "{}").getString("ip"));
    }

    @Test
    public void windowAndDeviceEffects() {
        Page page = new Page();
        page.call("system", "refreshWebView", "{}");
        page.call("system", "setKeepAlive", "{\"value\":true}");
        page.call("system", "vibrate", "{}");
        int click = page.call("system", "playClickSound", "{}");
        // playClickSound gives no answer within 100 ms
        assertNull(page.answer(click, 100));
        // refreshWebView reloaded the page's WebView exactly once
        assertEquals(1, shadowOf(page.webView()).getReloadInvocations());
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // setKeepAlive true both sets FLAG_KEEP_SCREEN_ON and holds the latest wake lock created
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // vibrate with no arguments runs for 50 ms
        assertEquals(50, shadowOf((Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        page.call("system", "setKeepAlive", "{\"value\":false}");
        // lets keep-alive false take effect before the flag and the lock are read
        page.idle();
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(lock.isHeld());
    }

    @Test
    public void rotationFollowsTheSettingAndTheScreenSize() {
        Page page = new Page();
        // a phone without auto-rotate keeps its orientation
        page.call("system", "setAllowLandcapeOnPhone", "{\"value\":false}");
        page.idle();
        // with ACCELEROMETER_ROTATION unset, disallowing landscape leaves the orientation
        // unspecified
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());

        // with auto-rotate on, the same call pins the orientation with NOSENSOR
        Settings.System.putInt(page.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        page.call("system", "setAllowLandcapeOnPhone", "{\"value\":false}");
        page.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, page.activity.getRequestedOrientation());
        // enableRotation true does not override a phone that disallows landscape
        page.call("system", "enableRotation", "{\"value\":true}");
        page.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, page.activity.getRequestedOrientation());
        page.call("system", "setAllowLandcapeOnPhone", "{\"value\":true}");
        page.idle();
        // allowing landscape gives USER, which follows the user's rotation setting
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.getRequestedOrientation());
        page.call("system", "enableRotation", "{\"value\":false}");
        page.idle();
        // enableRotation false locks the current orientation
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, page.activity.getRequestedOrientation());

        // on a tablet (over 6 inches) it changes nothing
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        // the new qualifiers apply to activities made after them, so a new Page is built
        page = new Page();
        page.call("system", "setAllowLandcapeOnPhone", "{\"value\":false}");
        page.call("system", "enableRotation", "{\"value\":true}");
        page.idle();
        // neither call moves a tablet off USER
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.getRequestedOrientation());
    }

    @Test
    public void startAppAndLoadUrlOpenIntents() {
        Page page = new Page();
        ShadowActivity activity = shadowOf(page.activity);
        // a URI scheme is opened as an ACTION_VIEW intent on that URI
        page.call("system", "startApp", "{\"scheme\":\"xcdemo://open\"}");
        page.idle();
        Intent intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("xcdemo://open", intent.getDataString());

        // a package name works too: the app's own package launches MainActivity
        page.call("system", "startApp", "{\"scheme\":\"com.zallelix.xcahost\"}");
        page.idle();
        assertEquals(MainActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        // an uninstalled package starts nothing, so no intent is queued
        page.call("system", "startApp", "{\"scheme\":\"com.example.missing\"}");
        page.idle();
        assertNull(activity.getNextStartedActivity());

        // loadUrl opens the URL outside the app with ACTION_VIEW
        page.call("system", "loadUrl", "{\"url\":\"https://example.com/help\"}");
        page.idle();
        intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());
    }

    @Test
    public void playStartsTheMusicAndASecondPlayReplacesIt() throws Exception {
        // the player acts as a device's: a call in the wrong state throws
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // any data source gets default media info, so preparing it succeeds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Page page = new Page();
        // the app ships no music: an asset path with a stored (uncompressed) one plays its part
        File apk = File.createTempFile("music", ".apk");
        apk.deleteOnExit();
        // a STORED entry needs its size and CRC set before putNextEntry; the empty tune.mp3 is
        // enough for the shadow player
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/tune.mp3");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(0);
            entry.setCrc(0);
            zip.putNextEntry(entry);
        }
        // addAssetPath isn't public API, so reflection adds the temporary APK to the activity's
        // assets
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(page.activity.getAssets(), apk.getPath());
        assertNull(page.answer(page.call("system", "play", "{\"music\":\"tune.mp3\"}"), 100));
        // the second play replaces the first player; under EMULATE a call on a player in the wrong
        // state would throw
        assertNull(page.answer(page.call("system", "play", "{\"music\":\"tune.mp3\"}"), 100));
        // the handler's mediaPlayer field is private; reflection reads the current player from the
        // singleton
        Field player = SystemHandler.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(SystemHandler.getInstance())).isPlaying());
    }

    @Test
    public void bindToWifiAndUnbindFromWifi() throws Exception {
        Page page = new Page();
        ConnectivityManager manager = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        int id = page.call("system", "bindToWifi", "{}");
        // a shadow network with id 7
        Network wifi = ShadowNetwork.newInstance(7);
        // bindToWifi registered a network callback; announcing the network to it makes the handler
        // bind to it
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        // bindToWifi answers an empty object once the process is bound
        assertEquals(0, page.answer(id).length());
        assertEquals(wifi, manager.getBoundNetworkForProcess());
        // unbindFromWifi also answers an empty object and clears the binding
        assertEquals(0, page.ask("system", "unbindFromWifi", "{}").length());
        assertNull(manager.getBoundNetworkForProcess());
    }
}
