/*
 * Launches the app through its package's launch intent, then shows each of the eight pages in turn
 * without animation. For each page it lays the decor view out again, prints the text of the page's
 * visible TextViews, and draws the window into a PNG under target/screens. The size and density
 * qualifiers fix the screen at 360 by 640 dp at xhdpi, and native graphics mode makes the drawing
 * produce real pixels.
 */
package com.weltedex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltedex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in its host and shows the eight pages in turn, printing what each
 * shows and saving a screenshot of each to target/screens/. The test suite does not run it:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.beldeza");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int page = 0; page < 8; page++) {
            // With smoothScroll false, the page is current at once and does not wait for a scroll
            // animation.
            activity.mViewPager.setCurrentItem(page, false);
            Host.settle();
            View root = activity.getWindow().getDecorView();
            // Measuring and laying out at the current size gives the newly shown page its final
            // positions before it is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            StringBuilder shown = new StringBuilder();
            // Only the current page's view is printed, not the whole window.
            print(Host.page(activity, page).getView(), shown);
            System.out.println("Page " + page + ":" + shown);
            // The bitmap matches the decor view's size, so one PNG holds the whole window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(new File(screens, "page" + page + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first walk: a null or non-VISIBLE view is skipped together with all its children, and
     * each visible TextView with text adds " [text]" in layout order.
     */
    private static void print(View view, StringBuilder shown) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
