/*
 * Tests ImageCacheManager loading previews into ImageViews. The first request for a photo is
 * served in the background and scaled into a square of the asked size. The result is also written
 * to the app's cache directory under the hash of the photo's path, and later requests are served
 * from that cache at once. The tests also check that a view tagged with another path is left
 * untouched, and that an unreadable file gets the error drawable. tearDown stops the background
 * thread, and await polls Host.settle until a drawable appears.
 */
package com.beldeza.Utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.beldeza.R;
import com.weltedex.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheManagerTest {

    private ActivityController<Activity> controller;
    private Activity activity;
    private ImageCacheManager cache;
    private Uri photo;

    @Before
    public void setUp() throws Exception {
        Host.install();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        cache = new ImageCacheManager(activity.getApplication());
        // The photo is a 300x200 blue PNG, wider than tall, so the bands added to square it can be
        // measured.
        photo = Uri.fromFile(Host.photo("wide.png", 300, 200, Color.BLUE));
    }

    @After
    public void tearDown() {
        cache.stopThread();
        controller.pause().stop().destroy();
    }

    /** The preview is made in the background, shown in the view, then served from the cache. */
    @Test
    public void previewIsMadeInTheBackgroundShownAndThenServedFromTheCache() throws Exception {
        ImageView view = new ImageView(activity);
        // The tag matches the photo's path, which marks the view as still waiting for this photo
        // when the preview arrives.
        view.setTag(photo.getPath());
        cache.getImageFile(photo, view, 90);

        Bitmap shown = ((BitmapDrawable) await(view)).getBitmap();
        assertEquals(90, shown.getWidth());
        assertEquals(90, shown.getHeight());
        // 300x200 becomes 90x60, centred on black from row 15.
        assertTrue(Color.blue(shown.getPixel(45, 5)) < 40);
        assertTrue(Color.blue(shown.getPixel(45, 45)) > 200);
        // The cache file is named by String.hashCode of the path in decimal, so a negative hash
        // gives a name starting with a minus sign.
        assertTrue(new File(activity.getCacheDir(), String.valueOf(photo.getPath().hashCode())).exists());

        ImageView again = new ImageView(activity);
        // This view has no tag, and its drawable is checked without waiting.
        cache.getImageFile(photo, again, 90);
        assertNotNull("a cached preview is shown at once", again.getDrawable());
    }

    /** A view now tagged for another photo keeps its image; a file that is no image shows the error mark. */
    @Test
    public void reusedViewIsLeftAloneAndUnreadableFileShowsTheErrorMark() throws Exception {
        ImageView reused = new ImageView(activity);
        reused.setTag("/another/photo.jpg");
        cache.getImageFile(photo, reused, 90);
        File text = new File(Environment.getExternalStorageDirectory(), "note.jpg");
        // An empty file with an image name cannot be decoded.
        new FileOutputStream(text).close();
        ImageView broken = new ImageView(activity);
        cache.getImageFile(Uri.fromFile(text), broken, 90);

        assertEquals(R.drawable.error, shadowOf(await(broken)).getCreatedFromResId());
        File preview = new File(activity.getCacheDir(), String.valueOf(photo.getPath().hashCode()));
        // The reused view's preview is still made and saved. The loop waits, for up to 40 rounds,
        // until the file has content.
        for (int i = 0; i < 40 && preview.length() == 0; i++) {
            Host.settle();
        }
        // One more settle lets any pending update to the reused view run before the check that it
        // stayed empty.
        Host.settle();
        assertTrue(preview.length() > 0);
        assertNull(reused.getDrawable());
    }

    private static Drawable await(ImageView view) throws InterruptedException {
        // At most 40 rounds, so a preview that never arrives ends in null and a failed assertion
        // rather than a hang.
        for (int i = 0; i < 40 && view.getDrawable() == null; i++) {
            Host.settle();
        }
        return view.getDrawable();
    }
}
