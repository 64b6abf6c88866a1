package com.beldeza.GoogleInApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service reports them (its JSON details).
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
