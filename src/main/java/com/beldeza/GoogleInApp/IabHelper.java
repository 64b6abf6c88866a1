/*
 * Wraps the Play billing service for subscriptions only, passing API version 3 and the "subs" type
 * on every call. startSetup must report success before queryInventoryAsync or
 * launchSubscriptionPurchaseFlow is called; otherwise they throw IllegalStateException. The
 * inventory query runs on its own thread and posts its result to the main looper. The purchase
 * flow starts the store's screen for a result and keeps the request code and listener, so the
 * activity must pass its activity results to handleActivityResult. On both paths a purchase is
 * kept only if verifyPurchase accepts its signature.
 */
package com.beldeza.GoogleInApp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (API version 3) for the app's subscriptions: setup, the
 * inventory query and the purchase flow. Only the service's answers fill the Inventory and the
 * Purchase handed to the listeners, and only purchases whose signature verifies under the licence
 * key count.
 */
public class IabHelper {
    /**
     * Codes of zero and above come from the service; the negative codes are produced here for
     * local failures.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    /**
     * Set while an inventory query runs, and cleared on the main thread just before its listener
     * is called.
     */
    public boolean mAsyncInProgress = false;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Tied to the main looper, so the inventory listener runs on the UI thread whichever thread
     * started the query.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's licence key from the store console, which every purchase's
     *                        signature is verified against
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Uses the application context, so the service binding does not keep an activity alive.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * True when signature is the SHA1withRSA signature of purchaseData under the licence key.
     * A key or signature that can't be read verifies nothing.
     */
    boolean verifyPurchase(String purchaseData, String signature) {
        // Any failure while decoding the key or the signature, or in the crypto calls, ends in
        // false, so an unreadable entry is dropped rather than thrown.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // Verifies the exact bytes of the JSON string as it was received, so the string must
            // reach this point unchanged.
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Purchase signature not verified: " + e);
            return false;
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds the billing service and checks that it supports subscriptions. The listener hears the
     * outcome, at once when the service can't be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a null binder is reported as a failure.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only a zero response marks setup as done; any other response leaves queries and
                // purchases throwing from checkSetupDone.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Setup finished, response " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Subscriptions are not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped here; mSetupDone is left as it is.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the store's package means only that app's service can be
        // bound.
        serviceIntent.setPackage("com.android.vending");
        boolean bound;
        try {
            // Binding fails either by returning false or by throwing SecurityException, and both
            // cases report unavailability to the listener at once.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Cleared so that dispose never unbinds a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // After the first call the connection is null, so calling dispose again skips the unbind.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Asks the service off the main thread for the owned subscriptions and, when querySkuDetails
     * is set, for the details of those and of moreSkus. The listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Checked on the caller's thread, so the exception reaches the caller and not the worker
        // thread.
        checkSetupDone("queryInventory");
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult r;
                try {
                    // A RemoteException or a JSONException becomes a negative result code, and
                    // whatever the inventory had collected by then is still handed over.
                    r = queryInventory(inv, querySkuDetails, moreSkus);
                } catch (RemoteException e) {
                    r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    r = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result = r;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        // A null continuation token asks for the first page of owned subscriptions.
        Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_SUBS, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < purchases.size(); i++) {
            // A missing or too-short signature list gives a null signature, which fails
            // verification. That purchase is then skipped instead of failing the whole query.
            String signature = signatures != null && i < signatures.size() ? signatures.get(i) : null;
            if (verifyPurchase(purchases.get(i), signature)) {
                Purchase purchase = new Purchase(purchases.get(i));
                // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
        }

        if (querySkuDetails) {
            // Merges the owned SKUs with moreSkus without duplicates. Example: owned [a] and
            // moreSkus [a, b] give the query [a, b].
            ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
            if (moreSkus != null) {
                for (String sku : moreSkus) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            // With no SKUs at all, the details request is skipped and the result is still OK.
            if (!skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_SUBS, query);
                response = details.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails d = new SkuDetails(json);
                    inv.mSkuMap.put(d.getSku(), d);
                }
            }
        }
        logDebug("Inventory: " + inv.mPurchaseMap.keySet() + " owned, " + inv.mSkuMap.keySet() + " detailed");
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks the service for the purchase screen of the subscription and starts it for a result,
     * which handleActivityResult reads. A refusal reaches the listener at once.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The request code and listener are stored before the screen starts, so
                // handleActivityResult can match its result; a second launch overwrites them.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // Any non-zero service response, such as ITEM_ALREADY_OWNED (7), ends up here as the
            // result code.
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logDebug("Purchase of " + sku + " failed: " + result);
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Reads the purchase screen's result. Returns false when the result belongs to another
     * request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is cleared before it is called, so a repeated result for the same request
        // is ignored.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as OK, while missing data altogether counts as a
        // bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Stays a bad-response result when the purchase data is null or its JSON does not
            // parse.
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            if (purchaseData != null && !verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else if (purchaseData != null) {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    logDebug("Bad purchase data: " + purchaseData);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen returned OK but the service reported a failure, and that code is passed
            // on.
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            // Any result code other than RESULT_OK is treated as a cancellation, whatever the data
            // holds.
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
