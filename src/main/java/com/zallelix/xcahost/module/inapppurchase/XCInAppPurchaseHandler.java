/*
 * Connects the app's JavaScript layer to Google Play Billing through a single handler created by
 * init(callback) and attached to an Activity by bind(). callHostFunc routes each JS call by name
 * to a method taking (Activity, String, int); that method replies once through callJsFunc with the
 * callbackId and a JSON string. Purchases from connection setup, purchase updates and purchase
 * queries all go through handlePurchases. It queues purchased but unacknowledged ones in
 * pendingPurchases and pushes them to JS as "purchased" events once JS has called init. Product
 * ids come from three plist assets that are parsed once and cached.
 */
package com.zallelix.xcahost.module.inapppurchase;

import android.app.Activity;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as both the Module entry point and the JS interface. Most JS-facing methods send their
 * reply only after an asynchronous billing callback, so the reply can arrive after the method has
 * returned.
 */
public class XCInAppPurchaseHandler implements Module, XCInAppPurchaseJSInterface{

    private static final String TAG = "XCInAppPurchase";
    /**
     * Stays false until JS first calls init. Until then, unacknowledged purchases are only
     * collected and not pushed to JS. Nothing in this class sets it back to false.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Holds purchased but unacknowledged purchases. Each handlePurchases pass that sees such a
     * purchase adds it, and only finishPurchase removes it, matching by purchase token.
     */
    private final Set<Purchase> pendingPurchases = new HashSet<>();
    /**
     * Stays null until bind and is set back to null by unbind. inAppBillingUnavailable checks this
     * before any billing call is made on behalf of JS.
     */
    private BillingClient billingClient;
    /**
     * Held weakly, so get() returns null once the callback object has been garbage collected.
     */
    private final WeakReference<ModuleCallback> callback;
    /**
     * Gives handlePurchases and purchase2json an Activity for reading the plist assets, since
     * those paths receive no Activity parameter.
     */
    private Activity mContext;
    /**
     * Purchases completed through buyProduct's billing flow arrive here, not in buyProduct's own
     * reply. Only an OK result with a non-empty list is processed. Cancellations and errors are
     * only logged.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        Log.d(TAG, "onPurchasesUpdated: " + responseCode(billingResult.getResponseCode()) + " - " + billingResult.getDebugMessage());
        int size = purchases == null ? 0 : purchases.size();
        Log.d(TAG, "onPurchasesUpdated: purchases size - " + size);
        if (purchases != null && !purchases.isEmpty()) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchases);
            }
        }
    };

    /**
     * Each call replaces the stored instance, so getInstance returns the handler from the most
     * recent init.
     */
    public static XCInAppPurchaseHandler init(ModuleCallback callback) {
        instance = new XCInAppPurchaseHandler(callback);
        return instance;
    }

    private static XCInAppPurchaseHandler instance = null;

    /**
     * Throws NullPointerException if init has not been called yet.
     */
    public static XCInAppPurchaseHandler getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
        }
    }

    /**
     * After each successful (re)connection, owned INAPP and SUBS purchases are queried and run
     * through handlePurchases, so unacknowledged ones are picked up again. A disconnect is only
     * logged; the onResume observer set up in bind does the reconnecting.
     */
    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.d(TAG, "billing client setup finished, response code: " + responseCode(billingResult.getResponseCode()));
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                queryAllPurchases(purchases -> {
                    handlePurchases(purchases);
                });
            } else {
                Log.w(TAG, "Failed to connect billing client with code " + billingResult.getResponseCode() + " msg:" + billingResult.getDebugMessage());
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.w(TAG, "billing client disconnected from service");
        }
    };

    private XCInAppPurchaseHandler(ModuleCallback callback) {
        this.callback = new WeakReference<>(callback);
    }

    /**
     * Every call adds another resume observer. The billing client is built and connected only when
     * none exists, so a repeated bind keeps the existing client.
     */
    public void bind(Activity activity) {
        Log.d(TAG, "bind to billing service");
        mContext = activity;
        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    //重新连接GooglePlay
                    reconnectBillingClient();
                }
            });
        }
        if (this.billingClient == null) {
            // enablePendingPurchases lets purchases in the PENDING state reach handlePurchases,
            // which logs them and waits for a later update.
            this.billingClient = BillingClient.newBuilder(mContext).setListener(this.purchasesUpdatedListener).enablePendingPurchases().build();
            this.billingClient.startConnection(billingClientStateListener);
        }
    }

    /**
     * Restarts the connection only from DISCONNECTED or CLOSED, so a client that is connecting or
     * connected is left alone. After unbind the client is null, and this does nothing.
     */
    void reconnectBillingClient() {
        if (this.billingClient != null
                && (this.billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED || this.billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED)) {
            Log.d(TAG, "reconnect billing client");
            this.billingClient.startConnection(this.billingClientStateListener);
        }
    }

    /**
     * Ends the connection and drops the client, so the next bind builds a fresh one. Any resume
     * observers already added remain, but they do nothing while the client is null.
     */
    public void unbind() {
        mContext = null;
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    @Override
    public void callHostFunc(Activity activity, String func, String data, int callbackId) throws Exception {
        // getDeclaredMethod needs the exact parameter types (Activity, String, int). An unknown
        // name throws NoSuchMethodException to the caller, and exceptions inside the target arrive
        // wrapped in InvocationTargetException. For example, func "buyProduct" runs
        // buyProduct(activity, data, callbackId).
        Method method = this.getClass().getDeclaredMethod(func, Activity.class, String.class, int.class);
        method.invoke(this, activity, data, callbackId);
    }

    @Override
    public void init(Activity activity, String data, int callbackId) throws Exception {
        Log.d(TAG, "init");
        if (!ready.get()) {
            ready.set(true);
            for (Purchase purchase : pendingPurchases) {
                executePurchaseNotification(purchase);
            }
        }
        JSONObject returnData = new JSONObject();
        callback.get().callJsFunc(callbackId, returnData.toString());
    }

    @Override
    public void getProductsInfo(Activity activity, String data, int callbackId) throws Exception {
        Log.d(TAG, "getProductsInfo");
        if (inAppBillingUnavailable(callbackId)) return;
        ArrayList<ProductDetails> returnList = new ArrayList<>(0);
        getInAppProductDetails(activity, (inAppResult, inAppList) -> {
            Log.d(TAG, "get inapp details response: " + responseCode(inAppResult.getResponseCode()) + " - " + inAppResult.getDebugMessage());
            if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                returnList.addAll(inAppList);
            }

            getSubscriptionProductDetails(activity, (subsResult, subsList) -> {
                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && billingClient.isFeatureSupported("subs").getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    returnList.addAll(subsList);
                }
                Log.d(TAG, "products" + returnList);
                try {
                    JSONObject jsonValue = new JSONObject();
                    for (ProductDetails product : returnList) {
                        String productId = product.getProductId();
                        // Stays "??" for any product without a one-time offer, which covers
                        // subscription products.
                        String price = "??";
                        ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
                        if (offer != null) {
                            price = offer.getFormattedPrice();
                        }
                        String title = product.getTitle();
                        String desc = product.getDescription();
                        JSONObject prod = new JSONObject();
                        prod.put("title", title);
                        prod.put("price", price);
                        prod.put("desc", desc);
                        jsonValue.put(productId, prod);
                    }
                    JSONObject returnData = new JSONObject();
                    returnData.put("value", jsonValue);
                    callback.get().callJsFunc(callbackId, returnData.toString());
                } catch (Exception e) {
                    Log.w(TAG, "unexpected json error", e);
                }
            });
        });
    }

    /**
     * Consumable ids are queried together with plain in-app ids because both are INAPP products.
     */
    private void getInAppProductDetails(Activity activity, ProductDetailsResponseListener prodListener) {
        Set<String> inappProductIDs = getProductIDs(activity);
        Set<String> consumableProductIDs = getConsumableProductIDs(activity);
        Set<String> productIDs = combineToSet(inappProductIDs, consumableProductIDs);

        getProductsDetailsForType(BillingClient.ProductType.INAPP, productIDs, prodListener);
    }

    private void getSubscriptionProductDetails(Activity activity, ProductDetailsResponseListener subsListener) {
        Set<String> subscriptionProductIDs = getSubscriptionProductIDs(activity);
        getProductsDetailsForType(BillingClient.ProductType.SUBS, subscriptionProductIDs, subsListener);
    }

    /**
     * Shared by both product-type lookups. An empty id set skips the Play query and calls the
     * listener directly with an empty list, so callers add nothing for that type.
     */
    private void getProductsDetailsForType(String type, Set<String> productIDs, ProductDetailsResponseListener prodListener) {
        if (productIDs.isEmpty()) {
            prodListener.onProductDetailsResponse(new BillingResult(), Collections.emptyList());
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productID : productIDs)
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productID).setProductType(type).build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(params, prodListener);
    }

    @Override
    public void getPurchasedProducts(Activity activity, String data, int callbackId) throws Exception {
        Log.d(TAG, "getPurchasedProducts");
        if (inAppBillingUnavailable(callbackId)) return;

        Set<String> inappProductIDs = getProductIDs(activity);
        Set<String> consumableProductIDs = getConsumableProductIDs(activity);
        Set<String> subscriptionProductIDs = getSubscriptionProductIDs(activity);
        Set<String> productIDs = combineToSet(inappProductIDs, consumableProductIDs, subscriptionProductIDs);

        queryFinishedPurchases(purchases -> {
            JSONArray returnValue = new JSONArray();
            for (Purchase purchase : purchases) {
                for (String purchaseProductId : purchase.getProducts()) {
                    if (productIDs.contains(purchaseProductId)) {
                        returnValue.put(purchaseProductId);
                    }
                }
            }
            try {
                JSONObject returnData = new JSONObject();
                returnData.put("value", returnValue);
                callback.get().callJsFunc(callbackId, returnData.toString());
            } catch (JSONException e) {
                Log.w(TAG, "unexpected json error", e);
            }
        });
    }

    /**
     * Receives the merged purchase list from the asynchronous purchase queries below.
     */
    interface PurchaseListener {
        void onResult(List<Purchase> purchases);
    }

    /**
     * Calls handlePurchases first, so unacknowledged purchases get queued or announced as a side
     * effect. The filter then keeps only PURCHASED and acknowledged ones. An acknowledged
     * consumable handed to consumeAsync by that pass still appears here, because the list comes
     * from the same query.
     */
    private void queryFinishedPurchases(PurchaseListener listener) {
        queryAllPurchases(purchases -> {
            handlePurchases(purchases);
            List<Purchase> finishedPurchases = new ArrayList<>();

            for (Purchase purchase : purchases) {
                //purchase purchased e.g. paid/already purchased
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                    finishedPurchases.add(purchase);
                }
            }
            listener.onResult(finishedPurchases);
        });
    }

    /**
     * The SUBS query starts only after the INAPP result arrives, and the merged list puts INAPP
     * purchases first.
     */
    private void queryAllPurchases(PurchaseListener listener) {
        queryPurchasesByType(BillingClient.ProductType.INAPP, inAppPurchases -> {
            queryPurchasesByType(BillingClient.ProductType.SUBS, subsPurchases -> {
                List<Purchase> purchases = combineToList(inAppPurchases, subsPurchases);
                listener.onResult(purchases);
            });
        });
    }

    /**
     * A non-OK result is turned into an empty list, so callers cannot tell a failed query from
     * having no purchases of that type.
     */
    private void queryPurchasesByType(String type, PurchaseListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(type).build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG,
                        "Unsuccessful billing result: " + responseCode(billingResult.getResponseCode())
                                + billingResult.getDebugMessage() + " for type " + type);
                listener.onResult(Collections.emptyList());
            } else {
                listener.onResult(purchases);
            }
        });
    }

    @Override
    public void buyProduct(Activity activity, String data, int callbackId) throws Exception {
        Log.d(TAG, "buyProduct");
        if (inAppBillingUnavailable(callbackId)) return;
        JSONObject jsonData = new JSONObject(data);
        String productId = null;
        if (jsonData.has("productID"))
            productId = jsonData.getString("productID");
        if (productId != null && productId.length() != 0) {
            Log.d(TAG, "buyProduct: " + productId);
            String type = BillingClient.ProductType.INAPP;
            // Any id not listed in the subscription plist, including ids in no plist at all, is
            // bought as INAPP.
            if (isSubscriptionProduct(activity, productId))
                type = BillingClient.ProductType.SUBS;

            // Stays empty when no username is given and is still passed to the account id setter
            // below.
            String username = "";
            if (jsonData.has("username")) {
                //the Base64-encoded username is passed as the obfuscated account id
                String SyrUid = jsonData.getString("username");
                // purchase2json decodes this value back into the "username" field of purchase
                // events.
                username = Base64.encodeToString(SyrUid.getBytes(StandardCharsets.UTF_8), false);
            }

            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    List.of(QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(productId)
                                            .setProductType(type)
                                            .build())
                            )
                            .build();
            final String finalUsername = username;
            billingClient.queryProductDetailsAsync(params, (billingResult, prodDetailsList) -> {
                // The reply is {"error":"failed"} when the lookup fails or finds no details for
                // the id.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || prodDetailsList == null || prodDetailsList.isEmpty()) {
                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("error", "failed");
                        callback.get().callJsFunc(callbackId, jsonResult.toString());
                    } catch (Exception e) {
                        Log.w(TAG, "unexpected json error", e);
                    }
                    return;
                }
                // Only one product was queried, so the first entry is the one to buy.
                ProductDetails foundProduct = prodDetailsList.get(0);
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        List.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(foundProduct)
                                        .build()
                        );

                BillingFlowParams.Builder billingBuilder = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList);
                billingBuilder.setObfuscatedAccountId(finalUsername);
                BillingFlowParams billingFlowParams = billingBuilder.build();

                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);

                Log.d(TAG, "launchBillingFlow: "
                        + responseCode(result.getResponseCode()) + " - " + result.getDebugMessage());

                try {
                    JSONObject jsonResult = new JSONObject();
                    int responseCode = result.getResponseCode();
                    // A launch failure replies {"error":"failed","code":n}, where n is the raw
                    // billing response code; a successful launch replies with an empty object.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        jsonResult.put("error", "failed");
                        jsonResult.put("code", result.getResponseCode());
                    }
                    callback.get().callJsFunc(callbackId, jsonResult.toString());
                } catch (Exception e) {
                    Log.w(TAG, "unexpected json error", e);
                }
            });
        } else {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("error", "invalid arguments");
            callback.get().callJsFunc(callbackId, jsonResult.toString());
        }
    }

    @Override
    public void finishPurchase(Activity activity, String data, int callbackId) throws Exception {
        Log.d(TAG, "finishPurchase");
        if (inAppBillingUnavailable(callbackId)) return;
        JSONObject jsonData = new JSONObject(data);

        String searchProductId = null;
        if (jsonData.has("productId"))
            searchProductId = jsonData.getString("productId");
        if (searchProductId == null || searchProductId.isEmpty()) {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("error", "invalid arguments");
            callback.get().callJsFunc(callbackId, jsonResult.toString());
            return;
        }
        String searchToken = null;
        if (jsonData.has("purchaseToken"))
            searchToken = jsonData.getString("purchaseToken");
        if (searchToken == null || searchToken.length() == 0) {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("error", "invalid arguments");
            callback.get().callJsFunc(callbackId, jsonResult.toString());
            return;
        }
        Log.d(TAG, "finishPurchase: " + searchProductId);

        Purchase targetPurchase = null;
        for (Purchase purchase : pendingPurchases) {
            if (purchase.getPurchaseToken().equals(searchToken)) {
                targetPurchase = purchase;
                break;
            }
        }
        if (targetPurchase != null) {
            // The purchase is removed before acknowledgement finishes. If acknowledgement fails,
            // the purchase is still unacknowledged, so the next purchase query or reconnection
            // adds it back to pendingPurchases.
            pendingPurchases.remove(targetPurchase);
            Purchase purchase = targetPurchase;
            acknowledgePurchase(activity, purchase, (billingResult) -> {
                Log.d(TAG, "acknowledgePurchase()=" + responseCode(billingResult.getResponseCode()) + " - " + billingResult.getDebugMessage());
                try {
                    JSONObject jsonResult = new JSONObject();
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        jsonResult.put("error", "failed to acknowledge purchase:" + billingResult.getDebugMessage());
                    }
                    callback.get().callJsFunc(callbackId, jsonResult.toString());
                } catch (Exception e) {
                    Log.w(TAG, "unexpected json error", e);
                }
            });
        } else {
            JSONObject jsonResult = new JSONObject();
            callback.get().callJsFunc(callbackId, jsonResult.toString());
        }
    }

    /**
     * Consumes the purchase when any of its products is listed as consumable and acknowledges it
     * otherwise. Consume results are passed to the same completion listener, with the returned
     * token dropped.
     */
    private void acknowledgePurchase(Activity activity, Purchase purchase, AcknowledgePurchaseResponseListener completion) {
        boolean isConsumable = isConsumable(activity, purchase);
        String purchaseToken = purchase.getPurchaseToken();
        if (isConsumable) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                AcknowledgePurchaseResponseListener listener = completion;
                listener.onAcknowledgePurchaseResponse(billingResult);
            });
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, completion);
        }
    }

    @Override
    public void restorePurchasedProducts(Activity activity, String data, int callbackId) throws Exception {
        JSONObject returnData = new JSONObject();
        returnData.put("value", "finish");
        callback.get().callJsFunc(callbackId, returnData.toString());
    }

    @Override
    public void isRestoring(Activity activity, String data, int callbackId) throws Exception {
        JSONObject returnData = new JSONObject();
        returnData.put("restoring", "false");
        callback.get().callJsFunc(callbackId, returnData.toString());
    }

    @Override
    public void purchasedOnce(Activity activity, String data, int callbackId) throws Exception {
        JSONObject returnData = new JSONObject();
        returnData.put("value", "true");
        callback.get().callJsFunc(callbackId, returnData.toString());
    }

    @Override
    public void getUndeliveredPurchase(Activity activity, String data, int callbackId) throws Exception {
        JSONArray value = new JSONArray();
        JSONObject returnData = new JSONObject();
        returnData.put("value", value);
        callback.get().callJsFunc(callbackId, returnData.toString());
    }

    @Override
    public void purchaseDelivered(Activity activity, String data, int callbackId) throws Exception {
        JSONObject returnData = new JSONObject();
        returnData.put("value", "success");
        callback.get().callJsFunc(callbackId, returnData.toString());
    }

    private boolean isSubscriptionProduct(Activity activity, String productId) {
        if (productId == null)
            return false;
        return getSubscriptionProductIDs(activity).contains(productId);
    }

    /**
     * Reads plain in-app ids. Consumable and subscription ids come from separate assets read by
     * the methods below.
     */
    private Set<String> getProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "ProductIDs.plist");
    }

    private boolean isConsumable(Activity activity, Purchase purchase) {
        Set<String> consumableProductIDs = getConsumableProductIDs(activity);
        for (String productId : purchase.getProducts()) {
            if (consumableProductIDs.contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private Set<String> getConsumableProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "ConsumableProductIDs.plist");
    }

    private Set<String> getSubscriptionProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "SubscriptionProductIDs.plist");
    }

    /**
     * Maps asset name to parsed ids for the life of this handler. A failed read also caches its
     * empty or partial set, so that asset is not read again. The cached sets are returned
     * directly, and callers here only read them.
     */
    private Map<String, Set<String>> pListCache = new HashMap<>();

    /**
     * Collects the text of every <string> element anywhere in the asset and ignores keys and
     * nesting. For example, <array><string>gem_100</string></array> gives {"gem_100"}. Text is
     * added untrimmed.
     */
    private Set<String> readProductIDsPlist(Activity activity, String resName) {
        Set<String> prdIds = pListCache.get(resName);
        if (prdIds != null) {
            return prdIds;
        }
        prdIds = new HashSet<>(0);
        InputStream fin = null;
        try {
            fin = activity.getAssets().open(resName);
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(fin, "UTF-8");
            int event = parser.getEventType();
            boolean isInStringTag = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Tag names are compared without regard to case, so <STRING> also counts.
                    if (parser.getName().equalsIgnoreCase("string"))
                        isInStringTag = true;
                } else if (event == XmlPullParser.TEXT) {
                    if (isInStringTag) {
                        String n = parser.getText();
                        prdIds.add(n);
                    }
                }
                if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("string"))
                        isInStringTag = false;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "failed reading " + resName + " => no such products.");
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }
        pListCache.put(resName, prdIds);
        return prdIds;
    }

    /**
     * A PURCHASED, unacknowledged purchase is queued and, once ready, announced to JS. A
     * PURCHASED, acknowledged consumable is consumed here with the result only logged. A PENDING
     * purchase is only logged, and acknowledged non-consumables are ignored.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    Log.d(TAG, "purchase purchased (not acknowledged): " + purchase.getPurchaseToken());
                    pendingPurchases.add(purchase);
                    if (ready.get()) {
                        executePurchaseNotification(purchase);
                    }
                } else if (isConsumable(mContext, purchase)) {
                    // acknowledged consumables are consumed here
                    acknowledgePurchase(mContext, purchase, r -> {
                        Log.d(TAG, "acknowledgePurchase = " + r);
                    });
                }
            } else if (purchaseState == Purchase.PurchaseState.PENDING) {
                // transaction is still pending
                Log.d(TAG, "purchase pending: " + purchase.getPurchaseToken());
            }
        }
    }

    /**
     * Returns true after it has already sent the error reply, so callers must return at once to
     * avoid replying twice. It covers a missing client and a client that is not ready.
     */
    private boolean inAppBillingUnavailable(int callbackId) throws Exception {
        if (billingClient == null) {
            Log.d(TAG, "billing client is not set");
            JSONObject returnData = new JSONObject();
            returnData.put("error", "billing client is not set");
            callback.get().callJsFunc(callbackId, returnData.toString());
            return true;
        }

        if (!billingClient.isReady()) {
            Log.d(TAG, "billing client is not ready");
            JSONObject returnData = new JSONObject();
            returnData.put("error", "billing client is not ready");
            callback.get().callJsFunc(callbackId, returnData.toString());
            return true;
        }

        return false;
    }

    /**
     * Sends the JS event "inapppurchase"/"purchased" with a one-element JSON array holding the
     * purchase. Any failure is only logged.
     */
    private void executePurchaseNotification(Purchase purchase) {
        try {
            JSONObject jsonPurchase = purchase2json(purchase);
            JSONArray params = new JSONArray();
            params.put(jsonPurchase);
            callback.get().callJs("inapppurchase", "purchased", params.toString());
        } catch (Exception e) {
            Log.w(TAG, "notify purchase error", e);
        }
    }

    /**
     * Builds the event payload from the purchase's first product only. The username is the decoded
     * account id, and it is left out when absent or empty. "subscription" reflects the
     * subscription plist.
     */
    private JSONObject purchase2json(Purchase purchase) throws Exception {
        String productId = purchase.getProducts().get(0);

        String purchaseToken = purchase.getPurchaseToken();
        String transactionId = purchase.getOrderId();
        long purchaseTime = purchase.getPurchaseTime();

        String username = null;
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        String encodedUsername = null;
        if (identifiers != null) {
            encodedUsername = identifiers.getObfuscatedAccountId();
        }
        if (encodedUsername != null && encodedUsername.length() > 0) {
            byte[] decodedName = Base64.decode(encodedUsername);
            username = new String(decodedName, StandardCharsets.UTF_8);
        }

        JSONObject jsonValue = new JSONObject();
        jsonValue.put("productId", productId);

        jsonValue.put("purchaseToken", purchaseToken);
        jsonValue.put("orderId", transactionId);

        jsonValue.put("purchaseTime", purchaseTime);

        if (username != null) {
            jsonValue.put("username", username);
        }
        jsonValue.put("clientType", "android");
        jsonValue.put("subscription", isSubscriptionProduct(mContext, productId));
        jsonValue.put("clientType", "android");
        return jsonValue;
    }

    @SafeVarargs
    private static <T> Set<T> combineToSet(Collection<T>... productIdGroups) {
        Set<T> set = new HashSet<>();
        for (Collection<T> list : productIdGroups)
            set.addAll(list);
        return set;
    }

    @SafeVarargs
    private static <T> List<T> combineToList(Collection<T>... productIdGroups) {
        List<T> list = new ArrayList<>();
        for (Collection<T> l : productIdGroups)
            list.addAll(l);
        return list;
    }

    /**
     * Used only for logging. For example, BillingResponseCode.USER_CANCELED gives "USER_CANCELED",
     * and a code not in the list gives "Unknown(n)".
     */
    private static String responseCode(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            default:
                return "Unknown(" + code + ")";
        }
    }

}
