/*
 * Tests the image picker opened from the main activity's second page and the camera path beside
 * it. The first test lays out photos on external storage and opens the picker. It then walks the
 * grid to tell folder headers from photo cells, picks cells in a set order and checks
 * AmemApp.imagesFiles. The second test replays the camera intent's result and checks the time and
 * count limits that keep a new shot out. Both tests read and change AmemApp's static fields.
 */
package com.beldeza.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.weltedex.Host;
import com.weltedex.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerDialogTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The tests click buttons from page 1, so the pager is moved there and settled before any
        // test runs.
        activity.mViewPager.setCurrentItem(1);
        Host.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static File photo(String path) throws Exception {
        return Host.photo(path, 4, 3, 0);
    }

    /** One section per folder; the photos picked land in the timeline in the order picked. */
    @Test
    public void pickedPhotosLandInTimelineInPickedOrder() throws Exception {
        File a = photo("DCIM/Camera/a.jpg");
        photo("DCIM/Camera/b.jpg");
        File c = photo("Pictures/Trip/c.jpg");
        File tiny = new File(c.getParentFile(), "d.jpg");
        // d.jpg is an empty file. It still gets a grid cell, but picking it adds nothing to the
        // timeline.
        new FileOutputStream(tiny).close();
        activity.findViewById(R.id.addImagesButton).performClick();
        Host.settle();
        // The dialog is added under the empty tag. That tag finds it here and, after Add, shows
        // that it is gone.
        ImagePickerDialog dialog = (ImagePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        GridView grid = (GridView) dialog.getView().findViewById(R.id.grid);
        ListAdapter cells = grid.getAdapter();
        ArrayList<String> headers = new ArrayList<String>();
        ArrayList<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < cells.getCount(); i++) {
            View cell = cells.getView(i, null, grid);
            TextView header = (TextView) cell.findViewById(R.id.header);
            // A cell counts as a header only when its header view exists and the cell is visible.
            // Otherwise a FileItem item makes it a photo row, and any other cell is skipped.
            if (header != null && cell.getVisibility() == View.VISIBLE) {
                headers.add(header.getText().toString());
            } else if (cells.getItem(i) instanceof FileItem) {
                rows.add(i);
            }
        }
        // Camera holds a and b, and Trip holds c and d, which gives two headers and four photo
        // rows: a, b, c, d.
        assertEquals(Arrays.asList("Camera", "Trip"), headers);
        assertEquals(4, rows.size());
        // c, then a, then the empty d.
        for (int pick : new int[]{2, 0, 3}) {
            // rows turns the pick into a grid position that skips header cells, so the click lands
            // on the intended photo.
            int position = rows.get(pick);
            // performItemClick sends the grid's item listener the same callback a tap would, with
            // the cell view attached.
            grid.performItemClick(cells.getView(position, null, grid), position, position);
        }
        dialog.getView().findViewById(R.id.buttonAdd).performClick();
        Host.settle();
        // The order of picking is kept, and the empty d is dropped.
        assertEquals(Arrays.asList(c, a), AmemApp.imagesFiles);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(""));
    }

    /** The camera's picture joins the timeline until the video-length or 900-image limit. */
    @Test
    public void cameraResultAndLimits() throws Exception {
        activity.findViewById(R.id.addCameraButton).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The camera is started for a result, and the test replays that result with the same
        // intent.
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
        // The platform made the file that the camera is to write, and scanned it.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "SlideShowCreator").listFiles()[0];
        // The result carries no data intent, so the file added can only be the one already named
        // as EXTRA_OUTPUT.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(shot), AmemApp.imagesFiles);

        // Free: 2 minutes; 24 photos of 5 s fill it.
        for (int i = 1; i < 24; i++) {
            AmemApp.imagesFiles.add(shot);
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        // The 25th shot is refused because 24 x 5 s = 120 s already reaches the limit.
        assertEquals(24, AmemApp.imagesFiles.size());
        assertTrue(message().contains("free video is full: it can be at most 2 minutes"));

        // Bought: 10 minutes, here as the whole length.
        AmemApp.lengthVideo = true;
        // At 599 s, under the 600 s limit, one shot gets in. At 600 s the next is refused.
        AmemApp.timeType = 1;
        AmemApp.seconds = 599;
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(25, AmemApp.imagesFiles.size());
        AmemApp.seconds = 600;
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(25, AmemApp.imagesFiles.size());
        assertTrue(message().contains("at most 10 minutes"));

        // At 1 s per photo, time no longer limits anything, so the 900-photo cap is what stops the
        // 901st.
        AmemApp.timeType = 0;
        AmemApp.seconds = 1;
        while (AmemApp.imagesFiles.size() < 900) {
            AmemApp.imagesFiles.add(shot);
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(900, AmemApp.imagesFiles.size());
        assertTrue(message().contains("at most 900 photos"));
    }

    private static String message() {
        // Each refusal shows an alert, and the message of the most recent one is read.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return Shadows.shadowOf(dialog).getMessage().toString();
    }
}
