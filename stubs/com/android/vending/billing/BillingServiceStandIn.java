// Stand-in for the Play Store's in-app billing service (package com.android.vending, IInAppBillingService),
// which a real device supplies. Billing library 5.1.0 binds to it and calls it through its internal interface
// zze. It answers from a catalogue of in-app products given by whoever installs it and from the purchases it
// has sold and not yet had consumed. It signs each purchase's JSON with an RSA key pair of its own
// (SHA1withRSA, Base64) and tells the public key (Base64 X.509). Its purchase screen answers unpaid (the user
// cancels) unless setPays(true) is called.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.google.android.gms.internal.play_billing.zzg;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingServiceStandIn extends Binder implements com.google.android.gms.internal.play_billing.zze {
    private final Context context;
    private final KeyPair keys;
    /** id -> title, price in micros, currency code */
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();
    /** purchase token -> product id, purchase JSON, signature */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int apiLevel = 17;
    private int buyResponse;
    private boolean pays;
    private boolean pending;
    private int orders;
    private String screenSku;
    private String screenAccount;

    public BillingServiceStandIn(Context context) throws Exception {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    public synchronized BillingServiceStandIn addProduct(String id, String title, long priceMicros, String currency) {
        catalogue.put(id, new String[]{title, String.valueOf(priceMicros), currency});
        return this;
    }

    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Below 17 the Play Store has no product details: the library falls back to SkuDetails. */
    public synchronized void setApiLevel(int level) {
        apiLevel = level;
    }

    /** The response code a buy is answered with when the product is not owned (0: show the purchase screen). */
    public synchronized void setBuyResponse(int code) {
        buyResponse = code;
    }

    public synchronized void setPays(boolean pays) {
        this.pays = pays;
    }

    /** Purchases sold from now on wait for payment (purchaseState 4). */
    public synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    /** Product ids of the purchases sold and not consumed. */
    public synchronized ArrayList<String> getOwnedProducts() {
        ArrayList<String> ids = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            ids.add(purchase[0]);
        }
        return ids;
    }

    /** The purchase screen's result for the last buy intent: the user cancels, or pays and the product is sold. */
    public synchronized Intent getPurchaseScreenResult() throws Exception {
        if (!pays) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA.3300-" + (++orders))
                .put("packageName", context.getPackageName()).put("productId", screenSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", pending ? 4 : 0)
                .put("purchaseToken", token).put("quantity", 1).put("obfuscatedAccountId", screenAccount)
                .put("acknowledged", false).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[]{screenSku, json, signature});
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** isBillingSupported */
    @Override
    public synchronized int zzr(int version, String pkg, String type) {
        return version <= apiLevel ? 0 : 3;
    }

    /** Product details, as ProductDetails (SKU_DETAILS_RESPONSE_FORMAT) or as SkuDetails. */
    @Override
    public synchronized Bundle zzl(int version, String pkg, String type, Bundle skus, Bundle extra) {
        boolean productDetails = extra != null && "PRODUCT_DETAILS".equals(extra.getString("SKU_DETAILS_RESPONSE_FORMAT"));
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = catalogue.get(id);
                if (product == null) {
                    continue;
                }
                long micros = Long.parseLong(product[1]);
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                format.setCurrency(Currency.getInstance(product[2]));
                String price = format.format(micros / 1e6);
                JSONObject json = new JSONObject().put("productId", id).put("type", type)
                        .put("title", product[0]).put("name", product[0]).put("description", product[0]);
                if (productDetails) {
                    json.put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price)
                            .put("priceAmountMicros", micros).put("priceCurrencyCode", product[2]).put("offerIdToken", id));
                } else {
                    json.put("price", price).put("price_amount_micros", micros).put("price_currency_code", product[2]);
                }
                details.add(json.toString());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /** Buy intent: 7 when the product is owned, else the set response, with the purchase screen on 0. */
    @Override
    public synchronized Bundle zzg(int version, String pkg, String sku, String type, String developerPayload, Bundle extra) {
        int code = getOwnedProducts().contains(sku) ? 7 : buyResponse;
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        if (code == 0) {
            screenSku = sku;
            screenAccount = extra == null ? null : extra.getString("accountId");
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return reply;
    }

    /** Owned purchases, all on one page. */
    @Override
    public synchronized Bundle zzj(int version, String pkg, String type, String continuationToken, Bundle extra) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            ids.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /** Consume: 8 (not owned) for an unknown token. */
    @Override
    public synchronized Bundle zze(int version, String pkg, String purchaseToken, Bundle extra) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", owned.remove(purchaseToken) != null ? 0 : 8);
        return reply;
    }

    // The old and unused calls: not made by this game.
    @Override
    public int zza(int version, String pkg, String type) {
        return 3;
    }

    @Override
    public int zzc(int version, String pkg, String type, Bundle extra) {
        return 3;
    }

    @Override
    public Bundle zzd(int version, String pkg, String type, Bundle extra) {
        return null;
    }

    @Override
    public Bundle zzf(int version, String pkg, String sku, String type, String developerPayload) {
        return null;
    }

    @Override
    public Bundle zzh(int version, String pkg, String sku, String type, Bundle extra) {
        return null;
    }

    @Override
    public Bundle zzi(int version, String pkg, String type, String continuationToken) {
        return null;
    }

    @Override
    public Bundle zzk(int version, String pkg, String type, Bundle extra) {
        return null;
    }

    @Override
    public Bundle zzm(int version, String pkg, String sku, String type, Bundle extra) {
        return null;
    }

    @Override
    public void zzn(int version, String pkg, Bundle extra, zzg callback) {
    }
}
