/*
 * Unit tests of SSCLib's bitmap helpers. resize must return exactly the requested size, and rotate
 * must swap width and height on quarter turns only. filterPhoto must give each of effects 1 to 11
 * a distinct result that differs from its input, and must leave the input unchanged.
 */
package com.beldeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** SSCLib's rules, which the photo editor rests on. */
@RunWith(RobolectricTestRunner.class)
public class SSCLibTest {

    /**
     * Four distinct colours fill a 2x2 bitmap, so no two pixels start alike.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.rgb(100, 150, 200)};

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Rows are stored one after another with a stride equal to the width, so pixel (x,y) sits
        // at index y*width+x.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void resizeKeepsTheAskedSizeAndQuarterTurnsSwapIt() {
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Going from 40x20 to 64x36 changes the aspect ratio, and the result still has the asked
        // size rather than a fitted one.
        Bitmap resized = SSCLib.resize(src, 64, 36);
        assertEquals(64, resized.getWidth());
        assertEquals(36, resized.getHeight());
        for (int degrees : new int[]{90, 270}) {
            // The result must be 20x40 for both 90 and 270 degrees.
            Bitmap turned = SSCLib.rotate(src, degrees);
            assertEquals(20, turned.getWidth());
            assertEquals(40, turned.getHeight());
        }
        Bitmap half = SSCLib.rotate(src, 180);
        assertEquals(40, half.getWidth());
        assertEquals(20, half.getHeight());
    }

    @Test
    public void eachEffectChangesTheColoursItsOwnWayAndLeavesTheSource() {
        Bitmap src = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        src.setPixels(COLOURS, 0, 2, 0, 0, 2, 2);
        // Twelve slots, so effect n is stored at index n.
        int[][] results = new int[12][];
        for (int effect = 1; effect <= 11; effect++) {
            Bitmap out = SSCLib.filterPhoto(src, effect);
            assertEquals(2, out.getWidth());
            assertEquals(2, out.getHeight());
            results[effect] = pixels(out);
            assertFalse("effect " + effect, Arrays.equals(COLOURS, results[effect]));
            // Each result is compared with every earlier one, so the 11 effects must give 11
            // different outputs.
            for (int other = 1; other < effect; other++) {
                assertFalse("effects " + other + " and " + effect, Arrays.equals(results[other], results[effect]));
            }
        }
        // After all eleven calls the source must still hold its original pixels.
        assertArrayEquals(COLOURS, pixels(src));
        // Black and white (6) turns every colour grey.
        for (int c : results[6]) {
            assertEquals(Color.red(c), Color.green(c));
            assertEquals(Color.green(c), Color.blue(c));
        }
    }
}
