package com.beldeza.Component;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;

/**
 * Crop frame with a logo drawn inside it, two resize handles and a rotate handle, all drawn
 * rotated by mAngle about the frame centre.
 */
public class LogoHighLightView extends HighlightView {
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_NONE = 1;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int MOVE = 32;
    private final View mContext; // The View displaying the image.

    public LogoHighLightView(CropImageView ctx) {
        super(ctx);
        mContext = ctx;
    }

    @Override
    protected void draw(Canvas canvas) {
        canvas.save();

        mOutlinePath.reset();
        mOutlinePath.addRect(mDrawRect.left, mDrawRect.top, mDrawRect.right, mDrawRect.bottom, Path.Direction.CW);

        // Everything drawn after this shares the rotation, so getHit must rotate the handle points
        // before comparing them with touches.
        canvas.rotate((float)mAngle, xMiddle, yMiddle);
        canvas.drawPath(mOutlinePath, mOutlinePaint);

        // Alpha is reapplied on every draw, so a replaced logo drawable picks up the current
        // opacity.
        mLogo.setBounds(mDrawRect.left, mDrawRect.top, mDrawRect.right, mDrawRect.bottom);
        mLogo.setAlpha(opacity);
        Logger.i("alfa: 1 " + "");
        mLogo.draw(canvas);

        mResizeDrawableWidth.setBounds(mWidthButton.x - widthButton, mWidthButton.y - heightButton, mWidthButton.x + widthButton, mWidthButton.y + heightButton);
        mResizeDrawableWidth.draw(canvas);

        mResizeDrawableHeight.setBounds(mHeightButton.x - widthButton, mHeightButton.y - heightButton, mHeightButton.x + widthButton, mHeightButton.y + heightButton);
        mResizeDrawableHeight.draw(canvas);

        mResizeDrawableHeight.setBounds(mRotateButton.x - widthButton, mRotateButton.y - heightButton, mRotateButton.x + widthButton, mRotateButton.y + heightButton);
        mResizeDrawableHeight.draw(canvas);

        canvas.restore();
    }

    // Get the rectangle in the bitmap's coordinate space.
    @Override
    public RectF getCropRect() {
        float width = mImageRect.width();
        float height = mImageRect.height();
        // Maps image space to screen space, then rounds each edge to whole pixels.
        return new RectF(mCropRect.left / width, mCropRect.top / height, mCropRect.right / width, mCropRect.bottom
                / height);
    }

    // Rotates the point around the frame center by the current angle.
    private Point rotatePoint(Point p) {
        Point r = new Point();
        double angle = mAngle * Math.PI / 180;
        // Standard 2D rotation about (xMiddle, yMiddle). With screen y pointing down, a positive
        // angle turns clockwise, matching Canvas.rotate. The result is truncated to ints.
        r.set((int) ((p.x - xMiddle) * Math.cos(angle) - (p.y - yMiddle) * Math.sin(angle)) + xMiddle, (int) ((p.x - xMiddle) * Math.sin(angle) + (p.y - yMiddle) * Math.cos(angle)) + yMiddle);
        return r;
    }

    @Override
    public int getHit(float x, float y) {
        Rect r = computeLayout();

        boolean hysW = false;
        boolean hysH = false;
        int retval = HighlightView.GROW_NONE;

        //      can we resize ?
        float hysteresis = mTouchHystersis;

        //      is on horizontal axis ?
        Point handle = rotatePoint(mWidthButton);

        // Hit ranges are half-open, from centre minus hysteresis up to but not including centre
        // plus hysteresis.
        if (y >= handle.y - hysteresis && y < (handle.y) + hysteresis) {
            hysW = true;
        }
        if ((Math.abs((handle.x) - x) < hysteresis) && hysW) {
            // The GROW_NONE bit stays set, so a width hit gives 3, not 2.
            retval |= HighlightView.GROW_LEFT_EDGE;
        }

        // is on vertical axis ?
        handle = rotatePoint(mHeightButton);

        if (x >= handle.x - hysteresis && x < (handle.x) + hysteresis) {
            hysH = true;
        }
        if (Math.abs((handle.y) - y) < hysteresis && hysH) {
            retval |= HighlightView.GROW_TOP_EDGE;
        }

        // can we rotate ?
        handle = rotatePoint(mRotateButton);

        boolean touchR = false;
        boolean touchH = false;
        if (y >= handle.y - hysteresis && y < (handle.y) + hysteresis) {
            touchR = true;
        }
        if (x >= handle.x - hysteresis && x < (handle.x) + hysteresis) {
            touchH = true;
        }
        Logger.i("touch2: " + touchR + " " + touchH + "");

        if (touchR && touchH) {
            Logger.i("touch2: rotate");
            // A rotate hit replaces any resize bits, and 64 marks rotation for handleMotion.
            retval = MOVE * 2;
        }

        // Check if we're trying to move the region: the touch is turned back by the frame's angle
        // about its centre, so it is compared with the frame as drawn
        double back = -mAngle * Math.PI / 180;
        int unturnedX = (int) (xMiddle + (x - xMiddle) * Math.cos(back) - (y - yMiddle) * Math.sin(back));
        int unturnedY = (int) (yMiddle + (x - xMiddle) * Math.sin(back) + (y - yMiddle) * Math.cos(back));
        if (retval == GROW_NONE && r.contains(unturnedX, unturnedY)) {
            retval = MOVE;
        }
        return retval;
    }

    // Handles motion (dx, dy) in screen space.
    // The "edge" parameter specifies which edges the user is dragging.
    @Override
    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();

        if (edge == MOVE * 2) {
            // rotateBy() turns the handle's screen point, so the deltas stay in screen space
            rotateBy(dx, dy);
        } else {
            // Only an exact GROW_NONE returns here; a hit that also set handle bits (3, 9 or 11)
            // falls through to resizing.
            if (edge == GROW_NONE) {
                return;
            }
            if (edge == MOVE) {
                // Convert to image space before sending to moveBy()
                float scaleX = mCropRect.width() / r.width();
                float scaleY = mCropRect.height() / r.height();

                moveBy(dx * scaleX, dy * scaleY);
            } else {
                // Normalizes the stored angle into 0 to 360 in place.
                mAngle = getAngle();

                // Near a quarter-turn the frame's width axis lies along the screen's y axis, so
                // the deltas are swapped.
                if ((mAngle >= 45 && mAngle <= 135) || (mAngle >= 225 && mAngle <= 315)) {
                    //крест
                    float d = dx;
                    dx = dy;
                    dy = d;

                }


                // Masking comes after the swap, so it applies to the frame's own axes.
                if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0) {
                    dx = 0;
                }
                if ((edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0) {
                    dy = 0;
                }

                float xDelta;
                float yDelta;

                float kAngle = (float) (mAngle * Math.PI / 180);

                // Each range divides by whichever of sin or cos has magnitude at least about
                // 0.707, so the divisor is never near zero. At 0 degrees cos is 1 and the delta is
                // unchanged; at 180 degrees it flips sign.
                if ((mAngle >= 45 && mAngle <= 135)) {
                    xDelta = (float) (dx * mCropRect.width() / r.width() / Math.sin(kAngle));
                    yDelta = (float) (dy * mCropRect.height() / r.height() / Math.sin(kAngle) * (-1));
                } else if ((mAngle > 135 && mAngle <= 225)) {
                    xDelta = (float) (dx * mCropRect.width() / r.width() / Math.cos(kAngle));
                    yDelta = (float) (dy * mCropRect.height() / r.height() / Math.cos(kAngle));
                } else if ((mAngle > 225 && mAngle <= 315)) {
                    xDelta = (float) (dx * mCropRect.width() / r.width() / Math.sin(kAngle));
                    yDelta = (float) (dy * mCropRect.height() / r.height() / Math.sin(kAngle) * (-1));
                } else {
                    xDelta = (float) (dx * mCropRect.width() / r.width() / Math.cos(kAngle));
                    yDelta = (float) (dy * mCropRect.height() / r.height() / Math.cos(kAngle));
                }
                Logger.i("move: " + mAngle + " " + dx + " " + dy + " " + xDelta + " " + yDelta);

                // The handles sit on the left and top edges, so dragging toward negative values
                // must grow the frame.
                growBy(((edge & GROW_LEFT_EDGE) != 0 ? -1 : 1) * xDelta, ((edge & GROW_TOP_EDGE) != 0 ? -1 : 1) * yDelta);
            }
        }
    }

    // Moves the cropping rectangle by (dx, dy) in image space.
    @Override
    void moveBy(float dx, float dy) {
        Rect invalRect = new Rect(mDrawRect);

        mCropRect.offset(dx, dy);

        // Put the cropping rectangle inside image rectangle
        mCropRect.offset(Math.max(0F, mImageRect.left - mCropRect.left), Math.max(0F, mImageRect.top - mCropRect.top));
        mCropRect.offset(Math.min(0F, mImageRect.right - mCropRect.right), Math.min(0F, mImageRect.bottom - mCropRect.bottom));

        mDrawRect = computeLayout();
        invalRect.union(mDrawRect);
        invalRect.inset(-23, -23);

        int xLeft = mDrawRect.left + 1;
        int xRight = mDrawRect.right + 1;
        int yTop = mDrawRect.top + 4;
        int yBottom = mDrawRect.bottom + 3;

        // Handle points and the rotation centre are recomputed here, in growBy and in init. draw
        // and getHit read them, so all three must stay in step.
        xMiddle = mDrawRect.left + (mDrawRect.right - mDrawRect.left) / 2;
        yMiddle = mDrawRect.top + (mDrawRect.bottom - mDrawRect.top) / 2;

        mWidthButton.set(xLeft, yMiddle);
        mHeightButton.set(xMiddle, yTop);
        mRotateButton.set(xRight, yBottom);

        mContext.invalidate();
    }

    // Recomputes the on-screen rectangle.
    @Override
    public void invalidate() {
        // Handle points and the rotation centre are not updated here, and no redraw is requested.
        mDrawRect = computeLayout();
    }

    @Override
    public HighlightView.ModifyMode getMode() {
        return mMode;
    }

    @Override
    public void setMode(HighlightView.ModifyMode mode) {
        // A redraw is requested only when the mode actually changes.
        if (mode != mMode) {
            mMode = mode;
            mContext.invalidate();
        }
    }

    // What part of the image is selected in original pixels
    private RectF mCropRect;

    // Gets the part of the image selected in screen pixels.
    private Rect mDrawRect;

    // The bounds of the picture being cropped.
    private RectF mImageRect;
    private HighlightView.ModifyMode mMode = HighlightView.ModifyMode.None;

    private float mTouchHystersis;

    private Drawable mResizeDrawableWidth;
    private Drawable mResizeDrawableHeight;

    // Project the cropped rect portion into the given
    // canvas coordinates.

    private Rect computeLayout() {
        RectF r = new RectF(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
        mMatrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    // Initializes the cropping rect.
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio, boolean showLogo) {
        mMatrix = new Matrix(m);
        mLogo = AmemApp.lofoBM;

        mCropRect = cropRect;
        mImageRect = new RectF(imageRect);

        if (showLogo) {
            // Logo height is 30% of the image height, and the width follows the drawable's own
            // ratio. For example, an image 1000x800 with a 200x100 logo gives height 240, width
            // 480 and right = 480.
            float logoHeight = mImageRect.height() * 0.3f;

            float logoScale = logoHeight / mLogo.getIntrinsicHeight();
            float logoWidth = logoScale * mLogo.getIntrinsicWidth();
            float r = logoWidth / mImageRect.width();

            // This writes the caller's rect directly. The frame is logoWidth wide only when its left
            // edge is 0.
            mCropRect.right = mImageRect.width() * r;
        }

        mMaintainAspectRatio = maintainAspectRatio;
        // The aspect ratio is taken after the logo adjustment, so it follows the logo's
        // proportions.
        mInitialAspectRatio = mCropRect.width() / mCropRect.height();
        mDrawRect = computeLayout();

        mOutlinePaint.setColor(mContext.getResources().getColor(R.color.crop_rectangle_line));
        mOutlinePaint.setStrokeWidth(3F);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);

        mMode = HighlightView.ModifyMode.None;

        // Must run after computeLayout, because init positions the handles from mDrawRect.
        init();
    }

    enum ModifyMode {
        None, Move, Grow
    }

    private int xMiddle, yMiddle, widthButton, heightButton;
    private Point mWidthButton, mHeightButton, mRotateButton, mWidthButton1, mHeightButton1, mRotateButton1;

    private void init() {
        Resources resources = mContext.getResources();
        mResizeDrawableWidth = resources.getDrawable(R.drawable.crop_handle_x);
        mResizeDrawableHeight = resources.getDrawable(R.drawable.crop_handle_y);

        mTouchHystersis = resources.getDimensionPixelSize(R.dimen.crop_hysteresis);

        // Half sizes are used as half-extents for all three handles, including the rotate one.
        widthButton = mResizeDrawableWidth.getIntrinsicWidth() / 2;
        heightButton = mResizeDrawableHeight.getIntrinsicHeight() / 2;

        Logger.i("logo: " + widthButton + " " + heightButton);

        int xLeft = mDrawRect.left + 1;
        int xRight = mDrawRect.right + 1;
        int yTop = mDrawRect.top + 4;
        int yBottom = mDrawRect.bottom + 3;

        xMiddle = mDrawRect.left + (mDrawRect.right - mDrawRect.left) / 2;
        yMiddle = mDrawRect.top + (mDrawRect.bottom - mDrawRect.top) / 2;

        mWidthButton = new Point();
        mHeightButton = new Point();
        mRotateButton = new Point();

        mWidthButton1 = new Point();
        mHeightButton1 = new Point();
        mRotateButton1 = new Point();

        mWidthButton.set(xLeft, yMiddle);
        mHeightButton.set(xMiddle, yTop);
        mRotateButton.set(xRight, yBottom);

        // These now refer to the same Point objects, so later set calls change both names.
        mWidthButton1 = mWidthButton;
        mHeightButton1 = mHeightButton;
        mRotateButton1 = mRotateButton;


    }

    // Grows the cropping rectangle by (dx, dy) in image space.
    @Override
    void growBy(float dx, float dy) {
        if (mMaintainAspectRatio) {
            // With the aspect ratio locked, the nonzero delta drives the other one.
            if (dx != 0) {
                dy = dx / mInitialAspectRatio;
            } else if (dy != 0) {
                dx = dy * mInitialAspectRatio;
            }
        }

        // Don't let the cropping rectangle grow too fast.
        // Grow at most half of the difference between the image rectangle and
        // the cropping rectangle.
        RectF r = new RectF(mCropRect);
        // Inset grows both sides, so width rises by 2*dx. Image width 1000, crop 900 and dx 80
        // would give 1060, so dx is cut to 50.
        if (dx > 0F && r.width() + 2 * dx > mImageRect.width()) {
            dx = (mImageRect.width() - r.width()) / 2F;
            if (mMaintainAspectRatio) {
                dy = dx / mInitialAspectRatio;
            }
        }
        if (dy > 0F && r.height() + 2 * dy > mImageRect.height()) {
            dy = (mImageRect.height() - r.height()) / 2F;
            if (mMaintainAspectRatio) {
                dx = dy * mInitialAspectRatio;
            }
        }

        r.inset(-dx, -dy);

        // Don't let the cropping rectangle shrink too fast
        final float widthCap = 25F;
        // Minimum size is 25 image px wide, and 25/ratio tall when the ratio is locked. Both sides
        // are padded equally.
        if (r.width() < widthCap) {
            r.inset(-(widthCap - r.width()) / 2F, 0F);
        }
        float heightCap = mMaintainAspectRatio ? (widthCap / mInitialAspectRatio) : widthCap;
        if (r.height() < heightCap) {
            r.inset(0F, -(heightCap - r.height()) / 2F);
        }

        // Put the cropping rectangle inside image rectangle
        if (r.left < mImageRect.left) {
            r.offset(mImageRect.left - r.left, 0F);
        } else if (r.right > mImageRect.right) {
            r.offset(-(r.right - mImageRect.right), 0);
        }
        if (r.top < mImageRect.top) {
            r.offset(0F, mImageRect.top - r.top);
        } else if (r.bottom > mImageRect.bottom) {
            r.offset(0F, -(r.bottom - mImageRect.bottom));
        }

        mCropRect.set(r);
        mDrawRect = computeLayout();


        int xLeft = mDrawRect.left + 1;
        int xRight = mDrawRect.right + 1;
        int yTop = mDrawRect.top + 4;
        int yBottom = mDrawRect.bottom + 3;

        xMiddle = mDrawRect.left + (mDrawRect.right - mDrawRect.left) / 2;
        yMiddle = mDrawRect.top + (mDrawRect.bottom - mDrawRect.top) / 2;


        mWidthButton.set(xLeft, yMiddle);
        mHeightButton.set(xMiddle, yTop);
        mRotateButton.set(xRight, yBottom);

        mContext.invalidate();
    }

    // Rotates the frame by the angle the rotate button is dragged through by (dx, dy).
    private void rotateBy(float dx, float dy) {

        Point handle = rotatePoint(mRotateButton);
        Point newPosition = new Point();

        newPosition.set((int)(handle.x + dx), (int)(handle.y + dy));

        int xx = 0;
        int yy = 0;
        xx = handle.x - xMiddle;
        yy = handle.y - yMiddle;

        int xx1 = 0;
        int yy1 = 0;
        xx1 = newPosition.x - xMiddle;
        yy1 = newPosition.y - yMiddle;

        // (-yy, xx) is the old vector turned 90 degrees. If the new vector is more than 90 degrees
        // from it, the drag went the other way, so the unsigned angle is subtracted. For example,
        // old (10,0) and new (10,10) gives ab 45 and aB 45, so the angle grows by 45.
        double aB = getAngle(xx1,yy1,-yy,xx);
        double ab = getAngle(xx1,yy1,xx,yy);

        if(aB > 90) {
            mAngle -= ab;
        }else{
            mAngle += ab;
        }

        mContext.invalidate();
    }

    // Angle in degrees between two vectors.
    private double getAngle(int xx1, int yy1,int xx,int yy){
        double cosVal = (xx * xx1 + yy * yy1) / (Math.sqrt((xx) * (xx) + (yy) * (yy)) * Math.sqrt((xx1) * (xx1) + (yy1) * (yy1)));

        // Rounding can push the cosine slightly outside -1..1, where acos returns NaN.
        if(cosVal > 1){
            cosVal = 1;
        }
        if(cosVal < -1){
            cosVal = -1;
        }

        return Math.acos(cosVal) / (Math.PI / 180);
    }

    // Maintain the aspect ratio of the crop window?
    private boolean mMaintainAspectRatio;

    // Original ratio between width and height of the crop rectangle.
    private float mInitialAspectRatio;

    // Transformation matrix that is used to project our coordinates that are
    // "natural" to the cropping rectangle into ImageView coordinates. This is
    // basically the same matrix that the ImageView itself uses in image space.
    // This coordinate transformation system has two spaces: "image space" and
    // "screen space".
    // Image space is the one where x,y correspond to (unscaled) pixel
    // coordinates in the bitmap. Screen space is a space where the origin is
    // the upper-left corner of the ImageView. The screen space is reached by
    // applying a simple scaling of the unscaled, untranslated bitmap.
    // The way to get into "screen space" from regular "image space" is to
    // apply mMatrix. To get from screen space back to image space, use the
    // inverse of mMatrix.
    public Matrix mMatrix;

    private Drawable mLogo;

    private final Paint mOutlinePaint = new Paint();
    private final Path mOutlinePath = new Path();

    private double mAngle = 0;

    public double getAngle() {
        // Java's % keeps the dividend's sign, so -30 becomes 330. The result is in 0 to 360,
        // excluding 360.
        double f = mAngle % 360;
        return  f < 0 ? (360+f) : f;
    }

    public void setAngle(double angle) {
        this.mAngle = angle;
    }

    /**
     * The value goes straight to Drawable.setAlpha, which expects 0 to 255.
     */
    public void setAlfa(int o) {
        opacity = o;
        Logger.i("alfa: o " + opacity);
        mContext.invalidate();
    }

    private int opacity = 128;

    public void setOpacity(int opa) {
        // Converts a 0..100 percentage into inverted alpha: 0 gives 255 and 50 gives 128. The
        // getter reverses it, so 128 maps back to 50.
        opacity = 255 - ((int) (2.55f * opa));
    }

    public int getOpacity() {
        return 100-((opacity * 100) / 255);
    }

    public void setLogo(Drawable LogoTmp) {
        this.mLogo = LogoTmp;
        mContext.invalidate();
    }

}
