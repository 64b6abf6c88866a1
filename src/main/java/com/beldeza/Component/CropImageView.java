/*
 * Shows an image with an optional HighlightView frame on top and turns touches into moves or
 * resizes of that frame. On a down event it asks the frame which edges, or its interior, lie under
 * the finger and sets the frame's mode to match. Once the finger passes the touch slop, each move
 * hands the frame the change in screen pixels since the last applied point. An up with no such
 * move counts as a tap and goes to this view's own onClickListener interface, which is separate
 * from View's.
 */
package com.beldeza.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Image view that shows one highlight frame and drives it by touch. A tap (down and up without a
 * move) is reported through its own onClickListener.
 */
public class CropImageView extends ImageView {
    private HighlightView mHighlight;
    private onClickListener mOnClickListener;
    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private int mMotionEdge = HighlightView.GROW_NONE;
    private boolean mMoved;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slop is in pixels for this screen's density, and finger travel below it still counts
        // as a tap.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // Replaces the frame shown; null shows none.
    public void setHighlight(HighlightView hv) {
        mHighlight = hv;
        invalidate();
    }

    public void setOnClickListener(onClickListener l) {
        mOnClickListener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHighlight != null) {
            mHighlight.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mMoved = false;
                mMotionEdge = mHighlight == null ? HighlightView.GROW_NONE : mHighlight.getHit(x, y);
                if (mMotionEdge != HighlightView.GROW_NONE) {
                    mHighlight.setMode(mMotionEdge == HighlightView.MOVE ? HighlightView.ModifyMode.Move
                            : HighlightView.ModifyMode.Grow);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // mMoved stays true once it is set, so returning inside the slop later in the
                // gesture still drags the frame.
                if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved && mMotionEdge != HighlightView.GROW_NONE && mHighlight != null) {
                    // The delta is taken from the last applied point. While the finger is still
                    // within the slop that point is the down point, so the first move past the
                    // slop carries the whole distance travelled so far.
                    mHighlight.handleMotion(mMotionEdge, x - mLastX, y - mLastY);
                    mHighlight.invalidate();
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mHighlight != null) {
                    mHighlight.setMode(HighlightView.ModifyMode.None);
                }
                mMotionEdge = HighlightView.GROW_NONE;
                // A cancel resets the mode but is never reported as a tap.
                if (event.getAction() == MotionEvent.ACTION_UP && !mMoved && mOnClickListener != null) {
                    mOnClickListener.onClick();
                }
                break;
        }
        invalidate();
        // Every event is consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    public interface onClickListener {
        void onClick();
    }
}
