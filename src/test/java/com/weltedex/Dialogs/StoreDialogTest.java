/*
 * Tests of the store dialog reached from MainActivity's menu item 1006, with billing answered by
 * BillingServiceStandIn as installed through Host.install. storeFromMenu runs the main activity,
 * empties AmemApp.pItems, clicks the store item and returns the intent that started StoreDialog;
 * each test then builds StoreDialog from that intent. The first test checks the listed prices and
 * that buying asks billing for each SKU without setting AmemApp.subscription. The second checks
 * that an owned or bought item without a verifiable signature leaves subscription false, and that
 * a subscriber sees the premium screen in place of the pager.
 */
package com.weltedex.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.weltedex.Host;
import com.weltedex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreDialogTest {

    /** Opens the store from menu item 1006 and returns the intent it started. */
    private Intent storeFromMenu() throws Exception {
        // setup() takes the activity through create, start and resume, and settle lets the start's
        // inventory query finish.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        // The start's inventory query filled the items; emptied, the store asks billing again.
        AmemApp.pItems.clear();
        Shadows.shadowOf(main.get()).clickMenuItem(1006);
        Host.settle();
        // The started intent is recorded on the application's shadow, so it can still be read
        // after the activity is destroyed.
        main.pause().stop().destroy();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void menuOpensTheStoreWithBillingPricesAndBuyingEndsUnpaid() throws Exception {
        final List<String> asked = new ArrayList<String>();
        // The anonymous subclass records each requested SKU in order and then returns the default
        // answer from super.
        Host.install(new BillingServiceStandIn.Billing() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        // These products are put after Host.install's own products, and the later prices are the
        // ones shown: "US$4.99" appears as "US$ 4.99", while "29,99 €" is shown unchanged.
        BillingServiceStandIn.putProduct("premium_month4", "US$4.99");
        BillingServiceStandIn.putProduct("premium_year4", "29,99 €");
        Intent intent = storeFromMenu();
        assertEquals(StoreDialog.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("pos", -1));
        // Both products come back from the store's query, refilling the list that storeFromMenu
        // emptied.
        assertEquals(2, AmemApp.pItems.size());

        // "pos" is replaced so the pager opens on the video page and not on page 0.
        ActivityController<StoreDialog> store = Robolectric.buildActivity(StoreDialog.class,
                intent.putExtra("pos", StoreDialog.videoPosition)).setup();
        Host.settle();
        StoreDialog dialog = store.get();
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.storePager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(StoreDialog.videoPosition, pager.getCurrentItem());
        List<String> titles = new ArrayList<String>();
        // Only the pages the ViewPager has attached are children, which here includes the page
        // titled with store_hd.
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.textDetail1)).getText().toString());
        }
        assertTrue(titles.contains(dialog.getString(R.string.store_hd)));
        // Page 0 is the premium page, which holds both prices and both buy buttons.
        pager.setCurrentItem(0);
        Host.settle();
        assertNotNull(dialog.findViewById(R.id.getPremiumText));
        assertEquals("US$ 4.99", ((TextView) dialog.findViewById(R.id.priseMonth)).getText().toString());
        assertEquals("29,99 €", ((TextView) dialog.findViewById(R.id.priseYear)).getText().toString());

        dialog.findViewById(R.id.buttonBuyMonth).performClick();
        dialog.findViewById(R.id.buttonBuyYear).performClick();
        Host.settle();
        // Each button asks billing once, month before year, in click order.
        assertEquals(Arrays.asList("premium_month4", "premium_year4"), asked);
        // The default buy answer completes no purchase, so subscription stays false and the buy
        // page is still shown.
        assertFalse(AmemApp.subscription);
        assertNotNull(dialog.findViewById(R.id.buttonBuyMonth));
        store.pause().stop().destroy();
    }

    @Test
    public void unverifiedPurchasesUnlockNothingAndASubscriberSeesThePremiumScreen() throws Exception {
        // Paid, as the billing service would answer, but with no signature that the key verifies.
        Host.install(new BillingServiceStandIn.Billing() {
            // Billing reports the yearly product as owned, but with no signature to check.
            @Override
            protected List<String> ownedSkus() {
                return Arrays.asList("premium_year4");
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // The answer has only a BUY_INTENT, a PendingIntent for an empty intent, and no
                // response code.
                Bundle answer = new Bundle();
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                        RuntimeEnvironment.getApplication(), 0, new Intent(), 0));
                return answer;
            }
        });
        Intent intent = storeFromMenu();
        // The owned item found at start does not make the user a subscriber.
        assertFalse(AmemApp.subscription);

        ActivityController<StoreDialog> store = Robolectric.buildActivity(StoreDialog.class, intent).setup();
        Host.settle();
        store.get().findViewById(R.id.buttonBuyMonth).performClick();
        // Request code 10001 comes back with purchase data but no signature, and subscription
        // stays false.
        store.get().onActivityResult(10001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_month4\"}"));
        assertFalse(AmemApp.subscription);
        assertNotNull(store.get().findViewById(R.id.storePager));
        store.pause().stop().destroy();

        // The static flag is set directly, and the same intent is reused to open the store as a
        // subscriber.
        AmemApp.subscription = true;
        store = Robolectric.buildActivity(StoreDialog.class, intent).setup();
        assertNotNull(store.get().findViewById(R.id.premiumText));
        assertNull(store.get().findViewById(R.id.storePager));
        store.pause().stop().destroy();
    }
}
