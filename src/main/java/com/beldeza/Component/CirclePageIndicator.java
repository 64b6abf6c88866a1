/*
 * Draws a row of outlined dots, one per page of the bound ViewPager, with a filled dot at the
 * current page. setViewPager registers this view as the pager's page change listener, which
 * replaces any listener already set on the pager. Every pager callback is passed on to the
 * listener given to setOnPageChangeListener, so callers should hand their listener to this view.
 * Scroll callbacks update the page and offset so the filled dot slides between dots; with snap on,
 * the dot moves only on a selection.
 */
package com.beldeza.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of the bound ViewPager: the current page filled, the others outlined.
 * With snap on, the filled dot moves only once a page is selected, not while the pager scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private int mSnapPage;
    private float mPageOffset;
    private int mScrollState;
    private boolean mSnap;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 4 dp, and the dot pitch and the measured size are both multiples of it.
        mRadius = 4 * density;
        mPaintPage.setStyle(Paint.Style.STROKE);
        mPaintPage.setStrokeWidth(density);
        mPaintPage.setColor(0xFF888888);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF1E88E5);
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
        invalidate();
    }

    private int getCount() {
        // With no pager or adapter the count is 0, so onDraw draws nothing and onMeasure asks only
        // for the padding.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Dots are 3 radii apart, centred in the padded area.
        float spacing = 3 * mRadius;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the whole row. Example: a width of 100, a radius of 8 and 3 pages give a spacing
        // of 24, so the first dot sits at padding + (100 - 48) / 2 = padding + 26.
        float firstX = getPaddingLeft() + (width - spacing * (count - 1)) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * spacing, y, mRadius, mPaintPage);
        }
        // Without snap, page 1 with an offset of 0.5 puts the filled dot at 1.5 spacings, halfway
        // between the second and third dots.
        float current = mSnap ? mSnapPage : mCurrentPage + mPageOffset;
        canvas.drawCircle(firstX + current * spacing, y, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gives each page a slot three radii wide, and resolveSize then fits that to the parent's
        // measure spec.
        int width = (int) (getPaddingLeft() + getPaddingRight() + getCount() * 3 * mRadius);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 3 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // setViewPager must be called first, because the pager is used here without a null check.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        mSnapPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Without snap, a selection reported during a drag is not applied here, because
        // onPageScrolled already moves the dot. Only a selection that arrives while the pager is
        // idle makes the dot jump.
        if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position;
            mSnapPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored so that onPageSelected can tell a settled selection from one made during a drag.
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
