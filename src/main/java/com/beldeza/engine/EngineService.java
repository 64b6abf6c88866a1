/*
 * Runs a slideshow render job. A start command with an intent reads a Task, loads logo placement
 * from preferences and checks that the storage directories exist. An AsyncTask then fits the
 * task's images onto black frames of the video size, copies the chosen logo asset, registers an
 * output item with CollectionManager, writes project.xml into a temporary folder and launches the
 * native engine binary on it. Progress parsed from the engine's error stream, and the final ready
 * or error state, go both to one status-bar notification with a fixed id and to
 * "com.beldeza.update.progress" broadcasts. mNotifyManager and mBuilder are set in onStartCommand
 * and are needed by every notification method, while isCancel is shared between the binder
 * callbacks and the background image loop.
 */
package com.beldeza.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.beldeza.AmemApp;
import com.beldeza.api.CollectionItem;
import com.beldeza.FileManager.CollectionManager;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.StorageUtils;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Main2Activity;
import com.weltedex.activity.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Started service that turns a Task into an engine project file and runs the native engine on it.
 * It reports progress through one status-bar notification and "com.beldeza.update.progress"
 * broadcasts.
 */
public class EngineService extends Service {
    /**
     * Intent extra key under which callers pass the parcelable Task; it is also copied into the
     * error notification's intent so ServiceMessage receives the task back.
     */
    public static final String EXTRA_TASK = "engine_task";

    /**
     * Error type put into the "type" extra for ServiceMessage when a storage directory could not
     * be found or created.
     */
    public static final String TYPE_ERROR_MOUNT = "no_mount";
    /**
     * Error type sent when writing the project or running the engine throws, including a nonzero
     * engine exit code.
     */
    public static final String TYPE_ERROR_UNKNOWN = "unknown";
    /**
     * Used as title, ticker, text and type of the notification shown when a bound client cancels
     * during image preparation.
     */
    private static final String TYPE_ERROR_CANCEL = "cancel";
    /**
     * Single notification id reused for progress, ready and error notifications, so each replaces
     * the previous one; also the PendingIntent request code, which with FLAG_UPDATE_CURRENT makes
     * a later intent overwrite the extras of an earlier one.
     */
    static final int STATUS_BAR_NOTIFICATION = 1923714;
    /**
     * Name of the subfolder of the media root that holds the scaled images, the copied logo and
     * project.xml.
     */
    private static final String TASK_TEMP_FILE = "tmp";
    private String registrationId;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    /**
     * Engine process of the current run; a new run destroys any previous one before starting its
     * own.
     */
    private Process createProcess;
    private Task task;
    private TreeSet<File> filesSet;
/**
 * Set by onBind and onRebind and cleared by onStartCommand; the background image loop polls it
 * before each image.
 */
private boolean isCancel =false;
    /**
     * Returns true when the directory exists or mkdirs created it with any missing parents; false
     * means the storage is unusable and onStartCommand reports a mount error.
     */
    private static boolean checkFile(String path) {
        File folder = new File(path);
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Same existence-or-create check for a File that is already built.
     */
    private static boolean checkFile(File folder) {
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Returns the root directory from StorageUtils, creating it when missing, or null when it
     * neither exists nor can be created; getTmpDir and clearTempFiles build their paths on it.
     */
    private static File getMediaDir(Context context) {
        File rootDirectory = null;


            rootDirectory = StorageUtils.getRootDirectory(context);
            if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
                rootDirectory = null;

        }
        return rootDirectory;

    }

    /**
     * Builds <media root>/tmp and creates it with mkdir, which makes only the last level, so the
     * root must already exist; returns null when creation fails. It is called again for each
     * image, the logo, the engine argument and the project file, so all of them share this one
     * folder.
     */
    private static File getTmpDir(Context context) {
        File file = new File(getMediaDir(context) + "/" + TASK_TEMP_FILE);
        if (!file.exists() && !file.mkdir()) {
            file = null;
        }

        return file;
    }

    /**
     * Binding marks the current job as cancelled; the image loop sees the flag at its next
     * iteration and stops with a cancel notification. The returned Binder carries no methods of
     * its own.
     */
    @Override
    public IBinder onBind(Intent intent) {
        isCancel =true;
        return new Binder();
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A client that binds again cancels too, just as a first bind does.
     */
    @Override
    public void onRebind(Intent intent) {
        isCancel =true;
        super.onRebind(intent);
    }

    /**
     * Analytics tracking starts here and is stopped in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i("UploadService onCreate");
        filesSet = new TreeSet<File>();
        AnalyticsHelper.onActivityStart(this);
    }

    /**
     * Deletes whatever is left in the tmp folder, which matters when the service stops in the
     * middle of a job.
     */
    @Override
    public void onDestroy() {
        Logger.i("UploadService onDestroy");
        AnalyticsHelper.onActivityStop(this);
        clearTempFiles();
        super.onDestroy();
    }

    /**
     * Each command resets the cancel flag and, when an intent is present, replaces this.task and
     * rebuilds the notification builder before starting a new job. A null intent, as delivered
     * when START_STICKY restarts the service, starts nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("UploadService onStartCommand");
        isCancel=false;
        if (intent != null) {
            // Read with a default of 1 and only logged.
            int countErrorMount = intent.getIntExtra("countErrorMount", 1);
            Logger.i("UploadService countErrorMount " + countErrorMount);
            Logger.i("registrationId: " + AmemApp.regid);
            task = intent.getParcelableExtra(EXTRA_TASK);

            SharedPreferences regPrefs = this.getSharedPreferences(
                    Main2Activity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
            registrationId = regPrefs.getString("registration_id", "");
            Logger.i("Registration id " + registrationId);

            // Logo placement strings from the "logo" preferences overwrite the shared AmemApp
            // fields; a missing key keeps the current AmemApp value. createProjectFromTask sets
            // these fields again before it uses them.
            SharedPreferences prefs = this.getSharedPreferences("logo",
                    Context.MODE_MULTI_PROCESS);

            AmemApp.logoX = prefs.getString("logoX", AmemApp.logoX);
            AmemApp.logoY = prefs.getString("logoY", AmemApp.logoY);
            AmemApp.logoSW = prefs.getString("logoSW", AmemApp.logoSW);
            AmemApp.logoSH = prefs.getString("logoSH", AmemApp.logoSH);
            AmemApp.logoO = prefs.getString("logoO", AmemApp.logoO);
            AmemApp.logoA = prefs.getString("logoA", AmemApp.logoA);
            Logger.i("asd:" + " 1 " + AmemApp.logoX + " " + AmemApp.logoY
                    + " " + AmemApp.logoSW + " " + AmemApp.logoSH + " "
                    + AmemApp.logoO + " " + AmemApp.logoA);



            Logger.i("registrationId: " + registrationId);
            // Both fields must be set before run() or notificationError, because every
            // notification path uses them.
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this);
            // Short-circuit chain: once one check fails, the later directories are neither checked
            // nor created. Each passing check creates its directory when it is missing.
            boolean start = true;
            start = start && checkFile(StorageUtils.getRootDirectoryPath(this));
            start = start && checkFile(StorageUtils.getTaskDirectory(this));
            start = start && checkFile(StorageUtils.getTaskCheckerDirectory(this));
            start = start && checkFile(StorageUtils.getTaskDataDirectory(this));

            // Either the job starts, or a mount error notification is posted whose intent opens
            // ServiceMessage with the task.
            if (start)
                run();
            else
                notificationError(getString(R.string.error_mounted_title), getString(R.string.error_mounted_title),
                        getString(R.string.error_mounted_message), TYPE_ERROR_MOUNT, task);
        }
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // brings a null intent, which the check above ignores.
        return START_STICKY;
    }

    /**
     * Replaces the ongoing progress notification under the same id with one that is not ongoing;
     * tapping it opens ServiceMessage with the error type and the task. The title and content are
     * also broadcast with error set to true.
     */
    private void notificationError(String title, String ticker, String content, String typeError, Task task) {
        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setTicker(ticker)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.small_icon)
                .setAutoCancel(false)
                .setOngoing(false)
                .setDefaults(0)
                .setContentText(content)
                .setWhen(new Date().getTime());  //Дата и время получения уведомления
        // The extras carry the error type and the task to the target activity.
        Intent messageIntent = new Intent(getApplicationContext(), ServiceMessage.class);
        messageIntent.putExtra("type", typeError);
        messageIntent.putExtra(EXTRA_TASK, task);
        mBuilder.setContentIntent(PendingIntent.getActivity(this, STATUS_BAR_NOTIFICATION, messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());

        sendBroad(title, content, 0, true);
    }

    /**
     * Shared broadcast for progress and errors: every intent carries title, text and error.
     * "progress" is added only when isError is false, so a receiver reading it with a default gets
     * that default on errors.
     */
    private void sendBroad(String title, String content, int progress, boolean isError) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.putExtra("title", title);
        intentBroadcast.putExtra("text", content);
        if (!isError)
            intentBroadcast.putExtra("progress", progress);
        intentBroadcast.putExtra("error", isError);
        intentBroadcast.setAction("com.beldeza.update.progress");
        sendBroadcast(intentBroadcast);
    }

    /**
     * Runs the whole job on an AsyncTask worker thread: image scaling, logo copy, item
     * registration, project writing and the blocking engine run, in that order, each step using
     * the output of the one before.
     */
    private void run() {
        // The job keeps its own task: a start command arriving meanwhile replaces only the field.
        final Task task = this.task;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Rebuilt from scratch so it holds exactly one path per source image, in source
                // order; the clip ids and timings in the project rely on that count.
                task.imagesPrepare = new ArrayList<>();

                for (int i = 0; i < task.images.size(); i++) {
                    String img = task.images.get(i);


                    // Checked before each image, so cancellation takes effect within one image;
                    // the method returns before any collection item is registered.
                    if (isCancel) {
                        notificationError(TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, TYPE_ERROR_CANCEL, task);
                        return null;
                    }

                    // Each scaled image is saved as "<index>.png" in tmp; on failure
                    // reducingAnImage returns the source path, so the list still gets one entry
                    // per image.
                    task.imagesPrepare.add(reducingAnImage(getTmpDir(EngineService.this), img, String.valueOf(i), task.videoWidth, task.videoHeight));
                    // The fraction is taken before the image counts as done: with 4 images the
                    // reports are 0, 25, 50 and 75 percent, so this phase never reports 100.
                    float v = (float) i / (float) task.images.size();

                    int percent = (int) (v * 100f);
                    String text = getString(R.string.notification_image_compress) + " " + percent + "%";
                    notification(getString(R.string.creating_slideshow), text, v);
                }
                // Replaces the logo name with the path of a PNG copy in tmp, or with "nologo" when
                // no logo was chosen or copying failed; createProjectFromTask and runProcess
                // compare against that string.
                task.logoHoliday = prepareLogo(task.logoHoliday);

                // Registers the output item before rendering. The returned path is the engine's
                // destination and the key later used to mark the item done or to remove it.
                String path = CollectionManager.getInstance(getApplicationContext()).addItem(task.videoName, System.currentTimeMillis());

                // When the project cannot be written, createProjectFromTask has already removed
                // the item, and the engine is not started.
                if (createProjectFromTask(task, path))
                    runProcess(path, task);


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }


    /**
     * Shows a determinate bar for the fraction v. A negative v is clamped to 0 in the bar and also
     * switches the bar to indeterminate. For example, v = 0.456 gives 45 percent.
     */
    private void notification(String title, String content, float v) {
        int percent = (int) (v * 100f);

        percent = Math.max(0, percent);

        // mBuilder is reused between calls, so every setting made here carries over to the next
        // update.
        mBuilder.setTicker("Start creating video")
                .setContentTitle(title)
                .setSmallIcon(R.drawable.small_icon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(0)
                .setContentText(content)
                .setProgress(100, percent, v < 0);

        mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());

        // Each update sends two broadcasts with the same action: this one with the unclamped
        // percent, then one from sendBroad with the clamped percent and error set to false.
        Intent intentBroadcast = new Intent();
        intentBroadcast.putExtra("title", getString(R.string.creating_slideshow));
        intentBroadcast.putExtra("text", content);
        intentBroadcast.putExtra("progress", (int) (v * 100f));
        intentBroadcast.setAction("com.beldeza.update.progress");
        sendBroadcast(intentBroadcast);
        sendBroad(getString(R.string.creating_slideshow), content, percent, false);
    }

    /**
     * Indeterminate variant shown while the engine starts, before any progress line has arrived;
     * the broadcasts report progress 0.
     */
    private void notification(String content) {
        mBuilder.setTicker("Start creating video")
                .setContentTitle(getString(R.string.creating_slideshow))
                .setSmallIcon(R.drawable.small_icon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(0)
                .setContentText(content)
                .setProgress(0, 0, true);

        mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());

        Intent intentBroadcast = new Intent();
        intentBroadcast.putExtra("title", getString(R.string.creating_slideshow));
        intentBroadcast.putExtra("text", content);
        intentBroadcast.putExtra("progress", 0);
        intentBroadcast.setAction("com.beldeza.update.progress");
        sendBroadcast(intentBroadcast);
        sendBroad(getString(R.string.creating_slideshow), content, 0, false);
    }

    // Fits the image centered on a black frame of the video size and saves it as PNG.
    private String reducingAnImage(File mediaDir, String url, String name, int width, int height) {
        // The scale factor is the smaller of the two ratios, so the whole image fits inside the
        // frame. For example, a 4000x3000 photo into 1280x720 gives min(0.32, 0.24) = 0.24, a
        // 960x720 image offset by 160 pixels in x and 0 in y.
        Logger.i("");
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null for an unreadable file; getWidth below then throws, and the
            // catch returns the source path instead.
            Bitmap curBitmap = BitmapFactory.decodeFile(url, options);

            // The output is always exactly width by height, whatever the aspect ratio of the
            // source.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            float originalWidth = (float) curBitmap.getWidth();
            float originalHeight = (float) curBitmap.getHeight();

            Canvas canvas = new Canvas(bitmap);

            float scale = (float) width / originalWidth;
            float scaleHeight = (float) height / originalHeight;

            scale = Math.min(scale, scaleHeight);

            float xTranslation = (width - originalWidth * scale) / 2.0f;
            float yTranslation = (height - originalHeight * scale) / 2.0f;

            // preScale is applied before the translation, so each point is first scaled about the
            // origin and then shifted by the margins computed above.
            Matrix transformation = new Matrix();
            transformation.postTranslate(xTranslation, yTranslation);
            transformation.preScale(scale, scale);
            Paint paint = new Paint();
            // Filtering smooths the image as it is scaled down.
            paint.setFilterBitmap(true);
            // Fills the bars left on either side of the fitted image.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(curBitmap, transformation, paint);

            name = name + ".png";

            File file = new File(mediaDir.getPath() + '/' + name);
            OutputStream fOut = new FileOutputStream(file);
            // PNG is lossless; the quality value 100 has no effect for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            Log.d(name, String.valueOf(bitmap.getHeight()) + " / " + String.valueOf(bitmap.getWidth()));
            return file.getPath();
        } catch (OutOfMemoryError | Exception e) {
            Logger.i(e);
            return url;
        } finally {
            // Only the output bitmap is recycled here, after it has been written to disk.
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Copies the named image from the "axilogos" assets folder into tmp as a PNG and returns the
     * new path. A null name, any name containing "nologo", or an IOException while copying returns
     * "nologo".
     */
    private String prepareLogo(String logoName) {
        String logo = "nologo";
        if (logoName != null && !logoName.contains(logo)) {
            AssetManager assetManager = getAssets();
            InputStream istr = null;
            try {
                istr = assetManager.open("axilogos/" + logoName);
                Bitmap image = BitmapFactory.decodeStream(istr);
                File file = null;

                // The copy keeps the asset's file name inside tmp.
                String path = getTmpDir(this) + "/" + logoName;
                file = new File(path);
                OutputStream fOut = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();
                istr.close();
                logo = file.getPath();
            } catch (IOException e) {
            }
        }

        return logo;

    }

    /**
     * Destroys any earlier engine process, then runs the engine with -i pointing at
     * tmp/project.xml, blocking this worker thread until it exits. Exit code 0 updates the
     * counters, posts the ready notification and marks the item done. Any exception, including a
     * nonzero exit, removes the item and posts the unknown error. Temp files are cleared in both
     * cases.
     */
    private void runProcess(final String path, Task task) {

        if (createProcess != null) {
            createProcess.destroy();
            createProcess = null;
        }

        notification(getString(R.string.notification_in_progress));

        try {
            // The engine is shipped as a file in the app's native library folder and started
            // directly as a program.
            String pathToBinary = getApplicationInfo().dataDir + "/lib/libsscengine.so";
            String[] cmdArgs = {pathToBinary, "-i", getTmpDir(this).getPath() + "/project.xml"};

            ProcessBuilder pb = new ProcessBuilder(cmdArgs);
            Map<String, String> env = pb.environment();
            // Lets the engine load the other shared libraries in the same folder.
            env.put("LD_LIBRARY_PATH", getApplicationInfo().dataDir + "/lib/");
            createProcess = pb.start();

            // Both output streams are drained on their own threads, so a full pipe cannot leave
            // the engine blocked on writing. Standard output is only logged; the error stream
            // carries the progress fractions.
            log(createProcess.getInputStream(), Log.INFO);
            Thread progress = logWithProgress(createProcess.getErrorStream(), Log.ERROR);

            // Only exit code 0 makes a video; any other code fails the job below. The last progress
            // report is posted before the result, so it never replaces "ready" or the error.
            int exit = createProcess.waitFor();
            progress.join();
            if (exit != 0) {
                throw new IOException("engine exit code " + exit);
            } else {
                SharedPreferences amemPrefs = this.getSharedPreferences(
                        "AMEM_Pref", Context.MODE_MULTI_PROCESS);
                // Lowers the stored video count by one for each successful render; when no value
                // is stored yet, it starts from AmemApp.dayCountVideo.
                int video_count = amemPrefs.getInt("video_count", AmemApp.dayCountVideo);
                SharedPreferences.Editor edit = amemPrefs.edit();
                edit.putInt("video_count", video_count - 1);
                edit.commit();
                // A video made with a logo the user chose counts towards the free logo videos.
                if (!task.logoHoliday.equals("nologo") && !task.logoHoliday.contains("1_axilogo")) {
                    // The count is read and incremented in one expression, and commit writes it
                    // synchronously before the ready notification is posted.
                    SharedPreferences logoPrefs = getSharedPreferences("logo", Context.MODE_MULTI_PROCESS);
                    logoPrefs.edit().putInt("DoneLogoVideos", logoPrefs.getInt("DoneLogoVideos", 0) + 1).commit();
                }
            }


            Log.i(getClass().getCanonicalName(), "engine completed");


            // Tapping the ready notification opens MainActivity with goMySlide set to true.
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("goMySlide", true);
            notificationIntent.putExtras(bundle);
            PendingIntent contentIntent =
                    PendingIntent.getActivity(this, STATUS_BAR_NOTIFICATION, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            // A fresh builder drops the progress bar and the ongoing flag of the running
            // notification; this one can be dismissed, cancels itself when tapped, and uses the
            // default sound, vibration and lights.
            mBuilder = new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setTicker(getString(R.string.creating_slideshow) + " " + getString(R.string.ready))
                    .setContentTitle(getString(R.string.creating_slideshow))
                    .setSmallIcon(R.drawable.small_icon)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentText(getString(R.string.ready))
                    .setWhen(new Date().getTime());
            mBuilder.setContentIntent(contentIntent);
            mNotifyManager.notify(STATUS_BAR_NOTIFICATION, mBuilder.build());

            // The completion broadcast sets "complete" to true and carries neither progress nor
            // error extras.
            Intent intentBroadcast = new Intent();
            intentBroadcast.putExtra("title", getString(R.string.creating_slideshow));
            intentBroadcast.putExtra("text", getString(R.string.ready));
            intentBroadcast.putExtra("complete", true);
            intentBroadcast.setAction("com.beldeza.update.progress");
            sendBroadcast(intentBroadcast);
            CollectionManager.getInstance(getApplicationContext()).updateItemStatus(path, CollectionItem.COLLECTION_STATUS_DONE);

            clearTempFiles();
        } catch (Exception e) {
            Log.d(getClass().getCanonicalName(), e.toString());
            // The destination item is removed, so a failed render leaves no entry in the
            // collection.
            CollectionManager.getInstance(getApplicationContext()).removeItem(path);
            notificationError(getString(R.string.error_unknown_title), getString(R.string.error_unknown_title),
                    getString(R.string.error_unknown_message), TYPE_ERROR_UNKNOWN, task);

            clearTempFiles();
        }


    }

    /**
     * Deletes the plain files directly inside tmp without descending into subfolders. It runs
     * after each engine run and in onDestroy, so the next job finds an empty folder.
     */
    private void clearTempFiles() {
        File folder = new File(getMediaDir(this).getPath() + "/" + TASK_TEMP_FILE);
        if (folder.isDirectory()) {
            String[] children = folder.list();
            for (int i = 0; i < children.length; i++) {
                new File(folder, children[i]).delete();
            }
        }
    }

    /**
     * Reads the engine's error stream line by line. Each line that parses as a float is a progress
     * fraction, so "0.4567" gives 45 percent. A notification is posted only when the whole percent
     * changes, and the thread ends when the process closes the stream; runProcess waits for this
     * with join.
     */
    private Thread logWithProgress(final InputStream is, final int defaultPriority) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader bufReader = new BufferedReader(isr);

                    int percentOld = -1;
                    while (true) {
                        final String line = bufReader.readLine();
                        if (line == null) {
                            break;
                        }
                        Log.d("ssc", line);
                        try {
                            float v = Float.parseFloat(line);
                            int percent = (int) (v * 100f);
                            String text = getString(R.string.notification_in_progress) + " " + percent + "%";

                            // percentOld starts at -1, so the first parsed line always posts, even
                            // at 0 percent.
                            if (percent != percentOld) {
                                notification(getString(R.string.creating_slideshow), text, v);
                                percentOld = percent;
                            }

                        } catch (Exception e) {
                            // Lines that are not numbers end up here and are skipped, and the loop
                            // keeps reading.
                            Log.d("ssc", e.toString());

                        }


                    }
                } catch (IOException e) {
                    Log.w("ssc", "Failed to read Syncthing's command line output", e);
                }
            }
        });

        t.start();

        return t;
    }

    /**
     * Drains a stream into the log without interpreting it; runProcess does not join this thread.
     */
    private Thread log(final InputStream is, final int defaultPriority) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader bufReader = new BufferedReader(isr);
                    while (true) {
                        final String line = bufReader.readLine();
                        if (line == null) {
                            break;
                        }
                        Log.d("ssc", line);

                    }
                } catch (IOException e) {
                    Log.w("ssc", "Failed to read Syncthing's command line output", e);
                }
            }
        });

        t.start();

        return t;
    }

    /**
     * Builds the engine project as a DOM. Under project, output holds the preset and a writer with
     * an optional logo effect and the destination. Next to it, sequence holds a video track of
     * image clips and transitions plus an optional audio track. The result is written as indented
     * UTF-8 XML to tmp/project.xml, the file runProcess passes to the engine, and parser or
     * transformer failures remove the destination item and return false.
     */
    public boolean createProjectFromTask(Task task, String destinationPath) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document doc = documentBuilder.newDocument();

            Element project = doc.createElement("project");
            project.setAttribute("version", "1.0");
            doc.appendChild(project);

            Element output = doc.createElement("output");
            output.setAttribute("audio", "True");
            output.setAttribute("video", "True");
            project.appendChild(output);

            Element preset = doc.createElement("preset");
            // The preset name is the video height with a "p" suffix, so 720 gives "720p".
            preset.setAttribute("name", task.videoHeight + "p");
            output.appendChild(preset);

            Element writer = doc.createElement("writer");


            Log.d("logo", task.logoHoliday);
            // Names containing "1_axilogo" get fixed placement values; other logos use the values
            // stored in the "logo" preferences, with their own defaults here. Either way, the
            // values also overwrite the AmemApp fields.
            if (!task.logoHoliday.equals("nologo")) {
                if (task.logoHoliday.contains("1_axilogo")) {
                    AmemApp.logoX = "100";
                    AmemApp.logoY = "100";
                    AmemApp.logoSW = "60";
                    AmemApp.logoSH = "20";
                    AmemApp.logoO = "0";
                    AmemApp.logoA = "0";
                } else {
                    SharedPreferences prefs = this.getSharedPreferences("logo",
                            Context.MODE_MULTI_PROCESS);
                    AmemApp.logoX = prefs.getString("logoX", "10");
                    AmemApp.logoY = prefs.getString("logoY", "10");
                    AmemApp.logoSW = prefs.getString("logoSW", "20");
                    AmemApp.logoSH = prefs.getString("logoSH", "20");
                    AmemApp.logoO = prefs.getString("logoO", "0");
                    AmemApp.logoA = prefs.getString("logoA", "0");
                }

                Log.d("logoX", AmemApp.logoX);
                Log.d("logoY", AmemApp.logoY);
                Log.d("logoSW", AmemApp.logoSW);
                Log.d("logoSH", AmemApp.logoSH);
                Element videoffect = doc.createElement("videoeffect");
                videoffect.setAttribute("id", "0");
                videoffect.setAttribute("type", "logo");

                Element setting1 = doc.createElement("setting");
                setting1.setAttribute("name", "opacity");
                setting1.setAttribute("value", AmemApp.logoO);
                videoffect.appendChild(setting1);

                Element setting2 = doc.createElement("setting");
                setting2.setAttribute("name", "angle_degree");
                setting2.setAttribute("value", AmemApp.logoA);
                videoffect.appendChild(setting2);

                Element setting3 = doc.createElement("setting");
                setting3.setAttribute("name", "xpos");
                setting3.setAttribute("value", AmemApp.logoX);
                videoffect.appendChild(setting3);

                Element setting4 = doc.createElement("setting");
                setting4.setAttribute("name", "ypos");
                setting4.setAttribute("value", AmemApp.logoY);
                videoffect.appendChild(setting4);

                Element setting5 = doc.createElement("setting");
                setting5.setAttribute("name", "width");
                setting5.setAttribute("value", AmemApp.logoSW);
                videoffect.appendChild(setting5);

                Element setting6 = doc.createElement("setting");
                setting6.setAttribute("name", "height");
                setting6.setAttribute("value", AmemApp.logoSH);
                videoffect.appendChild(setting6);

                Element setting7 = doc.createElement("setting");
                setting7.setAttribute("name", "keep_aspect_ratio");
                setting7.setAttribute("value", "true");
                videoffect.appendChild(setting7);

                Element setting8 = doc.createElement("setting");
                setting8.setAttribute("name", "path");
                setting8.setAttribute("value", task.logoHoliday);
                videoffect.appendChild(setting8);

                writer.appendChild(videoffect);
            }
            Element destination = doc.createElement("destination");
            destination.setAttribute("path", destinationPath);
            destination.setAttribute("type", "default");
            writer.appendChild(destination);

            output.appendChild(writer);

            // When timeType is 0, seconds is the time per image and the total is derived;
            // otherwise seconds is the total and the time per image is derived. For types above 11
            // the timing leaves out the 2 seconds per gap. For example, 5 images with seconds 4
            // and transitions give 5*4 + 2*4 = 28 seconds, and with timeType 1 and seconds 28 each
            // image gets (28 - 8) / 5 = 4.
            int videoLength = task.seconds;
            int frameTime = task.seconds;

            if (task.transitionType > 11) {
                if (task.timeType == 0) {
                    videoLength = task.imagesPrepare.size() * task.seconds;
                } else {
                    // Integer division rounds down: seconds 10 with 3 images gives 3 seconds each,
                    // so the clips cover 9 of the 10 seconds.
                    frameTime = videoLength / task.imagesPrepare.size();
                }
            } else {
                if (task.timeType == 0) {
                    videoLength = ((task.imagesPrepare.size()) * task.seconds) + (2 * (task.imagesPrepare.size() - 1));
                } else {
                    frameTime = ((videoLength - (2 * (task.imagesPrepare.size() - 1))) / task.imagesPrepare.size());
                }
            }

            Element sequence = doc.createElement("sequence");
            sequence.setAttribute("end", String.valueOf(videoLength));
            sequence.setAttribute("start", "0.0");
            project.appendChild(sequence);

            Element track = doc.createElement("track");
            track.setAttribute("id", "0");
            track.setAttribute("type", "video");
            sequence.appendChild(track);

            String transitionType = getTranslitionType(task.transitionType);
            double currentStart = 0;
            double currentEnd = frameTime;
            double defaultTime = frameTime;
            // Each transition lasts 2 seconds, the same amount the timing above subtracts for each
            // gap between images.
            double translitionTime = 2;
            Random random = new Random();
            Boolean isRandomTransition = transitionType.equals("random");
            // Only type 12 lays the clips end to end without transitions; every other type, random
            // included, puts one between neighbouring clips.
            Boolean withTransition = task.transitionType != 12;

            // With frame time 4 and transitions, the track runs clip 0 from 0 to 4, transition
            // from 4 to 6, clip 1 from 6 to 10, and so on. Clips take even ids and transitions odd
            // ids, and without transitions the clips simply follow each other every 4 seconds.
            for (int i = 0; i < task.imagesPrepare.size(); i++) {
                if (isRandomTransition) {
                    // Random mode draws a new type from 0 to 10 for each image, so the value
                    // "random" itself never reaches the file.
                    transitionType = getTranslitionType(random.nextInt(11));
                }

                Element picture = doc.createElement("clip");
                picture.setAttribute("end", String.valueOf(currentEnd));
                picture.setAttribute("id", String.valueOf(withTransition ? i * 2 : i));
                picture.setAttribute("start", String.valueOf(currentStart));

                if (withTransition) {
                    currentEnd += translitionTime;
                    currentStart += defaultTime;
                } else {
                    currentEnd += defaultTime;
                    currentStart += defaultTime;
                }
                track.appendChild(picture);

                Element reader = doc.createElement("reader");
                Element source = doc.createElement("source");
                source.setAttribute("path", task.imagesPrepare.get(i));
                source.setAttribute("type", "image");
                reader.appendChild(source);
                picture.appendChild(reader);

                // No transition follows the last clip, so the track ends with a clip.
                if (withTransition && i < task.imagesPrepare.size() - 1) {
                    Element transition = doc.createElement("transition");
                    transition.setAttribute("end", String.valueOf(currentEnd));
                    transition.setAttribute("id", String.valueOf(i * 2 + 1));
                    transition.setAttribute("start", String.valueOf(currentStart));
                    transition.setAttribute("transition_type", transitionType);
                    currentEnd += defaultTime;
                    currentStart += translitionTime;
                    track.appendChild(transition);
                }

            }
            //Music Track
            if (new File(task.musicFilePath).exists()) {
                // The audio clip spans the whole sequence, from 0 to the same length as the video.
                Element audiotrack = doc.createElement("track");
                audiotrack.setAttribute("id", "1");
                audiotrack.setAttribute("type", "audio");
                sequence.appendChild(audiotrack);

                Element picture = doc.createElement("clip");
                picture.setAttribute("end", String.valueOf(videoLength));
                picture.setAttribute("id", String.valueOf(0));
                picture.setAttribute("start", String.valueOf(0f));
                audiotrack.appendChild(picture);

                Element reader = doc.createElement("reader");
                Element source = doc.createElement("source");
                source.setAttribute("path", task.musicFilePath);
                source.setAttribute("type", "audio");
                reader.appendChild(source);
                picture.appendChild(reader);
            }

            // The whole document is logged before it is written; getStringFromDocument returns
            // null when serialization fails.
            Log.d("engine_config", getStringFromDocument(doc));

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");

            transformer.setOutputProperties(outFormat);

            // Only the document element is serialized; OMIT_XML_DECLARATION "no" keeps the XML
            // declaration at the top of the file.
            DOMSource domSource = new DOMSource(doc.getDocumentElement());
            StreamResult result = new StreamResult(getTmpDir(this).getPath() + "/project.xml");

            transformer.transform(domSource, result);
            return true;
        } catch (ParserConfigurationException pce) {
            // Each failure removes the registered item here, and run() then skips the engine
            // because false is returned.
            CollectionManager.getInstance(getApplicationContext()).removeItem(destinationPath);
        } catch (TransformerConfigurationException tfe) {
            CollectionManager.getInstance(getApplicationContext()).removeItem(destinationPath);
        } catch (TransformerException tfe2) {
            CollectionManager.getInstance(getApplicationContext()).removeItem(destinationPath);
        }

        return false;
    }

    /**
     * Serializes a whole Document to a string with the default transformer settings, for logging;
     * returns null when the transformation fails.
     */
    public String getStringFromDocument(Document doc) {
        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        } catch (TransformerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Maps 0 to 10 to the engine's transition names and 11 to "random"; any other value, 12
     * included, gives "none".
     */
    private String getTranslitionType(int value) {
        String translitionType = "none";
        switch (value) {
            case 0:
                translitionType = "slidedown";
                break;
            case 1:
                translitionType = "slideup";
                break;
            case 2:
                translitionType = "slideleft";
                break;
            case 3:
                translitionType = "slideright";
                break;
            case 4:
                translitionType = "pushdown";
                break;
            case 5:
                translitionType = "pushup";
                break;
            case 6:
                translitionType = "pushleft";
                break;
            case 7:
                translitionType = "pushright";
                break;
            case 8:
                translitionType = "dissolve";
                break;
            case 9:
                translitionType = "barnin";
                break;
            case 10:
                translitionType = "barnout";
                break;
            case 11:
                translitionType = "random";
                break;
        }

        return translitionType;
    }

}
