/*
 * Stand-in for Google Play's billing service, version 3 (a billing service, not rebuilt here):
 * the binder that IabHelper binds, which the start and the tests serve to bindService as Android
 * would. Its buy screen answers user canceled, unpaid, unless a test's own call set paid; then it
 * sells the sku with a purchase signed by its own key, owned until consumed. The public half of
 * that key is what the app's Google Play key setting must hold.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {

    /** Set only by a test's own call: the buy screen then sells. */
    public boolean paid;

    private final Context context;
    private final KeyPair keys;
    /** Owned purchases by token: item type, purchase JSON, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    /** The buy intent that waits for the buy screen: package, sku, item type, payload. */
    private String[] pending;

    public StandInBillingService(Context context) throws Exception {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** The public half of the key it signs with: Base64 of its X.509 encoding. */
    public String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 is supported here; Play also supports later versions.
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Answers 0 even for an item already owned, where Play answers 7 (item already owned).
        pending = new String[] { packageName, sku, type, developerPayload };
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** The buy screen: the result data for the waiting buy intent, or null when the user canceled. */
    public synchronized Intent buyScreen() throws Exception {
        String[] request = pending;
        pending = null;
        if (!paid || request == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", request[0])
                .put("productId", request[1]).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("developerPayload", request[3]).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] { request[2], json, signature });
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        // Play also sends INAPP_PURCHASE_ITEM_LIST and, for long lists, a continuation token; this
        // stub sends neither.
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** Consumes an owned purchase: 0, or 8 (item not owned). */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
