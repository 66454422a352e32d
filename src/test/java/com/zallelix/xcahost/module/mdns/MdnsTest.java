/*
 * Runs a real JmDNS peer over the loopback to check the mdns module's search and stop through a
 * Page. onLoopback makes the loopback the shadow Wi-Fi connection's address, so the module and the
 * peer meet on one interface. The first test resolves the peer's announced service. The second
 * counts JmDNS listener threads to show that stop ended every search, and the last checks the
 * argument errors.
 */
package com.zallelix.xcahost.module.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zallelix.xcahost.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class MdnsTest {

    /** the device's Wi-Fi address is the loopback here */
    private static InetAddress onLoopback(Page page) {
        InetAddress local = InetAddress.getLoopbackAddress();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(local);
        // the cast is needed because getSystemService returns Object; the connection info is set
        // on the application context's WifiManager
        shadowOf((WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return local;
    }

    @Test
    public void searchFindsALocalServiceAndStopEndsIt() throws Exception {
        Page page = new Page();
        // the peer announces its service on the loopback
        InetAddress local = onLoopback(page);
        // try-with-resources closes the peer after the stop, which ends its announcement
        try (JmDNS peer = JmDNS.create(local, "peer")) {
            // service type, instance name cam, port 8554, weight and priority 0, and a text record
            // path=/live
            peer.registerService(ServiceInfo.create("_xctest._tcp.local.", "cam", 8554, 0, 0,
                    Collections.singletonMap("path", "/live")));
            int id = page.call("mdns", "search", "{\"service\":\"_xctest._tcp\"}");
            // waits up to 20 s for discovery and resolution over real sockets
            JSONObject found = page.answer(id, 20000);
            assertNotNull("the search found nothing", found);
            assertEquals("cam", found.getString("name"));
            assertEquals("cam._xctest._tcp.local.", found.getString("domain"));
            // ip is an array; its first entry must be the peer's loopback address
            assertEquals("127.0.0.1", found.getJSONArray("ip").getString(0));
            assertEquals("8554", found.getString("port"));
            // jmdns may resolve it once before its text record came: the page gets each resolve
            while (!found.getJSONObject("info").has("path")) {
                found = page.answer(id);
            }
            assertEquals("/live", found.getJSONObject("info").getString("path"));

            // stop answers data "success"; the search's own call id gets no further checks
            assertEquals("success", page.ask("mdns", "stop", "{\"service\":\"_xctest._tcp\"}").getString("data"));
        }
    }

    @Test
    public void stopEndsEverySearchOfTheServiceEvenBeforeItStarted() throws Exception {
        Page page = new Page();
        onLoopback(page);
        // the second search replaces the first; the stop comes before either has its mDNS instance up
        String service = "{\"service\":\"_xctest._tcp\"}";
        page.call("mdns", "search", service);
        page.call("mdns", "search", service);
        assertEquals("success", page.ask("mdns", "stop", service).getString("data"));
        Page.sleep(1000); // a search left behind has its mDNS instance up by now
        long end = System.currentTimeMillis() + 10000;
        // JmDNS names its receiving threads SocketListener(...); this polls every 20 ms and fails
        // if such a thread is still alive after 10 s
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("SocketListener("))) {
            assertTrue("an mDNS instance still listens", System.currentTimeMillis() < end);
            Page.sleep(20);
        }
    }

    @Test
    public void searchWithoutServiceAndStopOfUnknownService() throws Exception {
        Page page = new Page();
        // search with no service and stop with an empty one both answer "service is null", so an
        // empty string counts as missing
        assertEquals("service is null", page.ask("mdns", "search", "{}").getString("error"));
        assertEquals("service is null", page.ask("mdns", "stop", "{\"service\":\"\"}").getString("error"));
        // stopping a service that no search runs for is not an error
        assertEquals("success", page.ask("mdns", "stop", "{\"service\":\"_none._tcp\"}").getString("data"));
    }
}
