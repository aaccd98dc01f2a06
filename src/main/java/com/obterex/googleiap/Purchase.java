/*
 * Parses the purchase JSON once, in the constructor, keeping the raw text and signature as
 * received, and the sku and token that IabHelper uses for its messages and for consumePurchase.
 */
package com.obterex.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it: its JSON and the signature over it.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        // getString throws JSONException when productId is missing, so such JSON yields no
        // Purchase; a missing token only gives an empty string.
        this.sku = json.getString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
