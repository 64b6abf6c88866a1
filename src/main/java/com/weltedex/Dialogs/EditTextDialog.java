/*
 * Lets the user edit a piece of text together with its font, underline flag and color, and returns
 * all of them through OnFinishListener when OK is pressed. The constructor only stores the
 * starting values, and onCreate builds the whole view. That view holds a font spinner backed by
 * two index-aligned lists (display names and Typefaces), an underline toggle, a color swatch that
 * opens ColorPickDialog, and the text field. The listener must be set before OK is tapped for
 * anything to be delivered; cancelling recycles the first swatch bitmap.
 */
package com.weltedex.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.beldeza.Adapter.FontSpinnerAdapter;
import com.beldeza.R;
import com.beldeza.Utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditTextDialog extends AlertDialog {
	private final String mText;
	private final Context mContext;
	private int mColor;
	private boolean mUnderLine;
	/**
	 * Index into the font list; used as the spinner's initial selection and returned unchanged in
	 * meaning as position.
	 */
	private int mTypeface;
	private OnFinishListener onFinishListener;
	private Bitmap bitmap;
	/**
	 * Kept index-aligned with the spinner's name list, so the spinner position read on OK picks
	 * the matching Typeface.
	 */
	private List<Typeface> typefases = new ArrayList<Typeface>();

	public EditTextDialog(Context context, int typeface, String text,
			int color, boolean underLine) {
		super(context);
		mText = text;
		mContext = context;
		mColor = color;
		mUnderLine = underLine;
		mTypeface = typeface;
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i("nnnn: EditTextDialog onCreate");
		setTitle(mContext.getString(R.string.edit_text_title));
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.edit_text, null);

		final Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
		// The first four names match typefases entries 0–3, so a saved index of 0–3 always refers
		// to one of the built-in styles.
		List<String> list = new ArrayList<String>();
		list.add("Android default font");
		list.add("Android default font bold");
		list.add("Android default font italic");
		list.add("Android default font bold italic");
		typefases.add(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		typefases.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		typefases.add(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
		typefases.add(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
		try {
			// Each file under assets/fonts adds one name and one Typeface; an exception stops the
			// loop, keeping the fonts already added.
			String[] files = mContext.getAssets().list("fonts");
			List<String> listArray = new ArrayList<String>(Arrays.asList(files));
			for (String string : listArray) {
				Logger.i("font: " + string);
				// Drops a four-character extension, e.g. "Roboto Bold.ttf" is listed as "Roboto
				// Bold".
				list.add(string.substring(0, string.length() - 4));
				typefases.add(Typeface.createFromAsset(mContext.getAssets(),
						"fonts/" + string));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		FontSpinnerAdapter adapter = new FontSpinnerAdapter(mContext,
				R.layout.font_spinner, list, typefases);
		spinner.setAdapter(adapter);
		
		// Any exception from restoring the saved index is swallowed, leaving the spinner on its
		// default item.
		try {
			spinner.setSelection(mTypeface);
		} catch (Exception e) {
			
		}
		
		final ImageButton underLineBtn = (ImageButton) v
				.findViewById(R.id.im_edit_underline);
		// u_icon marks underline on and u_icon_click marks it off; the click handler below keeps
		// the same mapping after each toggle.
		if (mUnderLine) {
			underLineBtn.setImageResource(R.drawable.u_icon);
		} else {
			underLineBtn.setImageResource(R.drawable.u_icon_click);
		}
		underLineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUnderLine = !mUnderLine;
				if (mUnderLine) {
					underLineBtn.setImageResource(R.drawable.u_icon);
				} else {
					underLineBtn.setImageResource(R.drawable.u_icon_click);
				}
			}
		});

		final ImageButton colorBtn = (ImageButton) v
				.findViewById(R.id.im_edit_color);
		// The swatch is a small bitmap filled entirely with the current color; the rectangle
		// covers the whole bitmap.
		bitmap = Bitmap.createBitmap(30,
				30, Bitmap.Config.ARGB_4444);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(mColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(0, 0, 40, 40, paint);
		colorBtn.setImageBitmap(bitmap);
		colorBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ColorPickDialog colorPickDialog = new ColorPickDialog(
						mContext, mColor);
				colorPickDialog
						.setOnFinishListener(new ColorPickDialog.OnFinishListener() {

							@Override
							public void finish(int color) {
								// Storing the picked color makes OK return it and makes the next
								// ColorPickDialog open with it; a new 40x40 swatch bitmap replaces
								// the shown one.
								mColor = color;
								Bitmap bitmap = Bitmap.createBitmap(40, 40,
										Bitmap.Config.ARGB_4444);
								android.graphics.Canvas canvas = new android.graphics.Canvas(
										bitmap);
								Paint paint = new Paint();
								paint.setColor(mColor);
								paint.setStyle(Paint.Style.FILL_AND_STROKE);
								canvas.drawRect(0, 0, 40, 40, paint);
								colorBtn.setImageBitmap(bitmap);
							}
						});
				colorPickDialog.show();
			}
		});
		final EditText editText = (EditText) v.findViewById(R.id.editText);
		editText.setText(mText);
		editText.setSelection(mText.length());
		// setView and both setButton calls come before super.onCreate because AlertDialog.onCreate
		// installs the content view and buttons set up to that point.
		setView(v);
		setButton(AlertDialog.BUTTON_POSITIVE, mContext
				.getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the edited text, the Typeface at the spinner's position, that
						// position, the underline flag and the color; with no listener set, OK
						// just closes the dialog.
						if (onFinishListener != null) {
							onFinishListener.finish(editText.getText()
									.toString(), typefases.get(spinner
									.getSelectedItemPosition()), spinner
									.getSelectedItemPosition(), mUnderLine, mColor);
						}
					}
				});
		setButton(AlertDialog.BUTTON_NEGATIVE, mContext
				.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Recycles the swatch bitmap created in onCreate.
				bitmap.recycle();
			}
		});
		super.onCreate(savedInstanceState);
	}

	public interface OnFinishListener {
		public void finish(String text, Typeface typeface, int position, boolean underLine,
				int color);
	}
}
