/*
 * Full-screen store activity that shows either a premium-state screen or a six-page pager with
 * monthly and yearly buy buttons, depending on AmemApp.subscription. onCreate sets up MarketClass
 * first, asks it for purchase info when the billing helper is ready, then calls setContent. Both
 * the info callback and setContent refresh the price labels through updateViewInfo. A completed
 * buy of one of the two premium ids sets AmemApp.subscription, and onActivityResult calls
 * setContent again so the premium layout replaces the store. A cancelled purchase instead logs an
 * analytics event and may post a one-time notification.
 */
package com.weltedex.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.beldeza.AmemApp;
import com.beldeza.Component.CirclePageIndicator;
import com.beldeza.Component.IconPagerAdapter;
import com.beldeza.GoogleInApp.IabHelper;
import com.beldeza.MarketClass;
import com.beldeza.R;
import com.weltedex.AnalyticsHelper;
import com.weltedex.activity.ImageDetailFragment;
import com.weltedex.activity.StoreFirstFragment;

import java.util.HashMap;
import java.util.Map;

public class StoreDialog extends SherlockFragmentActivity {

	/**
	 * Preference key recording that the notification has already been posted once.
	 */
	private static final String ARG_SENDING = "is_sending_notification";
	private MarketClass market;
	private ImageButton buyMonth;
	private ImageButton buyYear;
	private TextView priceMonth;
	private TextView priceYear;
	/**
	 * Compared with the current time in seconds since the epoch; no notification is posted once
	 * that time is reached.
	 */
	private static final long END_DATE_INTERVIEW = 1417474800;
	private static final String INTERVIEW_URL = "http://developer.android.com/reference/java/util/Locale.html#getCountry%28%29";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsHelper.event("Pro screen opened", null);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		// The market must exist before getIabHelper and before the buy listeners created in
		// setListeners use it.
		initMarket();
		IabHelper mHelper = market.getIabHelper();
		if (mHelper != null && MarketClass.isIabHelperReady() ) {
			market.getPurchaseInfo(new MarketClass.OnPurchaseInfo() {

				@Override
				public void info() {
					// Guarded inside updateViewInfo, since this may run before setContent has
					// bound the price views.
					updateViewInfo();
				}
			});
		}

		setContent();
	}

	@Override
	public void onStart() {
		AnalyticsHelper.onActivityStart(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		AnalyticsHelper.onActivityStop(this);
		super.onStop();
	}

	private void setContent() {
		// Called again from onActivityResult, so a purchase made here switches the screen to the
		// premium layout.
		if (AmemApp.subscription) {
			setContentView(R.layout.premuin_fragment);
			TextView text = (TextView) findViewById(R.id.premiumText);
			Typeface robotoTypeface = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto Medium.ttf");
			text.setTypeface(robotoTypeface);
			final ImageView close = (ImageView) findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			int position = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("current_tab_position", 0);
			// Tab position 3, stored by other screens under current_tab_position, adds an info
			// message and a button that opens an explanation dialog.
			if (position == 3) {
				findViewById(R.id.message).setVisibility(View.VISIBLE);
				ImageView button = ((ImageView) findViewById(R.id.info));
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(StoreDialog.this);
						builder.setMessage(R.string.app_of_the_day_info_message).setPositiveButton(R.string.ok,
								null);
						builder.show();
					}
				});
			}
		} else {
			setContentView(R.layout.new_store_dialog);
			ViewPager pager = (ViewPager) findViewById(R.id.storePager);
			CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.circleIndicator);
			// Six pages: page 0 is StoreFirstFragment and pages 1–5 are ImageDetailFragment.
			ImagePagerAdapter adapter = new ImagePagerAdapter(
					getSupportFragmentManager(), 6);
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
			indicator.setSnap(true);
			Bundle extras = getIntent().getExtras();
			// Buy buttons and price labels are bound only when the intent carries extras; without
			// them priceMonth stays null and updateViewInfo does nothing.
			if (extras != null) {
				// Missing "pos" reads as 0, opening the first page.
				int pos = extras.getInt("pos");
				pager.setCurrentItem(pos);
				indicator.setCurrentItem(pos);
				buyMonth = (ImageButton) findViewById(R.id.buttonBuyMonth);
				buyYear = (ImageButton) findViewById(R.id.buttonBuyYear);
				priceMonth = (TextView) findViewById(R.id.priseMonth);
				priceYear = (TextView) findViewById(R.id.priseYear);
				Typeface robotoTypeface = Typeface.createFromAsset(getAssets(),
						"fonts/Roboto Bold.ttf");
				priceMonth.setTypeface(robotoTypeface);
				priceYear.setTypeface(robotoTypeface);
				// pItems index 0 is the monthly product and index 1 the yearly one, matching the
				// buy handlers below.
				priceMonth.setText(AmemApp.pItems.get(0).getPrice());
				priceYear.setText(AmemApp.pItems.get(1).getPrice());
				setListeners();
				updateViewInfo();
			}
		}
	}

	private void updateViewInfo() {
		// Both views are null until setContent binds them in the store branch with extras.
		if (priceMonth != null && priceYear != null) {
			priceMonth
					.setText(addSpaceInPrice(AmemApp.pItems.get(0).getPrice()));
			priceYear
					.setText(addSpaceInPrice(AmemApp.pItems.get(1).getPrice()));
		}
	}

	// Inserts a space between a currency symbol and the digits that follow it
	private String addSpaceInPrice(String price) {
		StringBuilder result = new StringBuilder();
		// An empty price returns an empty string; otherwise the final character is appended after
		// the loop, since it has no following character to check.
		if (price.length() > 0) {
			for (int i = 0; i < price.length() - 1; i++) {
				result.append(price.charAt(i));
				// A space goes between a character that is not a digit, space, period or comma and
				// a digit right after it: "$4.99" becomes "$ 4.99", while "4,99 €" stays
				// unchanged.
				if (price.charAt(i) != '0' && price.charAt(i) != '1'
						&& price.charAt(i) != '2' && price.charAt(i) != '3'
						&& price.charAt(i) != '4' && price.charAt(i) != '5'
						&& price.charAt(i) != '6' && price.charAt(i) != '7'
						&& price.charAt(i) != '8' && price.charAt(i) != '9'
						&& price.charAt(i) != ' ' && price.charAt(i) != '.'
						&& price.charAt(i) != ',') {
					if (price.charAt(i + 1) == '0'
							|| price.charAt(i + 1) == '1'
							|| price.charAt(i + 1) == '2'
							|| price.charAt(i + 1) == '3'
							|| price.charAt(i + 1) == '4'
							|| price.charAt(i + 1) == '5'
							|| price.charAt(i + 1) == '6'
							|| price.charAt(i + 1) == '7'
							|| price.charAt(i + 1) == '8'
							|| price.charAt(i + 1) == '9') {
						result.append(" ");
					}
				}
			}
			result.append(price.charAt(price.length() - 1));
		}
		return result.toString();
	}

	private void initMarket() {
		market = new MarketClass(this);
		market.setOnBuyListener(new MarketClass.OnBuyListener() {
			@Override
			public void buy(String id) {
				// Only these two ids mark the subscription active; other purchases leave the flag
				// as it was.
				if (id.equals("premium_year4") || id.equals("premium_month4")) {
					AmemApp.subscription = true;
				}
			}

			@Override
			public void cancel(String id) {

			}
		});
		market.init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MarketClass sees every result first, so the buy listener can update the subscription
		// flag before setContent runs.
		market.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_CANCELED rebuilds the screen; a cancel is logged with the
		// user's email and may trigger the notification.
		if (resultCode != Activity.RESULT_CANCELED) {
			setContent();
		} else {
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("email", AmemApp.email);
			AnalyticsHelper.event("Purchase window closed", userInfo);
			sendNotification();
		}
	}

	private void sendNotification() {
		// Activity-private preferences, so the once-only flag belongs to this screen alone.
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		boolean is_sending_notify = pref.getBoolean(ARG_SENDING, false);
		long currentTime = System.currentTimeMillis() / 1000;
		// Posts at most once: the flag is set after the first post, and nothing is posted after
		// the end time.
		if (!is_sending_notify && currentTime < END_DATE_INTERVIEW) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.interview_url)));
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, 0);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(pendingIntent)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.interview_text))
					.setAutoCancel(true).getNotification();
			// Fixed id 1, so posting again would replace the same notification instead of adding
			// another.
			mNotificationManager.notify(1, notification);
			pref.edit().putBoolean(ARG_SENDING, true).commit();
		}
	}

	private void setListeners() {
		buyMonth.setOnClickListener(buyMonthClick());
		buyYear.setOnClickListener(buyYearClick());
	}

	private View.OnClickListener buyMonthClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				AnalyticsHelper.event("Monthly click", null);
				// Request code 10001 is shared with the yearly button, so a result cannot tell
				// which of the two was tapped.
				market.buy(StoreDialog.this, AmemApp.pItems.get(0).getId(),
						10001, MarketClass.SOURCE.EXTRA);
			}
		};
	}

	private View.OnClickListener buyYearClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyticsHelper.event("Yearly click", null);
				market.buy(StoreDialog.this, AmemApp.pItems.get(1).getId(),
						10001, MarketClass.SOURCE.EXTRA);
			}
		};
	}



	public static final int videoPosition = 2;
	public static final int unlimSlidshowPosition = 3;
	public static final int logoPosition = 4;
	public static final int unlimLogoPosition = 5;

	private static final String IMAGE_POSITION = "imagePos";

	/**
	 * Supplies the store pager's pages; getIconResId gives the same circle drawable for every page
	 * indicator.
	 */
	public static class ImagePagerAdapter extends FragmentStatePagerAdapter
			implements IconPagerAdapter {
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.group_circle;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return StoreFirstFragment.newInstance();
			} else {
				return ImageDetailFragment.newInstance(position);
			}
		}
	}
}
