/*
 * Activity that shows an error dialog for a background engine failure, with the text chosen by the
 * "type" extra. Retry closes the activity and restarts EngineService with the Task carried in the
 * launching intent. Cancel closes it, removes the engine's status-bar notification and lowers the
 * stored retry counter by one. Backing out of the dialog just closes it.
 */
package com.beldeza.engine;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;

public class ServiceMessage extends SherlockActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // Without the extra, type stays empty and matches no case in the switch, so the dialog has
        // buttons but no title or message. The same holds for any unrecognised value.
        String type = "";
        if (intent.hasExtra("type"))
            type = intent.getStringExtra("type");
        Logger.i("ServiceMessage " + type);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        switch (type){
            case "no_mount":{
                alert.setTitle(getString(R.string.error_mounted_title));
                alert.setMessage(getString(R.string.error_mounted_message));
                break;
            }
            case "unknown":{
                alert.setTitle(getString(R.string.error_unknown_title));
                alert.setMessage(getString(R.string.error_unknown_message));
                break;
            }
        }
        alert.setPositiveButton(getString(R.string.dialog_btn_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ServiceMessage.this.finish();
                Intent intent = new Intent(ServiceMessage.this,EngineService.class);
                // The Task parcel is forwarded unchanged, so the restarted service receives the
                // same job that failed.
                intent.putExtra(EngineService.EXTRA_TASK, (Task) getIntent().getParcelableExtra(EngineService.EXTRA_TASK));
                startService(intent);
            }
        });
        alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ServiceMessage.this.finish();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(EngineService.STATUS_BAR_NOTIFICATION);

                // The counter is re-read from shared preferences, not taken from the in-memory
                // static, before it is decremented. It therefore starts from the last stored
                // value: a stored 3 becomes 2 both in preferences and in AmemApp.
                SharedPreferences setting = getSharedPreferences("AMEM_Pref", MODE_MULTI_PROCESS);
                AmemApp.countTryNow = setting.getInt("countTryNow",0);
                AmemApp.countTryNow = AmemApp.countTryNow - 1;
                SharedPreferences.Editor editor = setting.edit();
                editor.putInt("countTryNow", AmemApp.countTryNow);
                editor.commit();

                Logger.i("countTryNow " + AmemApp.countTryNow);
                Logger.i("count:: countTryNow " + String.valueOf(AmemApp.countTryNow));
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                ServiceMessage.this.finish();
            }
        });
        alert.show();
    }
}
