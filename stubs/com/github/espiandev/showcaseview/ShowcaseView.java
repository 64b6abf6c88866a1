// Stand-in for ShowcaseView (com.github.espiandev): an overlay over the activity's content that
// dims it, rings the target view and shows a title and a text beside it, with an OK button.
package com.github.espiandev.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public class ShowcaseView extends FrameLayout {

    public static class ConfigOptions {
        /** When true a tap anywhere on the overlay hides it; otherwise only its OK button does. */
        public boolean hideOnClickOutside = false;
    }

    public interface OnShowcaseEventListener {
        void onShowcaseViewHide(ShowcaseView showcaseView);

        void onShowcaseViewShow(ShowcaseView showcaseView);
    }

    private final View mTarget;
    private final String mTitle;
    private final String mText;
    private final ConfigOptions mOptions;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private OnShowcaseEventListener mListener;

    private ShowcaseView(Context context, View target, String title, String text, ConfigOptions options) {
        super(context);
        mTarget = target;
        mTitle = title;
        mText = text;
        mOptions = options != null ? options : new ConfigOptions();
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(4 * density);
        mRingPaint.setColor(Color.WHITE);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setTextSize(22 * density);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(16 * density);

        // Taps on the overlay never reach the content under it.
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOptions.hideOnClickOutside) {
                    hide();
                }
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        int margin = (int) (16 * density);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        lp.setMargins(margin, margin, margin, margin);
        addView(ok, lp);
        setVisibility(GONE);
    }

    /** Adds the overlay, not yet shown, over the activity's content; show() makes it visible. */
    public static ShowcaseView insertShowcaseView(View target, Activity activity, String title, String text,
                                                  ConfigOptions options) {
        ShowcaseView view = new ShowcaseView(activity, target, title, text, options);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        mListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    /** Removes the overlay and tells the listener; hiding one that is gone does nothing. */
    public void hide() {
        if (getParent() == null) {
            return;
        }
        setVisibility(GONE);
        ((ViewGroup) getParent()).removeView(this);
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.argb(200, 0, 0, 0));
        float density = getResources().getDisplayMetrics().density;
        // The target's centre in this view's coordinates; without a target, the middle.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = 0;
        if (mTarget != null && mTarget.getWindowToken() != null) {
            int[] target = new int[2];
            int[] self = new int[2];
            mTarget.getLocationInWindow(target);
            getLocationInWindow(self);
            cx = target[0] - self[0] + mTarget.getWidth() / 2f;
            cy = target[1] - self[1] + mTarget.getHeight() / 2f;
            radius = Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f + 8 * density;
            canvas.drawCircle(cx, cy, radius, mRingPaint);
        }
        int margin = (int) (24 * density);
        int width = Math.max(1, getWidth() - 2 * margin);
        StaticLayout title = new StaticLayout(mTitle == null ? "" : mTitle, mTitlePaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StaticLayout text = new StaticLayout(mText == null ? "" : mText, mTextPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        float blockHeight = title.getHeight() + margin / 2f + text.getHeight();
        // Below the target when it sits in the upper half, above it otherwise.
        float top = cy < getHeight() / 2f ? cy + radius + margin : cy - radius - margin - blockHeight;
        top = Math.max(margin, Math.min(top, getHeight() - margin - blockHeight));
        canvas.save();
        canvas.translate(margin, top);
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + margin / 2f);
        text.draw(canvas);
        canvas.restore();
    }
}
