/*
 * Checks helpers in Utils, StorageUtils and Image under Robolectric with native graphics, so
 * bitmaps decoded from files can be read back pixel by pixel. Settings pass through AmemApp's
 * static fields: Utils.saveSettings writes them out and Utils.loadSettings reads them back in.
 * Every test photo comes from the photo helper and is filled red, so a pixel shows whether it
 * belongs to the photo or to the background.
 */
package com.beldeza.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.beldeza.AmemApp;
import com.beldeza.api.CollectionItem;
import com.weltedex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Clearing the log buffer here means the quiet-logger check sees only entries written
        // during the test itself.
        ShadowLog.clear();
    }

    /** GoFragment saves the choices; the next start loads them back, without photos deleted since. */
    @Test
    public void savedSettingsLoadBackWithoutPhotosDeletedSince() throws Exception {
        File kept = photo("kept.png", 8, 8), gone = photo("gone.png", 8, 8);
        // AmemApp's fields are static, so values set here stay in place for later tests in the
        // same run unless they are overwritten.
        AmemApp.imagesFiles.addAll(Arrays.asList(kept, gone));
        AmemApp.timeType = 1;
        AmemApp.seconds = 7;
        AmemApp.transitionType = 3;
        AmemApp.musicName = "song";
        AmemApp.videoResolution = 2;
        AmemApp.isMusic = true;
        Utils.saveSettings(app);
        // The file is deleted after saving, so the saved list still names it and loading has to
        // drop the path that no longer exists.
        gone.delete();
        AmemApp.imagesFiles.clear();
        // Every field is moved off its saved value before loading, so each assertion below can
        // pass only through loadSettings; the chained assignment puts 0 into all four ints.
        AmemApp.timeType = AmemApp.seconds = AmemApp.transitionType = AmemApp.videoResolution = 0;
        AmemApp.musicName = "";
        AmemApp.isMusic = false;
        AmemApp.WIFIOnly = false;

        Utils.loadSettings(app);

        assertEquals(Collections.singletonList(kept), AmemApp.imagesFiles);
        assertEquals(Arrays.asList(1, 7, 3, 2), Arrays.asList(AmemApp.timeType, AmemApp.seconds,
                AmemApp.transitionType, AmemApp.videoResolution));
        assertEquals("song", AmemApp.musicName);
        assertTrue(AmemApp.isMusic);
        assertTrue("Wi-Fi only unless the settings say otherwise", AmemApp.WIFIOnly);
        assertTrue("the logger stays quiet", ShadowLog.getLogsForTag("AMEM").isEmpty());
    }

    /** A wide photo is fitted by width and centred on dark grey; a small one is stretched. */
    @Test
    public void previewLetterboxesWidePhotosAndStretchesSmallOnes() throws Exception {
        // getPreview takes a file URI and a box size and returns a bitmap of that size in both
        // directions.
        Bitmap wide = Utils.getPreview(photo("wide.png", 120, 80).toURI(), 60);
        assertEquals(60, wide.getWidth());
        assertEquals(60, wide.getHeight());
        // 120x80 scaled to 60x40, so the photo spans rows 10 to 49.
        assertNotEquals(Color.RED, wide.getPixel(30, 9));
        assertEquals(Color.RED, wide.getPixel(30, 10));
        assertEquals(Color.RED, wide.getPixel(30, 49));
        assertNotEquals(Color.RED, wide.getPixel(30, 50));

        // A 20x10 photo is smaller than the 60 box, so it is stretched to cover the whole square
        // and both opposite corners come out red.
        Bitmap small = Utils.getPreview(photo("small.png", 20, 10).toURI(), 60);
        assertEquals(Color.RED, small.getPixel(0, 0));
        assertEquals(Color.RED, small.getPixel(59, 59));

        // An empty file with a .png name can't be decoded as an image, and getPreview returns null
        // for it.
        File text = new File(app.getFilesDir(), "note.png");
        new FileOutputStream(text).close();
        assertNull(Utils.getPreview(text.toURI(), 60));
    }

    @Test
    public void onlineWhileANetworkIsConnectedOrConnecting() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network isOnline is false; a network that is still connecting already
        // counts as online, and a disconnected one does not.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Utils.isOnline(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(Utils.isOnline(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.isOnline(app));
    }

    /** Main2Activity shows this name as the user's e-mail. */
    @Test
    public void accountIsTheGoogleAccountOnly() {
        assertEquals("", Utils.getGPAccaunt(app));
        // An account of another type is ignored, so the answer stays empty until an account of
        // type "com.google" exists.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@work", "com.work"));
        assertEquals("", Utils.getGPAccaunt(app));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        assertEquals("me@gmail.com", Utils.getGPAccaunt(app));
    }

    @Test
    public void comparatorsSortNamesIgnoringCaseFoldersFirstAndVideosByTime() {
        File folder = app.getFilesDir();
        // Only the files directory exists on disk, so it is the one entry the folders-first order
        // can move to the front; the two jpg entries are bare paths.
        List<File> files = new ArrayList<>(Arrays.asList(new File("b.jpg"), folder, new File("A.jpg")));
        Collections.sort(files, Utils.foldersFirstComparator);
        assertEquals(folder, files.get(0));
        Collections.sort(files, Utils.filecomparator);
        assertEquals(Arrays.asList("A.jpg", "b.jpg"), Arrays.asList(files.get(0).getName(), files.get(1).getName()));

        CollectionItem old = new CollectionItem(), recent = new CollectionItem();
        old.createVideoTime = 1_400_000_000_000L;
        // 30 days is 2,592,000,000 ms, which is past the int range, so the 30L keeps the product
        // in long arithmetic.
        recent.createVideoTime = old.createVideoTime + 30L * 24 * 3600 * 1000; // a month later
        List<CollectionItem> videos = new ArrayList<>(Arrays.asList(recent, old));
        // comporatorCollection puts the older createVideoTime first, and the newest-first
        // comparator gives the reverse order.
        Collections.sort(videos, Utils.comporatorCollection);
        assertEquals(Arrays.asList(old, recent), videos);
        Collections.sort(videos, Utils.comporatorCollectionNewestFirst);
        assertEquals(Arrays.asList(recent, old), videos);
    }

    @Test
    public void rootIsTheAppFolderOnMountedStorageElseTheDataPath() {
        // Getting the root also creates a .nomedia file inside it, and the task data folder sits
        // at tasks/data below it.
        File root = StorageUtils.getRootDirectory(app);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.beldeza"), root);
        assertTrue(new File(root, ".nomedia").exists());
        assertEquals(new File(root, "tasks/data"), StorageUtils.getTaskDataDirectory(app));
        // Available size is the block size 4096 times the 1,000,000 available blocks registered
        // here, 4,096,000,000 bytes; that is again past the int range, hence 4096L.
        ShadowStatFs.registerStats(root, 2_000_000, 1_000_000, 1_000_000);
        assertEquals(4096L * 1_000_000, StorageUtils.getAvailableSize(app));

        // Asking for internal storage, or reporting external storage as unmounted, gives the
        // relative path data/data/com.beldeza instead.
        assertEquals("data/data/com.beldeza", StorageUtils.getRootDirectory(app, false).getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("data/data/com.beldeza", StorageUtils.getRootDirectoryPath(app));
    }

    /** Image has no caller in the app: ids in turn from one counter, 90 square, x kept at 0 or more. */
    @Test
    public void imagesTakeIdsInTurnAndKeepXAtZeroOrMore() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // getCount reports the id the next Image will take, so two new images get next and next +
        // 1 and leave the counter at next + 2.
        int next = Image.getCount();
        Image first = new Image(bitmap, new Point(1, 2)), second = new Image(bitmap, new Point(3, 4));
        assertEquals(Arrays.asList(next, next + 1, next + 2), Arrays.asList(first.getID(), second.getID(), Image.getCount()));
        assertEquals(90, first.getWidth());
        // setX clamps a negative value to 0, while setY keeps -5 as given.
        first.setX(-5);
        first.setY(-5);
        assertEquals(0, first.getX());
        assertEquals(-5, first.getY());
    }

    private File photo(String name, int width, int height) throws Exception {
        return Host.photo(name, width, height, Color.RED);
    }
}
