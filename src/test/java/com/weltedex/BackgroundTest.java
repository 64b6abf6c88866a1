/*
 * Robolectric tests of work done outside an activity: push registration after an app update, the
 * same with no network, and the holiday notification. setUp runs Host.install for each test,
 * resets AmemApp.regid to "", and sends AsyncTask work to a paused executor, so that work runs
 * only when a test calls background.runAll(). Registration results are read back from the
 * "Main2Activity" preferences and from AmemApp.regid.
 */
package com.weltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.beldeza.AmemApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds submitted tasks until runAll(), which runs them and returns how many ran; the tests
     * expect exactly one task.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        Host.install();
        // A static field keeps its value between tests in this class, so it is reset to the value
        // the no-network test expects to find unchanged.
        AmemApp.regid = "";
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private SharedPreferences registration() {
        return app.getSharedPreferences("Main2Activity", Context.MODE_PRIVATE);
    }

    @Test
    public void appUpdateRegistersForPushOffTheMainThread() throws Exception {
        // The broadcast is limited to the app's own package, and Host.settle() then delivers it on
        // the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Host.settle();
        // Nothing is stored yet, which shows the registration waits in the paused executor and
        // does not run during delivery on the main thread.
        assertFalse(registration().contains("registration_id"));
        assertEquals(1, background.runAll());
        Host.settle();
        String id = registration().getString("registration_id", null);
        assertNotNull(id);
        assertEquals(id, AmemApp.regid);
    }

    @Test
    public void withoutANetworkNothingIsStored() throws Exception {
        // A null active network makes the device look offline to the receiver.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Calling the receiver directly needs no looper pass; its background task is still queued
        // on the paused executor.
        new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(1, background.runAll());
        Host.settle();
        assertFalse(registration().contains("registration_id"));
        assertEquals("", AmemApp.regid);
    }

    @Test
    public void holidayNotificationIsPostedOnce() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = Shadows.shadowOf(manager);
        Intent start = new Intent(app, HolidayNotificationService.class)
                .putExtra(HolidayNotificationService.EXTRA_TIME_START, System.currentTimeMillis());
        // Flags 0 and start id 1; the first start posts one notification and sets the
        // "showValintineNotif" preference.
        Robolectric.buildService(HolidayNotificationService.class, start).create().startCommand(0, 1);
        assertEquals(1, notifications.size());
        assertTrue(app.getSharedPreferences("AMEM_Pref", Context.MODE_PRIVATE).getBoolean("showValintineNotif", false));

        // Clearing the shadow's notifications shows that the second start, with the preference
        // already true, posts nothing new.
        manager.cancelAll();
        Robolectric.buildService(HolidayNotificationService.class, start).create().startCommand(0, 2);
        assertEquals(0, notifications.size());
    }
}
