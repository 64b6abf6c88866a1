/*
 * Editor screen for placing a logo over a photo and saving where it sits. onCreate starts an
 * action mode, decodes a photo on a background thread with getIm, and loads the chosen logo asset
 * asynchronously. It also posts a layout runnable that sizes the image and crop views to a 16:9
 * frame and builds the highlight view from the placement saved in the AmemApp strings. The
 * placement (position and size as percentages of the frame, opacity, angle) is written back to
 * AmemApp and the "logo" shared preferences on pause and when the action mode ends. Tapping the
 * crop view slides the photo list and the opacity panel out or back in.
 */
package com.weltedex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.Adapter.LogoFrameAdapter;
import com.beldeza.AmemApp;
import com.beldeza.Component.CropImageView;
import com.beldeza.Component.LogoHighLightView;
import com.beldeza.Component.VerticalSeekBar;
import com.beldeza.R;
import com.beldeza.SSCLib;
import com.beldeza.Utils.Logger;
import com.weltedex.AnalyticsHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Activity and listener for the slide animations; onAnimationEnd hides a panel once it has slid
 * out.
 */
public class LogoActivity extends SherlockActivity implements
		AnimationListener {

	private ListView mList;
	private LinearLayout mPanelOpacity;
	private Animation mSlideInRightAnim;
	private Animation mSlideOutRightAnim, mSlideInLeftAnim, mSlideOutLeftAnim;
	private VerticalSeekBar mSeekBar;
	private LogoHighLightView mHighlightView;
	private CropImageView mCrop;
	private ActionMode mActionMode;
	/**
	 * True while the list and opacity panel are on screen; each crop tap flips it.
	 */
	private boolean showPanels=true;
	/**
	 * The drawable is handed over through a static AmemApp field rather than the intent; pos picks
	 * the logo asset name from AmemApp.logos in onCreate.
	 */
	public static void newInstance(Context c, Drawable image, int pos) {
		Intent in = new Intent();
		in.setClass(c, LogoActivity.class);
		in.putExtra("pos", pos);
		AmemApp.lofoBM = image;
		c.startActivity(in);
	}

	/**
	 * Ending this action mode always finishes the activity, so the action mode's lifetime is the
	 * editing session.
	 */
	private ActionMode.Callback callback = new ActionMode.Callback() {
		boolean closeWithoutSaving=false;
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			
			// Clearing first keeps the items from being added twice when invalidate runs this
			// method again; ids 120 and 121 are matched in onActionItemClicked.
			menu.clear();
			menu.add(0, 120, 0, getString(R.string.logo_edit_menu_reset))
					.setIcon(R.drawable.reset);
			menu.add(0, 121, 0, getString(R.string.logo_edit_menu_close))
					.setIcon(R.drawable.remove);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			Logger.i("asd: onDestroyActionMode");
			// closeWithoutSaving is set only by the close item (121), so closing that way skips
			// saving. Any other way of ending the action mode stores the placement.
			if(!closeWithoutSaving){
			RectF r = mHighlightView.getCropRect();			
			Logger.i("xy: 1 "+r.toString());						
			// The layout runnable reads this back as w*(value/100), so a stored "25.0" puts the
			// left edge at a quarter of the frame width.
			AmemApp.logoX=String.valueOf(r.left*100);
			AmemApp.logoY=String.valueOf(r.top*100);
			AmemApp.logoSW=String.valueOf((r.right-r.left)*100);
			AmemApp.logoSH=String.valueOf((r.bottom-r.top)*100);
			AmemApp.logoO=String.valueOf(mHighlightView.getOpacity());
			AmemApp.logoA=String.valueOf(mHighlightView.getAngle());			
			Logger.i("xy: 2 "+AmemApp.logoSW );
			Logger.i("xy: 2 "+AmemApp.logoSH );			
			// Keys mirror the AmemApp field names; commit writes synchronously, before finish runs
			// below.
			SharedPreferences mSettings = getSharedPreferences("logo",Context.MODE_MULTI_PROCESS);			
			SharedPreferences.Editor editor = mSettings.edit();
			editor.putString("logoX", AmemApp.logoX);
			editor.putString("logoY", AmemApp.logoY);
			editor.putString("logoSW", AmemApp.logoSW);			
			editor.putString("logoSH", AmemApp.logoSH);
			editor.putString("logoO", AmemApp.logoO);
			editor.putString("logoA", AmemApp.logoA);
			editor.commit();
			Logger.i("asd: "+AmemApp.logoX+" "+AmemApp.logoY+" "+AmemApp.logoSW+" "+AmemApp.logoSH+" "+AmemApp.logoO+" "+AmemApp.logoA  );
			}
			// The view lets go of the bitmap before it is recycled, as it still draws while the
			// activity ends.
			mImage.setImageDrawable(null);
			if (bm != null)
				bm.recycle();
			finish();

		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Logger.i ("xy: onActionItemClicked ");
			// The flag must be set before finishing, since finish calls onDestroyActionMode, which
			// checks it.
			if (item.getItemId() == 121){
				closeWithoutSaving=true;
				mActionMode.finish();
			}
			// Reset keeps the action mode open so editing can go on.
			if (item.getItemId() == 120) {
				reset();
			}
			return false;
		}
	};
	private ImageView mImage;
	private Bitmap bm;
	private Drawable mLogo;
	/**
	 * Starts false, so list clicks before the first photo has decoded are ignored.
	 */
	private boolean isLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo_edit);
		AnalyticsHelper.setContext(this);
		mImage = (ImageView) findViewById(R.id.imageView);
		mList = (ListView) findViewById(R.id.scrollViewEdit);
		mCrop = (CropImageView) findViewById(R.id.crop_edit);
		// pos selects the logo asset, while list positions select photo files.
		final int pos=getIntent().getIntExtra("pos", 0);

		
		mSeekBar = (VerticalSeekBar) findViewById(R.id.seekBarOpacity);
		mSeekBar.setOnSeekBarChangeListener(changeSeekBar);		
		// Saved opacity maps inversely onto the bar: "30" gives 255-76.5 = 178.5, cast to 178;
		// with no saved value the bar starts at 180.
		if(!AmemApp.logoO.equals("")) mSeekBar.setProgress((int) (255-Integer.parseInt(AmemApp.logoO)*2.55f));else mSeekBar.setProgress(180);
		
		mPanelOpacity = (LinearLayout) findViewById(R.id.panelOpacity);

		mList.setVisibility(View.VISIBLE);

		mPanelOpacity.setVisibility(View.VISIBLE);
		mActionMode = startActionMode(callback);
		mActionMode.setTitle(getString(R.string.logo_title));
		// Invalidating runs onPrepareActionMode, which adds the reset and close items.
		mActionMode.invalidate();

		mSlideInRightAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right);
		// All four slides report to this activity so onAnimationEnd can hide a panel after it
		// slides out.
		mSlideInRightAnim.setAnimationListener(this);
		mSlideOutRightAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		mSlideOutRightAnim.setAnimationListener(this);
		mSlideInLeftAnim = AnimationUtils
				.loadAnimation(this, R.anim.slide_in_left);
		mSlideInLeftAnim.setAnimationListener(this);
		mSlideOutLeftAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_left);
		mSlideOutLeftAnim.setAnimationListener(this);

		mCrop.setOnClickListener(new CropImageView.onClickListener() {

			@Override
			public void onClick() {
				Logger.i("logo: click");
				if (showPanels) {

					// Slide-out only animates; visibility becomes GONE in onAnimationEnd. Slide-in
					// sets VISIBLE first so the animation can be seen.
					mList.startAnimation(mSlideOutRightAnim);
					mPanelOpacity.startAnimation(mSlideOutLeftAnim);

				} else {
					mList.setVisibility(View.VISIBLE);
					mList.startAnimation(mSlideInRightAnim);
					mPanelOpacity.setVisibility(View.VISIBLE);
					mPanelOpacity.startAnimation(mSlideInLeftAnim);
				}
				showPanels = !showPanels;

			}
		});

		mList.setAdapter(new LogoFrameAdapter(this));
		mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// isLoad is false while getIm decodes in the background. Clicks during a load are
				// ignored.
				if (isLoad) {
					isLoad = false;
					mImage.setScaleType(ScaleType.CENTER_INSIDE);
					// R.anim.indicator is used as a frame animation, so the drawable is cast to
					// AnimationDrawable; it is started from a posted runnable, on a later pass of
					// the UI loop.
					mImage.setImageResource(R.anim.indicator);
					final AnimationDrawable animation = (AnimationDrawable) mImage
							.getDrawable();
					mImage.post(new Runnable() {

						@Override
						public void run() {
							animation.start();
						}
					});
					// The clicked position indexes AmemApp.imagesFiles.
					getIm(position);
				}

			}
		});

		mImage.setScaleType(ScaleType.CENTER_INSIDE);
		mImage.setImageResource(R.anim.indicator);
		final AnimationDrawable animation = (AnimationDrawable) mImage
				.getDrawable();
		mImage.post(new Runnable() {
			
			@Override
			public void run() {
				
				animation.start();
			}
		});
		// The photo at index 0 is loaded first, whatever logo pos was passed.
		getIm(0);

		
		
		// Posted so the panel has been measured and getHeight is not zero.
		mPanelOpacity.post(new Runnable() {
			
			@Override
			public void run() {
				// fit a 16:9 frame to the panel height, limited by the screen width
				int h=mPanelOpacity.getHeight();
				// For example, height 360 gives width 640; on a display 600 wide the frame becomes
				// 600 by 337.
				int w=(int) (h/9f*16);
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				
				Logger.i("im: r "+w+" "+h);
				if(w>display.getWidth()){
					w=display.getWidth();
					h=(int) (w/16f*9);
				}
				android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(w, h);
				Logger.i("im: r "+w+" "+h);
				 layoutParams.gravity = Gravity.CENTER;
				 mImage.setLayoutParams(layoutParams);
				 mImage.setBackgroundColor(0xff000000);
				
				 mCrop.setLayoutParams(layoutParams);
				 Rect rect = new Rect(0, 0, w, h);
				 // Default placement is the top-left 30% of the frame in each direction; circle
				 // stays true only when nothing was saved.
				 RectF r=new RectF(w*0, h*0, w*0.3f, h*0.3f);

					boolean circle = true;			
					
					// An empty logoX means no saved placement. Otherwise, with w 640, logoX "10"
					// and logoSW "30" give left 64 and right 256.
					if(!AmemApp.logoX.equals("")){
						r.left=w*(Float.parseFloat(AmemApp.logoX)/100f);
						r.top=h*(Float.parseFloat(AmemApp.logoY)/100f);
						r.right=w*(Float.parseFloat(AmemApp.logoX)/100f+Float.parseFloat(AmemApp.logoSW)/100f);
						r.bottom=h*(Float.parseFloat(AmemApp.logoY)/100f+Float.parseFloat(AmemApp.logoSH)/100f);						
						Logger.i("xy: 2 "+r.toString());
						circle=false;
					}



					mCrop.setHighlight(mHighlightView);					
					
					// The highlight is created only here, after layout. Code that runs earlier
					// sees mHighlightView as null; a logo loaded before then is set here.
					mHighlightView = new LogoHighLightView(mCrop);
					mHighlightView.setup(mCrop.getImageMatrix(), rect, r, false,circle);
					if (mLogo != null) mHighlightView.setLogo(mLogo);
					if(!circle){
						// Saved angle and opacity are applied only together with a saved
						// placement.
						mHighlightView.setAngle(Float.parseFloat(AmemApp.logoA));
						mHighlightView.setOpacity(Integer.parseInt(AmemApp.logoO));
						Logger.i("xy: "+(int) (255-Integer.parseInt(AmemApp.logoO)*2.55f));
						
						
					}
					mCrop.setHighlight(mHighlightView);
			}
		});
		// Loaded asynchronously with Universal Image Loader from the app's assets folder; the
		// callbacks below run when it completes or fails.
		ImageLoader.getInstance().loadImage(
				"assets://axilogos/" + AmemApp.logos.get(pos),
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Logger.i("loadImage onLoadingStarted");
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Logger.i("loadImage onLoadingFailed "
								+ failReason.toString());
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Logger.i("loadImage onLoadingComplete");
						try{
						// The bitmap is wrapped with the activity's resources so the drawable gets
						// the screen density.
						Drawable image=new BitmapDrawable(getResources(), loadedImage);
						// If the asset finishes loading before the layout runnable creates
						// mHighlightView, this throws, and the layout runnable sets the kept logo.
						mLogo = image;
						mHighlightView.setLogo(image);
						}catch(Exception e){}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Logger.i("loadImage onLoadingCancelled");
					}
				});
	}
	
	@Override
	protected void onStop() {	
		super.onStop();
		AnalyticsHelper.onActivityStop(this);
	}



	@Override
	protected void onPause() {		
		super.onPause();	
		// The try covers a pause that comes before mHighlightView exists. In that case nothing is
		// saved. Once finishing, the action mode has already saved, or closed without saving.
		if (isFinishing()) return;
		try{
		Logger.i("logoo onPause");
		RectF r=mHighlightView.getCropRect();				
		AmemApp.logoX=String.valueOf(r.left*100);
		AmemApp.logoY=String.valueOf(r.top*100);
		AmemApp.logoSW=String.valueOf((r.right-r.left)*100);
		AmemApp.logoSH=String.valueOf((r.bottom-r.top)*100);
		AmemApp.logoO=String.valueOf(mHighlightView.getOpacity());
		AmemApp.logoA=String.valueOf(mHighlightView.getAngle());					
		// Same keys and format as the save in onDestroyActionMode.
		SharedPreferences mSettings = getSharedPreferences("logo",Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString("logoX", AmemApp.logoX);
		editor.putString("logoY", AmemApp.logoY);
		editor.putString("logoSW", AmemApp.logoSW);
		editor.putString("logoSH", AmemApp.logoSH);
		editor.putString("logoO", AmemApp.logoO);
		editor.putString("logoA", AmemApp.logoA);
		editor.commit();
		Logger.i("asd: "+AmemApp.logoX+" "+AmemApp.logoY+" "+AmemApp.logoSW+" "+AmemApp.logoSH+" "+AmemApp.logoO+" "+AmemApp.logoA  );
		}catch(Exception e){}
	}
	/**
	 * Decodes photo pos on a new thread, scales it to fit 640 by 360, and hands it to mImage on
	 * the UI thread. It writes the bm field that onDestroyActionMode recycles.
	 */
	private void getIm(final int pos) {
		new Thread() {
			public void run() {
				super.run();
				try {
					// read only the image bounds first to choose a sample size
					BitmapFactory.Options op = new BitmapFactory.Options();
					// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels
					// are allocated.
					op.inJustDecodeBounds = true;
					
					op.inPurgeable=true;
					BitmapFactory.decodeFile(AmemApp.imagesFiles.get(pos).getPath(), op);
					int w = op.outWidth;
					int h = op.outHeight;
					Logger.i("im: " + w + " " + h);

					// r is the target short side (360 for landscape height, 640 for portrait
					// width) and s is the photo's actual short side. For a 4000x3000 photo, the
					// sample size is 3000/360 = 8, giving about 500x375.
					int r=640;
					int s=640;
					if (h < w){ r=360; s=h;} else {s=w;}
					// Only when the short side equals the target exactly is the file decoded at
					// full size; if s is below r, the sample size is 0, which the decoder treats
					// as 1.
					if (s != r) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = s / r;
						options.inPurgeable = true;
						bm = BitmapFactory.decodeFile(AmemApp.imagesFiles.get(pos).getPath(), options);
						Logger.i("im: " + options.outWidth + " "
								+ options.outHeight);
						// Fits the result inside 640x360 keeping the aspect ratio: 500x375 first
						// becomes 640x480, then, being too tall, 480x360.
						if (options.outWidth >= options.outHeight) {
							w = 640;
							h = (int) (options.outHeight * (640f / options.outWidth));
							if (h > 360) {
								w = (int) (640 * (360f / h));
								h = 360;
							}
						} else {
							// Portrait photos are fixed to height 360 first, then limited to width
							// 640.
							h = 360;
							w = (int) (options.outWidth * (360f / options.outHeight));
							if (w > 640) {
								h = (int) (360 * (640f / w));
								w = 640;
							}
						}
						Logger.i("im: " + w + " " + h);
						bm = SSCLib.resize(bm, w, h);
					} else {
						Logger.i("im: ok");
						bm = BitmapFactory.decodeFile(AmemApp.imagesFiles.get(pos).getPath(), null);
					}

					// Views may only be touched on the main thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Logger.i("im: run ");
							// Once the activity ends its bitmap is recycled, so a late decode is
							// not shown.
							if (isFinishing()) return;
							mImage.setImageBitmap(bm);
							mImage.setScaleType(ScaleType.FIT_CENTER);
							isLoad = true;
						}
					});

				} catch (Exception | OutOfMemoryError e) {
					Logger.i("im: run " + e);
					System.gc();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mImage.setImageDrawable(null);
							isLoad = true;
						}
					});
				}
			}

		}.start();
	}

	@Override
	protected void onStart() {
		AnalyticsHelper.onActivityStart(this);
		super.onStart();
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
	@Override
	public void onAnimationEnd(Animation animation) {
		// Compared by identity so only the panel whose slide-out ended is hidden.
		if (animation == mSlideOutRightAnim) {
			mList.setVisibility(View.GONE);
		}
		if (animation == mSlideOutLeftAnim) {
			mPanelOpacity.setVisibility(View.GONE);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
	private OnSeekBarChangeListener changeSeekBar = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress goes straight to the highlight view as its alpha value.
			mHighlightView.setAlfa(progress);
			Logger.i("alfa: " + progress);

		}
	};
	/**
	 * Restores defaults: angle 0, opacity 30, bar at 180, and the top-left 30% rectangle,
	 * recomputing the frame the same way as the layout runnable.
	 */
	private void reset(){
			// X and Y are "0" to match the default rectangle's left and top of 0.
			AmemApp.logoX="0";
			AmemApp.logoY="0";
			AmemApp.logoO=String.valueOf(30);
			AmemApp.logoA="0";
			// 180 matches the bar's starting value when no opacity was saved.
			mSeekBar.setProgressAndThumb(180);
			mHighlightView.setAngle(0);
			mHighlightView.setOpacity(Integer.parseInt(AmemApp.logoO));
			
		
		int h=mPanelOpacity.getHeight();
		int w=(int) (h/9f*16);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		Logger.i("im: r "+w+" "+h);
		if(w>display.getWidth()){
			w=display.getWidth();
			h=(int) (w/16f*9);
		}
			 
			 
			android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(w, h);
			Logger.i("im: r "+w+" "+h);
			 layoutParams.gravity = Gravity.CENTER;
			 mImage.setLayoutParams(layoutParams);
			 mImage.setBackgroundColor(0xff000000);
			
			 mCrop.setLayoutParams(layoutParams);
			 Rect rect = new Rect(0, 0, w, h);
			 RectF r=new RectF(w*0, h*0, w*0.3f, h*0.3f);
			 
			 boolean circle = true;
			 // circle is true here, as for a fresh placement with nothing saved.
			 mHighlightView.setup(mCrop.getImageMatrix(), rect, r, false,circle);
			 mCrop.setHighlight(mHighlightView);	
			 
			 // Width and height are read back from the highlight view and stored in the same form
			 // as the saves, times 100.
			 r = mHighlightView.getCropRect();				
				
				AmemApp.logoSW=String.valueOf((r.right-r.left)*100);
				AmemApp.logoSH=String.valueOf((r.bottom-r.top)*100);

}
}
