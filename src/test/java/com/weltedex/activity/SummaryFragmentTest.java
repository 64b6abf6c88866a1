/*
 * Tests the summary page, page 6 of MainActivity: the video name and resolution choice, the help
 * dialog, locked resolutions and the receiver for finished videos. open builds the activity and
 * shows the page, and tests call it after any setup that must already hold at start, such as the
 * network state. Results are read from AmemApp's static fields and from the dialogs and started
 * activities that the shadows record.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.weltedex.Dialogs.StoreDialog;
import com.weltedex.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SummaryFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        Host.install();
    }

    /**
     * The activity is built lazily so a test can change the environment before it starts.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.mViewPager.setCurrentItem(6);
        Host.settle();
        page = Host.page(activity, 6).getView();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private int checked() {
        // Returns the id of the checked resolution radio button.
        return ((RadioGroup) page.findViewById(R.id.videoResolutionRadioGroup)).getCheckedRadioButtonId();
    }

    @Test
    public void nameAndResolutionReachTheAppWhenThePageChanges() throws Exception {
        open();
        ((EditText) page.findViewById(R.id.videoNameEditText)).setText("Summer");
        page.findViewById(R.id.resolutionRadio1).performClick();
        // The name and resolution are read after the pager leaves the page. Radio 1 gives
        // videoResolution 1.
        activity.mViewPager.setCurrentItem(7);
        assertEquals("Summer", AmemApp.setVideoName);
        assertEquals(1, AmemApp.videoResolution);

        // Help (menu 1004 on this page): OK stores the unchecked "show again" box.
        activity.mViewPager.setCurrentItem(6);
        Shadows.shadowOf(activity).clickMenuItem(1004);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        // The first line of the help text is the page title.
        assertEquals("Summary", ((TextView) help.findViewById(R.id.textInfo)).getText().toString().split("\n")[0]);
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The box was never checked, so OK stores false.
        assertFalse(AmemApp.summaryInfoShowAgain);
    }

    @Test
    public void lockedResolutionsOfferTheAdAndUnlockOnce() throws Exception {
        open();
        // Radio 2 is locked, so the check stays on radio 1 and the dialog offers buying or an ad.
        page.findViewById(R.id.resolutionRadio2).performClick();
        assertEquals(R.id.resolutionRadio1, checked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_by_or_ads_message), Shadows.shadowOf(dialog).getMessage().toString());
        // The negative button takes the ad path. After settling, radio 2 is checked and onceVideo
        // is set.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(R.id.resolutionRadio2, checked());
        assertTrue(AmemApp.onceVideo);

        // The one ad unlocks HD too.
        page.findViewById(R.id.resolutionRadio3).performClick();
        // With onceVideo set, radio 3 is accepted without a dialog.
        assertEquals(R.id.resolutionRadio3, checked());
    }

    @Test
    public void withoutAnAdLockedHdOpensTheStoreAtItsPage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, HD goes straight to the store instead of showing the choice
        // dialog.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        open();
        // Forgets dialogs shown so far, so the null check below sees only what the click opened.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.resolutionRadio3).performClick();
        assertEquals(R.id.resolutionRadio1, checked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Host.settle();
        // The store is started from the application context, so it is read from the application's
        // shadow.
        Intent store = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StoreDialog.class.getName(), store.getComponent().getClassName());
        assertEquals(StoreDialog.videoPosition, store.getIntExtra("pos", -1));
        // Opening the store unlocks nothing by itself.
        assertFalse(AmemApp.video720p || AmemApp.onceVideo || AmemApp.subscription);
    }

    /** After a rotation the page listens for finished videos once, not once per activity made. */
    @Test
    public void aRecreatedPageLeavesOneVideoReceiver() throws Exception {
        open();
        controller.recreate();
        // Recreating builds a second activity and page, yet one receiver for this action must
        // remain registered.
        assertEquals(1, Host.receivers("com.beldeza.update.video"));
    }
}
