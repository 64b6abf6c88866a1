/*
 * Wraps a Bitmap with an x/y position, a size set to 90 by 90 on creation, and an id taken from a
 * static counter shared by every instance.
 */
package com.beldeza.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public class Image {

    /**
     * Counts the Images constructed so far. getCount() returns it, and each new id comes from it.
     */
    private static int count = 0;
    private final Bitmap image;
    private int id = -1;
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    public Image(Bitmap image, Point point) {
        new BitmapFactory.Options().inJustDecodeBounds = true;
        this.image = image;
        // The id is read before the counter is incremented, so the first Image gets 0, the second
        // gets 1, and so on.
        id = count;
        this.x = point.x;
        this.y = point.y;
        width = 90;
        height = 90;
        Image.count++;
    }

    public static int getCount() {
        return count;
    }

    /**
     * Negative x is clamped to 0. y, width and height are stored as given.
     */
    public void setX(int x) {
        this.x = x;
        if (this.x < 0) {
            this.x = 0;
        }
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public Bitmap getBitmap() {
        return image;
    }
}
