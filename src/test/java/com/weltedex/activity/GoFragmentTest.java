/*
 * Robolectric tests of the page at pager index 7 of MainActivity, driven through its go button.
 * setUp builds and resumes the activity, moves the pager to that page and keeps its view, then
 * clears the started-service queue and resets AmemApp's static music and video-name fields,
 * because those statics outlive each activity. A test typically calls ready() to put passing
 * inputs in AmemApp, then go() to press the button, then reads the newest alert with dialog() and
 * message() or takes the engine start with engine(). The tests cover the task sent to
 * EngineService, the page's reaction to progress broadcasts, the checks that stop a run, the rate
 * dialog, sharing, and receiver counts after a rotation.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.engine.EngineService;
import com.beldeza.engine.Task;
import com.weltedex.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GoFragmentTest {

    /**
     * The application is shared by every helper, because it records started services and
     * activities and delivers the test's broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // setup() takes the activity through create, start, resume and visible, so the pager and
        // its fragments exist before the page is selected.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.mViewPager.setCurrentItem(7);
        Host.settle();
        page = Host.page(activity, 7).getView();
        // Services started while the activity was built are dropped here, so the first engine()
        // call dequeues the start made by the test's own go press.
        Shadows.shadowOf(app).clearStartedServices();
        // The chained assignment sets both the name and the path to the empty string, so no music
        // is chosen until ready() or a test sets one.
        AmemApp.musicName = AmemApp.musicFilePath = "";
        AmemApp.musicFromDevice = false;
        // A name that passes the name check, so only the tests that change it see the name dialog.
        AmemApp.setVideoName = "Trip";
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Photos come from Host.photo at 4 by 4 pixels; any other file gets four bytes under external
     * storage, with parent folders made first so the stream can open.
     */
    private File file(String name, boolean photo) throws Exception {
        if (photo) {
            return Host.photo(name, 4, 4, 0);
        }
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        return f;
    }

    /**
     * Two photos and a music file that exists on the device: the inputs that let a run reach the
     * engine.
     */
    private void ready() throws Exception {
        AmemApp.imagesFiles.addAll(Arrays.asList(file("DCIM/a.jpg", true), file("DCIM/b.jpg", true)));
        AmemApp.musicFilePath = file("Music/song.mp3", false).getPath();
        AmemApp.musicName = "song";
        AmemApp.musicFromDevice = true;
    }

    private void go() throws Exception {
        // The record of shown dialogs is cleared first, so dialog() returns what this press showed
        // and not a dialog left by an earlier step.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.goButton).performClick();
        Host.settle();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return Shadows.shadowOf(dialog()).getMessage().toString();
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    private void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        Host.settle();
    }

    /**
     * Each call dequeues one started service, so two calls need two starts. When nothing was
     * started the next line fails on a null intent.
     */
    private Intent engine() {
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(EngineService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * On sets a connected Wi-Fi network as the active one; off sets no active network at all.
     */
    private void network(boolean on) {
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void goSendsTheTaskToTheEngineAndFollowsItsBroadcasts() throws Exception {
        ready();
        go();
        // The run travels to the engine as a Task parcelled in the EXTRA_TASK extra of the service
        // intent.
        Task task = engine().getParcelableExtra(EngineService.EXTRA_TASK);
        assertEquals("Trip", task.videoName);
        // The task keeps the photos' paths in the order they have in imagesFiles.
        assertEquals(Arrays.asList(AmemApp.imagesFiles.get(0).getPath(), AmemApp.imagesFiles.get(1).getPath()), task.images);
        assertEquals(432, task.videoWidth);
        // Once the task is sent, the go button hides and the new button shows.
        assertEquals(View.GONE, page.findViewById(R.id.goButton).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.newButton).getVisibility());

        // A progress broadcast with title, text and progress 40 fills the title view and the bar.
        app.sendBroadcast(new Intent("com.beldeza.update.progress").putExtra("title", "Creating")
                .putExtra("text", "Frames").putExtra("progress", 40));
        Host.settle();
        assertEquals("Creating", ((TextView) page.findViewById(R.id.progress_title)).getText().toString());
        assertEquals(40, ((ProgressBar) page.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(View.GONE, page.findViewById(R.id.progress_button_cansel).getVisibility());

        // The same action with error set hides the bar. The try button then hides itself and
        // starts the engine again, which the final engine() dequeues.
        app.sendBroadcast(new Intent("com.beldeza.update.progress").putExtra("title", "Creating")
                .putExtra("text", "Error").putExtra("error", true));
        Host.settle();
        assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());
        page.findViewById(R.id.progress_button_try).performClick();
        Host.settle();
        assertEquals(View.GONE, page.findViewById(R.id.progress_button_try).getVisibility());
        engine();
    }

    @Test
    public void missingFilesAreListedAndDropped() throws Exception {
        ready();
        File gone = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg");
        // A missing photo is put at index 1, between a and b, and the music path points at a file
        // never written, so two entries are missing.
        AmemApp.imagesFiles.add(1, gone);
        AmemApp.musicFilePath = new File(Environment.getExternalStorageDirectory(), "Music/lost.mp3").getPath();
        go();
        ListView list = (ListView) dialog().findViewById(R.id.not_found_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("gone.jpg", ((TextView) row.findViewById(R.id.not_found_name)).getText().toString());
        assertEquals(gone.getAbsolutePath(), ((TextView) row.findViewById(R.id.not_found_path)).getText().toString());
        // While missing files are listed, nothing is sent to the engine.
        assertNull(Shadows.shadowOf(app).getNextStartedService());

        // Accepting drops both missing entries: the two real photos stay and the music path is
        // emptied, so the next check reports that no music is chosen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, AmemApp.imagesFiles.size());
        assertEquals("", AmemApp.musicFilePath);
        assertEquals(activity.getString(R.string.not_select_music), message());
    }

    @Test
    public void dailyLimitBlocksUntilAnAdOrANewDay() throws Exception {
        ready();
        // The done logo count equals TotalLogoVideos, and video_count is 0 under today's date, so
        // the day's count is used up and the dialog offering an ad appears instead of a start.
        app.getSharedPreferences("logo", 0).edit().putInt("DoneLogoVideos", AmemApp.TotalLogoVideos).commit();
        app.getSharedPreferences("AMEM_Pref", 0).edit().putLong("date", System.currentTimeMillis())
                .putInt("video_count", 0).commit();
        go();
        assertEquals(activity.getString(R.string.dialog_count_video_message_ads), message());
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        // The negative answer still leads to an engine start.
        press(DialogInterface.BUTTON_NEGATIVE);
        engine();

        // A used-up count from the same day a year ago: a new day refills it.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // With the stored date a year back, go starts the engine even offline, and video_count
        // afterwards equals AmemApp.dayCountVideo.
        app.getSharedPreferences("AMEM_Pref", 0).edit().putLong("date", lastYear.getTimeInMillis())
                .putInt("video_count", 0).commit();
        network(false);
        go();
        engine();
        assertEquals(AmemApp.dayCountVideo, app.getSharedPreferences("AMEM_Pref", 0).getInt("video_count", -1));
    }

    @Test
    public void badNamesNoStorageNoPhotosAndNoMusicStopTheRun() throws Exception {
        // Each name is rejected with the same message, which is passed as the assertion text so a
        // failure shows the name. Accepting the dialog moves the pager to item 6.
        for (String name : new String[]{"CON", "a:b", "a*b", "a&b", "why?"}) {
            AmemApp.setVideoName = name;
            go();
            assertEquals(name, activity.getString(R.string.please_video_name), message());
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(6, activity.mViewPager.getCurrentItem());
        }
        AmemApp.setVideoName = "Trip";
        // With storage removed, the storage message comes before any photo check. Once storage is
        // mounted again, and before ready() adds photos, the photo message shows, and accepting it
        // moves the pager to item 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        go();
        assertEquals(activity.getString(R.string.check_sd), message());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        go();
        assertEquals(activity.getString(R.string.choose_photos), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.mViewPager.getCurrentItem());

        ready();
        // With no music chosen, a warning shows and nothing starts until the positive answer,
        // which lets the run go on.
        AmemApp.musicName = "";
        AmemApp.musicFromDevice = false;
        go();
        assertEquals(activity.getString(R.string.not_select_music), message());
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        press(DialogInterface.BUTTON_POSITIVE);
        engine();
    }

    @Test
    public void rateDialogOnTheSixthRunAndHelp() throws Exception {
        ready();
        // With count_rate at 0, a finished run shows the rate dialog and stores -1 in count_rate.
        app.getSharedPreferences("AMEM_Pref", 0).edit().putInt("count_rate", 0).commit();
        go();
        engine();
        assertEquals(activity.getString(R.string.dialog_rate_text), message());
        assertEquals(-1, app.getSharedPreferences("AMEM_Pref", 0).getInt("count_rate", 0));

        // Menu item 1004 opens a dialog whose textInfo view begins with the fixed help text.
        Shadows.shadowOf(activity).clickMenuItem(1004);
        TextView text = (TextView) dialog().findViewById(R.id.textInfo);
        assertTrue(text.getText().toString().startsWith("Make the video"));
    }

    @Test
    public void sharePostsToTwitterAndSendsToFacebookAndGooglePlus() throws Exception {
        // Offline, the TW button fails with a toast and stores no access token. Online it succeeds
        // and stores a post that begins with post_text. Offline again it fails again.
        network(false);
        page.findViewById(R.id.imageButtonTW).performClick();
        Host.settle();
        assertEquals(activity.getString(R.string.tw_post_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("twitter", 0).contains("access_token"));
        network(true);
        page.findViewById(R.id.imageButtonTW).performClick();
        Host.settle();
        assertEquals(activity.getString(R.string.tw_post_success), ShadowToast.getTextOfLatestToast());
        String posts = app.getSharedPreferences("twitter", 0).getString("posts", "");
        assertTrue(posts.startsWith(activity.getString(R.string.post_text)));
        network(false);
        page.findViewById(R.id.imageButtonTW).performClick();
        Host.settle();
        assertEquals(activity.getString(R.string.tw_post_failed), ShadowToast.getTextOfLatestToast());

        // The FB and G buttons each start a chooser around ACTION_SEND, whose text is post_text
        // followed by the app's Google Play link.
        for (int button : new int[]{R.id.imageButtonFB, R.id.imageButtonG}) {
            page.findViewById(button).performClick();
            Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(activity.getString(R.string.post_text) + " https://play.google.com/store/apps/details?id=com.beldeza",
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** After a rotation the page's receivers are there once, not once per view made. */
    @Test
    public void aRecreatedPageLeavesOneReceiverOfEachBroadcast() {
        // recreate() destroys the activity and builds a new one with its fragments, so a page that
        // registers in each new view without unregistering would count more than one.
        controller.recreate();
        for (String action : new String[]{"com.beldeza.update.progress", "com.beldeza.update.go"}) {
            assertEquals(1, Host.receivers(action));
        }
    }
}
