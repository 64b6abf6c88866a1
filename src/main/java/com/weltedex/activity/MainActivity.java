/*
 * Host activity that fills in Main2Activity's hooks for the store, the menu and billing, and
 * implements LogoFragment's store callback. After purchases are processed, it removes the locked
 * logo if free videos remain and broadcasts the logo update action that LogoFragment listens for.
 * showExtra loads the subscription items through an in-app billing inventory query on first use,
 * sets AmemApp.subscription when any listed premium product is owned, and then opens StoreDialog
 * at the requested start code. initMarket creates the billing wrapper that setMarketActivityResult
 * and the query path use. Leaving the app requires two back presses within three seconds.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.GoogleInApp.IabHelper;
import com.beldeza.GoogleInApp.IabResult;
import com.beldeza.GoogleInApp.Inventory;
import com.beldeza.GoogleInApp.Item;
import com.beldeza.MarketClass;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.millennialmedia.android.MMSDK;
import com.weltedex.Dialogs.StoreDialog;
import com.weltedex.Main2Activity;

import java.util.List;

public class MainActivity extends Main2Activity {

    /**
     * Null until initMarket runs; while it is null, showExtra skips the inventory query and opens
     * the store directly.
     */
    private MarketClass market;

    /**
     * Time of the last back press in milliseconds. It starts at 0, so 0 + 3000 is in the past and
     * the first press shows the toast.
     */
    private long back_pressed;
    private static final long TIME_DELAY = 3000;

    @Override
    protected void onCreate(final Bundle sSavedInstanceState) {
        super.onCreate(sSavedInstanceState);
        // Initializes the ad SDK whose interstitial LogoFragment creates and fetches.
        MMSDK.initialize(this);
    }

    @Override
    protected void setPurchasesFinish() {

        try {
            // Drops the locked logo at index 0 only while free videos remain, mirroring the
            // unlocked branch of LogoFragment.update.
            if (AmemApp.DoneLogoVideos < AmemApp.TotalLogoVideos && AmemApp.logos.size() > 0 && AmemApp.logos.get(0).equals(AmemApp.logoAxi)) {
                AmemApp.logos.remove(0);
            }
        } catch (Exception e) {
        }

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.beldeza.update.logo");
        // Any LogoFragment with a live view receives this and reruns update, which recomputes the
        // lock with the new subscription state.
        this.sendBroadcast(intentBroadcast);
        Logger.i("logo: !!11 " + AmemApp.logoHoliday);

        invalidateOptionsMenu();

        // Callback field from the superclass; null-checked because it may not be set.
        if (onAccountClose != null) {
            onAccountClose.close();
        }
    }

    @Override
    public void showStoreDialog(int pos) {
        showExtra(pos);
    }

    @Override
    public void buyItem(String id) {
        // The id argument is not used; the store always opens with code 5.
        showExtra(5);
    }

    @Override
    public void buyHighResolution() {
        showExtra(2);
    }

    @Override
    protected void showExtra(final int startPos) {
        // The intent is built only to count how many installed activities can handle a market
        // search; the resulting list is cleared right after counting.
        final Intent market1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + "dummy"));
        final PackageManager manager = getPackageManager();
        final List<ResolveInfo> list = manager.queryIntentActivities(market1, 0);
        Logger.i(String.valueOf(list.size()));
        final int marketReady = list.size();
        list.clear();

        // The query runs only while no items are loaded. Each successful query appends two items,
        // so later calls go straight to the dialog.
        if (AmemApp.pItems.size() == 0 && market != null) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.loading_data));
            dialog.show();

            final IabHelper mHelper = market.getIabHelper();

            if (mHelper != null && MarketClass.isIabHelperReady()) {

                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        try {
                            Logger.i("QueryInventoryFinishedListener ");

                            try {
                                // The spinner is dismissed before the result is handled, and
                                // errors from dismissing are ignored.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            } catch (final Exception e) {
                            }

                            if (result.isFailure()) {
                                alert("нет связи с маректом, повторите позднее");
                            } else {
                                // Owning any one of these ten products sets the subscription flag.
                                // Nothing here sets it back to false.
                                if (inventory.hasPurchase("premium_year4")
                                        || inventory.hasPurchase("premium_month4")
                                        || inventory.hasPurchase("premium_year1")
                                        || inventory.hasPurchase("premium_month1")
                                        || inventory.hasPurchase("premium_year2")
                                        || inventory.hasPurchase("premium_month2")
                                        || inventory.hasPurchase("premium_year3")
                                        || inventory.hasPurchase("premium_month3")
                                        || inventory.hasPurchase("premium_year")
                                        || inventory.hasPurchase("premium_month")) {
                                    AmemApp.subscription = true;
                                }

                                // Both items carry the current subscription flag for the store
                                // screen.
                                AmemApp.pItems.add(new Item("premium_month4", "", "", AmemApp.subscription));
                                AmemApp.pItems.add(new Item("premium_year4", "", "", AmemApp.subscription));

                                showBuyDialog(marketReady, startPos);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } else {
            showBuyDialog(marketReady, startPos);
        }

    }

    @Override
    protected void setMenuExtra(final Menu menu) {
        // Id 1006 is shared with the store item below; this variant stays in the overflow menu.
        final MenuItem item = menu.add(Menu.NONE, 1006, Menu.NONE, this.getString(R.string.menu_extra));

        try {
            // A NoSuchMethodError at runtime is swallowed, leaving the item with its default
            // placement.
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        } catch (NoSuchMethodError e) {
        }
    }

    @Override
    protected void setMenuExtraStore(final Menu menu) {
        // Same id 1006, ordered at 20, shown in the action bar when there is room and given the
        // store icon.
        final MenuItem item = menu.add(Menu.NONE, 1006, 20, this.getString(R.string.ab_buy));

        try {
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } catch (NoSuchMethodError e) {
        }

        item.setIcon(R.drawable.store_menu);
    }

    @Override
    protected void setMarketActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the billing wrapper, so initMarket must have run first.
        market.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initMarket() {
        market = new MarketClass(this);
        market.init();
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10,000 ms and another at 12,000 ms gives 10,000 + 3,000 > 12,000, so
        // the app exits. A second press at 14,000 ms would show the toast again.
        if (back_pressed + TIME_DELAY > System.currentTimeMillis())
            super.onBackPressed();
        else
            Toast.makeText(this, getString(R.string.press_again), Toast.LENGTH_SHORT).show();

        // Updated on every press, so each toast starts a new three-second window.
        back_pressed = System.currentTimeMillis();
    }

    private void showBuyDialog(int marketReady, int startPos) {
        // Opens StoreDialog as an activity, passing the start code as the "pos" extra.
        Intent i = new Intent(getApplicationContext(), StoreDialog.class);
        i.putExtra("pos", startPos);
        startActivity(i);
    }

    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.ok), null);
        bld.create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any fragment tagged "store_dialog" when the activity pauses, committing before
        // state is saved.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("store_dialog");
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }
    }
}
