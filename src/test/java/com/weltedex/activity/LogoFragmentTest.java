/*
 * Robolectric tests of MainActivity's page at pager index 5, a grid of logos. start() builds and
 * resumes MainActivity, moves to that page and returns its grid, and also sets the controller that
 * tearDown closes. The tests cover a long press preview and the edit button that opens
 * LogoActivity, locked logos once DoneLogoVideos reaches TotalLogoVideos, a second MainActivity
 * with a page of its own, and the logo receiver count after a rotation.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.beldeza.AmemApp;
import com.beldeza.Component.FramePreview;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** The Logo page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class LogoFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // A photo for the preview to show under the logo.
        AmemApp.imagesFiles.add(Host.photo("photo.png", 64, 36, Color.BLUE));
    }

    @After
    public void tearDown() {
        // controller is set in start(), so every test has to call it.
        controller.pause().stop().destroy();
    }

    private GridView start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.mViewPager.setCurrentItem(5, false);
        Host.settle();
        return (GridView) Host.page(activity, 5).getView().findViewById(R.id.logosGridView);
    }

    private static void longPress(GridView grid, int position) {
        // Calls the grid's long-click listener directly, with the position as both row and id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    @Test
    public void longPressPreviewsAndTheChosenLogosEditButtonOpensTheEditor() throws Exception {
        GridView grid = start();
        longPress(grid, 0);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof FramePreview);
        Host.settle();
        // The logo is loaded from assets/axilogos over the first photo.
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) preview.findViewById(R.id.photo_layout_logo)).getScaleType());
        assertNotNull(((ImageView) preview.findViewById(R.id.photo_layout_frame)).getDrawable());
        preview.dismiss();

        // A tap on row 1 makes logos[1] the chosen logoHoliday.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(AmemApp.logos.get(1), AmemApp.logoHoliday);
        // A row the grid inflates afresh, with no view to recycle, once its logo has loaded.
        View row = grid.getAdapter().getView(1, null, grid);
        Host.settle();
        View edit = row.findViewById(R.id.hol_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogoActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is started with pos 1, and the logo bitmap is kept in AmemApp.lofoBM for it.
        assertEquals(1, editor.getIntExtra("pos", -1));
        assertNotNull(AmemApp.lofoBM);
    }

    @Test
    public void usedUpFreeLogosLockAndLeadToTheStoreOrTheAdOffer() throws Exception {
        // With the done count equal to TotalLogoVideos, only logoAxi stays chosen and free. Row 0
        // shows no lock and row 2 does.
        RuntimeEnvironment.getApplication().getSharedPreferences("logo", Context.MODE_PRIVATE).edit()
                .putInt("DoneLogoVideos", AmemApp.TotalLogoVideos).commit();
        GridView grid = start();
        assertEquals(AmemApp.logoAxi, AmemApp.logos.get(0));
        assertEquals(AmemApp.logoAxi, AmemApp.logoHoliday);
        assertNotEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.lock).getVisibility());

        // A long press on a locked row opens StoreDialog with pos 5.
        longPress(grid, 2);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreDialog.class.getName(), store.getComponent().getClassName());
        assertEquals(5, store.getIntExtra("pos", -1));

        // An ad is ready, so a tap offers it beside the store; the logo stays.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(AmemApp.logoAxi, AmemApp.logoHoliday);
        // The negative answer sets onceLogo, moves logoAxi out of index 0, and leaves row 2
        // unlocked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(AmemApp.onceLogo);
        assertNotEquals(AmemApp.logoAxi, AmemApp.logos.get(0));
        assertNotEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void aSecondMainActivityGetsALogoPageOfItsOwn() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("logo", Context.MODE_PRIVATE).edit()
                .putInt("DoneLogoVideos", AmemApp.TotalLogoVideos).commit();
        // The app started again before the old activity is gone, which then ends.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = start();
        assertSame(activity.getWindow().getDecorView(), grid.getRootView());
        first.pause().stop().destroy();
        longPress(grid, 2);
        assertEquals(StoreDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** After a rotation the page listens for logo updates once, not once per activity made. */
    @Test
    public void aRecreatedPageLeavesOneLogoReceiver() throws Exception {
        start();
        // recreate() builds a new activity and page, and exactly one receiver of the logo update
        // action may remain.
        controller.recreate();
        assertEquals(1, Host.receivers("com.beldeza.update.logo"));
    }
}
