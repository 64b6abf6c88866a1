package com.weltedex;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.beldeza.AmemApp;
import com.beldeza.FileManager.CollectionManager;
import com.beldeza.MarketClass;
import com.beldeza.R;
import com.beldeza.standin.MediaStoreStandIn;
import com.weltedex.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The host's part, as a device does it: external storage mounted, the renderer installed as the
 * app's native library, and the media store and billing services in place.
 */
public class Host {

    public static void install() throws Exception {
        install(new BillingServiceStandIn.Billing());
    }

    public static void install(BillingServiceStandIn.Billing billing) throws Exception {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File lib = new File(app.getApplicationInfo().dataDir, "lib/libsscengine.so");
        lib.getParentFile().mkdirs();
        Files.copy(new File("stubs/sscengine").toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        lib.setExecutable(true);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        BillingServiceStandIn.putProduct("premium_month4", "$4.99");
        BillingServiceStandIn.putProduct("premium_year4", "$29.99");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing);
    }

    /** Each run of the app on a device starts in a new process: its static state starts over. */
    private static void freshProcess() throws Exception {
        AmemApp.imagesFiles.clear();
        AmemApp.pItems.clear();
        AmemApp.subscription = AmemApp.video480p = AmemApp.video720p = AmemApp.logo = false;
        AmemApp.lengthVideo = AmemApp.dayCount = AmemApp.onceLogo = AmemApp.onceVideo = false;
        AmemApp.DoneLogoVideos = 0;
        AmemApp.timeType = 0;
        AmemApp.seconds = 5;
        AmemApp.transitionType = 11;
        AmemApp.videoResolution = 0;
        AmemApp.setVideoName = AmemApp.musicName = AmemApp.musicFilePath = "";
        AmemApp.logoX = AmemApp.logoY = AmemApp.logoSW = AmemApp.logoSH = AmemApp.logoO = AmemApp.logoA = "";
        MarketClass.mHelper = null;
        MarketClass.IabHelperReady = false;
        Field instance = CollectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A photo of one colour in external storage: PNG for a ".png" name, else JPEG. */
    public static File photo(String path, int width, int height, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** A finger drag from one point to another, in two moves. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** How many receivers the application holds for an action. */
    public static long receivers(String action) {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(action)).count();
    }

    /** A wizard page: FragmentPagerAdapter tags each page "android:switcher:<pager id>:<page>". */
    public static Fragment page(MainActivity activity, int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Runs what the main thread has to do, waiting a little for background work between. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
