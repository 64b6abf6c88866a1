// Stand-in for the Play billing service (the Play Store's InAppBillingService). It takes no
// payment: billing is supported, the products put into it have details and prices, nothing is
// owned, and a purchase attempt ends unpaid (the buyer cancelled). Whoever installs it (the start
// example, the tests) gives it the products with putProduct and makes binding reach a Billing.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingServiceStandIn extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;

    /** The products on sale: SKU to price. */
    private static final Map<String, String> sProducts = new ConcurrentHashMap<String, String>();

    public static void putProduct(String sku, String price) {
        sProducts.put(sku, price);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Billing();
    }

    public static class Billing extends IInAppBillingService.Stub {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String price = sProducts.get(sku);
                if (price != null) {
                    Map<String, String> d = new HashMap<String, String>();
                    d.put("productId", sku);
                    d.put("type", type);
                    d.put("price", price);
                    details.add(new JSONObject(d).toString());
                }
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            return response(sProducts.containsKey(sku) ? RESULT_USER_CANCELED : RESULT_ITEM_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> purchases = new ArrayList<String>();
            for (String sku : ownedSkus()) {
                Map<String, String> p = new HashMap<String, String>();
                p.put("productId", sku);
                p.put("packageName", packageName);
                purchases.add(new JSONObject(p).toString());
            }
            Bundle answer = response(RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            return answer;
        }

        /**
         * The SKUs this user owns: none, since no payment is ever taken here.
         */
        protected List<String> ownedSkus() {
            return new ArrayList<String>();
        }

        private static Bundle response(int code) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", code);
            return b;
        }
    }
}
