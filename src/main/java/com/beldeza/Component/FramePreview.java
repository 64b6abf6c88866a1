/*
 * Shows an image file full screen in a translucent, title-less dialog, optionally with a logo
 * taken either from a drawable resource or from a URL. Each constructor records one logo source
 * and sets the content view. onCreate decides which logo path applies, starts loading through the
 * shared ImageLoader, and wires taps. Tapping the image closes the dialog; tapping the logo closes
 * it and then calls the OnLogoClickListener if one is set.
 */
package com.beldeza.Component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.beldeza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class FramePreview extends Dialog {

    /**
     * Zero means there is no resource logo; the URL constructor always stores zero here.
     */
    private final int mLogo;
    private final String mLogoUrl;
    private final File mImage;
    private final Context mContext;

    public FramePreview(Context context, File image_file, String logo) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mContext = context;
        this.mLogoUrl = logo;
        this.mLogo = 0;
        this.mImage = image_file;
        this.setContentView(R.layout.photo_layout);
    }

    public FramePreview(Context context, File image_file, int logo_res) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mContext = context;
        this.mLogo = logo_res;
        this.mLogoUrl = null;
        this.mImage = image_file;
        this.setContentView(R.layout.photo_layout);
    }

    public interface OnLogoClickListener {
        void click();
    }

    /**
     * Read only when the logo is tapped, so it may be set or cleared after the dialog is shown.
     */
    private OnLogoClickListener onLogoClickListener;

    public void setOnLogoClickListener(OnLogoClickListener onLogoClickListener) {
        this.onLogoClickListener = onLogoClickListener;
    }

    public void clearOnLogoClickListener() {
        this.onLogoClickListener = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageView logo = (ImageView) findViewById(R.id.photo_layout_logo);
        final ImageView frame = (ImageView) findViewById(R.id.photo_layout_frame);
        // A resource logo is used when mLogo is nonzero and there is no URL, and a URL logo when
        // mLogo is zero and a URL is given; otherwise the logo is hidden. For example, the URL
        // constructor with null and the resource constructor with 0 both hide it.
        if (mLogo != 0 && mLogoUrl == null) {
            logo.setImageResource(mLogo);
            logo.setVisibility(View.VISIBLE);
        } else if (mLogo == 0 && mLogoUrl != null) {
            // Shows the indicator animation as a placeholder until the URL image finishes loading.
            logo.setImageResource(R.anim.indicator);
            final AnimationDrawable animation = (AnimationDrawable) logo.getDrawable();
            // Started through post so the animation begins after the view is attached, rather than
            // during onCreate.
            logo.post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
            logo.setVisibility(View.VISIBLE);
            // CENTER keeps the spinner at its own size while the view fills the frame;
            // onLoadingComplete switches to FIT_CENTER so the loaded bitmap scales to fit.
            logo.setScaleType(ImageView.ScaleType.CENTER);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = 15;
            logo.setLayoutParams(layoutParams);
            ImageLoader.getInstance().displayImage(mLogoUrl, logo, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        } else {
            logo.setVisibility(View.GONE);
        }
        // The file is converted to a file URI string, the form ImageLoader takes for local images;
        // nothing is shown when no file was given.
        if (mImage != null) {
            ImageLoader.getInstance().displayImage(Uri.fromFile(mImage).toString(), frame);
        }

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FramePreview.this.dismiss();
            }
        });
        // Dismisses before notifying, so the listener runs after the dialog has been asked to
        // close.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FramePreview.this.dismiss();
                if (onLogoClickListener != null) onLogoClickListener.click();
            }
        });
    }
}
