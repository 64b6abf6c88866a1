/*
 * Drives ServiceMessage, the activity that EngineService's error notification opens, through its
 * alert dialog. mountErrorNotification provokes a mount error from a real service start and
 * returns the intent saved in that notification. Each test builds the activity from that intent,
 * presses a dialog button or cancels the dialog, and then checks the restarted service, the
 * notification and the countTryNow counter. Each activity is paused, stopped and destroyed once
 * the test is done with it.
 */
package com.beldeza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.weltedex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The error dialog opened from EngineService's error notification. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMessageTest {

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A file where the app's storage folder belongs, so the task folders can't be made: the service
     * posts its mount error. Returns the intent that error notification opens.
     */
    private Intent mountErrorNotification(Task task) throws Exception {
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data");
        data.mkdirs();
        // With a plain file sitting at Android/data/com.beldeza, the task folders below it can't
        // be created.
        new File(data, "com.beldeza").createNewFile();
        Intent start = new Intent(app, EngineService.class).putExtra(EngineService.EXTRA_TASK, task);
        Robolectric.buildService(EngineService.class, start).create().startCommand(0, 1);
        // The notification is read right after startCommand with no waiting, so the mount error
        // has to be posted within that call.
        Notification notification = Shadows.shadowOf(manager).getNotification(1923714);
        return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void retryFromTheErrorNotificationRestartsTheServiceWithItsTask() throws Exception {
        Task task = new Task();
        task.videoName = "Trip";
        Intent opened = mountErrorNotification(task);
        assertEquals(ServiceMessage.class.getName(), opened.getComponent().getClassName());
        assertEquals(EngineService.TYPE_ERROR_MOUNT, opened.getStringExtra("type"));

        // setup() takes the activity through create, start and resume, and by then the dialog is
        // showing.
        ActivityController<ServiceMessage> controller = Robolectric.buildActivity(ServiceMessage.class, opened).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_mounted_title), Shadows.shadowOf(dialog).getTitle().toString());
        // The positive button starts EngineService again with the Task carried in the intent and
        // finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent retry = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(EngineService.class.getName(), retry.getComponent().getClassName());
        assertEquals("Trip", ((Task) retry.getParcelableExtra(EngineService.EXTRA_TASK)).videoName);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void cancelClearsTheNotificationAndCountsTryNowDown() throws Exception {
        // countTryNow starts at 3 in the preferences; the later checks read both
        // AmemApp.countTryNow and the stored value.
        app.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS).edit().putInt("countTryNow", 3).commit();
        Intent opened = mountErrorNotification(new Task());

        // Backing out only closes the dialog.
        ActivityController<ServiceMessage> controller = Robolectric.buildActivity(ServiceMessage.class, opened).setup();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.settle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The error notification is still the only one posted.
        assertEquals(1, Shadows.shadowOf(manager).size());

        // A fresh activity is built from the same intent, because the first one has finished.
        controller = Robolectric.buildActivity(ServiceMessage.class, opened).setup();
        // The negative button removes the error notification and lowers countTryNow by one, from 3
        // to 2, which also shows that cancelling left the counter alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(controller.get().isFinishing());
        assertNull(Shadows.shadowOf(manager).getNotification(1923714));
        assertEquals(2, AmemApp.countTryNow);
        assertEquals(2, app.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS).getInt("countTryNow", 0));
        controller.pause().stop().destroy();
    }
}
