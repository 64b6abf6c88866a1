/*
 * Tests DownloadUtils, UriCreator, the stored list of DownloadItem, BitmapHelper's deep copy and
 * AnalyticsHelper. Results are read through Robolectric's DownloadManager shadow and through
 * ShadowLog. setUp runs Host.install and clears the log so that each test sees only its own lines,
 * which logs(tag) collects in order. item() sets a DownloadItem's fields directly, so the list
 * tests control ids, status and age.
 */
package com.weltedex.Utils;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.beldeza.R;
import com.beldeza.Utils.Utils;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    /**
     * One day in milliseconds, 86,400,000, used to age list items.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    /** The video is queued with DownloadManager and its id kept where Utils reads it. */
    @Test
    public void downloadIsQueuedAndItsIdKeptForUtils() {
        // The URL contains spaces, and the name contains "/" and ":", so both the URI encoding and
        // the file name rewriting are exercised.
        long id = DownloadUtils.download(app, "http://videos.invalid/my shows/a b.mp4", "shows/one:two");

        assertEquals(id, Utils.getCurrentDownloadId(app));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // Each space in the path becomes %20.
        assertEquals("http://videos.invalid/my%20shows/a%20b.mp4", request.getUri().toString());
        // The name "shows/one:two" is saved as "shows.one_two.mp4", with "/" turned into "." and
        // ":" into "_", in the SlideShowCreator folder.
        assertTrue(request.getDestination().getPath().endsWith("/SlideShowCreator/shows.one_two.mp4"));
        assertFalse(request.getAllowedOverRoaming());
        // A download logs one Flurry event, with its parameters written in braces.
        assertEquals(Arrays.asList("event: Download {status=start}"), logs("FlurryAgent"));
    }

    @Test
    public void uriKeepsEscapesAndEncodesTheRestOfThePath() {
        // The existing %20 stays as it is, "[", "]" and "&" become %5B, %5D and %26, and the query
        // is kept unchanged.
        assertEquals("https://h.invalid/a%20b/%5B1%5D%26.mp4?q=x%20y",
                UriCreator.createUriFromString("https://h.invalid/a%20b/[1]&.mp4?q=x%20y").toString());
    }

    @Test
    public void uriKeepsATrailingSlashAndEmptySegments() {
        // Both trailing slashes survive, and the space in the directory name is encoded.
        assertEquals("http://h.invalid/my%20dir//", UriCreator.createUriFromString("http://h.invalid/my dir//").toString());
    }

    /** The list is kept as JSON; wait ids are those of items not yet started and at most 5 days old. */
    @Test
    public void downloadListRoundTripsAndWaitIdsAreFreshUnstartedItems() {
        // Ages here: "today" 0, "day5" five days and an hour, "day6" six days and a second; "done"
        // is fresh but has already succeeded.
        long now = System.currentTimeMillis();
        List<DownloadItem> list = new ArrayList<>();
        list.add(item(1, "today", DownloadItem.DownloadStatus.STATUS_NONE, now));
        list.add(item(2, "day5", DownloadItem.DownloadStatus.STATUS_NONE, now - 5 * DAY - 3600 * 1000));
        list.add(item(3, "day6", DownloadItem.DownloadStatus.STATUS_NONE, now - 6 * DAY - 1000));
        list.add(item(4, "done", DownloadItem.DownloadStatus.STATUS_SUCCESSFUL, now));
        DownloadUtils.saveDownloadsItems(app, list);

        List<DownloadItem> read = DownloadUtils.readDownloadsItems(app);
        // Only "today" and "day5" come back as wait ids, so "day6" falls past the age limit and
        // "done" is excluded by its status.
        assertEquals(Arrays.asList("today", "day5"), DownloadUtils.getWaitId(read));
        assertEquals("done", DownloadUtils.findByDownloadId(read, 4).waitId);
        // Lookups search every item, including "day6", which is left out of the wait ids.
        assertEquals(3, DownloadUtils.findByDownloadWaitId(read, "day6").downloadId);
        assertNull(DownloadUtils.findByDownloadId(read, 9));
    }

    @Test
    public void missingOrMalformedListReadsAsEmpty() {
        assertTrue(DownloadUtils.readDownloadsItems(app).isEmpty());
        // A truncated JSON string under the list's preference key reads as an empty list, the same
        // as no key at all; commit() writes it before the read.
        app.getSharedPreferences(DownloadItem.PREF, 0).edit().putString(DownloadItem.PREF_FIELD_JSON, "[{\"url\":").commit();
        assertTrue(DownloadUtils.readDownloadsItems(app).isEmpty());
    }

    /** LogoFragment hands LogoActivity a copy of a logo: changing the copy leaves the shown one alone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deepCopyKeepsChangesOffTheOriginal() {
        // Native graphics mode gives a real drawable whose alpha starts at 255.
        Drawable original = app.getResources().getDrawable(R.drawable.lock, null);
        Drawable copy = BitmapHelper.createDeepCopy(original);
        // Changing the copy's alpha leaves the original at 255.
        copy.setAlpha(10);
        assertEquals(255, original.getAlpha());
        assertEquals(10, copy.getAlpha());
    }

    /** The Activity overload reports to both trackers; the Context overload and events to Flurry only. */
    @Test
    public void analyticsActivityStartReachesBothTrackers() {
        // get() without setup() returns an uncreated Activity, which is enough for its class name.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AnalyticsHelper.onActivityStart(activity);
        // The cast selects the Context overload, which logs only to Flurry, under the
        // application's class name.
        AnalyticsHelper.onActivityStart((Context) app);
        AnalyticsHelper.event("Share", null);
        assertEquals(Arrays.asList("activity start: Activity"), logs("EasyTracker"));
        // Flurry gets both session starts in call order and then "event: Share"; with null
        // parameters the event has no braces.
        assertEquals(Arrays.asList("session start: Activity", "session start: " + app.getClass().getSimpleName(),
                "event: Share"), logs("FlurryAgent"));
    }

    private static DownloadItem item(long id, String waitId, DownloadItem.DownloadStatus status, long created) {
        DownloadItem item = new DownloadItem();
        item.downloadId = id;
        item.waitId = waitId;
        item.downloadStatus = status;
        item.dateCreate = created;
        return item;
    }

    /**
     * Collects the messages logged under one tag since setUp cleared the log, in the order they
     * were written.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
