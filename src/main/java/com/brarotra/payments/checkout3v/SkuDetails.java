/*
 * Parses a details JSON string; a key missing from it yields an empty string rather than an
 * exception.
 */
package com.brarotra.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the Play Store: its SKU and formatted price.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Inventory keys details by this value, so all entries without a productId share the
        // empty-string key.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
