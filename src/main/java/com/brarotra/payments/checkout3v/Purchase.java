/*
 * Parses the store's purchase JSON once, when constructed, and keeps it together with its
 * signature and item type. A malformed JSON string throws JSONException.
 */
package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play Store reports it: the signed purchase JSON and its signature.
 */
public class Purchase {
    /**
     * Package-private so that IabHelper.consume can read the item type and the token.
     */
    final String mItemType;
    final String mToken;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        // optString yields an empty string for a missing key, so a purchase without purchaseToken
        // has an empty mToken, which consume rejects.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
