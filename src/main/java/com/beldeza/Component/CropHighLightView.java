package com.beldeza.Component;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Plain crop frame: a HighlightView without a caption.
 */
public class CropHighLightView extends HighlightView {

    public CropHighLightView(CropImageView ctx) {
        super(ctx);
    }

    // Initializes the cropping rect.
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        setup(m, imageRect, cropRect, maintainAspectRatio, null, 1F, null);
    }
}
