/*
 * Declares purchase operations that all take the (Activity, String, int) shape that the
 * callHostFunc methods in this document look up by name through reflection: the current Activity,
 * a string argument and an int callback id. Each operation may throw any exception to its caller,
 * and four are marked deprecated.
 */
package com.zallelix.xcahost.module.inapppurchase;

import android.app.Activity;

import androidx.annotation.NonNull;

interface XCInAppPurchaseJSInterface {

    void init(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    void getUndeliveredPurchase(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    void buyProduct(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    void getProductsInfo(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    @Deprecated
    void purchasedOnce(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    void finishPurchase(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    /**
     * Unlike the other operations, the string argument here is named as a purchase token rather
     * than a JSON payload.
     */
    void purchaseDelivered(@NonNull Activity activity, String purchaseToken, int callback) throws Exception;

    @Deprecated
    void isRestoring(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    @Deprecated
    void getPurchasedProducts(@NonNull Activity activity, String jsonString, int callback) throws Exception;

    @Deprecated
    void restorePurchasedProducts(@NonNull Activity activity, String jsonString, int callback) throws Exception;

}
