/*
 * Tests the in-app purchase bridge in Robolectric, where no billing store connects: init answers
 * an empty object, calls that need the billing client answer its not-ready error, and the
 * deprecated and delivery functions answer fixed values.
 */
package com.zallelix.xcahost.module.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zallelix.xcahost.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XCInAppPurchaseHandlerTest {

    @Test
    public void withoutAStoreInitAnswersAndProductsAreNotReady() throws Exception {
        Page page = new Page();
        // init answers even though no billing client connects; the answer is an object with no
        // keys.
        assertEquals(0, page.ask("inapppurchase", "init", "{}").length());
        assertEquals("billing client is not ready", page.ask("inapppurchase", "getProductsInfo", "{}").getString("error"));
    }

    @Test
    public void nothingPassesAPurchaseWithoutAStore() throws Exception {
        Page page = new Page();
        for (String[] call : new String[][]{{"buyProduct", "{\"productID\":\"pro\"}"},
                {"finishPurchase", "{\"productId\":\"pro\",\"purchaseToken\":\"t\"}"}, {"getPurchasedProducts", "{}"}}) {
            // The function name is the assertion message, so a failure shows which of the three
            // calls answered differently.
            assertEquals(call[0], "billing client is not ready", page.ask("inapppurchase", call[0], call[1]).getString("error"));
        }
        // the deprecated ones and the delivery ones answer fixed values
        assertEquals("finish", page.ask("inapppurchase", "restorePurchasedProducts", "{}").getString("value"));
        assertEquals("false", page.ask("inapppurchase", "isRestoring", "{}").getString("restoring"));
        assertEquals("true", page.ask("inapppurchase", "purchasedOnce", "{}").getString("value"));
        assertEquals(0, page.ask("inapppurchase", "getUndeliveredPurchase", "{}").getJSONArray("value").length());
        assertEquals("success", page.ask("inapppurchase", "purchaseDelivered", "{}").getString("value"));
        // No URL the WebView loaded may contain "purchased", so none of these calls sent the page
        // a purchase.
        for (String url : page.urls) {
            assertFalse(url, url.contains("purchased"));
        }
    }
}
