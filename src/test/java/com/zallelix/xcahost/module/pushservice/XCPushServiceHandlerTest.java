/*
 * Checks that getDeviceToken answers "token not ready" until XCMessagingService gets a new token,
 * and answers that token after it. After the activity is destroyed, a fresh Page still gets the
 * same token.
 */
package com.zallelix.xcahost.module.pushservice;

import static org.junit.Assert.assertEquals;

import com.zallelix.xcahost.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XCPushServiceHandlerTest {

    @Test
    public void tokenFromTheMessagingServiceIsAnsweredAlsoAfterARestart() throws Exception {
        Page page = new Page();
        assertEquals("token not ready", page.ask("pushservice", "getDeviceToken", "{}").getString("error"));

        Robolectric.buildService(XCMessagingService.class).create().get().onNewToken("push-token-1");
        assertEquals("push-token-1", page.ask("pushservice", "getDeviceToken", "{}").getString("token"));

        page.controller.pause().stop().destroy();
        Page again = new Page();
        assertEquals("push-token-1", again.ask("pushservice", "getDeviceToken", "{}").getString("token"));
    }
}
