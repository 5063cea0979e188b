package com.pelreno.game.slot.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.BillingServiceStandIn;
import com.pelreno.game.slot.utils.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** BillingManager as Unity calls it, on the real billing library and the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private static final String[] IDS = {"coins_100", "coins_500"};
    /**
     * priceAmount is in millionths, so 990000 formats as "$0.99"; 4490000 EUR likewise becomes
     * "€4.49".
     */
    private static final String COINS_100 = "{\"productId\":\"coins_100\",\"price\":\"$0.99\",\"priceAmount\":990000,\"priceCurrency\":\"USD\"}";
    private Activity activity;
    private BillingServiceStandIn store;
    private BillingManager billing;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        store = new BillingServiceStandIn(activity).addProduct("coins_100", "100 coins", 990000, "USD")
                .addProduct("coins_500", "500 coins", 4490000, "EUR");
        Field instance = BillingManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // A fresh manager per test, so the connection and purchases of one test can't leak into
        // the next.
        instance.set(null, null);
        billing = BillingManager.instance();
        billing.setGoogleKey(store.getPublicKey());
    }

    private static List<String> sent(String prefix) {
        // Every message sent to Unity so far, in log order, that starts with prefix.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Waits for the count-th message starting with prefix (and no more); returns its text after the prefix. */
    private static String await(int count, String prefix) throws Exception {
        PlayStoreHost.await(() -> sent(prefix).size() >= count);
        // Asserting exactly count, not at least, catches a message reported twice.
        assertEquals(prefix, count, sent(prefix).size());
        return sent(prefix).get(count - 1).substring(prefix.length());
    }

    private static void eventually(BooleanSupplier condition) throws Exception {
        PlayStoreHost.await(condition);
        assertTrue(condition.getAsBoolean());
    }

    private String connect() throws Exception {
        // The store must be installed before initService or the connection fails and nothing is
        // sent, as the last test shows.
        PlayStoreHost.install(store);
        billing.initService(IDS, "Shop");
        // "Shop" is the object the messages are addressed to, and the returned text is the product
        // list as JSON.
        return await(1, "Shop.OnQueryProductsSucceed|");
    }

    private void buy(String sku, boolean pays) throws Exception {
        // pays decides whether the screen answered below comes back paid; "42-US" is the account
        // id the purchase carries.
        store.setPays(pays);
        billing.purchase(sku, "42-US");
        PlayStoreHost.playPurchaseScreen(activity, store);
    }

    private JSONObject bought(String sku, int count) throws Exception {
        buy(sku, true);
        // count is which PurchaseCompleted to wait for, counting those from earlier purchases in
        // the same test.
        return new JSONObject(await(count, "Shop.PurchaseCompleted|"));
    }

    @Test
    public void initServiceReportsTheProducts() throws Exception {
        // Products arrive in the order of IDS, each price formatted in its own currency.
        assertEquals("[" + COINS_100 + ",{\"productId\":\"coins_500\",\"price\":\"€4.49\",\"priceAmount\":4490000,"
                + "\"priceCurrency\":\"EUR\"}]", connect());
    }

    @Test
    public void paidPurchaseIsReportedSigned() throws Exception {
        connect();
        JSONObject purchase = bought("coins_100", 1);
        String signed = purchase.getString("signed_data");
        JSONObject data = new JSONObject(signed);
        assertEquals("coins_100", purchase.getString("productId"));
        assertEquals(data.getString("orderId"), purchase.getString("orderid"));
        assertEquals("42-US", data.getString("obfuscatedAccountId"));
        assertTrue(Security.verifyPurchase(store.getPublicKey(), signed, purchase.getString("signature")));
    }

    @Test
    public void verifyReceiptFinishAndConsumeServerConsume() throws Exception {
        connect();
        String order = bought("coins_100", 1).getString("orderid");
        bought("coins_500", 2);
        // The order id picks coins_100 only; coins_500 stays owned until consumeServer.
        billing.VerifyReceiptFinish(order, "coins_100");
        eventually(() -> store.getOwnedProducts().equals(List.of("coins_500")) && billing.getmPurchases().size() == 1);
        Thread unity = new Thread(() -> billing.consumeServer("coins_500")); // from Unity's thread, as the game calls it
        unity.start();
        unity.join();
        eventually(() -> store.getOwnedProducts().isEmpty() && billing.getmPurchases().isEmpty());
        // Exactly two ShowLoading|false by the end, matching the two consumes.
        await(2, "Shop.ShowLoading|false");
    }

    @Test
    public void queryPurchasesReportsUnconsumedPurchasesAgain() throws Exception {
        connect();
        String order = bought("coins_100", 1).getString("orderid");
        billing.queryPurchases();
        // An owned, unconsumed purchase is reported again with the same order id.
        assertEquals(order, new JSONObject(await(2, "Shop.PurchaseCompleted|")).getString("orderid"));
    }

    @Test
    public void unbindServiceEndsTheConnectionAndTheNextCallConnectsAgain() throws Exception {
        connect();
        billing.unbindService();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        billing.initService(IDS, "Shop");
        // The second product list shows the manager bound again after unbindService.
        await(2, "Shop.OnQueryProductsSucceed|");
    }

    // The rules these calls rest on.

    @Test
    public void olderPlayStoreTakesTheSkuDetailsPath() throws Exception {
        store.setApiLevel(16);
        PlayStoreHost.install(store);
        billing.initService(new String[]{"coins_100", "gems_1"}, "Shop");
        assertEquals("[" + COINS_100 + "]", await(1, "Shop.OnQueryProductsSucceed|"));
        assertEquals("coins_100", bought("coins_100", 1).getString("productId"));
    }

    @Test
    public void unpaidOrUnavailablePurchaseIsCancelled() throws Exception {
        connect();
        buy("coins_100", false);
        await(1, "Shop.PurchaseCancelled|coins_100");
        // With the buy response set to 2 the purchase is cancelled and the switch-app message
        // follows.
        store.setBuyResponse(2);
        buy("coins_100", true);
        await(1, "Shop.DisablePurchaseShowSwitchApp|");
        // Index 0 is the product list from connect, so the slice starts at the first purchase.
        assertEquals(List.of("Shop.ShowLoading|true", "Shop.ShowLoading|false", "Shop.PurchaseCancelled|coins_100",
                "Shop.ShowLoading|true", "Shop.ShowLoading|false", "Shop.PurchaseCancelled|coins_100",
                "Shop.DisablePurchaseShowSwitchApp|"), sent("Shop.").subList(1, 8));
    }

    @Test
    public void badSignatureReportsNothingUntilTheOwnedProductIsBoughtAgain() throws Exception {
        billing.setGoogleKey(new BillingServiceStandIn(activity).getPublicKey());
        connect();
        buy("coins_100", true);
        // Waiting for the second ShowLoading|true gives the wrong-key purchase time to be handled
        // and dropped.
        await(2, "Shop.ShowLoading|true");
        assertEquals(List.of(), sent("Shop.PurchaseCompleted"));
        billing.setGoogleKey(store.getPublicKey());
        // The product is still owned, so no screen is played; the manager reports it, asks for a
        // payment restart and cancels the new buy.
        billing.purchase("coins_100", "42-US");
        assertEquals("coins_100", new JSONObject(await(1, "Shop.PurchaseCompleted|")).getString("productId"));
        assertEquals("true", await(1, "Shop.ShowPaymentRestart|"));
        assertEquals("coins_100", await(1, "Shop.PurchaseCancelled|"));
    }

    @Test
    public void pendingPurchaseOnlyClearsTheLoading() throws Exception {
        store.setPending(true);
        connect();
        buy("coins_100", true);
        await(1, "Shop.ShowLoading|false");
        // A pending purchase shows loading twice, clears it once and keeps nothing in
        // getmPurchases.
        assertEquals(List.of("Shop.ShowLoading|true", "Shop.ShowLoading|true", "Shop.ShowLoading|false"),
                sent("Shop.").subList(1, 4));
        assertTrue(billing.getmPurchases().isEmpty());
    }

    @Test
    public void ownedProductIsReportedAgainUntilConsumed() throws Exception {
        connect();
        String order = bought("coins_100", 1).getString("orderid");
        billing.purchase("coins_100", "42-US");
        // Buying an owned product opens no purchase screen, so nothing is there to answer.
        assertFalse(PlayStoreHost.playPurchaseScreen(activity, store));
        await(2, "Shop.PurchaseCompleted|");
        assertEquals("true", await(1, "Shop.ShowPaymentProcess|"));
        // An order id matching no purchase consumes nothing and sends nothing.
        billing.VerifyReceiptFinish("GPA.unknown", "coins_100");
        billing.VerifyReceiptFinish(order, "coins_100");
        await(1, "Shop.ShowPaymentProcess|false");
        eventually(() -> store.getOwnedProducts().isEmpty());
        assertEquals(1, sent("Shop.ShowLoading|false").size()); // the unknown order id consumed nothing
    }

    @Test
    public void withoutThePlayStoreNothingIsSent() throws Exception {
        billing.initService(IDS, "Shop");
        billing.purchase("coins_100", "42-US");
        billing.queryPurchases();
        billing.VerifyReceiptFinish("GPA.1", "coins_100");
        // Runs the looper once to flush anything queued, then checks that no message at all was
        // sent.
        PlayStoreHost.await(() -> true);
        assertEquals(List.of(), sent(""));
    }
}
