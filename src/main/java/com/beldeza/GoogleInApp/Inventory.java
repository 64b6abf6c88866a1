package com.beldeza.GoogleInApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The products the user owns and the details of the queried products, as the billing service
 * reported them.
 */
public class Inventory {
    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
