/*
 * Covers the page that lists slide-show rows kept by the singleton CollectionManager, and the
 * manager's own naming and reload rules. setUp clears the singleton's static instance field by
 * reflection. Each test therefore gets a fresh manager, and the reload step inside a test rebuilds
 * the manager from what it stored. Rows are added through the manager, and video files are written
 * under SlideShowCreator on external storage. The grid adapter's cells are then inspected and
 * clicked, and started activities are read back from the activity's shadow. Tests that build an
 * activity destroy it themselves.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.FileManager.CollectionManager;
import com.beldeza.R;
import com.beldeza.api.CollectionItem;
import com.weltedex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Page 0, My slide shows, over CollectionManager's rows. */
@RunWith(RobolectricTestRunner.class)
public class SlideShowsFragmentTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        newCollectionManager();
    }

    /**
     * Nulls the private static field instance, so the next getInstance builds a new manager as if
     * the app had just started.
     */
    private void newCollectionManager() throws Exception {
        Field instance = CollectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Writes three arbitrary bytes to the .mp4 path for a row name, so the row has an existing
     * file.
     */
    private static File video(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "SlideShowCreator/" + name + ".mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    private static String name(View cell) {
        return ((TextView) cell.findViewById(R.id.collection_item_name)).getText().toString();
    }

    @Test
    public void listsPlaysSharesAndDeletesSlideShows() throws Exception {
        CollectionManager manager = CollectionManager.getInstance(app);
        long now = System.currentTimeMillis();
        // addItem returns the new row's path, which is passed back to mark Old as done. Old is one
        // second older than New, and New keeps the status addItem gives it.
        manager.updateItemStatus(manager.addItem("Old", now - 1000), CollectionItem.COLLECTION_STATUS_DONE);
        File old = video("Old");
        manager.addItem("New", now);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Host.settle();
        View page = Host.page(activity, 0).getView();
        GridView grid = (GridView) page.findViewById(R.id.gridView);
        // Three cells: the add cell plus the two rows.
        assertEquals(3, grid.getAdapter().getCount());

        // Newest first: the add cell, the one being made, then the finished one.
        View creating = grid.getAdapter().getView(1, null, grid);
        assertEquals("New", name(creating));
        assertEquals(app.getString(R.string.video_creating),
                ((TextView) creating.findViewById(R.id.slideshow_status)).getText().toString());
        // A row still being made shows no delete button.
        assertEquals(View.GONE, creating.findViewById(R.id.collection_item_delete).getVisibility());
        View done = grid.getAdapter().getView(2, null, grid);
        assertEquals("Old", name(done));
        // Rows reused from the add cell or a finished one show the name and play no old video.
        View reused = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.collection_item_name).getVisibility());
        grid.getAdapter().getView(1, grid.getAdapter().getView(2, null, grid), grid)
                .findViewById(R.id.collection_item_image).performClick();
        // Clicking the image of a row still being made starts nothing, even on a cell that came
        // from the finished row.
        assertEquals(null, shadow.getNextStartedActivity());

        done.findViewById(R.id.collection_item_play).performClick();
        Intent play = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(old), play.getData());
        assertEquals("video/*", play.getType());

        done.findViewById(R.id.collection_item_share).performClick();
        // Share is wrapped in a chooser. The inner ACTION_SEND carries the file's Uri in
        // EXTRA_STREAM.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(old), share.getParcelableExtra(Intent.EXTRA_STREAM));

        done.findViewById(R.id.collection_item_delete).performClick();
        // The confirmation shows the row's name. The positive button deletes both the file and the
        // row, so the grid drops to the add cell plus New.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Old", Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertFalse(old.exists());
        assertEquals(1, manager.getItems().size());
        assertEquals(2, grid.getAdapter().getCount());

        // A row the service adds shows up through the collection broadcast.
        manager.addItem("Fresh", now + 1000);
        // Fresh is the newest row, so after settling it sits at position 1, right after the add
        // cell.
        Host.settle();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Fresh", name(grid.getAdapter().getView(1, null, grid)));

        page.findViewById(R.id.support).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The support button builds a mailto URI whose subject comes first and whose recipient
        // comes last.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:?subject=Help - SSC"));
        assertTrue(mail.getDataString(), mail.getDataString().endsWith("&to=help@vendor.example"));

        // The add cell's image moves the pager to page 1.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageView).performClick();
        assertEquals(1, activity.mViewPager.getCurrentItem());
        controller.pause().stop().destroy();
    }

    @Test
    public void clashingNamesGetNumbersAndOldRowsTurnDone() throws Exception {
        CollectionManager manager = CollectionManager.getInstance(app);
        long now = System.currentTimeMillis();
        String folder = Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/";
        // The first use of a name keeps it, and later clashes get (1), (2) and so on before .mp4.
        assertEquals(folder + "clip.mp4", manager.addItem("clip", now - 4));
        assertEquals(folder + "clip(1).mp4", manager.addItem("clip", now - 3));
        assertEquals(folder + "clip(2).mp4", manager.addItem("clip", now - 2));
        // The slash in the name turns into a dot and the colon into an underscore.
        assertEquals(folder + "a.b_c.mp4", manager.addItem("a/b:c", now - 1));
        // Two default names of one second, such as "2020-01-02_10:20:30", clash as file names too.
        assertEquals(folder + "a.b_c(1).mp4", manager.addItem("a/b:c", now - 1));
        // Six minutes old, past the five-minute limit checked on reload.
        manager.addItem("stale", now - 6 * 60 * 1000);
        // Only clip, clip(1), clip(2) and stale get files, and neither a.b_c row has one.
        video("clip");
        video("clip(1)");
        video("clip(2)");
        video("stale");

        // Made anew (as at the next start): rows without a file go, rows over 5 minutes old are done.
        newCollectionManager();
        StringBuilder rows = new StringBuilder();
        for (CollectionItem item : CollectionManager.getInstance(app).getItems()) {
            rows.append(item.name).append('=').append(item.status).append(' ');
        }
        // Both a.b_c rows are dropped for lacking a file. The clip rows come newest first and read
        // 0, while stale, over five minutes old, reads 1.
        assertEquals("clip(2)=0 clip(1)=0 clip=0 stale=1 ", rows.toString());
    }

    /** A view made anew, as when the page comes back from the back stack, lists the slide shows too. */
    @Test
    public void aNewViewOfThePageListsTheSlideShows() throws Exception {
        CollectionManager.getInstance(app).addItem("One", System.currentTimeMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        Fragment page = Host.page(controller.get(), 0);
        // Detaching and reattaching the fragment destroys and rebuilds its view on the same
        // instance.
        fm.beginTransaction().detach(page).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(page).commit();
        fm.executePendingTransactions();
        Host.settle();
        // Two cells: the add cell plus One.
        assertEquals(2, ((GridView) page.getView().findViewById(R.id.gridView)).getAdapter().getCount());
        controller.pause().stop().destroy();
    }
}
