package com.beldeza.Component;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import com.beldeza.R;

/**
 * Crop frame over a CropImageView, moved by dragging inside and resized by dragging its edges.
 * With a text it is the caption box of the photo editor: the text is drawn centred in the frame,
 * the way ImageEdit burns it into the saved picture.
 */
public class HighlightView {
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int MOVE = 32;

    // Caption size in dp before the density is applied.
    private static final float TEXT_SIZE = 24F;

    private final View mContext; // The View displaying the image.
    private Matrix mMatrix; // Image space to screen space.
    private RectF mCropRect; // The frame in image space.
    private RectF mImageRect; // The bounds of the image in image space.
    private Rect mDrawRect; // The frame in screen space.
    private boolean mMaintainAspectRatio;
    private float mInitialAspectRatio;
    private float mTouchHysteresis;
    private ModifyMode mMode = ModifyMode.None;
    private String mText;
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public enum ModifyMode {
        None, Move, Grow
    }

    public HighlightView(View ctx) {
        mContext = ctx;
    }

    // Initializes the frame. A null text gives a plain crop frame.
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio, String text,
                      float density, Typeface typeface) {
        mMatrix = new Matrix(m);
        mImageRect = new RectF(imageRect);
        mCropRect = cropRect;
        mMaintainAspectRatio = maintainAspectRatio;
        mInitialAspectRatio = mCropRect.width() / mCropRect.height();
        mText = text;
        mTouchHysteresis = mContext.getResources().getDimensionPixelSize(R.dimen.crop_hysteresis);

        mOutlinePaint.setColor(mContext.getResources().getColor(R.color.crop_rectangle_line));
        mOutlinePaint.setStrokeWidth(3F);
        mOutlinePaint.setStyle(Paint.Style.STROKE);

        // ImageEdit starts every caption in cyan.
        mPaint.setColor(Color.CYAN);
        mPaint.setTextSize(TEXT_SIZE * density);
        mPaint.setTypeface(typeface);

        mMode = ModifyMode.None;
        mDrawRect = computeLayout();
    }

    protected void draw(Canvas canvas) {
        canvas.drawRect(mDrawRect, mOutlinePaint);
        if (mText != null) {
            // Centred on the frame as in ImageEdit.saveTextFile: glyph box centre on frame centre.
            Rect bounds = new Rect();
            mPaint.getTextBounds(mText, 0, mText.length(), bounds);
            canvas.drawText(mText, mDrawRect.exactCenterX() - bounds.width() / 2F,
                    mDrawRect.exactCenterY() + bounds.height() / 2F - bounds.bottom, mPaint);
        }
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        mContext.invalidate();
    }

    public void setTypeface(Typeface typeface, boolean underLine, String text) {
        mPaint.setTypeface(typeface);
        mPaint.setUnderlineText(underLine);
        mText = text;
        mContext.invalidate();
    }

    public TextPaint getPaint() {
        return mPaint;
    }

    // Height of the image on screen, the scale of the caption's text size.
    public float getHeight() {
        return mImageRect.height();
    }

    // The frame as fractions (0..1) of the image.
    public RectF getDrawRect() {
        float width = mImageRect.width();
        float height = mImageRect.height();
        return new RectF(mCropRect.left / width, mCropRect.top / height, mCropRect.right / width,
                mCropRect.bottom / height);
    }

    // The frame in image space.
    public RectF getCropRect() {
        return new RectF(mCropRect);
    }

    // Which edges (GROW_* bits), MOVE inside the frame, or GROW_NONE, lie under the screen point.
    public int getHit(float x, float y) {
        Rect r = computeLayout();
        float hysteresis = mTouchHysteresis;
        int retval = GROW_NONE;

        boolean verticalCheck = y >= r.top - hysteresis && y < r.bottom + hysteresis;
        boolean horizCheck = x >= r.left - hysteresis && x < r.right + hysteresis;
        if (verticalCheck && Math.abs(r.left - x) < hysteresis) {
            retval |= GROW_LEFT_EDGE;
        }
        if (verticalCheck && Math.abs(r.right - x) < hysteresis) {
            retval |= GROW_RIGHT_EDGE;
        }
        if (horizCheck && Math.abs(r.top - y) < hysteresis) {
            retval |= GROW_TOP_EDGE;
        }
        if (horizCheck && Math.abs(r.bottom - y) < hysteresis) {
            retval |= GROW_BOTTOM_EDGE;
        }
        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }

    // Handles motion (dx, dy) in screen space on the edges given by getHit.
    void handleMotion(int edge, float dx, float dy) {
        if (edge == GROW_NONE) {
            return;
        }
        Rect r = computeLayout();
        // Convert to image space.
        dx = dx * mCropRect.width() / r.width();
        dy = dy * mCropRect.height() / r.height();
        if (edge == MOVE) {
            moveBy(dx, dy);
            return;
        }
        if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
            dx = 0;
        }
        if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
            dy = 0;
        }
        // Dragging the left or top edge outwards is a negative motion.
        growBy(((edge & GROW_LEFT_EDGE) != 0 ? -1 : 1) * dx, ((edge & GROW_TOP_EDGE) != 0 ? -1 : 1) * dy);
    }

    // Moves the frame by (dx, dy) in image space, keeping it inside the image.
    void moveBy(float dx, float dy) {
        mCropRect.offset(dx, dy);
        mCropRect.offset(Math.max(0F, mImageRect.left - mCropRect.left), Math.max(0F, mImageRect.top - mCropRect.top));
        mCropRect.offset(Math.min(0F, mImageRect.right - mCropRect.right), Math.min(0F, mImageRect.bottom - mCropRect.bottom));
        invalidate();
        mContext.invalidate();
    }

    // Grows the frame by (dx, dy) on each side in image space, at least 25 px and inside the image.
    void growBy(float dx, float dy) {
        if (mMaintainAspectRatio) {
            if (dx != 0) {
                dy = dx / mInitialAspectRatio;
            } else {
                dx = dy * mInitialAspectRatio;
            }
        }
        RectF r = new RectF(mCropRect);
        r.inset(-dx, -dy);
        final float minSize = 25F;
        if (r.width() < minSize) {
            r.inset(-(minSize - r.width()) / 2F, 0F);
        }
        if (r.height() < minSize) {
            r.inset(0F, -(minSize - r.height()) / 2F);
        }
        r.intersect(mImageRect);
        mCropRect.set(r);
        invalidate();
        mContext.invalidate();
    }

    // Recomputes the frame on screen.
    public void invalidate() {
        mDrawRect = computeLayout();
    }

    public ModifyMode getMode() {
        return mMode;
    }

    public void setMode(ModifyMode mode) {
        if (mode != mMode) {
            mMode = mode;
            mContext.invalidate();
        }
    }

    private Rect computeLayout() {
        RectF r = new RectF(mCropRect);
        mMatrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
}
