/*
 * Robolectric tests of LogoActivity, the editor that places a logo over a photo. open() starts the
 * editor the way the Logo page does: LogoActivity.newInstance is called from a plain activity with
 * a 100 by 50 drawable and position 1, and the started intent is used to build and set up
 * LogoActivity. Then settling, measuring and laying out the window run twice. The frame and action
 * mode are private and are read by reflection. Placement is kept as strings in the "logo"
 * preferences. The tests cover dragging, turning and fading with the values saved on finish, a
 * placement restored after a new start and reset by action 120, action 121 that saves nothing, and
 * a logo already in the memory cache.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actionbarsherlock.view.ActionMode;
import com.beldeza.AmemApp;
import com.beldeza.Component.LogoHighLightView;
import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.weltedex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;


/** The logo editor over a photo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class LogoActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // A 64 by 36 photo for the logo to sit on.
        AmemApp.imagesFiles.add(Host.photo("photo.png", 64, 36, Color.BLUE));
    }

    /** Opens the editor as the Logo page does, with a 2:1 logo, and gives it a layout pass. */
    private ActivityController<LogoActivity> open() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).create().get();
        // newInstance only starts the editor from page; the intent is taken back from page's
        // started activities on the next line.
        LogoActivity.newInstance(page, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)), 1);
        ActivityController<LogoActivity> controller = Robolectric.buildActivity(LogoActivity.class,
                shadowOf(page).getNextStartedActivity()).setup();
        // The settle and full-screen layout run twice before the crop view's size is used.
        for (int pass = 0; pass < 2; pass++) {
            Host.settle();
            DisplayMetrics screen = app.getResources().getDisplayMetrics();
            View root = controller.get().getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }
        return controller;
    }

    private static LogoHighLightView frame(LogoActivity activity) {
        return ReflectionHelpers.getField(activity, "mHighlightView");
    }

    private static ActionMode mode(LogoActivity activity) {
        return ReflectionHelpers.getField(activity, "mActionMode");
    }


    private SharedPreferences placement() {
        return app.getSharedPreferences("logo", Context.MODE_PRIVATE);
    }

    @Test
    public void movesResizesTurnsAndFadesTheLogoAndKeepsThePlacement() throws Exception {
        ActivityController<LogoActivity> controller = open();
        LogoActivity activity = controller.get();
        View crop = activity.findViewById(R.id.crop_edit);
        float w = crop.getWidth(), h = crop.getHeight();
        LogoHighLightView frame = frame(activity);
        // The crop rectangle is in fractions of the crop view.
        RectF r = frame.getCropRect();
        // The new frame: top left, 30% of the height, as wide as the logo's 2:1 shape.
        assertEquals(0.3f, r.height(), 0.01f);
        // A frame 0.3h tall with a 2:1 logo is 0.6h pixels wide, which is 0.6h/w of the view's
        // width.
        assertEquals(0.6f * h / w, r.width(), 0.01f);

        // The frame starts at 0,0, so moving its centre by a tenth of each side puts its left and
        // top at 0.1.
        Host.drag(crop, r.centerX() * w, r.centerY() * h, r.centerX() * w + w / 10, r.centerY() * h + h / 10);
        r = frame.getCropRect();
        assertEquals(0.1f, r.left, 0.01f);
        assertEquals(0.1f, r.top, 0.01f);
        float width = r.width();

        // The width handle on the left edge, dragged outwards, widens the frame on both sides.
        Host.drag(crop, r.left * w + 1, r.centerY() * h, r.left * w - w / 20, r.centerY() * h);
        r = frame.getCropRect();
        assertEquals(width + 0.1f, r.width(), 0.01f);

        // The rotate handle at the bottom right corner turns the frame.
        Host.drag(crop, r.right * w + 1, r.bottom * h + 3, r.right * w - w / 20, r.bottom * h + h / 5);
        assertTrue(frame.getAngle() > 10);

        // The top of the opacity bar is fully opaque.
        SeekBar opacity = (SeekBar) activity.findViewById(R.id.seekBarOpacity);
        // A touch near the bar's start at x 5 sets progress 255, and on finish logoO is saved as
        // "0".
        opacity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 0, 0));
        assertEquals(255, opacity.getProgress());

        // Finishing the mode saves the placement and ends the activity. Values are stored as
        // percentages with String.valueOf, so a left edge of 0.1 is kept as about ten.
        mode(activity).finish();
        assertTrue(activity.isFinishing());
        SharedPreferences saved = placement();
        assertEquals(String.valueOf(r.left * 100), saved.getString("logoX", ""));
        assertEquals(String.valueOf(r.width() * 100), saved.getString("logoSW", ""));
        assertEquals(String.valueOf(frame.getAngle()), saved.getString("logoA", ""));
        assertEquals("0", saved.getString("logoO", ""));
        controller.pause().stop().destroy();
    }

    @Test
    public void keptPlacementComesBackAfterANewStartAndResetRestoresTheDefault() throws Exception {
        // logoX "10" becomes a left edge of 0.1, logoSH "25" a height of 0.25, logoO "40" an
        // opacity of 40, which the bar shows as 153.
        placement().edit().putString("logoX", "10").putString("logoY", "20").putString("logoSW", "30")
                .putString("logoSH", "25").putString("logoO", "40").putString("logoA", "45.0").commit();
        ((AmemApp) app).onCreate();
        ActivityController<LogoActivity> controller = open();
        LogoActivity activity = controller.get();
        LogoHighLightView frame = frame(activity);
        RectF r = frame.getCropRect();
        assertEquals(0.1f, r.left, 0.001f);
        assertEquals(0.2f, r.top, 0.001f);
        assertEquals(0.3f, r.width(), 0.001f);
        assertEquals(0.25f, r.height(), 0.001f);
        assertEquals(45, frame.getAngle(), 0.001);
        assertEquals(40, frame.getOpacity());
        assertEquals(153, ((SeekBar) activity.findViewById(R.id.seekBarOpacity)).getProgress());

        // Action 120 puts the frame back at the top left, 0.3 tall, unturned, with opacity 30 and
        // the bar at 180. Finishing then saves "0.0", "0.0" and "30".
        mode(activity).getMenu().performIdentifierAction(120, 0);
        r = frame.getCropRect();
        assertEquals(0f, r.left, 0.001f);
        assertEquals(0f, r.top, 0.001f);
        assertEquals(0.3f, r.height(), 0.001f);
        assertEquals(0, frame.getAngle(), 0.001);
        assertEquals(30, frame.getOpacity());
        assertEquals(180, ((SeekBar) activity.findViewById(R.id.seekBarOpacity)).getProgress());
        mode(activity).finish();
        assertEquals("0.0", placement().getString("logoX", ""));
        assertEquals("0.0", placement().getString("logoA", ""));
        assertEquals("30", placement().getString("logoO", ""));
        controller.pause().stop().destroy();
    }

    /** Close leaves without keeping the placement; the photo's view lets go of its recycled bitmap. */
    @Test
    public void closeKeepsNoPlacementAndThePhotoViewDropsTheRecycledBitmap() throws Exception {
        ActivityController<LogoActivity> controller = open();
        LogoActivity activity = controller.get();
        ImageView photo = (ImageView) activity.findViewById(R.id.imageView);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // Action 121 ends the editor without saving, so logoX is still absent after destroy, and
        // the image view holds no recycled bitmap.
        mode(activity).getMenu().performIdentifierAction(121, 0);
        assertTrue(activity.isFinishing());
        Drawable shown = photo.getDrawable();
        assertFalse(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().isRecycled());
        controller.pause().stop().destroy();
        assertEquals("", placement().getString("logoX", ""));
    }

    /** A logo that arrives before the frame exists, here from the memory cache, is set when the frame is made. */
    @Test
    public void aLogoLoadedBeforeTheFrameIsSetOnIt() throws Exception {
        // The loader's maximum image size is read by reflection to build the same memory cache key
        // as the load of the logo at index 1 from assets/axilogos.
        ImageSize size = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ImageLoader.getInstance(), "configuration"), "getMaxImageSize");
        String key = MemoryCacheUtils.generateKey("assets://axilogos/" + AmemApp.logos.get(1), size);
        Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // The bitmap goes into the cache before open and is taken out after it, so only a hit
        // during open could place it. assertSame checks that exact object.
        ImageLoader.getInstance().getMemoryCache().put(key, logo);
        ActivityController<LogoActivity> controller = open();
        ImageLoader.getInstance().getMemoryCache().remove(key);
        assertSame(logo, ((BitmapDrawable) ReflectionHelpers.getField(frame(controller.get()), "mLogo")).getBitmap());
        controller.pause().stop().destroy();
    }
}
