/*
 * Drives the photo timeline, page 1 of MainActivity, under Robolectric. setUp puts four generated
 * photos into the static AmemApp.imagesFiles list before the activity is built, so the timeline
 * shows f0 to f3 plus one more child, the add footer. The helpers click timeline children by
 * position, fire action-mode menu items by id, and compare imagesFiles and the child count with an
 * order given as indices into frames. Tests chain these steps to check selection, reordering,
 * deletion, preview, help, clearing and camera results.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beldeza.AmemApp;
import com.beldeza.Component.FramePreview;
import com.beldeza.R;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.weltedex.Host;

import it.sephiroth.android.library.widget.HListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PhotoFragment fragment;
    private HListView timeline;
    private final File[] frames = new File[4];

    @Before
    public void setUp() throws Exception {
        Host.install();
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Host.photo("f" + i + ".jpg", 4, 3, 0);
            // Added before the activity is built, so the page lists the files from its first
            // layout.
            AmemApp.imagesFiles.add(frames[i]);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.mViewPager.setCurrentItem(1);
        Host.settle();
        fragment = (PhotoFragment) Host.page(activity, 1);
        timeline = (HListView) fragment.getView().findViewById(R.id.hListView);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Each click toggles a frame's selection. In selectionRules, tapping all four selected frames
     * again leaves none selected.
     */
    private void tap(int... positions) {
        for (int position : positions) {
            timeline.getChildAt(position).performClick();
        }
    }

    private void action(int id) {
        // Fires an item of the current action mode's menu. mActionMode is non-null only while some
        // frame is selected.
        fragment.mActionMode.getMenu().performIdentifierAction(id, 0);
    }

    /**
     * assertFrames(0, 3, 1, 2) expects f0, f3, f1, f2. The timeline must have one child more than
     * the list, for the footer.
     */
    private void assertFrames(int... order) {
        File[] expected = new File[order.length];
        for (int i = 0; i < order.length; i++) {
            expected[i] = frames[order[i]];
        }
        assertEquals(Arrays.asList(expected), AmemApp.imagesFiles);
        assertEquals(order.length + 1, timeline.getChildCount());
    }

    /** Frames selected in the action mode move right, left, then are deleted. */
    @Test
    public void selectedFramesMoveAndDelete() {
        tap(1, 2);
        // Frames 1 and 2 move one place right together, past frame 3.
        action(1002);
        assertFrames(0, 3, 1, 2);
        // Moving left restores the original order. The two frames stay selected between actions.
        action(1001);
        assertFrames(0, 1, 2, 3);
        // Deletes the still-selected f1 and f2 and ends the action mode.
        action(1003);
        assertFrames(0, 3);
        assertNull(fragment.mActionMode);
    }

    /** Move buttons only for one unbroken run; a block at an end stays; no selection ends the mode. */
    @Test
    public void selectionRules() {
        // Positions 0 and 2 are not adjacent, so the move item is hidden. Adding 1 makes the run 0
        // to 2 unbroken.
        tap(0, 2);
        assertFalse(fragment.mActionMode.getMenu().findItem(1001).isVisible());
        tap(1);
        assertTrue(fragment.mActionMode.getMenu().findItem(1001).isVisible());
        // A run starting at the first frame cannot move left.
        action(1001);
        assertFrames(0, 1, 2, 3);
        tap(3);
        // All four are selected now, so the run ends at the last frame and cannot move right.
        action(1002);
        assertFrames(0, 1, 2, 3);
        // Tapping all four again empties the selection, which ends the mode.
        tap(0, 1, 2, 3);
        assertNull(fragment.mActionMode);
    }

    /** Long press previews a frame (not the add footer); help shows the showcase; clear all. */
    @Test
    public void previewHelpAndClear() {
        // Child 4 is the add footer after the four frames, and its long press opens no dialog.
        timeline.getChildAt(4).performLongClick();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        timeline.getChildAt(2).performLongClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof FramePreview && preview.isShowing());
        preview.dismiss();

        AmemApp.imagesInfoShowAgain = true;
        Shadows.shadowOf(activity).clickMenuItem(1004);
        // The looper is advanced 200 ms before the showcase is taken as the last child of the
        // content view.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ShowcaseView showcase = (ShowcaseView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(showcase.isShown());
        showcase.hide();
        // Hiding the showcase turns the flag set to true above into false.
        assertFalse(AmemApp.imagesInfoShowAgain);

        activity.findViewById(R.id.clearImagesButton).performClick();
        // The positive button confirms clearing. assertFrames() with no arguments expects an empty
        // list and the footer alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFrames();
    }

    /** A long press that previews a frame does not select it as well. */
    @Test
    public void aLongPressPreviewsWithoutSelecting() {
        View frame = timeline.getChildAt(2);
        long t = SystemClock.uptimeMillis();
        // The down event is held for one second of looper time, longer than the platform's
        // long-press timeout, before the up arrives at the same point. The up must not also count
        // as a tap that selects the frame.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FramePreview);
        assertNull(fragment.mActionMode);
    }

    /** The camera's photo joins the timeline though the page was made anew meanwhile, or the camera returns an intent. */
    @Test
    public void cameraPhotosJoinTheTimeline() {
        fragment.getView().findViewById(R.id.addCameraButton).performClick();
        // The activity is recreated after the camera was started, so the result reaches a new
        // PhotoFragment.
        controller.recreate();
        fragment = (PhotoFragment) Host.page(controller.get(), 1);
        // A result with a null intent still adds one photo, making 5.
        fragment.onActivityResult(3745, Activity.RESULT_OK, null);
        assertEquals(5, AmemApp.imagesFiles.size());
        fragment.getView().findViewById(R.id.addCameraButton).performClick();
        // A second result with an empty Intent adds a sixth photo, saved under
        // Pictures/SlideShowCreator with a photo_ prefix.
        fragment.onActivityResult(3745, Activity.RESULT_OK, new Intent());
        assertEquals(6, AmemApp.imagesFiles.size());
        assertTrue(AmemApp.imagesFiles.get(5).getPath().contains("/Pictures/SlideShowCreator/photo_"));
    }
}
