/*
 * Robolectric tests, drawn with native graphics, of three custom views: TransitionAnimation
 * cycling its frames, FilterActionProvider's popup list, and a LogoHighLightView rotated inside a
 * CropImageView. Each test gets a plain Activity that setUp builds and tearDown destroys. Colours
 * are compared by sampling the centre pixel of a 96x64 bitmap. One sample is taken from the view,
 * and the other from the drawable drawn directly.
 */
package com.beldeza.Component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentsTest {

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup() drives onCreate, so views inflated during creation
        // resolve their attributes from AppTheme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** While playing, the view redraws on a timer and shows the frames in turn; else the first frame. */
    @Test
    public void transitionAnimationShowsFramesInTurnWhilePlaying() throws Exception {
        int[] frames = {R.drawable.pushup_02, R.drawable.pushdown_02};
        TransitionAnimation view = new TransitionAnimation(activity, R.drawable.dissolve_02, frames, 10);
        // The two frames must differ at the sampled pixel, or the alternation checked below could
        // not be seen.
        assertNotEquals(frame(frames[0]), frame(frames[1]));
        // Before play() the view draws the still image passed first, dissolve_02, not a frame from
        // the array.
        int still = drawn(view);
        assertEquals(frame(R.drawable.dissolve_02), still);

        view.play();
        // The 100 ms sleep before idling the main looper gives the timer time to post its redraws.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).wasInvalidated());
        // Each draw moves on one frame and wraps, so three draws of two frames give 0, 1, 0.
        assertEquals(Arrays.asList(frame(frames[0]), frame(frames[1]), frame(frames[0])),
                Arrays.asList(drawn(view), drawn(view), drawn(view)));

        view.stop();
        // This first sleep and idle drain what was posted before stop took effect. Only then is
        // the flag cleared, so the later check sees just the redraws after stop.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view).clearWasInvalidated();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("stopped", shadowOf(view).wasInvalidated());
        // Once stopped, the view draws the still image again.
        assertEquals(still, drawn(view));
    }

    /** The filter button opens the five filters; a tap reports its index, and the next click opens a new popup. */
    @Test
    public void filterButtonListsFiveFiltersAndReportsTheTappedOne() {
        FilterActionProvider provider = new FilterActionProvider(activity);
        final List<Integer> chosen = new ArrayList<>();
        provider.setOnFilterClickListener(new FilterActionProvider.OnFilterClickListener() {
            @Override
            public void click(int index) {
                chosen.add(index);
            }
        });
        View actionView = provider.onCreateActionView();
        activity.setContentView(actionView);
        View button = actionView.findViewById(R.id.progress_button_cansel);

        // Looping over two indexes proves that a popup closed by a tap does not stop the button
        // from showing another.
        for (int index : new int[]{3, 4}) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After the looper is idled, the latest popup is the one this round's click showed.
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            ListView list = (ListView) popup.getContentView();
            ListAdapter adapter = list.getAdapter();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is built the way the ListView would build it, through the adapter's
                // getView, and its title is read from abs__title.
                titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.abs__title)).getText().toString());
            }
            assertEquals(Arrays.asList("All", "News", "Video", "YouTube", "Facebook"), titles);
            // The position passed is 3 in the first round and 4 in the second, and the listener
            // receives that same number.
            list.performItemClick(null, index, index);
            assertFalse(popup.isShowing());
        }
        assertEquals(Arrays.asList(3, 4), chosen);
    }

    /** Over a photo shown at twice its size, the logo frame's rotate handle taken a quarter turn round the centre turns it a quarter. */
    @Test
    public void logoFrameTurnsWithTheFingerOverAZoomedPhoto() {
        CropImageView crop = new CropImageView(activity);
        LogoHighLightView frame = new LogoHighLightView(crop);
        Matrix zoom = new Matrix();
        zoom.setScale(2, 2);
        frame.setup(zoom, new Rect(0, 0, 200, 100), new RectF(20, 20, 60, 40), false, false);
        crop.setHighlight(frame);
        // On screen the frame is (40,40)-(120,80) about (80,60); its rotate handle is at (121,83).
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 121, 83, 0));
        // From the centre (80,60) the handle lies at offset (41,23). A quarter turn maps it to
        // (-23,41), so the finger ends at (57,101).
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80 - 23, 60 + 41, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 80 - 23, 60 + 41, 0));
        // A quarter turn is 90 degrees, and the delta of 2 allows for rounding.
        assertEquals(90, frame.getAngle(), 2);
    }

    private static int drawn(View view) {
        // Each call is one draw onto a fresh transparent bitmap. In the animation test, one draw
        // moves the frame on.
        Bitmap bitmap = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(48, 32);
    }

    /** The pixel that the frame shows, drawn as onDraw draws it. */
    private int frame(int resId) {
        Bitmap bitmap = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The black fill and the unscaled drawing at the origin match onDraw, so the centre pixel
        // equals what the view shows for that frame.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(BitmapFactory.decodeResource(activity.getResources(), resId), 0, 0, null);
        return bitmap.getPixel(48, 32);
    }
}
