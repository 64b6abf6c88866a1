package com.weltedex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beldeza.R;

/**
 * Colour picker: a grid of swatches above a preview of the chosen colour. OK hands the colour to
 * the OnFinishListener; cancelling hands on nothing.
 */
public class ColorPickDialog extends Dialog {
	private static final int[] COLORS = {Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK,
			Color.RED, 0xffff8800, Color.YELLOW, Color.GREEN, 0xff008800, Color.CYAN, Color.BLUE,
			0xff000088, Color.MAGENTA, 0xff880088};
	private static final int COLUMNS = 5;
	private int mColor;
	private OnFinishListener onFinishListener;

	public ColorPickDialog(Context context, int initialColor) {
		super(context);
		mColor = initialColor;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.color);
		Context context = getContext();
		int size = (int) (40 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		final View preview = new View(context);
		preview.setBackgroundColor(mColor);
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));

		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				root.addView(row);
			}
			final int color = COLORS[i];
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mColor = color;
					preview.setBackgroundColor(color);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 8, size / 8, size / 8, size / 8);
			row.addView(swatch, params);
		}

		Button ok = new Button(context);
		ok.setText(R.string.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onFinishListener != null) {
					onFinishListener.finish(mColor);
				}
				dismiss();
			}
		});
		root.addView(ok);
		setContentView(root);
	}

	public interface OnFinishListener {
		public void finish(int color);
	}
}
