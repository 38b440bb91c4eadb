/*
 * Checks GoogleIAP's price and purchase commands against the IabHelper in use, whose store sells
 * the SKUs of store-products.txt and whose purchase screen always answers unpaid. exec sends a
 * command with no public key, lets UnityHostExample.answer run what was started, and returns the
 * latest message. buyPaid drives the activities by hand so it can return a paid answer signed with
 * a chosen key. The purchase it records stays owned for the rest of that test.
 */
package com.pelsaza.travialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_10\",\"purchaseToken\":\"t1\"}";
    private Activity game;
    /**
     * A fresh RSA pair for each test; only the public half reaches GoogleIAP, as the base64 X.509
     * key in buyPaid.
     */
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        game = UnityHostExample.startGame();
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    private String exec(String sku, int cmd) {
        GoogleIAP.ExecCMD(sku, "payload", "", cmd);
        UnityHostExample.answer(game, null, false);
        // Throws if no message was sent, so every command tested through exec must answer.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /** Purchases gem_10 with the store's paid answer, PURCHASE signed by signer. */
    private String buyPaid(PrivateKey signer) throws Exception {
        GoogleIAP.ExecCMD("gem_10", "payload", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), GoogleIAP.CMD_PURCHASE);
        // The game started GoogleIAP for a result. Building it from that intent and running setup
        // launches the purchase flow, which starts the store's screen for a result.
        ActivityController<GoogleIAP> iap = Robolectric.buildActivity(GoogleIAP.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        // The store screen never runs. Its intent gets a forged OK answer carrying response 0,
        // PURCHASE and its signature, which the helper verifies against the key passed above.
        shadowOf(iap.get()).receiveResult(shadowOf(iap.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign())));
        iap.destroy();
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void pricesListTheSkusTheStoreSells() {
        // Unknown SKUs are dropped. Each sold SKU reads sku=formatted price=currency=plain price
        // followed by a semicolon, so 0.99 USD gives gem_10=$0.99=USD=0.99;.
        assertEquals("TM_IAPPurchaseMGR.ProductInfoCallback(gem_10=$0.99=USD=0.99;gem_50=$4.99=USD=4.99;)",
                exec("gem_10,unknown,gem_50", GoogleIAP.CMD_REQUEST_ITEM_PRICE));
        assertEquals("TM_IAPPurchaseMGR.ProductInfoCallback()", exec("unknown", GoogleIAP.CMD_REQUEST_ITEM_PRICE));
    }

    @Test
    public void purchaseAnsweredUnpaidIsCanceled() {
        assertEquals("TM_IAPPurchaseMGR.PurchaseCallbackCanceled(User canceled.)", exec("gem_10", GoogleIAP.CMD_PURCHASE));
    }

    @Test
    public void purchaseOfAnUnsoldSkuFails() {
        assertTrue(exec("unknown", GoogleIAP.CMD_PURCHASE).startsWith("TM_IAPPurchaseMGR.PurchaseCallbackFailed("));
    }

    @Test
    public void paidPurchaseIsReportedOnlyWithAValidSignature() throws Exception {
        String answer = buyPaid(keys.getPrivate());
        assertTrue(answer.startsWith("TM_IAPPurchaseMGR.PurchaseCallback({"));
        JSONObject json = new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.length() - 1));
        assertEquals("t1", json.getString("purchaseToken"));
        assertEquals(0, json.getInt("response"));
        assertEquals("Success", json.getString("message"));

        PrivateKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // Signed by a key that doesn't match the public key, the same data fails verification and
        // is reported as a failure.
        assertTrue(buyPaid(other).startsWith("TM_IAPPurchaseMGR.PurchaseCallbackFailed("));
    }

    @Test
    public void ownedSkuIsConsumedBeforeThePurchaseFlowRunsAgain() throws Exception {
        buyPaid(keys.getPrivate());
        // After a paid purchase the SKU is owned, and the flow would fail as already owned.
        // Getting the screen's cancel instead shows the owned purchase was consumed first.
        assertEquals("TM_IAPPurchaseMGR.PurchaseCallbackCanceled(User canceled.)", exec("gem_10", GoogleIAP.CMD_PURCHASE));
    }
}
