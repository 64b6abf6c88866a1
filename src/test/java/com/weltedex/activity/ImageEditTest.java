/*
 * Robolectric tests of ImageEdit on a 640 by 360 dp landscape screen. open() lays the content out
 * right after create, then resumes the activity and settles at most 40 times until the image view
 * holds a BitmapDrawable, and finally lays out the whole window. Helpers read the shown bitmap and
 * the private action mode, and closeAndAnswer ends the mode and answers the dialog that follows.
 * The tests cover an edit begun from the timeline whose copy replaces the photo, dragging the
 * caption frame, a cancelled effect that returns the original path with no copy written, and a
 * copy directory that cannot be written.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.view.ActionMode;
import com.beldeza.AmemApp;
import com.beldeza.Component.HighlightView;
import com.beldeza.R;
import com.beldeza.Utils.StorageUtils;
import com.weltedex.Host;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The photo editor, opened from the timeline's edit button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ImageEditTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        // imagesFiles is static, so it is emptied to leave the timeline with only the photo a test
        // adds.
        AmemApp.imagesFiles.clear();
    }

    /**
     * The name carries the width, so photos of different sizes get their own files. The red fill
     * lets the grey check compare channels.
     */
    private static File photo(int width, int height) throws Exception {
        return Host.photo("red" + width + ".png", width, height, Color.RED);
    }

    /**
     * Measures the root exactly at screen size and lays it out from the origin, giving the views
     * real sizes without a window pass.
     */
    private static void layout(View root) {
        DisplayMetrics screen = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
    }

    /**
     * Fails with a cast error if the image view holds anything but a BitmapDrawable.
     */
    private static Bitmap shown(ImageEdit edit) {
        return ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    private static ActionMode mode(ImageEdit edit) {
        // mActionMode is private, so it is read by reflection.
        return ReflectionHelpers.getField(edit, "mActionMode");
    }

    private static void closeAndAnswer(ImageEdit edit, int button) throws Exception {
        // Ending the action mode brings up a dialog, and the given button answers it.
        mode(edit).finish();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.settle();
    }

    /** Lays the editor out before its photo arrives: the photo's frame takes its size from the view. */
    private static ActivityController<ImageEdit> open(Intent intent) throws Exception {
        ActivityController<ImageEdit> editor = Robolectric.buildActivity(ImageEdit.class, intent).create();
        layout(editor.get().findViewById(android.R.id.content));
        editor.start().postCreate(null).resume().visible();
        // The 40-pass bound ends the wait for a photo that never loads, and the size check below
        // then fails.
        for (int i = 0; i < 40 && !(((ImageView) editor.get().findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable); i++) {
            Host.settle();
        }
        // A second layout covers the window once the photo is in.
        layout(editor.get().getWindow().getDecorView());
        return editor;
    }

    private static ActivityController<ImageEdit> open(File photo) throws Exception {
        // The editor reads the photo from the path extra and its timeline position from pos.
        return open(new Intent().putExtra("path", photo.getPath()).putExtra("pos", 0));
    }

    @Test
    public void editedCopyReplacesThePhotoInTheTimeline() throws Exception {
        File photo = photo(200, 100);
        AmemApp.imagesFiles.add(photo);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        activity.mViewPager.setCurrentItem(1, false);
        Host.settle();
        HListView timeline = (HListView) activity.findViewById(R.id.hListView);
        // The first click selects the row and the second presses the edit button inside it. The
        // request is only peeked, so it can be passed back with the result below.
        timeline.getChildAt(0).performClick();
        timeline.getChildAt(0).findViewById(R.id.imageButton).performClick();
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ActivityController<ImageEdit> editor = open(request);
        ImageEdit edit = editor.get();
        // The 200 pixel wide file is shown 1280 wide.
        assertEquals(1280, shown(edit).getWidth());

        // Black and white turns the red photo grey.
        shadowOf(edit).clickMenuItem(1100);
        ((ListView) edit.findViewById(R.id.scrollViewEdit)).performItemClick(null, 6, 6);
        closeAndAnswer(edit, AlertDialog.BUTTON_POSITIVE);
        // A grey pixel has equal channels. The red source has red 255 and blue 0, so equal red and
        // blue shows the effect was applied and kept.
        int pixel = shown(edit).getPixel(5, 5);
        assertEquals(Color.red(pixel), Color.blue(pixel));

        // After item 1102 the shown bitmap is 640 wide and 1280 tall, and it is still 1280 tall
        // after item 1101 twice.
        shadowOf(edit).clickMenuItem(1102);
        assertEquals(640, shown(edit).getWidth());
        assertEquals(1280, shown(edit).getHeight());
        shadowOf(edit).clickMenuItem(1101);
        shadowOf(edit).clickMenuItem(1101);
        assertEquals(1280, shown(edit).getHeight());

        // The caption: text, a font of assets/fonts, underline and a colour picked in ColorPickDialog.
        shadowOf(edit).clickMenuItem(1103);
        // Action 1001 of the caption's mode opens the caption dialog.
        mode(edit).getMenu().performIdentifierAction(1001, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Hello");
        Spinner fonts = (Spinner) dialog.findViewById(R.id.spinner);
        // Six fonts are offered; index 5 is the last.
        assertEquals(6, fonts.getCount());
        fonts.setSelection(5);
        dialog.findViewById(R.id.im_edit_underline).performClick();
        dialog.findViewById(R.id.im_edit_color).performClick();
        // The picker is the first child of the newest dialog's content. The first view of its
        // third child is clicked to pick, and its last child to confirm, after which the caption
        // paint is expected to be red.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) picker.getChildAt(2)).getChildAt(0).performClick();
        picker.getChildAt(picker.getChildCount() - 1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The caption frame is private, so it is read by reflection.
        HighlightView caption = ReflectionHelpers.getField(edit, "mHighlightView");
        assertEquals(Color.RED, caption.getPaint().getColor());
        assertTrue(caption.getPaint().isUnderlineText());
        assertNotEquals(caption.getPaint().getTypeface(), android.graphics.Typeface.DEFAULT);
        closeAndAnswer(edit, AlertDialog.BUTTON_POSITIVE);
        // Once the caption is kept, the shown bitmap is 720 tall.
        assertEquals(720, shown(edit).getHeight());

        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // Passing the editor's result back through the peeked request makes the main activity put
        // a new file at index 0 of imagesFiles.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        File copy = AmemApp.imagesFiles.get(0);
        assertNotEquals(photo, copy);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the bounds are decoded, so the saved size is read without loading the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(copy.getPath(), size);
        assertEquals(1280, size.outWidth);
        assertEquals(720, size.outHeight);
        editor.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void captionFrameMovesAndGrowsByTouchInsideTheImage() throws Exception {
        ActivityController<ImageEdit> editor = open(photo(200, 100));
        ImageEdit edit = editor.get();
        shadowOf(edit).clickMenuItem(1103);
        layout(edit.getWindow().getDecorView());
        View crop = edit.findViewById(R.id.crop_edit);
        HighlightView caption = ReflectionHelpers.getField(edit, "mHighlightView");
        // Pixel size of the crop view. The frame's draw rectangle is checked in fractions of it,
        // for example 0.2 of the width.
        float w = crop.getWidth(), h = crop.getHeight();
        // Dragging the left edge outwards grows the frame on both sides.
        Host.drag(crop, 0.3f * w, h / 2, 0.2f * w, h / 2);
        assertEquals(new RectF(0.2f, 0.3f, 0.8f, 0.7f).toString(), round(caption.getDrawRect()));
        // Dragging the middle moves it, and not past the image's edge.
        Host.drag(crop, w / 2, h / 2, w * 1.5f, h / 2 + 1);
        assertEquals(new RectF(0.4f, 0.3f, 1f, 0.7f).toString(), round(caption.getDrawRect()));
        editor.pause().stop().destroy();
    }

    /**
     * Rounds each edge to two decimals, so float noise cannot break the string comparison.
     */
    private static String round(RectF r) {
        return new RectF(Math.round(r.left * 100) / 100f, Math.round(r.top * 100) / 100f,
                Math.round(r.right * 100) / 100f, Math.round(r.bottom * 100) / 100f).toString();
    }


    @Test
    public void aFittingPhotoLeftAsItWasOrWithACancelledEffectComesBackUnchanged() throws Exception {
        // A 1280 by 720 photo already fits the editor's size.
        File photo = photo(1280, 720);
        ActivityController<ImageEdit> editor = open(photo);
        ImageEdit edit = editor.get();
        Bitmap loaded = shown(edit);
        shadowOf(edit).clickMenuItem(1100);
        ((ListView) edit.findViewById(R.id.scrollViewEdit)).performItemClick(null, 3, 3);
        assertNotEquals(loaded, shown(edit));
        closeAndAnswer(edit, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(loaded, shown(edit));
        edit.onBackPressed();
        // With nothing kept, the result carries the original path and the images directory holds
        // no file, or does not exist.
        assertEquals(photo.getPath(), shadowOf(edit).getResultIntent().getStringExtra("path"));
        File[] copies = StorageUtils.getImagesDirectory(edit).listFiles();
        assertTrue(copies == null || copies.length == 0);
        editor.pause().stop().destroy();
    }

    /** A copy that cannot be written keeps the editor open, with the changes, and says so. */
    @Test
    public void anUnwritableCopyKeepsTheEditorOpen() throws Exception {
        ActivityController<ImageEdit> editor = open(photo(1280, 720));
        ImageEdit edit = editor.get();
        shadowOf(edit).clickMenuItem(1101);
        // An empty file is written where the images directory belongs, so the copy has nowhere to
        // go.
        File images = StorageUtils.getImagesDirectory(edit);
        images.delete();
        images.getParentFile().mkdirs();
        Files.write(images.toPath(), new byte[0]);
        edit.onBackPressed();
        // The editor stays open with its changes and shows the image_not_saved toast.
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        editor.pause().stop().destroy();
    }
}
