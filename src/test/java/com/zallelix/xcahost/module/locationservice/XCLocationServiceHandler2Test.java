/*
 * Drives the location handler through a Page to check two things: a failed lookup answers every
 * waiting caller, and the activity's permission results reach the handler. Without Play services
 * each getCurrentLocation call is answered with an error. The second test reads the handler's
 * failures from the log instead, because after the permission results nobody waits for an answer.
 */
package com.zallelix.xcahost.module.locationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.zallelix.xcahost.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XCLocationServiceHandler2Test {
    /**
     * both location permissions, in the order that onRequestPermissionsResult gets them and their
     * grant results
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void withoutPlayServicesEveryCallerGetsTheError() throws Exception {
        Page page = new Page();
        int first = page.call("locationservice", "getCurrentLocation", "{}");
        // the second call comes before either answer is read, and both must get the error
        int second = page.call("locationservice", "getCurrentLocation", "{}");
        assertTrue(page.answer(first).getString("error").startsWith("google play service not available:"));
        assertTrue(page.answer(second).getString("error").startsWith("google play service not available:"));
    }

    @Test
    public void permissionResultReachesTheHandler() {
        Page page = new Page();
        int waiting = page.call("locationservice", "getCurrentLocation", "{}");
        // reads and drops the call's first answer; the 100 ms read further down must then find
        // none
        page.answer(waiting);
        int denied = PackageManager.PERMISSION_DENIED;
        page.activity.onRequestPermissionsResult(5002, LOCATION, new int[]{denied, denied});
        // granted: the real play-services request runs, and fails here
        shadowOf(page.activity.getApplication()).grantPermissions(LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED, so this takes the granted path
        page.activity.onRequestPermissionsResult(5002, LOCATION, new int[]{0, 0});
        // the play-services failure comes later, so this idles the page every 10 ms until two
        // failures are logged or 10 s pass
        for (long end = System.currentTimeMillis() + 10000; failures().size() < 2 && System.currentTimeMillis() < end; Page.sleep(10)) {
            page.idle();
        }
        assertEquals(List.of("user reject location permission", "error getting location"), failures());
        assertNull("nobody waits any more", page.answer(waiting, 100));
        // the request has ended: going to the background reports nothing more
        page.controller.pause().stop();
        page.idle();
        assertEquals(2, failures().size());
    }

    /**
     * collects, in log order, the text after "get location failed:" from each XCLocationService
     * log line, leaving out lines about google play
     */
    private static List<String> failures() {
        List<String> reasons = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XCLocationService")) {
            if (item.msg.startsWith("get location failed:") && !item.msg.contains("google play")) {
                reasons.add(item.msg.substring("get location failed:".length()));
            }
        }
        return reasons;
    }
}
