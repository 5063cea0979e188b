/*
 * Bridges a Unity game to the Play Billing library: Unity calls initService, QuerySkuDetails,
 * purchase and VerifyReceiptFinish on the one shared instance, and results go back to a named
 * Unity object through UnitySendMessage. Each billing request is wrapped in a Runnable and passed
 * to executeServiceRequest, which runs it at once when connected or after startServiceConnection's
 * setup returns OK. After setup, isSupportProductDetails picks between the ProductDetails API and
 * the older SkuDetails API for queries, purchase flows and product ids. Purchases that are
 * PURCHASED and pass Security.verifyPurchase are cached in mPurchases and reported as
 * PurchaseCompleted. They are consumed only when Unity later calls VerifyReceiptFinish or
 * consumeServer, and the consume callback drops them from the cache.
 */
package com.pelreno.game.slot.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.pelreno.game.slot.utils.CommonTools;
import com.pelreno.game.slot.utils.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient
 * and caches the user's purchases temporarily.
 */
public class BillingManager {

    private static final String TAG = "UnityPlugin";
    /**
     * Created lazily by instance(); every Unity call shares this one object and its cached state.
     */
    private static BillingManager _instance;
    /**
     * A reference to BillingClient
     **/
    private BillingClient mBillingClient;
    /**
     * Verified purchases waiting to be consumed, matched by purchase token. verifyValidSignature
     * fills it, the consume callback removes entries from it, and initService resets it to an
     * empty list.
     */
    private ArrayList<Purchase> mPurchases = null;
    /**
     * Set true only when setup returns OK. It is set false by a disconnect callback or by any
     * SERVICE_DISCONNECTED result, and executeServiceRequest reads it to decide whether to
     * reconnect first.
     */
    private boolean mIsServiceConnected;
    private String googleKey;
    /**
     * Name of the Unity object that receives every UnitySendMessage call; it is set by
     * initService.
     */
    private String gameObject;
    private String uid = "";
    /**
     * Sku of the last purchase whose flow purchase() queued; it is sent back with
     * PurchaseCancelled when a flow ends with a non-OK result.
     */
    private String currentSkus;
    /**
     * Sku whose cached, unconsumed purchase was re-sent by purchase(). When that purchase is
     * consumed, the field is cleared and ShowPaymentProcess is turned off.
     */
    private String ownedSkus;
    /**
     * Last non-empty OK result of the older sku query; getSkuDetails searches it when purchase()
     * needs details.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Last non-empty OK result of the product details query; getProductDetails searches it when
     * purchase() needs details.
     */
    private List<ProductDetails> mProductDetailsList;
    /**
     * Decided in onBillingSetupFinished from isFeatureSupported(PRODUCT_DETAILS), and false until
     * setup first succeeds. It selects the API used for queries, purchase flows and reading
     * product ids.
     */
    private boolean isSupportProductDetails;


    /**
     * 监听Cancel，Succeed,Failed发消息给前端
     */
    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A SERVICE_DISCONNECTED result clears the connected flag, so the next request
            // reconnects first.
            setServiceNotConnected(billingResult);
            int resultCode = billingResult.getResponseCode();
            CommonTools.logDebug(TAG, "purchasesUpdatedListener resultCode: " + resultCode);
            // OK is the only result treated as success. The loading state shown here is
            // cleared later by verifyValidSignature or the consume callback.
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(gameObject, "ShowLoading", "true");
                // Each delivered purchase goes through verification, where pending ones only clear
                // the loading state.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        verifyValidSignature(purchase);
                    }
                }
            } else {
                // Handle any other error codes.
                UnityPlayer.UnitySendMessage(gameObject, "ShowLoading", "false");
                // currentSkus still holds the sku from the last queued flow, so Unity learns which
                // item was cancelled or failed. Nothing is sent if no flow was queued yet.
                if (!TextUtils.isEmpty(currentSkus)) {
                    UnityPlayer.UnitySendMessage(gameObject, "PurchaseCancelled", currentSkus);
                }
                // For ITEM_ALREADY_OWNED, queryPurchases fetches the owned, unconsumed purchase
                // again. It is then verified and reported as PurchaseCompleted so the game can
                // finish it.
                if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    UnityPlayer.UnitySendMessage(gameObject, "ShowPaymentRestart", "true");
                    queryPurchases();
                } else if (resultCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    UnityPlayer.UnitySendMessage(gameObject, "DisablePurchaseShowSwitchApp", "");
                }
                // Logged for every code but OK, including those two.
                CommonTools.logDebug(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            }
        }
    };

    /**
     * Caches a verified purchase unless one with the same token is already present, and creates
     * the list on first use.
     */
    private void AddPurchase(Purchase purchase) {
        if (mPurchases == null) {
            mPurchases = new ArrayList<>();
        }

        for (int i = 0; i < mPurchases.size(); i++) {
            // Purchases are matched on getPurchaseToken(), the same value getPurchaseByToken compares with a
            // token, so a re-delivered purchase is cached once.
            if (mPurchases.get(i).getPurchaseToken().equals(purchase.getPurchaseToken())) {
                return;
            }
        }

        mPurchases.add(purchase);
    }

    /**
     * Returns the first product id of the purchase, read with getProducts when ProductDetails is
     * supported and with getSkus otherwise. It returns an empty string when the list is null or
     * empty. For products ["gem_100", "gem_200"] it returns "gem_100".
     */
    private String GetProductId(Purchase purchase) {

        List<String> products;
        if (isSupportProductDetails) {
            products = purchase.getProducts();
        } else {
            products = purchase.getSkus();
        }
        String result = "";
        if (products != null && products.size() > 0) {
            result = products.get(0);
        }
        CommonTools.logDebug(TAG, "GetProductId:\u3000" + result + ",isSupportProductDetails:" + isSupportProductDetails);
        return result;
    }

    /**
     * Removes every cached entry with the purchase's token. When there is no cache, it only
     * records the event through UnityPlugin.logPurchaseData.
     */
    private void RemovePurchase(Purchase purchase) {
        if (mPurchases == null) {
            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "N10", "RemovePurchase-" + purchase.toString());
            return;
        }
        for (int i = 0; i < mPurchases.size(); i++) {
            if (mPurchases.get(i).getPurchaseToken().equals(purchase.getPurchaseToken())) {
                mPurchases.remove(i);
                // Stepping back after a removal keeps the index on the element that slid into slot
                // i, so consecutive matches are all removed.
                i--;
            }
        }
    }

    public static BillingManager instance() {
        if (_instance == null) {
            _instance = new BillingManager();
        }
        return _instance;
    }

    /**
     * Runs the request now when a client exists and the flag says connected. Otherwise it hands
     * the request to startServiceConnection, which runs it only after setup returns OK, so a setup
     * that does not return OK drops the request.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (mBillingClient != null && mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Reads the second dash-separated field of a trimmed payload. "123-AB" gives "AB", while "123"
     * or an empty payload gives an empty string.
     */
    private String getPayloadCountry(String payload) {
        CommonTools.logDebug(TAG, "getPayloadCountry:\u3000" + payload);
        if (TextUtils.isEmpty(payload)) {
            return "";
        }
        try {
            // String.split drops trailing empty fields, so "123-" yields only ["123"] and this
            // method returns an empty string.
            String[] dy = payload.trim().split("-");
            if (dy != null && dy.length > 1) {
                return dy[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the first dash-separated field of a trimmed payload. "123-AB" gives "123", while "-AB"
     * or an empty payload gives an empty string.
     */
    private String getPayloadUid(String payload) {
        CommonTools.logDebug(TAG, "getPayloadUid:\u3000" + payload);
        if (TextUtils.isEmpty(payload)) {
            return "";
        }
        try {
            String[] dy = payload.trim().split("-");
            if (dy != null && dy.length > 0) {
                return dy[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Linear search of the cached product details by exact id. It returns null when the list was
     * never filled or has no match, which makes purchase() stop before launching a flow.
     */
    private ProductDetails getProductDetails(String productId) {
        CommonTools.logDebug(TAG, "getProductDetails:\u3000" + productId + ",isSupportProductDetails:" + isSupportProductDetails);
        if (mProductDetailsList == null || mProductDetailsList.size() == 0) {
            return null;
        }
        for (int i = 0; i < mProductDetailsList.size(); i++) {
            ProductDetails productDetails = mProductDetailsList.get(i);
            if (productDetails.getProductId().equals(productId)) {
                return productDetails;
            }
        }
        return null;
    }

    /**
     * Finds the cached purchase with exactly this token. It returns null if the cache is unset or
     * has no match, which the consume callback treats as nothing to do.
     */
    private Purchase getPurchaseByToken(String token) {
        if (mPurchases == null) {
            return null;
        }
        for (int i = 0; i < mPurchases.size(); i++) {
            Purchase purchase = mPurchases.get(i);
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Linear search of the cached sku details by exact sku. It returns null when the list was
     * never filled or has no match, and purchase() then stops without a flow.
     */
    private SkuDetails getSkuDetails(String productId) {
        CommonTools.logDebug(TAG, "getSkuDetails:\u3000" + productId + ",isSupportProductDetails:" + isSupportProductDetails);
        if (mSkuDetailsList == null || mSkuDetailsList.size() == 0) {
            return null;
        }
        for (int i = 0; i < mSkuDetailsList.size(); i++) {
            SkuDetails details = mSkuDetailsList.get(i);
            if (details.getSku().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Serializes one sku for Unity. priceAmount is in micros, so a price of 0.99 is sent as
     * 990000; a JSONException leaves only the fields added before it.
     */
    private String jsonString(SkuDetails skuDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", skuDetails.getSku());
            json.put("price", skuDetails.getPrice());
            json.put("priceAmount", skuDetails.getPriceAmountMicros());
            json.put("priceCurrency", skuDetails.getPriceCurrencyCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Same JSON shape as the sku overload, with the price fields taken from the one-time purchase
     * offer that fits the inapp type these queries request.
     */
    private String jsonString(ProductDetails productDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productDetails.getProductId());
            ProductDetails.OneTimePurchaseOfferDetails priceOffer = productDetails.getOneTimePurchaseOfferDetails();
            json.put("price", priceOffer.getFormattedPrice());
            json.put("priceAmount", priceOffer.getPriceAmountMicros());
            json.put("priceCurrency", priceOffer.getPriceCurrencyCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Handle a result from querying of purchases and verify each returned purchase.
     */
    private void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> results) {
        // A null client or any non-OK code ends here without touching the cache; only OK results
        // reach verification.
        if (mBillingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            CommonTools.logDebug(TAG, "Billing client was null or result code (" + billingResult.getResponseCode()
                    + ") was bad - quitting");
        } else {
            CommonTools.logDebug(TAG, "onQueryPurchasesFinished was successful.");
            if (results != null) {
                for (Purchase purchase : results) {
                    verifyValidSignature(purchase);
                }
            }
        }
    }

    /**
     * Builds one inapp product entry per key and queries details with the newer API;
     * productDetailsListener stores and reports the result.
     */
    private void queryProductDetailsAsync(final String[] productsKeys) {
        // The request is built on the UI thread and goes through executeServiceRequest, so it
        // waits for setup when not yet connected.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Runnable queryRequest = new Runnable() {
                    @Override
                    public void run() {
                        CommonTools.logDebug(TAG, "queryProductDetailsAsync,isSupportProductDetails:" + isSupportProductDetails);
                        ArrayList<String> skuList = new ArrayList<String>();
                        skuList.addAll(Arrays.asList(productsKeys));
                        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                        for (String ks : skuList) {
                            QueryProductDetailsParams.Product prod = QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(ks)
                                    .setProductType("inapp")
                                    .build();
                            productList.add(prod);
                        }
                        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                        // Checked again because the runnable may run later, after setup, when the
                        // connection could have dropped.
                        if (mBillingClient != null && mIsServiceConnected) {
                            mBillingClient.queryProductDetailsAsync(params, productDetailsListener);
                        }
                    }
                };
                executeServiceRequest(queryRequest);
            }
        });
    }

    /**
     * Older-API counterpart of queryProductDetailsAsync: one inapp sku list query, answered by
     * detailsResponseListener.
     */
    private void querySkuDetailsAsync(final String[] productsKeys) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Runnable queryRequest = new Runnable() {
                    @Override
                    public void run() {
                        CommonTools.logDebug(TAG, "querySkuDetailsAsync,isSupportProductDetails:" + isSupportProductDetails);
                        ArrayList<String> skuList = new ArrayList<String>();
                        for (String ks : productsKeys) {
                            skuList.add(ks);
                        }
                        SkuDetailsParams.Builder prodParamsBuilder = SkuDetailsParams.newBuilder();
                        prodParamsBuilder.setSkusList(skuList).setType("inapp");
                        if (mBillingClient != null && mIsServiceConnected) {
                            mBillingClient.querySkuDetailsAsync(prodParamsBuilder.build(), detailsResponseListener);
                        }
                    }
                };
                executeServiceRequest(queryRequest);
            }
        });
    }

    /**
     * Only SERVICE_DISCONNECTED changes state; other error codes leave the flag as it is.
     */
    private void setServiceNotConnected(BillingResult billingResult) {
        if (null != billingResult && billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            mIsServiceConnected = false;
            CommonTools.logDebug(TAG, "setServiceNotConnected:");
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     */
    private void verifyValidSignature(Purchase purchase) {
        // Does the purchase have a valid signature?
        CommonTools.logDebug(TAG, "verifyValidSignature: " + purchase.getOriginalJson());
        // Only purchased (not pending) purchases are handled.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // The loading indicator is cleared, and the purchase is neither cached nor reported.
            // It is handled only if a later update or query delivers it as PURCHASED.
            UnityPlayer.UnitySendMessage(gameObject, "ShowLoading", "false");
            return;
        }
        try {
            // Only a purchase for which Security.verifyPurchase returns true is cached and sent to
            // Unity. A false result or an exception leaves it uncached and unreported.
            if (Security.verifyPurchase(googleKey, purchase.getOriginalJson(), purchase.getSignature())) {
                AddPurchase(purchase);
                consumeHttpServer(purchase);
            }
        } catch (Exception e) {
            CommonTools.logDebug(TAG, "Got an exception trying to validate a purchase: " + e);
        }
    }

    /**
     * Queries product details with whichever API the billing client supports.
     */
    public void QuerySkuDetails(final String[] productsKeys) {
        // The flag is set only after setup succeeds; initService calls this from inside
        // executeServiceRequest, so the flag is known by then.
        if (isSupportProductDetails) {
            queryProductDetailsAsync(productsKeys);
        } else {
            querySkuDetailsAsync(productsKeys);
        }
    }

    /**
     * Called once Unity has accepted a receipt, and consumes every cached purchase with this order
     * id. For example, with purchases for orders A and B cached, VerifyReceiptFinish("A", ...)
     * consumes only A.
     */
    public void VerifyReceiptFinish(String orderId, String productId) {
        if (!TextUtils.isEmpty(orderId) && (mPurchases != null)) {
            // The loop walks a shallow copy, so changes to mPurchases during the loop do not
            // disturb it.
            ArrayList<Purchase> copy = (ArrayList<Purchase>) mPurchases.clone();
            for (int i = 0; i < copy.size(); i++) {
                if (orderId.equals(copy.get(i).getOrderId())) {
                    consumeServer(copy.get(i), productId);
                }
            }
        } else {
            // An empty order id or a missing cache is only recorded, with a different event code
            // depending on whether the cache exists.
            String detail;
            String event;
            if (mPurchases != null) {
                detail = "orderId-" + orderId + "-getmPurchases-" + mPurchases.size();
                event = "N18";
            } else {
                detail = "orderId-" + orderId;
                event = "N19";
            }
            UnityPlugin.instance().logPurchaseData(orderId, event, detail);
        }
    }

    /**
     * Consumes by token through executeServiceRequest; the outcome arrives in onConsumeListener,
     * which updates the cache.
     */
    public void consumeAsync(final String purchaseToken) {
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                if (mBillingClient != null && mIsServiceConnected) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
                    mBillingClient.consumeAsync(consumeParams, onConsumeListener);
                }
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Reports a verified purchase to Unity as PurchaseCompleted with productId, signed_data,
     * signature and orderid. Consumption is left to a later VerifyReceiptFinish or consumeServer
     * call.
     */
    public void consumeHttpServer(Purchase purchase) {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        String orderId = purchase.getOrderId();
        String productId = GetProductId(purchase);

        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("signed_data", signedData);
            json.put("signature", signature);
            json.put("orderid", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "N20", "consumeHttpServer-" + e.toString() + "-" + purchase.toString());
        }
        String parms = json.toString();
        if (!TextUtils.isEmpty(parms)) {
            UnityPlayer.UnitySendMessage(gameObject, "PurchaseCompleted", parms);
        }
        CommonTools.logDebug(TAG, "--consumeHttpServer url: " + purchase.toString() + "--" + parms);
    }

    /**
     * Posts consumption of this purchase's token to the UI thread.
     */
    public void consumeServer(final Purchase purchase, String value) {
        CommonTools.logDebug(TAG, "consumeServer: " + purchase.toString());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String purchaseToken = purchase.getPurchaseToken();
                consumeAsync(purchaseToken);
            }
        });
    }

    /**
     * Consumes every cached purchase whose first product id equals productId; mPurchases must
     * already be set, as initService does.
     */
    public void consumeServer(String productId) {
        for (Purchase purchase : mPurchases) {
            if (productId.equals(GetProductId(purchase))) {
                consumeServer(purchase, "0");
            }
        }
    }


    /**
     * Releases the BillingClient; also called from unbindService.
     */
    public void destroy() {
        CommonTools.logDebug(TAG, "Destroying the BillingClient.");
        // Released only when isReady() is true. Afterwards the client is null, so the next request
        // builds a new one.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
            mIsServiceConnected = false;
        }
    }

    public String getGoogleKey() {
        return googleKey;
    }

    public String getUid() {
        return uid;
    }

    public ArrayList<Purchase> getmPurchases() {
        return mPurchases;
    }

    /**
     * Entry point from Unity: records the receiver object, resets the purchase cache, connects,
     * then queries the given product ids. The arrival of product details in turn triggers
     * queryPurchases.
     */
    public void initService(final String[] productIds, String gameObject) {
        this.gameObject = gameObject;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list starts empty each time, so purchases cached earlier are found again
                // only through queryPurchases.
                mPurchases = new ArrayList<>();
                executeServiceRequest(new Runnable() {
                    @Override
                    public void run() {
                        QuerySkuDetails(productIds);
                    }
                });
            }
        });
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetail, final String payload) {
        // The sku details must come from an earlier query; purchase() takes them from
        // mSkuDetailsList.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().

                CommonTools.logDebug(TAG, "payload:\u3000" + payload);
                BillingFlowParams flowParams = (TextUtils.isEmpty(payload)
                        ? BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetail)
                        : BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetail)
                                .setObfuscatedAccountId(payload)).build();
                // ShowLoading is raised only when the flow is actually launched; the purchases
                // listener or verification clears it again.
                if (mBillingClient != null && mIsServiceConnected) {
                    UnityPlayer.UnitySendMessage(gameObject, "ShowLoading", "true");
                    mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
                }
            }
        });
    }

    /**
     * ProductDetails variant: wraps the details in a one-element ProductDetailsParams list and
     * otherwise works like the sku overload.
     */
    public void initiatePurchaseFlow(ProductDetails productDetails, String payload) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // We have to create an object to store a collection of products and offer information
                // We need ProductDetailsParams to add them to flowParams object
                // which is the object in charge to start billing flow.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );
                CommonTools.logDebug(TAG, "payload:\u3000" + payload);
                BillingFlowParams flowParams = (TextUtils.isEmpty(payload)
                        ? BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                        : BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(payload)).build();

                if (mBillingClient != null && mIsServiceConnected) {
                    UnityPlayer.UnitySendMessage(gameObject, "ShowLoading", "true");
                    mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
                }
            }
        });
    }

    /**
     * Starts buying a sku. If a cached, verified purchase for the same sku exists, it re-sends
     * PurchaseCompleted for that purchase instead of opening a new flow, so an unconsumed item is
     * finished first.
     */
    public void purchase(final String sku, final String payload) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mPurchases != null) {
                    // A copy is iterated, so changes to the cache while looping do not disturb the
                    // loop.
                    ArrayList<Purchase> copy = (ArrayList<Purchase>) mPurchases.clone();
                    for (Purchase purchase : copy) {
                        String productId = GetProductId(purchase);
                        if (sku.equals(productId)) {
                            ownedSkus = sku;
                            UnityPlayer.UnitySendMessage(gameObject, "ShowPaymentProcess", "true");
                            consumeHttpServer(purchase);
                            UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "N7", "purchase-" + purchase.toString());
                            return;
                        }
                    }
                }

                // Details come from the last successful query. A sku not found there ends the call
                // without a flow and without setting currentSkus.
                if (isSupportProductDetails) {
                    ProductDetails productDetails = getProductDetails(sku);
                    if (productDetails == null) {
                        CommonTools.logDebug(TAG, "ProductDetails is null:\u3000" + sku);
                        return;
                    }
                    CommonTools.logDebug(TAG, "initiatePurchaseFlow ProductDetails,isSupportProductDetails:" + isSupportProductDetails);
                    initiatePurchaseFlow(productDetails, payload);
                } else {
                    SkuDetails details = getSkuDetails(sku);
                    if (details == null) {
                        CommonTools.logDebug(TAG, "skuDetails is null:\u3000" + sku);
                        return;
                    }
                    CommonTools.logDebug(TAG, "initiatePurchaseFlow SkuDetails,isSupportProductDetails:" + isSupportProductDetails);
                    initiatePurchaseFlow(details, payload);
                }
                // Set after the flow request is queued, so a later non-OK purchase update reports
                // this sku as cancelled.
                currentSkus = sku;
            }
        });
    }

    /**
     * Asks for owned inapp purchases. Each one in an OK result is verified, cached and reported
     * like a fresh purchase, and AddPurchase skips any already cached under the same token.
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (mBillingClient == null || !mIsServiceConnected) {
                    return;
                }

                QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build();
                mBillingClient.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
                    /**
                     * Handle a result from querying of purchases.
                     */
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (null != result) {
                            CommonTools.logDebug(TAG, "queryPurchases() got an response code: " + result.getResponseCode());
                            // The result is handled first and the disconnect check comes after.
                            onQueryPurchasesFinished(result, purchases);
                            setServiceNotConnected(result);
                        }
                    }
                });
            }
        });
    }

    public void setDebug(boolean isDebug) {
        CommonTools.isDebug = isDebug;
    }

    public void setGoogleKey(String googleKey) {
        this.googleKey = googleKey;
        CommonTools.logDebug(TAG, "setGoogleKey: " + googleKey);
    }

    public void setUid(String _uid) {
        uid = _uid;
    }

    /**
     * Replaces the cache with the given list; later AddPurchase and RemovePurchase calls modify
     * that list.
     */
    public void setmPurchases(ArrayList<Purchase> purchases) {
        mPurchases = purchases;
    }

    /**
     * Builds the client if needed and starts setup; executeOnSuccess runs only when setup returns
     * OK.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // When CommonTools.isApkAvailable reports this package missing, nothing happens and the
        // request is not run.
        if (!CommonTools.isApkAvailable(UnityPlayer.currentActivity, "com.android.vending")) {
            return;
        }
        // The client is built once and reused. Setup is started only while isReady() is false, so
        // repeated calls do not start it again.
        if (mBillingClient == null) {
            // 监听Cancel，Succeed,Failed发消息给前端
            mBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener).build();
        }

        if (mBillingClient != null && !mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int resultCode = billingResult.getResponseCode();
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        mIsServiceConnected = true;
                        // This check picks the API for every later query, purchase flow and
                        // product id read.
                        isSupportProductDetails = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK;
                        CommonTools.logDebug(TAG, "startServiceConnection isSupportProductDetails:" + isSupportProductDetails);
                        // The pending request runs only on result OK.
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    }
                    CommonTools.logDebug(TAG, "onBillingSetupFinished:" + billingResult.getResponseCode());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only the flag is cleared; the next executeServiceRequest call starts setup
                    // again.
                    mIsServiceConnected = false;
                    CommonTools.logDebug(TAG, "onBillingServiceDisconnected:");
                }
            });
        }
    }

    /**
     * Posts destroy to the UI thread.
     */
    public void unbindService() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        });
    }


    /**
     * 消耗完后的监听，成功或失败
     */
    ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            setServiceNotConnected(billingResult);
            int resultCode = billingResult.getResponseCode();
            CommonTools.logDebug(TAG, "--onConsumeListener: " + resultCode + "--" + purchaseToken);
            // Loading is cleared for any result, even for tokens that are not in the cache.
            UnityPlayer.UnitySendMessage(gameObject, "ShowLoading", "false");
            Purchase purchase = getPurchaseByToken(purchaseToken);
            if (purchase == null) {
                return;
            }
            // The purchase leaves the cache whatever the result code, so a failed consume is not
            // retried from the cache; a later queryPurchases can return it while it stays
            // unconsumed.
            RemovePurchase(purchase);
            String productId = GetProductId(purchase);
            // Clears the sku recorded by purchase() when it re-sent this purchase, and lets Unity
            // hide the payment process view.
            if (productId != null && productId.equals(ownedSkus)) {
                ownedSkus = "";
                UnityPlayer.UnitySendMessage(gameObject, "ShowPaymentProcess", "false");
            }
            CommonTools.logDebug(TAG, "--onConsumeListener: " + resultCode + "--" + purchase.toString());
            if (resultCode == BillingClient.BillingResponseCode.OK) {
                CommonTools.logDebug(TAG, "onConsumeFinished success mPurchases sizes: " + mPurchases.size());
            } else {
                // Non-OK results are recorded through UnityPlugin.logPurchaseData with the order
                // id.
                UnityPlugin.instance().logPurchaseData(purchase.getOrderId(), "N9", "mConsumeFinishedListener-" + resultCode + "-" + purchase.toString());
            }
        }
    };


    /**
     * 查询产品信息返回
     */
    ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
            // Purchases are queried on every reply, OK or not, so owned items are verified again
            // after each product query.
            queryPurchases();
            setServiceNotConnected(billingResult);
            CommonTools.logDebug(TAG, "ProductDetailsResponseListener: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The previous list is kept unless the result is OK and non-empty, so a failed or
                // empty reply never clears the known products.
                if (productDetailsList == null || productDetailsList.size() == 0) {
                    return;
                }
                // Stored for getProductDetails, which purchase() uses to launch flows.
                mProductDetailsList = productDetailsList;
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                // Each product is followed by a comma and the last comma is deleted, so two
                // products give [{...},{...}].
                for (ProductDetails productDetails : productDetailsList) {
                    sb.append(jsonString(productDetails)).append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append("]");
                CommonTools.logDebug(TAG, "ProductDetailsResponseListener:\u3000" + sb.toString());
                // A string shorter than 10 characters is not sent to Unity.
                if (sb.length() < 10) {
                    return;
                }
                UnityPlayer.UnitySendMessage(gameObject, "OnQueryProductsSucceed", sb.toString());
            }

        }
    };
    /**
     * 查询产品信息返回
     */
    SkuDetailsResponseListener detailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
            // Mirrors productDetailsListener for the older API, storing mSkuDetailsList for
            // getSkuDetails.
            queryPurchases();
            setServiceNotConnected(result);
            CommonTools.logDebug(TAG, "SkuDetailsResponseListener: " + result.getResponseCode());
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList == null || skuDetailsList.size() == 0) {
                    return;
                }
                mSkuDetailsList = skuDetailsList;
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (SkuDetails skuDetails : skuDetailsList) {
                    sb.append(jsonString(skuDetails)).append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append("]");
                CommonTools.logDebug(TAG, "SkuDetailsResponseListener:\u3000" + sb.toString());
                if (sb.length() < 10) {
                    return;
                }
                UnityPlayer.UnitySendMessage(gameObject, "OnQueryProductsSucceed", sb.toString());
            }

        }
    };

}
