/*
 * Loads an image from the path in the launching intent on a background thread and scales it to fit
 * a 1280x720 frame. The user can then rotate it, preview and apply a filter chosen from a sliding
 * list, or place a styled text box and burn it into a black 1280x720 frame. The steps share state
 * through fields: bm holds the working image, bmm a filter preview, isChange marks unsaved edits,
 * and statusEdit records which action mode is open. Leaving writes the working image as a new PNG
 * in the images directory. It then returns that path, or the original one, together with the
 * incoming "pos" extra.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.Adapter.EffectsAdapter;
import com.beldeza.Component.CropHighLightView;
import com.beldeza.Component.CropImageView;
import com.beldeza.Component.HighlightView;
import com.beldeza.R;
import com.beldeza.SSCLib;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.StorageUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltedex.AnalyticsHelper;
import com.weltedex.Dialogs.ColorPickDialog;
import com.weltedex.Dialogs.EditTextDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * Registered as listener of both slide animations so the effects list can be hidden once its
 * slide-out finishes.
 */
public class ImageEdit extends SherlockActivity implements Animation.AnimationListener {

	/**
	 * Ids for options-menu and text action-mode items; onOptionsItemSelected and textCallback
	 * switch on these values.
	 */
	private final static int MENU_TEXT = 1001;
	private final static int MENU_TEXT_COLOR = 1002;
	private final static int MENU_CROP = 1104;
	private final static int MENU_EFFECT = 1100;
	private final static int MENU_ROTATE_LEFT = 1101;
	private final static int MENU_ROTATE_RIGHT = 1102;
	private final static int MENU_SUBTEXT = 1103;
	private final static int MENU_APPLY = 1111;

	/**
	 * Working image, replaced by rotate, saveEffectFile and saveTextFile and recycled in
	 * finishEdit.
	 */
	private Bitmap				bm;
	private ImageView			imageView;
	/**
	 * Stays empty until saveNoOriginalFile writes a copy; while empty, finishEdit returns
	 * pathOriginal instead.
	 */
	private String				pathChange			= "";
	/**
	 * Set by every committed edit and cleared by a successful save; back and home route through
	 * applyChanges while it is true.
	 */
	private boolean				isChange			= false;
	/**
	 * Set on the UI thread once the image is shown; it drives the enabled state of menu items and
	 * gates effects() and subText().
	 */
	private boolean				isLoaded			= false;
	private String				pathOriginal;
	private CropImageView		mCropImageView;
	private CropHighLightView	mCropHighlightView;
	private ActionMode			mActionMode;
	private HighlightView		mHighlightView;
	private String				mText				= "Text";
	private int					mTypeface			= 0;
	/**
	 * Decode options kept after loading so saveOriginalFile can read outMimeType.
	 */
	private BitmapFactory.Options	bounds;
	/**
	 * While TEXT or EFFECTS, onBackPressed does nothing.
	 */
	private StatusEdit			statusEdit			= StatusEdit.NONE;
	/**
	 * Filtered preview copy of bm; it is committed by saveEffectFile or recycled when the effect
	 * is declined.
	 */
	private Bitmap				bmm;
	private ListView			scrollView;
	/**
	 * Passed back unchanged in the result intent.
	 */
	private int					pos;
	private long				timeStart, timeStop;

	/**
	 * Central 40% of the area, e.g. 1000x500 gives left 300, top 150, right 700, bottom 350.
	 */
	static RectF getDefaultCropRect(int width, int height) {
		return new RectF(width * .3f, height * .3f, width * .7f, height * .7f);
	}

	private enum StatusEdit {
		TEXT, EFFECTS, NONE
	}

	/**
	 * Adds no items; closing the mode is where a previewed filter is confirmed or dropped.
	 */
	private ActionMode.Callback effectsCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Logger.i("im onActionItemClicked: " + item.getItemId());

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Logger.i("im: onDestroyActionMode" + mode.getTag());
			mActionMode = null;
			EasyTracker.getTracker().sendEvent("image_edit_page", "menu", "edit_effect_close", null);
			// The list is hidden only in onAnimationEnd, after this slide-out finishes.
			scrollView.startAnimation(mSlideOutRightAnim);
			// Only a non-zero list position sets EFFECTS, so closing after choosing position 0
			// shows no dialog.
			if (statusEdit == StatusEdit.EFFECTS) {
				statusEdit = StatusEdit.NONE;
				new AlertDialog.Builder(ImageEdit.this).setTitle(R.string.add_effects)
						.setMessage(getString(R.string.save_changes))
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// The try also covers bmm already being null, in which case
								// recycle throws and is ignored.
								try {
									bmm.recycle();
									bmm = null;
								} catch (Exception e) {}
								// Puts the unfiltered working image back on screen.
								imageView.setImageBitmap(bm);
							}
						}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									bmm.recycle();
									bmm = null;
								} catch (Exception e) {}
								imageView.setImageBitmap(bm);
							}
						}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								saveEffectFile();
							}
						}).show();
			}
		}
	};

	/**
	 * Copies the preview into bm, frees the preview and marks the change so leaving saves it.
	 */
	private void saveEffectFile() {
		bm = Bitmap.createBitmap(bmm);
		bmm.recycle();
		bmm = null;
		imageView.setImageBitmap(bm);
		isChange = true;
	}

	/**
	 * Offers Edit and Color items for the text overlay; closing the mode always asks whether to
	 * burn the text in, even if nothing was changed.
	 */
	private ActionMode.Callback textCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(0, MENU_TEXT, 0, getString(R.string.edit)).setIcon(R.drawable.content_edit);
			menu.add(0, MENU_TEXT_COLOR, 0, getString(R.string.color)).setIcon(R.drawable.color_palette);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Logger.i("im 2: " + item.getItemId());

			switch (item.getItemId()) {
				case MENU_TEXT_COLOR:
					EasyTracker.getTracker().sendEvent("image_edit_page", "menu",
							"edit_text_color", null);
					// The picker opens on the current color; its result updates both the field and
					// the overlay.
					ColorPickDialog cpd = new ColorPickDialog(ImageEdit.this, mColor);
					cpd.setOnFinishListener(new ColorPickDialog.OnFinishListener() {

						@Override
						public void finish(int color) {
							mColor = color;
							mHighlightView.setColor(color);
						}
					});
					cpd.show();
					break;
				case MENU_TEXT:
					EasyTracker.getTracker().sendEvent("image_edit_page", "menu", "edit_text",
							null);
					// Passes the last typeface index, text, color and underline so the dialog
					// reopens with the previous choices.
					EditTextDialog etd = new EditTextDialog(ImageEdit.this, mTypeface, mText,
							mColor, mUnderLine);
					etd.setOnFinishListener(new EditTextDialog.OnFinishListener() {

						@Override
						public void finish(String text, Typeface typeface, int position,
								boolean underLine, int color) {
							Logger.i("nnnn: EditTextDialog finish");
							mColor = color;
							mText = text;
							mUnderLine = underLine;
							mTypeface = position;
							Logger.i("nnnn: EditTextDialog finish");
							mHighlightView.setColor(color);
							Logger.i("nnnn: EditTextDialog finish");
							mHighlightView.setTypeface(typeface, underLine, text);
							Logger.i("nnnn: EditTextDialog finish");
						}
					});
					etd.show();
					break;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Logger.i("im 2: " + mode.getTag());
			EasyTracker.getTracker().sendEvent("image_edit_page", "menu", "edit_text_close", null);
			statusEdit = StatusEdit.NONE;
			mActionMode = null;
			new AlertDialog.Builder(ImageEdit.this).setTitle(R.string.add_text)
					.setMessage(getString(R.string.save_changes))
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mCropImageView.setVisibility(View.GONE);
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mCropImageView.setVisibility(View.GONE);
						}
					}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The overlay is hidden before saveTextFile renders the text into the
							// image.
							mCropImageView.setVisibility(View.GONE);
							saveTextFile();
						}
					}).show();
		}
	};
	/**
	 * Text color; subText resets it to cyan each time the text tool opens.
	 */
	private int					mColor;
	private boolean				mUnderLine;

	@Override
	protected void onStart() {
		AnalyticsHelper.onActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.onActivityStop(this);
	}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The slide-in animation leaves the list visible.
		if (animation == mSlideOutRightAnim) {
			scrollView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	/**
	 * Draws bm centred on a black 1280x720 frame and writes mText into it at the overlay box
	 * position. The code multiplies the box edges by 1280 and 720, so the draw rect is taken as
	 * fractions of the frame.
	 */
	private void saveTextFile() {
		try {
			RectF rectF = mHighlightView.getDrawRect();
			Logger.i("im: f " + rectF.left + " " + rectF.top + " " + rectF.right + " "
					+ rectF.bottom);
			int wi = bm.getWidth(), he = bm.getHeight();
			Logger.i("im: " + wi + " " + he);
			// For landscape images the short side is compared to 720, otherwise to 1280. E.g.
			// 1920x1080 gives max 1080 and fitImg 720, so it is resized to 1280x720.
			int max = (he < wi) ? he : wi;

			int fitImg = (he < wi) ? 720 : 1280;

			// Portrait 1080x1920 goes to the else branch: he 720, wi 1080*720/1920 = 405. Square
			// 1000x1000 first becomes 1280x1280, then is capped to 720x720.
			if (max != fitImg) {
				if (wi >= he) {
					wi = 1280;
					he = (int) (he * ((float) wi / bm.getWidth()));
					if (he > 720) {
						wi = (int) (wi * ((float) 720 / he));
						he = 720;
					}
				} else {
					he = 720;
					wi = (int) (wi * ((float) he / bm.getHeight()));
					if (wi > 1280) {
						he = (int) (he * ((float) 1280 / wi));
						wi = 1280;
					}
				}
				Logger.i("im: -" + wi + " " + he);
				bm = SSCLib.resize(bm, wi, he);
			}
			// RGB_565 has no alpha, so the black fill and the image are opaque.
			Bitmap bmnm = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			Canvas canvas = new Canvas(bmnm);
			canvas.drawRect(new Rect(0, 0, 1280, 720), paint);

			int width = bm.getWidth(), height = bm.getHeight();

			Logger.i("im: s " + width + " " + height);
			// Centres the image, e.g. 405x720 gives x = 640-202 = 438, y = 0.
			int x = 640 - width / 2;
			int y = 360 - height / 2;
			Logger.i("im: s " + x + " " + y);
			canvas.drawBitmap(bm, x, y, null);
			// Scales the text size from the on-screen view height to the 720-pixel frame, e.g.
			// view height 360 gives s = 2 and size 24 becomes 48.
			float s = 720f / mHighlightView.getHeight();
			Logger.i("im: s " + s);
			TextPaint textPaint = (TextPaint) mHighlightView.getPaint();

			textPaint.setTextSize(textPaint.getTextSize() * s);
			Rect bounds = new Rect();
			textPaint.getTextBounds(mText, 0, mText.length(), bounds);

			// Box edges in frame pixels, with small fixed pixel offsets added.
			int boxLeft = (int) (rectF.left * 1280 + 1);
			int boxRight = (int) (rectF.right * 1280 + 1);
			int boxTop = (int) (rectF.top * 720 + 4);
			int boxBottom = (int) (rectF.bottom * 720 + 3);

			// bounds.bottom is the part of the text below the baseline; it is multiplied by s to
			// get the descent.
			int descent = (int) (bounds.bottom * s);
			Logger.i("im: p " + bounds.bottom);
			Logger.i("im: p " + descent);

			// Moves the measured bounds to the origin so w and h are the plain text width and
			// height.
			bounds.right = bounds.right - bounds.left;
			bounds.left = 0;
			bounds.bottom = bounds.bottom - bounds.top;
			bounds.top = 0;

			int w = bounds.right - bounds.left;
			int h = bounds.bottom - bounds.top;

			// bottom becomes box centre y + h/2 - 2 and left becomes box centre x - w/2. E.g. box
			// 400..800 with w 200 gives left 500.
			bounds.bottom += ((boxBottom - boxTop) / 2) + boxTop - h / 2 - 2;
			bounds.left += ((boxRight - boxLeft) / 2) + boxLeft - w / 2;
			// The baseline is raised by the descent so descenders end at the computed bottom.
			canvas.drawText(mText, 0, mText.length(), bounds.left, bounds.bottom - descent, textPaint);

			bm = Bitmap.createBitmap(bmnm);
			bmnm.recycle();
			imageView.setImageBitmap(bm);
			isChange = true;
		} catch (Exception e) {
			Logger.i(e);
		}
	}

	/**
	 * Loaded in onCreate with this activity as listener.
	 */
	Animation			mSlideInRightAnim;
	Animation			mSlideOutRightAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_edit);
		AnalyticsHelper.setContext(this);
		mText = getString(R.string.default_edit_text);

		ActionBar mBar = getSupportActionBar();
		mBar.setTitle(getString(R.string.app_name));
		mBar.setSubtitle(getString(R.string.edit_image));
		mBar.setDisplayHomeAsUpEnabled(true);

		mSlideInRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		mSlideInRightAnim.setAnimationListener(this);
		mSlideOutRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		mSlideOutRightAnim.setAnimationListener(this);

		// Show the overflow menu even on devices with a hardware menu key
		try {
			// Any failure, such as the field not existing, is swallowed so startup continues.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}

		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setBackgroundColor(Color.BLACK);
		// Shows the loading indicator until init replaces it with the decoded image.
		imageView.setImageResource(R.anim.indicator);

		mCropImageView = (CropImageView) findViewById(R.id.crop_edit);
		final AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
		// Started in a posted runnable so the animation begins after the view is attached.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				animation.start();
			}
		});
		scrollView = (ListView) findViewById(R.id.scrollViewEdit);
		scrollView.setVisibility(View.GONE);

		// init decodes from this path; "pos" defaults to 0 and is only echoed back.
		pathOriginal = getIntent().getStringExtra("path");
		pos = getIntent().getIntExtra("pos", 0);

		init();
		// finishEdit reports the time between this and leaving.
		timeStart = System.currentTimeMillis();
	}

	/**
	 * Decodes on a worker thread: a bounds-only pass reads the size, then a sampled decode and
	 * resize reach the frame size. UI updates are posted back with runOnUiThread.
	 */
	private void init() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					BitmapFactory.Options options = null;
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inPurgeable = true;
					BitmapFactory.decodeFile(pathOriginal, options);

					int wi = options.outWidth, he = options.outHeight;
					Logger.i("im: " + wi + " " + he);
					int max = (he < wi) ? he : wi;

					// Same fit rule as saveTextFile: landscape short side against 720, otherwise
					// 1280.
					int fitImg = (he < wi) ? 720 : 1280;

					if (max != fitImg) {
						options.inJustDecodeBounds = false;
						// Integer division, e.g. 4000x3000 gives 3000/720 = 4. The decoded
						// 1000x750 then resizes to 1280x960, which is capped to 960x720. A result
						// of 0 is treated as 1 by BitmapFactory.
						options.inSampleSize = max / fitImg;
						options.inPurgeable = true;
						bm = BitmapFactory.decodeFile(pathOriginal, options);

						Logger.i("im: " + options.outWidth + " " + options.outHeight);
						if (options.outWidth >= options.outHeight) {
							wi = 1280;
							he = (int) (options.outHeight * ((float) wi / options.outWidth));
							if (he > 720) {
								wi = (int) (wi * ((float) 720 / he));
								he = 720;
							}
						} else {
							he = 720;
							wi = (int) (options.outWidth * ((float) he / options.outHeight));
							if (wi > 1280) {
								he = (int) (he * ((float) 1280 / wi));
								wi = 1280;
							}
						}
						Logger.i("im: " + wi + " " + he);
						bm = SSCLib.resize(bm, wi, he);
						// Keeps the options from the real decode, whose outMimeType
						// saveOriginalFile reads.
						bounds = options;
						// The resized image is written as a new PNG right away, so pathChange is
						// set even before any edit.
						saveNoOriginalFile();
					} else {
						Logger.i("im: ok");
						bounds = new BitmapFactory.Options();
						// An image already at the fit size is decoded at full resolution and no
						// copy is written.
						bm = BitmapFactory.decodeFile(pathOriginal, bounds);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Logger.i("im: run ");
								imageView.setImageBitmap(bm);
								isLoaded = true;
								invalidateOptionsMenu();

								// Sizes the image view to a 16:9 box from its height, e.g. 540
								// gives 960x540. The crop view gets the same params so the text
								// overlay lines up with the image.
								int high = imageView.getHeight();
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
										(int) (high / 9f * 16), high);
								Logger.i("im: r "
										+ (int) (high / 9f * 16)
										+ " "
										+ high);
								params.gravity = Gravity.CENTER;
								imageView.setLayoutParams(params);
								imageView.setBackgroundColor(Color.BLACK);
								imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
								mCropImageView.setLayoutParams(params);
							} catch (Exception e) {
								Logger.i("im: run " + e);
							}
						}
					});
				} catch (Exception | OutOfMemoryError e) {
					Logger.i("im: run " + e);
					System.gc();
					isLoaded = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							invalidateOptionsMenu();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.i("im: onKeyDown " + keyCode + " " + KeyEvent.KEYCODE_MENU);
		// The menu key is swallowed while a focusable action mode is open.
		if (keyCode == KeyEvent.KEYCODE_MENU && mActionMode != null && mActionMode.isUiFocusable()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		Logger.i("im: onBackPressed " + statusEdit);
		// All three enum values have cases, so the default branch does not run.
		switch (statusEdit) {
			case TEXT:
				break;
			case EFFECTS:
				break;
			case NONE:
				if (isChange) {
					// Saves first; applyChanges finishes only if the write succeeded.
					applyChanges(true);
				} else {
					finishEdit();
					super.onBackPressed();
				}
				break;
			default:
				finishEdit();
				super.onBackPressed();
				break;
		}
	}

	/**
	 * With no pending change nothing is saved or finished. exit decides whether the screen closes
	 * after saving. A copy that cannot be written is reported and the screen stays, with the
	 * changes.
	 */
	private void applyChanges(boolean exit) {
		Logger.i("im: applyChanges isChange " + isChange);
		Logger.i("im: applyChanges exit " + exit);
		if (isChange) {
			saveNoOriginalFile();
			// saveNoOriginalFile clears isChange only on success, so true here means the write
			// failed.
			if (isChange)
				Toast.makeText(this, R.string.image_not_saved, Toast.LENGTH_LONG).show();
			else if (exit)
				finishEdit();
		}

	}

	/**
	 * Sets the result only when the image was loaded, then frees both bitmaps and drops the view.
	 * Timing is sent and the activity finishes in every case.
	 */
	private void finishEdit() {
		if (isLoaded) {
			Logger.i("im: finishEdit");
			Intent intent = new Intent();
			if (pathChange.equals("")) {
				intent.putExtra("path", pathOriginal);
			} else {
				intent.putExtra("path", pathChange);

			}
			intent.putExtra("pos", pos);
			setResult(RESULT_OK, intent);
			if (imageView != null) {
				imageView.setImageBitmap(null);
			}
			if (bm != null) {
				bm.recycle();
			}
			if (bmm != null) {
				bmm.recycle();
			}
			bm = null;
			bmm = null;
			imageView = null;
		}
		timeStop = System.currentTimeMillis();
		EasyTracker.getTracker().sendTiming("page", timeStop - timeStart, "time_image_edit_page",
				"image_edit");
		finish();
	}

	/**
	 * Overwrites the original file, as JPEG when the decode reported image/jpeg and as PNG
	 * otherwise. Errors are swallowed, and isChange is cleared in either case.
	 */
	private void saveOriginalFile() {
		try {
			File t = new File(pathOriginal);
			OutputStream os = new FileOutputStream(t);
			if (bounds.outMimeType.equals("image/jpeg")) {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
			} else {
				bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			}

			os.flush();
			os.close();
		} catch (OutOfMemoryError | Exception e) {}
		isChange = false;
		invalidateOptionsMenu();
	}

	/**
	 * Writes bm as a PNG named from the current time in milliseconds. It runs on the loader thread
	 * and the UI thread, so the menu refresh is posted with runOnUiThread.
	 */
	private void saveNoOriginalFile() {
		OutputStream os;
		try {
			File t = new File(pathOriginal);
			File mediaStorageDir = StorageUtils.getImagesDirectory(this);
			if (!mediaStorageDir.exists()) {
				mediaStorageDir.mkdir();
			}
			File f = new File(mediaStorageDir,
					"amem_" + String.valueOf((new Date()).getTime()) + ".png");
			os = new FileOutputStream(f);
			boolean written = bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			Logger.i("im: 3" + written);

			os.flush();
			os.close();
			// On a false compress result, pathChange and isChange stay untouched, which
			// applyChanges reads as failure.
			if (!written) throw new IOException("not written: " + f);
			pathChange = f.getPath();
			isChange = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		} catch (Exception e) {
			Logger.i("im: " + e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every invalidateOptionsMenu, so the enabled state follows isLoaded after
		// loading and saving.
		menu.clear();
		try {
			menu.add(0, MENU_EFFECT, 0, getString(R.string.ab_effects)).setIcon(R.drawable.fx).setEnabled(isLoaded)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, MENU_ROTATE_LEFT, 0, getString(R.string.rotate_left)).setIcon(R.drawable.ic_menu_rotate_left).setEnabled(isLoaded)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, MENU_ROTATE_RIGHT, 0, getString(R.string.rotate_right)).setIcon(R.drawable.ic_menu_rotate_right).setEnabled(isLoaded)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, MENU_SUBTEXT, 0, getString(R.string.ab_subtext)).setIcon(R.drawable.text).setEnabled(isLoaded)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} catch (NoSuchMethodError e) {
			// Fallback when the show-as-action call is missing; items are added without that
			// placement.
			menu.add(0, MENU_EFFECT, 0, getString(R.string.ab_effects)).setIcon(R.drawable.fx).setEnabled(isLoaded);
			menu.add(0, MENU_ROTATE_LEFT, 0, getString(R.string.rotate_left)).setIcon(R.drawable.ic_menu_rotate_left);
			menu.add(0, MENU_ROTATE_RIGHT, 0, getString(R.string.rotate_right)).setIcon(R.drawable.ic_menu_rotate_right);
			menu.add(0, MENU_SUBTEXT, 0, getString(R.string.ab_subtext)).setIcon(R.drawable.text).setEnabled(isLoaded);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.i("onOptionsItemSelected" + item.getItemId());
		// MENU_CROP and any unmatched id only show a notice dialog. MENU_APPLY saves without
		// leaving, and home behaves like back in NONE without checking statusEdit.
		switch (item.getItemId()) {
			case MENU_EFFECT:
				EasyTracker.getTracker().sendEvent("image_edit_page", "menu", "effects", null);
				effects();
				return true;
			case MENU_CROP:
				new AlertDialog.Builder(this).setTitle(
						getString(R.string.crop_image)).setMessage(
						getString(R.string.image_editing_new_version)).setPositiveButton(R.string.ok,
						null).show();

				return true;
			case MENU_ROTATE_RIGHT:
				EasyTracker.getTracker().sendEvent("image_edit_page", "menu", "rotate_right", null);
				rotate(false);
				return true;
			case MENU_ROTATE_LEFT:
				EasyTracker.getTracker().sendEvent("image_edit_page", "menu", "rotate_left", null);
				rotate(true);
				return true;
			case MENU_SUBTEXT:
				EasyTracker.getTracker().sendEvent("image_edit_page", "menu", "text", null);
				subText();
				return true;
			case MENU_APPLY:
				applyChanges(false);
				return true;
			case android.R.id.home:
				if (isChange) {
					applyChanges(true);
				} else {
					finishEdit();
				}
				return true;

			default:
				new AlertDialog.Builder(this).setTitle(
						getString(R.string.image_editing)).setMessage(
						getString(R.string.image_editing_new_version)).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}).show();

				return true;
		}
	}

	/**
	 * Shows the crop view and installs a new crop highlight over the default central rect.
	 */
	private void crop() {
		mCropImageView.setVisibility(View.VISIBLE);
		makeCropHighlight();
	}

	private void makeCropHighlight() {
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		Rect imageRect = new Rect(0, 0, width, height);
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		RectF cropRect = getDefaultCropRect(width, height);
		mCropImageView.setHighlight(mCropHighlightView);
		mCropHighlightView = new CropHighLightView(mCropImageView);
		mCropHighlightView.setup(mCropImageView.getImageMatrix(), imageRect, cropRect, false);
		mCropImageView.setHighlight(mCropHighlightView);
	}

	/**
	 * Starts the effects action mode once, then shows the list again with a fresh adapter on every
	 * call.
	 */
	private void effects() {
		if (isLoaded) {
			if (mActionMode == null) {
				mActionMode = startActionMode(effectsCallback);
				mActionMode.setTitle(R.string.ab_effects);
				mActionMode.setSubtitle(R.string.add_effects);
				mActionMode.invalidate();
			}
			scrollView.setVisibility(View.VISIBLE);
			scrollView.startAnimation(mSlideInRightAnim);
			scrollView.setAdapter(new EffectsAdapter(this));
			scrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Each tap copies bm again, so filters do not stack. Position 0 shows the
					// unfiltered image and leaves nothing to confirm.
					bmm = Bitmap.createBitmap(bm);
					if (position == 0) {
						imageView.setImageBitmap(bm);
						statusEdit = StatusEdit.NONE;
					} else {
						statusEdit = StatusEdit.EFFECTS;
						bmm = SSCLib.filterPhoto(bmm, position);
						imageView.setImageBitmap(bmm);
					}
				}
			});
		}
	}

	/**
	 * Opens the text tool; mText keeps the last entered text while the color resets to cyan.
	 */
	private void subText() {
		if (isLoaded) {
			if (mActionMode == null) {
				mActionMode = startActionMode(textCallback);
				mActionMode.setTitle(R.string.ab_subtext);
				mActionMode.setSubtitle(R.string.add_text);
				mActionMode.invalidate();
			}
			mCropImageView.setVisibility(View.VISIBLE);
			statusEdit = StatusEdit.TEXT;
			mColor = Color.CYAN;
			makeHighlight();
		}
	}

	/**
	 * Places the text overlay in the central 40% of the image view. The typeface index is reset to
	 * 0 to match the default typeface passed here.
	 */
	private void makeHighlight() {
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		Rect imageRect = new Rect(0, 0, width, height);
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		float metricScale = getResources().getDisplayMetrics().density;
		RectF cropRect = getDefaultCropRect(width, height);
		mTypeface = 0;
		mHighlightView = new HighlightView(mCropImageView);
		mHighlightView.setup(mCropImageView.getImageMatrix(), imageRect, cropRect, false, mText,
				metricScale, Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		mCropImageView.setHighlight(mHighlightView);
	}

	/**
	 * Left passes 270 and right 90 to SSCLib.rotate. On out-of-memory the image is freed and the
	 * activity finishes without setting a result.
	 */
	private void rotate(boolean left) {
		try {
			if (left) {
				bm = SSCLib.rotate(bm, 270);
			} else {
				bm = SSCLib.rotate(bm, 90);
			}
			imageView.setImageBitmap(bm);
			isChange = true;
			invalidateOptionsMenu();
		} catch (OutOfMemoryError e) {
			bm.recycle();
			bm = null;
			Toast.makeText(this, getString(R.string.no_free_memory), Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
