/*
 * Stand-in for the Play billing helper (IabHelper) that GoogleIAP calls; Play can't be had here.
 * The store sells the products listed in store-products.txt ("sku=price currency", a line each),
 * owned purchases are kept in SharedPreferences, and the store's purchase screen answers unpaid.
 * A paid answer counts only when its signature verifies against the app's public key.
 */
package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    /** The store's purchase screen: no payment can be made here, so it answers unpaid. */
    public static class StoreScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private final SharedPreferences mOwned;
    private final String mPublicKey;
    private boolean mDebugLog;
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mOwned = context.getSharedPreferences("iab_owned_purchases", Context.MODE_PRIVATE);
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    /**
     * Answers success at once, on the calling thread; Play's IabHelper first binds to the billing
     * service and calls the listener only once connected.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup successful.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Queries and answers on the calling thread, with no setup check; Play's IabHelper throws
     * before setup is done and queries on a background thread, posting the answer back.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        try {
            for (Object json : mOwned.getAll().values()) {
                Purchase purchase = new Purchase((String) json);
                inv.mPurchaseMap.put(purchase.mSku, purchase);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("only parsed purchases are kept", e);
        }
        if (querySkuDetails) {
            Map<String, String> store = storeProducts();
            for (String sku : moreSkus) {
                if (store.containsKey(sku)) inv.mSkuMap.put(sku, new SkuDetails(store.get(sku)));
            }
        }
        logDebug("Inventory: " + inv.mPurchaseMap.keySet() + " owned, " + inv.mSkuMap.keySet() + " sold.");
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Launching buy intent for " + sku);
        if (!storeProducts().containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
        } else if (mOwned.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku), null);
        } else {
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Play's IabHelper gets a buy intent from the billing service and starts it as an
            // IntentSender; here a local screen that always answers cancelled is started.
            act.startActivityForResult(new Intent(act, StoreScreen.class), requestCode);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) return false;
        mRequestCode = -1;

        // A null data intent with a cancelled result code counts as a user cancel here; Play's
        // IabHelper reports any null data as a bad response before checking the code.
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (json == null || signature == null || !verify(json, signature)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(json);
                mOwned.edit().putString(purchase.mSku, json).apply();
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + result.getMessage());
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes and answers on the calling thread; Play's IabHelper consumes through the billing
     * service on a background thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned = mOwned.contains(purchase.mSku);
        mOwned.edit().remove(purchase.mSku).apply();
        logDebug((owned ? "Consumed " : "Not owned: ") + purchase.mSku);
        listener.onConsumeFinished(purchase, owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku)
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.mSku));
    }

    public void dispose() {
        logDebug("Disposing.");
        mRequestCode = -1;
        mPurchaseListener = null;
    }

    /** SHA1withRSA signature of the purchase data, checked against the base64 X.509 public key. */
    private boolean verify(String json, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(mPublicKey))));
            sig.update(json.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    /** SKU to "price currency", from store-products.txt. */
    private static Map<String, String> storeProducts() {
        Map<String, String> products = new HashMap<String, String>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                IabHelper.class.getResourceAsStream("/store-products.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0) products.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return products;
    }
}
