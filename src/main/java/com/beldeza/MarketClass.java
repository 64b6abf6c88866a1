/*
 * Wraps an in-app billing helper held in static fields, so every instance shares one setup. init
 * starts setup once and, on success, queries the inventory. Any owned premium subscription sets
 * the app-wide subscription flag and records or renews a purchase time and type in the AMEM_Pref
 * preferences; two items are then appended to the app's item list. getPurchaseInfo fills item
 * prices from a details query. buy launches a subscription flow whose result must be passed
 * through onActivityResult to reach the purchase listener, which stores the purchase, broadcasts
 * an update and calls the OnBuyListener. The purchase and inventory listeners swallow any
 * exception, so errors there end silently.
 */
package com.beldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.beldeza.GoogleInApp.IabHelper;
import com.beldeza.GoogleInApp.IabResult;
import com.beldeza.GoogleInApp.Inventory;
import com.beldeza.GoogleInApp.Item;
import com.beldeza.GoogleInApp.Purchase;
import com.beldeza.GoogleInApp.SkuDetails;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.weltedex.AnalyticsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketClass {
	/**
	 * Static, so the helper outlives any one MarketClass and every instance shares it and the
	 * ready flag.
	 */
	public static IabHelper mHelper;
	/**
	 * Set true only after setup succeeds and the first inventory query has been started; setup
	 * errors set it false.
	 */
	public static Boolean IabHelperReady = false;
	public OnBuyListener onBuyListener;
	private final Context mContext;


	public MarketClass(Context c) {
		mContext = c;
	}

	/**
	 * Short-circuit evaluation reads mHelper only when the flag is true, which requires a helper
	 * to exist. The result is false while the helper reports an async operation in progress.
	 */
	public static Boolean isIabHelperReady() {
		return IabHelperReady && !mHelper.mAsyncInProgress;
	}

	public void setOnBuyListener(OnBuyListener lis) {
		onBuyListener = lis;
	}

	/**
	 * Runs only when no helper exists yet; after either a successful or a failed setup the field
	 * stays set, so later calls do nothing.
	 */
	public void init() {
		if (mHelper == null) {
			try {
				String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
				mHelper = new IabHelper(mContext, base64EncodedPublicKey);
				mHelper.enableDebugLogging(false);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						try {
							if (!result.isSuccess()) {
								IabHelperReady = false;
								// A failed setup disposes the helper but leaves the static field
								// pointing at it.
								mHelper.dispose();
							} else {
								mHelper.queryInventoryAsync(mGotInventoryListener);
								IabHelperReady = true;
							}
						} catch (IllegalStateException e) {
							IabHelperReady = false;
						}
					}
				});
			} catch (Exception e) {
				IabHelperReady = false;
			}
		}
	}

	public IabHelper getIabHelper() {
		return mHelper;
	}

	/**
	 * Requires init to have created the helper. Builds the SKU list from the app's items and
	 * queries their details. Each returned price is copied onto every item with a matching id, and
	 * info() is called only on success.
	 */
	public void getPurchaseInfo(final OnPurchaseInfo onPurchaseInfo) {
		List moreSkus = new ArrayList();
		for (Item i : AmemApp.pItems) {
			moreSkus.add(i.getId());
		}
		mHelper.queryInventoryAsync(true,moreSkus,new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult ir, Inventory i) {
				if (ir.isSuccess()) {

					Map inmap = i.mSkuMap;
					for (SkuDetails sd : (Collection<SkuDetails>) inmap.values()) {
						Log.i("SkuDetails: ", sd.toString());
						for (Item item : AmemApp.pItems) {
							if (sd.getSku().equals(item.getId())) {
								item.setPrice(sd.getPrice());
							}
						}
					}
					onPurchaseInfo.info();
				}
			}
		});
	}

	/**
	 * Outcome of a purchase flow started by buy. A failure with a known SKU reports cancel with
	 * that SKU, or with an empty string when none is known; for the two current SKUs that path
	 * also sets the subscription flag and logs a failure event.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			try {
				Logger.i("OnIabPurchaseFinishedListener " + result.isSuccess() + " " + result.isFailure());
				Logger.i("onActivityResult mPurchaseFinishedListener");
				// Checked first so an already-owned response is reported through buy() and never
				// reaches the failure branch below.
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					Logger.i("item is already owned");
					if (onBuyListener != null) {
						onBuyListener.buy(purchase.getSku());
					}
				} else if (!result.isSuccess()) {
					if (purchase != null && purchase.getSku() != null) {
						if (purchase.getSku().equals("premium_month4")) {
							AmemApp.subscription = true;
							AnalyticsHelper.event("Monthly purchase failure", null);
						} else if(purchase.getSku().equals("premium_year4")) {
							AmemApp.subscription = true;
							AnalyticsHelper.event(" Yearly purchase failure ", null);
						}
						Logger.i("OnIabPurchaseFinishedListener " + purchase.getSku());
						if (onBuyListener != null) {
							onBuyListener.cancel(purchase.getSku());
						}
					} else {
						if (onBuyListener != null) {
							onBuyListener.cancel("");
						}
					}

				} else if (!result.isFailure()) {

					// Reached on success. The purchase time is stored as a float of epoch
					// milliseconds, and the inventory listener compares it against the renewal
					// periods.
					SharedPreferences settings = mContext.getSharedPreferences("AMEM_Pref", 0);
					SharedPreferences.Editor editor = settings.edit();
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String formattedDate = df.format(c.getTime());

					Map<String, String> data = new HashMap<String, String>();
					data.put("email date type", AmemApp.email + " " + formattedDate + " " + purchase.getSku());
					AnalyticsHelper.event("Purchase success", data);

					editor.putFloat("purchaseTime", c.getTimeInMillis());
					editor.putString("purchaseType", purchase.getSku());
					editor.apply();
					Map<String, String> params = new HashMap<String, String>();
					params.put("email", AmemApp.email);
					if (purchase.getSku().equals("premium_month4") ) {
						AmemApp.subscription = true;
						AnalyticsHelper.event("Monthly purchase success", params);
					} else if(purchase.getSku().equals("premium_year4")) {
						AmemApp.subscription = true;
						AnalyticsHelper.event(" Yearly purchase success ", params);
					}

					// After storing the purchase, a broadcast with only an action string is sent
					// before the listener is told of the SKU.
					Intent intent = new Intent();
					intent.setAction("com.beldeza.update.logo");
					mContext.sendBroadcast(intent);
					if (onBuyListener != null) {
						onBuyListener.buy(purchase.getSku());
					}

				}
			} catch (Exception ex) {
			}
		}
	};


	/**
	 * Runs after setup. Owning any of the five year or five month premium SKUs marks the app as
	 * subscribed.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				Logger.i("QueryInventoryFinishedListener ");
				if (result.isFailure()) {
				} else {
					if (inventory.hasPurchase("premium_year4") ||
							inventory.hasPurchase("premium_month4") ||
							inventory.hasPurchase("premium_year1") ||
							inventory.hasPurchase("premium_month1") ||
							inventory.hasPurchase("premium_year2") ||
							inventory.hasPurchase("premium_month2") ||
							inventory.hasPurchase("premium_year3") ||
							inventory.hasPurchase("premium_month3") ||
							inventory.hasPurchase("premium_year") ||
							inventory.hasPurchase("premium_month")
							) {
						AmemApp.subscription = true;
						SharedPreferences settings = mContext.getSharedPreferences("AMEM_Pref", 0);
						// With a stored record, time and type are rewritten to the year4 or month4
						// SKU only once the period has passed. For example, a monthly purchase
						// stored at time T renews once now exceeds T plus about 30.44 days, and a
						// success event is logged.
						if (settings.contains("purchaseTime")) {
							float purchaseTime = settings.getFloat("purchaseTime", 0);
							String purchaseType = settings.getString("purchaseType", "");
							Calendar c = Calendar.getInstance();
							// renew the stored purchase once a year (in ms) has passed
							if ((
									purchaseType.equals("premium_year4")   ||
									purchaseType.equals("premium_year1")   ||
									purchaseType.equals("premium_year2")   ||
									purchaseType.equals("premium_year3")   ||
									purchaseType.equals("premium_year")   
											) && (purchaseTime + 3.1556925E10F < c.getTimeInMillis())) {
								SharedPreferences.Editor editor = settings.edit();
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								String formattedDate = df.format(c.getTime());

								Map<String, String> data = new HashMap<String, String>();
								data.put("email date type", AmemApp.email + " " + formattedDate+ " " + "premium_year4");
								AnalyticsHelper.event("Purchase success", data);

								editor.putFloat("purchaseTime", c.getTimeInMillis());
								editor.putString("purchaseType", "premium_year4");
								editor.apply();
							// renew the stored purchase once a month (in ms) has passed
							} else if ((
									purchaseType.equals("premium_month4")  ||
									purchaseType.equals("premium_month1")  ||
									purchaseType.equals("premium_month2")  ||
									purchaseType.equals("premium_month3")  ||
									purchaseType.equals("premium_month")  
											) && (purchaseTime + 2.6297439E09F < c.getTimeInMillis())) {
								SharedPreferences.Editor editor = settings.edit();
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								String formattedDate = df.format(c.getTime());

								Map<String, String> data = new HashMap<String, String>();
								data.put("email date type", AmemApp.email + " " + formattedDate + " " + "premium_month4");
								AnalyticsHelper.event("Purchase success", data);

								editor.putFloat("purchaseTime", c.getTimeInMillis());
								editor.putString("purchaseType", "premium_month4");
								editor.apply();
							}
						} else {
							// Without a stored record, the current time is saved and the type is
							// set from the owned SKUs, with year taking priority over month.
							Calendar c = Calendar.getInstance();
							SharedPreferences.Editor editor = settings.edit();
							editor.putFloat("purchaseTime", c.getTimeInMillis());
							if (inventory.hasPurchase("premium_year4") ||
									inventory.hasPurchase("premium_year1") ||
									inventory.hasPurchase("premium_year2") ||
									inventory.hasPurchase("premium_year3") ||
									inventory.hasPurchase("premium_year") 
											) {
								editor.putString("purchaseType", "premium_year4");

							} else if (inventory.hasPurchase("premium_month4") ||
									inventory.hasPurchase("premium_month1") ||
									inventory.hasPurchase("premium_month2") ||
									inventory.hasPurchase("premium_month3") ||
									inventory.hasPurchase("premium_month")
											) {
								editor.putString("purchaseType", "premium_month4");
							}
							editor.apply();
						}
					}
					// Appended after each successful inventory query, even when nothing is owned,
					// with the purchased state taken from the flag.
					AmemApp.pItems.add(new Item("premium_month4", "", "", AmemApp.subscription));
					AmemApp.pItems.add(new Item("premium_year4", "", "", AmemApp.subscription));
				}
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Shows a message with a single OK button that only closes the dialog; the context must be
	 * able to host a dialog.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
		bld.setMessage(message);
		bld.setNeutralButton(mContext.getString(R.string.ok), null);
		bld.create().show();
	}

	/**
	 * Starts the flow only when the helper exists, setup finished and base64 is non-null;
	 * otherwise nothing happens and no listener is called. base64 is passed as the second argument
	 * of the launch call, and the flow uses request code 10001. The source is kept in mSource and
	 * cleared if launching throws.
	 */
	public void buy(Activity act, String base64, int RC_REQUEST, SOURCE source) {
		Logger.i("onActivityResult buy");
		try {
			mSource = source;
			if (mHelper != null && IabHelperReady && base64 != null) {
				mHelper.launchSubscriptionPurchaseFlow(act, base64, 10001, mPurchaseFinishedListener);
			}
		} catch (Exception ex) {
			mSource = null;
		}
	}

	/**
	 * Forwards an activity result to the helper, which says whether it handled it. The result
	 * defaults to true if the helper throws, including when init never created it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = true;
		try {
			result = mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Where the last buy started from; set by buy and cleared only when launching throws.
	 */
	public SOURCE mSource = null;

	public enum SOURCE {EXTRA, SUMMARY, GO}

	/**
	 * buy receives the SKU on success or when already owned; cancel receives the SKU or an empty
	 * string.
	 */
	public interface OnBuyListener {
		public void buy(String sku);

		public void cancel(String sku);
	}

	/**
	 * Called after getPurchaseInfo has copied prices onto the items.
	 */
	public interface OnPurchaseInfo {
		public void info();
	}


}
