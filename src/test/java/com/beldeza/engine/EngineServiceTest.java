/*
 * Starts EngineService with Tasks built by task() and follows the outcome through
 * CollectionManager's rows, the notification with id 1923714, shared preferences and broadcasts.
 * Tests that need a failing, slow or talkative renderer first overwrite lib/libsscengine.so in the
 * app's data folder with a short shell script. The rendering finishes after the start call
 * returns, so each test polls with short sleeps under a 30 s limit and calls Host.settle before it
 * asserts. project() calls createProjectFromTask directly instead and reduces the written
 * tmp/project.xml to a one-line summary of its timeline.
 */
package com.beldeza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/** EngineService renders a Task through the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** A Task as GoFragment.sendPrepare builds it, over photos and a music file made here. */
    static Task task(String name, int photos, String logo) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // The photos are 8x6 images under DCIM on external storage, and the music file written
        // below holds just three bytes.
        dir.mkdirs();
        Task task = new Task();
        task.videoName = name;
        task.logoHoliday = logo;
        task.chargedlogo = "";
        // With a 240-pixel height the renderer's listing reports the 240p preset.
        task.videoWidth = 432;
        task.videoHeight = 240;
        task.images = new ArrayList<String>();
        for (int i = 0; i < photos; i++) {
            task.images.add(Host.photo("DCIM/p" + i + ".png", 8, 6, 0).getPath());
        }
        File music = new File(dir, "song.mp3");
        Files.write(music.toPath(), new byte[]{1, 2, 3});
        task.musicFilePath = music.getPath();
        // timeType 0 gives a fixed 4 s per photo, and transitionType 0 shows up as slidedown; for
        // three photos that makes 3 × 4 s of clips plus 2 × 2 s of transitions, the 16 s length
        // checked in the first test.
        task.timeType = 0;
        task.seconds = 4;
        task.transitionType = 0;
        return task;
    }

    private void start(Task task) {
        Intent intent = new Intent(app, EngineService.class).putExtra(EngineService.EXTRA_TASK, task);
        // Creates the service and delivers one start with startId 1; the callers then poll,
        // because the job keeps running after this returns.
        Robolectric.buildService(EngineService.class, intent).create().startCommand(0, 1);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(manager).getNotification(1923714);
        // A missing notification gives Java null, while String.valueOf turns a missing text into
        // the string "null"; the polling loops treat either one as not yet matching.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void rendersTheTaskThenMarksTheRowDoneAndCounts() throws Exception {
        SharedPreferences amem = app.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS);
        // video_count starts at 3, so the later 2 shows one decrement for the finished video.
        amem.edit().putInt("video_count", 3).commit();
        start(task("Trip", 3, "2_logo.png"));
        boolean sawCreating = false;
        CollectionItem row = null;
        // Polls every 10 ms and records whether any poll caught the row in its creating status
        // before it reached status 1; the 30 s limit ends the loop if a render gets stuck.
        for (long end = System.currentTimeMillis() + 30000; (row == null || row.status != 1)
                && System.currentTimeMillis() < end; ) {
            ArrayList<CollectionItem> items = CollectionManager.getInstance(app).getItems();
            row = items.isEmpty() ? null : items.get(0);
            sawCreating |= row != null && row.status == CollectionItem.COLLECTION_STATUS_CREATING;
            Thread.sleep(10);
        }
        Host.settle();
        assertTrue(sawCreating);
        assertEquals(CollectionItem.COLLECTION_STATUS_DONE, row.status);
        assertEquals("Trip", row.name);
        File video = new File(Environment.getExternalStorageDirectory(), "SlideShowCreator/Trip.mp4");
        assertEquals(video.getPath(), row.urlLocal);
        assertTrue(row.size > 0);
        // The row's size must equal the length of the file written at SlideShowCreator/Trip.mp4 on
        // external storage.
        assertEquals(video.length(), row.size);
        assertEquals(app.getString(R.string.ready), notificationText());
        // The renderer lists what it read from tmp/project.xml.
        String tmp = new File(Environment.getExternalStorageDirectory(), "Android/data/com.beldeza/tmp").getPath();
        List<String> listing = Files.readAllLines(video.toPath());
        // Clips take even ids and transitions take the odd ids between them (c0, t1, c2, t3, c4),
        // so the third photo is clip 4 at 12.0-16.0 s.
        assertTrue(listing.containsAll(Arrays.asList("preset: 240p", "length: 16 s",
                "video clip 0: 0.0-4.0 s, image " + tmp + "/0.png",
                "transition 1: 4.0-6.0 s, slidedown",
                "video clip 4: 12.0-16.0 s, image " + tmp + "/2.png",
                "audio clip 0: 0.0-16 s, audio " + new File(Environment.getExternalStorageDirectory(), "DCIM/song.mp3"),
                "logo path: " + tmp + "/2_logo.png", "logo xpos: 10")));
        assertEquals(2, amem.getInt("video_count", 0));
        // The "2_logo.png" logo adds one video to DoneLogoVideos.
        assertEquals(1, app.getSharedPreferences("logo", 0).getInt("DoneLogoVideos", 0));
    }

    @Test
    public void failingEngineRemovesTheRowAndItsNotificationOpensTheErrorDialog() throws Exception {
        // The renderer file now exits at once with status 1, so the job fails.
        java.nio.file.Files.write(new File(app.getApplicationInfo().dataDir, "lib/libsscengine.so").toPath(),
                "#!/bin/sh\nexit 1\n".getBytes());
        start(task("Broken", 1, "nologo"));
        String error = app.getString(R.string.error_unknown_message);
        for (long end = System.currentTimeMillis() + 30000; !error.equals(notificationText())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Host.settle();
        assertEquals(error, notificationText());
        // The failed job's row is removed, and video_count is never written.
        assertTrue(CollectionManager.getInstance(app).getItems().isEmpty());
        assertFalse(app.getSharedPreferences("AMEM_Pref", 0).contains("video_count"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent opens ServiceMessage with the error type and the failed Task, which
        // the dialog uses for a retry.
        Intent opened = Shadows.shadowOf(Shadows.shadowOf(manager).getNotification(1923714).contentIntent).getSavedIntent();
        assertEquals(ServiceMessage.class.getName(), opened.getComponent().getClassName());
        assertEquals(EngineService.TYPE_ERROR_UNKNOWN, opened.getStringExtra("type"));
        assertEquals("Broken", ((Task) opened.getParcelableExtra(EngineService.EXTRA_TASK)).videoName);
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // The last broadcast sent carries error=true.
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("error", false));
    }

    @Test
    public void aStartArrivingWhileAJobRendersLeavesThatJobsTask() throws Exception {
        // Each renderer run now lasts about one second, long enough for the second start to arrive
        // while the first job is still running.
        java.nio.file.Files.write(new File(app.getApplicationInfo().dataDir, "lib/libsscengine.so").toPath(),
                "#!/bin/sh\nsleep 1\n".getBytes());
        Intent first = new Intent(app, EngineService.class).putExtra(EngineService.EXTRA_TASK, task("One", 1, "nologo"));
        ServiceController<EngineService> service = Robolectric.buildService(EngineService.class, first).create().startCommand(0, 1);
        // A row appearing shows that the first job has begun.
        while (CollectionManager.getInstance(app).getItems().isEmpty()) {
            Thread.sleep(10);
        }
        service.withIntent(new Intent(app, EngineService.class).putExtra(EngineService.EXTRA_TASK,
                task("Two", 1, "2_logo.png"))).startCommand(0, 2);
        List<CollectionItem> items = CollectionManager.getInstance(app).getItems();
        // Waits for two rows whose statuses add up to at least 2, or for 30 s to pass.
        for (long end = System.currentTimeMillis() + 30000; (items.size() < 2 || items.get(0).status + items.get(1).status < 2)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            items = CollectionManager.getInstance(app).getItems();
        }
        Host.settle();
        assertEquals(2, items.size());
        // Only the second job's video carries a chosen logo.
        assertEquals(1, app.getSharedPreferences("logo", 0).getInt("DoneLogoVideos", 0));
    }

    @Test
    public void progressStillBeingReadWhenTheRendererEndsComesBeforeReady() throws Exception {
        // The script prints "hold" and then "1.000" on stderr before it exits with 0, so the exit
        // can be seen before the progress line is read.
        java.nio.file.Files.write(new File(app.getApplicationInfo().dataDir, "lib/libsscengine.so").toPath(),
                "#!/bin/sh\necho hold >&2\necho 1.000 >&2\nexit 0\n".getBytes());
        // The stderr reader logs each line: it is held at "hold" until the row is done (or 2 s pass).
        final CountDownLatch done = new CountDownLatch(1);
        // ShadowLog.stream is static and receives every logged line; this stream throws output
        // away, except that a write containing "ssc: hold" blocks the writing thread on the latch.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) {
                try {
                    if (new String(b, off, len).contains("ssc: hold")) {
                        // Waiting at most 2 s keeps the stderr reader from being held forever if
                        // the row never turns done.
                        done.await(2, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        try {
            start(task("Late", 1, "nologo"));
            List<CollectionItem> items = CollectionManager.getInstance(app).getItems();
            for (long end = System.currentTimeMillis() + 30000; (items.isEmpty() || items.get(0).status != 1)
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                items = CollectionManager.getInstance(app).getItems();
            }
            // Releasing the latch lets the reader move on to "1.000" after the job is already
            // done, and the one-second sleep gives that late progress time to be handled.
            done.countDown();
            Thread.sleep(1000);
        } finally {
            // Restoring the stream in finally keeps the blocking writer away from later tests.
            ShadowLog.stream = null;
        }
        Host.settle();
        // The late progress line must not replace the ready text.
        assertEquals(app.getString(R.string.ready), notificationText());
    }

    /** The timeline of project.xml: sequence end, then c(lip)/t(ransition) id:start-end[:type]. */
    private String project(EngineService service, int photos, int timeType, int seconds, int transition,
                           String logo) throws Exception {
        // No photo files are made here; the timeline comes from the paths put into imagesPrepare,
        // which need not exist.
        Task task = task("P", 0, logo);
        task.imagesPrepare = new ArrayList<String>();
        for (int i = 0; i < photos; i++) {
            task.imagesPrepare.add("/i" + i);
        }
        task.timeType = timeType;
        task.seconds = seconds;
        task.transitionType = transition;
        // Only the "nologo" cases point musicFilePath at a file that doesn't exist, and in the
        // asserted summaries those are the cases with one track instead of two.
        if (logo.equals("nologo")) {
            task.musicFilePath = "/missing.mp3";
        }
        // createProjectFromTask writes tmp/project.xml under the app's external folder, which is
        // parsed back here.
        assertTrue(service.createProjectFromTask(task, "/out.mp4"));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new File(Environment.getExternalStorageDirectory(), "Android/data/com.beldeza/tmp/project.xml"))
                .getDocumentElement();
        Element sequence = (Element) root.getElementsByTagName("sequence").item(0);
        StringBuilder s = new StringBuilder(sequence.getAttribute("end"));
        // Walks the element children of the first track only, skipping text nodes, and writes each
        // one as the first letter of its tag, its id and start-end, plus the type for transitions.
        for (Node n = sequence.getElementsByTagName("track").item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                s.append(' ').append(e.getTagName().charAt(0)).append(e.getAttribute("id")).append(':')
                        .append(e.getAttribute("start")).append('-').append(e.getAttribute("end"));
                if (e.hasAttribute("transition_type")) {
                    s.append(':').append(e.getAttribute("transition_type"));
                }
            }
        }
        s.append(" tracks=").append(sequence.getElementsByTagName("track").getLength());
        for (int i = 0; i < root.getElementsByTagName("setting").getLength(); i++) {
            Element setting = (Element) root.getElementsByTagName("setting").item(i);
            // Only the logo's xpos and width settings go into the summary; they are absent when no
            // logo is set.
            if (setting.getAttribute("name").matches("xpos|width")) {
                s.append(' ').append(setting.getAttribute("name")).append('=').append(setting.getAttribute("value"));
            }
        }
        return s.toString();
    }

    @Test
    public void projectTimeMathAndTransitionIds() throws Exception {
        // The service is created but not started, so nothing renders and only the project file is
        // written. In the first case 22 s over 5 photos truncates to 4 s each, so the last clip
        // ends at 28 while the sequence end stays 30.
        EngineService service = Robolectric.buildService(EngineService.class).create().get();
        // The whole length, with transitions: (30 - 2 * 4) / 5 = 4 s a photo.
        assertEquals("30 c0:0.0-4.0 t1:4.0-6.0:slideright c2:6.0-10.0 t3:10.0-12.0:slideright c4:12.0-16.0"
                + " t5:16.0-18.0:slideright c6:18.0-22.0 t7:22.0-24.0:slideright c8:24.0-28.0 tracks=2"
                + " xpos=10 width=20", project(service, 5, 1, 30, 3, "/t/2_logo.png"));
        // None (12): clips follow each other, ids 0..n-1; seconds per photo, then the whole length.
        assertEquals("15 c0:0.0-5.0 c1:5.0-10.0 c2:10.0-15.0 tracks=2 xpos=100 width=60",
                project(service, 3, 0, 5, 12, "/t/1_axilogo.png"));
        // 20 s over 3 photos with no transitions truncates to 6 s each, so the clips end at 18
        // while the sequence end stays 20.
        assertEquals("20 c0:0.0-6.0 c1:6.0-12.0 c2:12.0-18.0 tracks=1", project(service, 3, 1, 20, 12, "nologo"));
        // Random (11) draws a real transition for each gap.
        String random = project(service, 4, 0, 3, 11, "nologo");
        // Four 3 s clips and three 2 s transitions make 18 s; each transition name is matched with
        // \w+ because the draw can differ from run to run.
        assertTrue(random, random.matches("18 c0:0.0-3.0 t1:3.0-5.0:(\\w+) c2:5.0-8.0 t3:8.0-10.0:(\\w+)"
                + " c4:10.0-13.0 t5:13.0-15.0:(\\w+) c6:15.0-18.0 tracks=1"));
        // No gap may come out with the type random or none.
        assertFalse(random, random.matches(".*:(random|none) .*"));
    }
}
