/*
 * Checks connectWifi through a Page on Robolectric's Wi-Fi and network shadows. In the first test
 * the call adds and enables the network and then stays unanswered. A second call is refused while
 * it waits, and the answer ok comes only after a NETWORK_STATE_CHANGED broadcast says connected
 * while the connection info names the same SSID. The second test checks the refusals, which leave
 * the saved networks as they were.
 */
package com.zallelix.xcahost.module.networkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zallelix.xcahost.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class XCNetworkManagerTest {
    /**
     * the network's name and password, used by both tests
     */
    private static final String HOME = "{\"ssid\":\"Home\",\"password\":\"secret\"}";

    @Test
    public void connectsOnceTheNetworkStateSaysConnected() throws Exception {
        Page page = new Page();
        // connectWifi needs fine location; without it the call is refused, as the second test
        // shows
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int connect = page.call("networkmanager", "connectWifi", HOME);
        // no answer within 100 ms: the call waits for the network state
        assertNull(page.answer(connect, 100));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // the SSID and key are stored wrapped in double quotes, as WifiConfiguration expects for
        // text values
        assertEquals("\"Home\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        // the network enabled last is the one just added
        assertEquals(added.networkId, shadowOf(wifi).getLastEnabledNetwork().first.intValue());
        // a second connect while the first one waits gets an error at once
        assertEquals("connect wifi is running", page.ask("networkmanager", "connectWifi", HOME).getString("error"));

        WifiInfo info = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(info)).setSSID("Home");
        // the connection info is set first, so the device is on Home when the broadcast arrives
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // the broadcast carries a connected Wi-Fi NetworkInfo, which completes the pending connect
        page.activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        assertEquals("ok", page.answer(connect).getString("result"));
    }

    @Test
    public void refusesWithoutSsidLocationPermissionOrKnownType() throws Exception {
        Page page = new Page();
        // the empty ssid is refused before the permission is checked, since the permission is not
        // granted yet
        assertEquals("ssid invalid", page.ask("networkmanager", "connectWifi", "{\"ssid\":\"\"}").getString("error"));
        assertEquals("Location permission required first.", page.ask("networkmanager", "connectWifi", HOME).getString("error"));

        // an unknown security type leaves the network the device has saved under that name
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        saved.status = WifiConfiguration.Status.DISABLED;
        // a saved, disabled network under the same quoted SSID
        wifi.addNetwork(saved);
        assertEquals("type not support", page.ask("networkmanager", "connectWifi", "{\"ssid\":\"Home\",\"type\":\"wpa3\"}").getString("error"));
        // still one configured network: the unknown type was refused without adding or removing
        // any
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }
}
