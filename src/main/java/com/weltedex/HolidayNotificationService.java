/*
 * Short-lived service that posts a single holiday reminder notification and then stops itself.
 * onStartCommand passes the start-time extra to showNotification. That method posts the
 * notification and records a flag in shared preferences so that later starts skip it. It then
 * calls stopSelf whether or not it posted anything.
 */
package com.weltedex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.beldeza.R;
import com.weltedex.activity.MainActivity;

public class HolidayNotificationService extends Service {

    // Extras
    public static final String EXTRA_TIME_START = "com.weltedex.EXTRA_TIME_START";
    // Other
    private NotificationManager notificationManager;


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0, which always passes the time test below.
        Long timeStart = intent.getLongExtra(EXTRA_TIME_START, 0);
        showNotification(timeStart);
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(Long timeStart) {
        SharedPreferences pref = getSharedPreferences("AMEM_Pref", MODE_PRIVATE);

        // The test passes when the start time is earlier than six hours from now, including times
        // already past. A start two hours away shows the notification, while one seven hours away
        // does not.
        boolean shown = pref.getBoolean("showValintineNotif", false);
        // six hours (6 * 60 * 60 * 1000 = 21600000)
        if (timeStart < System.currentTimeMillis() + 21600000 && !shown){
            // notification
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            CharSequence text = getString(R.string.holiday_notification);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(text)
                            .setSmallIcon(R.drawable.icon)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            // Because the id is fixed at 1, a later post would replace this notification rather
            // than stack beside it.
            notificationManager.notify(1, mBuilder.build());

            pref.edit().putBoolean("showValintineNotif", true).commit();
        }

        // Stopping here ends the service after each start command.
        HolidayNotificationService.this.stopSelf();
    }
}
