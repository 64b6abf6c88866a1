/*
 * Shows the summary screen where the user names the video and picks one of four output
 * resolutions, and copies those choices into the shared static state in AmemApp. onCreateView
 * finds the views, then calls setTime, which calls setVideoResolution to restore the saved choice
 * and attach click handlers. The two upper resolutions are gated by purchase flags in AmemApp;
 * when one is locked, showByOrAdsDialog offers the host activity's purchase flow or an
 * interstitial ad that sets onceVideo. A broadcast receiver lives from onActivityCreated to
 * onDestroyView, and getSettings writes the chosen index and name back to AmemApp.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.google.analytics.tracking.android.EasyTracker;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

public class SummaryFragment extends SherlockFragment {

	private EditText videoNameEditText;
	private RadioGroup videoResolutionRadioGroup;
	private RadioButton radioButton1, radioButton2, radioButton3, radioButton4;
	/**
	 * Total video length in the units of AmemApp.seconds, computed by setTime and read by
	 * getVideoSize.
	 */
	private int fulltime = 0;
	private MMInterstitial milenInterstitialVideo;
	/**
	 * Set by the interstitial's request listener when a fetch succeeds or fails.
	 */
	private boolean milenInterstitialVideoLoaded = false;

	/**
	 * Callbacks the host activity must implement; onAttach casts the activity to this type.
	 */
	public interface onSummaryEventListener {
		public void buyHighResolution();

		public void setMuzic();
	}

	/**
	 * Stays null if the host activity does not implement the interface, because onAttach only logs
	 * the failed cast.
	 */
	onSummaryEventListener someEventListener;
	private BroadcastReceiver videoReceiver;

	public SummaryFragment() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * Stores the index in the arguments bundle under the key "index".
	 */
	public static SummaryFragment newInstance(int index) {
		SummaryFragment f = new SummaryFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		IntentFilter filter = new IntentFilter("com.beldeza.update.video");
		// The receiver is registered on the application context, not on the fragment's activity.
		// This runs again each time the view is made, so onDestroyView unregisters it.
		getActivity().getApplicationContext().registerReceiver(videoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A receiver registered this way runs onReceive on the main thread, so updateVideo
				// can touch the radio group directly.
				updateVideo();
			}
		}, filter);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Must use the same application context that was used for registration.
		getActivity().getApplicationContext().unregisterReceiver(videoReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.i("SummaryFragment onCreateView");

		View view = inflater.inflate(R.layout.summary_layout, container, false);

		setHasOptionsMenu(true);

		videoNameEditText = (EditText) view.findViewById(R.id.videoNameEditText);
		videoResolutionRadioGroup = (RadioGroup) view.findViewById(R.id.videoResolutionRadioGroup);
		radioButton1 = (RadioButton) view.findViewById(R.id.resolutionRadio0);
		radioButton2 = (RadioButton) view.findViewById(R.id.resolutionRadio1);
		radioButton3 = (RadioButton) view.findViewById(R.id.resolutionRadio2);
		radioButton4 = (RadioButton) view.findViewById(R.id.resolutionRadio3);

		// Must run after the views are found above, because setVideoResolution checks and relabels
		// those buttons.
		setTime(view);

		// A fresh interstitial is made and fetched each time the view is created, so an ad may
		// already be available when a locked resolution is tapped.
		milenInterstitialVideo = new MMInterstitial(getActivity());
		MMRequest request = new MMRequest();
		milenInterstitialVideo.setMMRequest(request);
		milenInterstitialVideo.setApid(getResources().getString(R.string.mminterstitial_video));
		milenInterstitialVideo.setListener(new RequestListener.RequestListenerImpl(){
			
			@Override
			public void requestCompleted(MMAd mmAd) {
				milenInterstitialVideoLoaded = true;
			}

			@Override
			public void requestFailed(MMAd mmAd, MMException error) {
				milenInterstitialVideoLoaded = false;
			}
			
		});
		milenInterstitialVideo.fetch();
		
		return view;
	}

	
	/**
	 * Removes the compound drawables from the 480 and HD buttons once they are unlocked; it is
	 * called from onResume so a purchase made elsewhere shows on return.
	 */
	private void tryHideLock() {
		if (isAvalaible480()) {
			radioButton3.setCompoundDrawables(null, null, null, null);
		}
		if (isAvalaible720()) {
			radioButton4.setCompoundDrawables(null, null, null, null);
		}
	}

	private boolean isAvalaible720() {
		// HD needs a subscription, an HD purchase or a one-time ad unlock.
		return AmemApp.subscription || AmemApp.video720p || AmemApp.onceVideo;
	}

	private boolean isAvalaible480() {
		// Same as HD, but an owned 480p purchase also unlocks it, and owning only HD unlocks both.
		return  AmemApp.subscription || AmemApp.video480p || AmemApp.video720p || AmemApp.onceVideo;
	}

	@Override
	public void onResume() {
		super.onResume();
		tryHideLock();
	}

	/**
	 * Maps the checked button to an index from 0 to 3. It returns 0 when no button is checked (the
	 * id is -1 and no case matches) or when the group is null and the call throws.
	 */
	public int getCheckedResolutionId() {
		int res = 0;
		try {
			int control_id = videoResolutionRadioGroup.getCheckedRadioButtonId();
			switch (control_id) {
				case R.id.resolutionRadio0:
					res = 0;
					break;
				case R.id.resolutionRadio1:
					res = 1;
					break;
				case R.id.resolutionRadio2:
					res = 2;
					break;
				case R.id.resolutionRadio3:
					res = 3;
					break;
			}
		} catch (Exception e) {
			Logger.i(e);
		}
		return res;
	}

	private void setVideoResolution(View view) {
		try {
			
			// A stored index outside 0 to 3 leaves the group as the layout defines it.
			if (AmemApp.videoResolution == 0) {
				videoResolutionRadioGroup.check(R.id.resolutionRadio0);
				radioButton2.setText(getString(R.string.s_l_7));
				radioButton1.setText(getString(R.string.s_l_6));
			} else if (AmemApp.videoResolution == 1) {
				videoResolutionRadioGroup.check(R.id.resolutionRadio1);
				radioButton1.setText(getString(R.string.s_l_6));
				radioButton2.setText(getString(R.string.s_l_7));

			} else if (AmemApp.videoResolution == 2) {
				videoResolutionRadioGroup.check(R.id.resolutionRadio2);
				radioButton1.setText(getString(R.string.s_l_6));
				radioButton2.setText(getString(R.string.s_l_7));
			} else if (AmemApp.videoResolution == 3) {
				videoResolutionRadioGroup.check(R.id.resolutionRadio3);
				radioButton1.setText(getString(R.string.s_l_6));
				radioButton2.setText(getString(R.string.s_l_7));
			}

			radioButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_240p", null);
					radioButton1.setText(getString(R.string.s_l_6));
					radioButton2.setText(getString(R.string.s_l_7));
				}
			});

			radioButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_360p", null);
					radioButton2.setText(getString(R.string.s_l_7));
					radioButton1.setText(getString(R.string.s_l_6));
				}
			});
			
			// By the time onClick runs, the radio button has already been checked, so the locked
			// branch reverts the selection to 360p after opening the dialog.
			radioButton3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_480p", null);
					if(isAvalaible480()){
						videoResolutionRadioGroup.check(R.id.resolutionRadio2);
						EasyTracker.getTracker().sendEvent("summary_page", "selected", "resolution_480p", null);
					}else{
						showByOrAdsDialog(false);
						videoResolutionRadioGroup.check(R.id.resolutionRadio1);
					}
				}
			});
			
			// When HD is locked, the selection falls back to 480p if that was bought, and to 360p
			// otherwise.
			radioButton4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("summary_page", "select", "resolution_HD", null);
					if(isAvalaible720()){
						videoResolutionRadioGroup.check(R.id.resolutionRadio3);
						EasyTracker.getTracker().sendEvent("summary_page", "selected", "resolution_HD", null);
					}else{
						if(AmemApp.video480p){
							showByOrAdsDialog(true);
							videoResolutionRadioGroup.check(R.id.resolutionRadio2);
						} else{
							showByOrAdsDialog(true);
							videoResolutionRadioGroup.check(R.id.resolutionRadio1);
						}
					}
				}
			});
		} catch (Exception e) {
			Logger.i(e);
		}

	}
	
	/**
	 * Runs on the "com.beldeza.update.video" broadcast and checks the highest resolution now owned.
	 */
	private void updateVideo() {
		// Only the purchase flags are read, so with only a subscription or onceVideo set this
		// checks 360p.
		if (AmemApp.video720p) {
			videoResolutionRadioGroup.check(R.id.resolutionRadio3);
		} else if (AmemApp.video480p){
			videoResolutionRadioGroup.check(R.id.resolutionRadio2);
		} else {
			videoResolutionRadioGroup.check(R.id.resolutionRadio1);
		} 
	}

	public void setMusic(View view) {
	}

	public void setTime(View view) {
		// Type 0 multiplies the per-image seconds by the image count; for example, 5 seconds and 8
		// images give 40. Types 1 and 2 take seconds as the whole length, and any other type
		// leaves fulltime unchanged.
		if (AmemApp.timeType == 0) {
			fulltime = AmemApp.seconds * AmemApp.imagesFiles.size();
		} else if (AmemApp.timeType == 1) {
			fulltime = AmemApp.seconds;
		} else if (AmemApp.timeType == 2) {
			fulltime = AmemApp.seconds;
		}

		setVideoResolution(view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itemSelected) {
		boolean result = true;
		switch (itemSelected.getItemId()) {
			// Item id 1004 opens the help dialog; other ids go to the superclass.
			case 1004:
				showHelp();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(itemSelected);
				break;
		}
		return result;
	}

	public void showHelp() {
		try {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.ab_help));
			View layout = getSherlockActivity().getLayoutInflater().inflate(R.layout.info_photo_layout,
					null);
			final CheckBox showAgain = (CheckBox) layout.findViewById(R.id.InfoShowAgainCheckBox);
			// The checkbox always starts unchecked, and OK stores its state into
			// AmemApp.summaryInfoShowAgain.
			showAgain.setChecked(false);
			TextView text = (TextView) layout.findViewById(R.id.textInfo);
			text.setText(Html.fromHtml(getString(R.string.textSInfo)), TextView.BufferType.SPANNABLE);
			builder.setView(layout);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AmemApp.summaryInfoShowAgain = showAgain.isChecked();
				}
			});
			builder.show();
		} catch (IllegalStateException e) {
		}
	}

	private String getVideoSize(int resolution) {
		Logger.i("fulltime " + fulltime);
		String res = "unknown";
		int kbit = 0;
		// Only indexes 1 and 2 have rates; 0 and 3 return "unknown". An empty musicFilePath
		// selects the lower rate, and musicFilePath must not be null.
		switch (resolution) {
			case 1:
				if (AmemApp.musicFilePath.equals("")) {
					kbit = 200 * fulltime;
				} else {
					kbit = 350 * fulltime;
				}
				Logger.i("bt " + kbit);
				// kbit / 8 is integer division before the float divide. For example, with index 1,
				// no music and fulltime 40: 8000 kbit, then 1000, then /1024f, giving "0.98Mb".
				res = String.format("%.2f", (kbit / 8 / 1024f)) + "Mb";
				break;
			case 2:
				if (AmemApp.musicFilePath.equals("")) {
					kbit = 480 * fulltime;
				} else {
					kbit = 600 * fulltime;
				}
				Logger.i("bt " + kbit);
				res = String.format("%.2f", (kbit / 8 / 1024f)) + "Mb";
				break;
		}
		return res;
	}

	public void setResol(View view) {
		tryHideLock();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is only logged, so someEventListener keeps its previous value.
			someEventListener = (onSummaryEventListener) activity;
		} catch (ClassCastException e) {
			Logger.i(e);
		}
	}

	public void getSettings(View view) {
		Logger.i("getSettings!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		// Reads the checked index from the current fields before they are looked up again in the
		// given view.
		AmemApp.videoResolution = getCheckedResolutionId();
		try {
			videoNameEditText = (EditText) view.findViewById(R.id.videoNameEditText);
			videoResolutionRadioGroup = (RadioGroup) view.findViewById(R.id.videoResolutionRadioGroup);
			radioButton1 = (RadioButton) view.findViewById(R.id.resolutionRadio0);
			radioButton2 = (RadioButton) view.findViewById(R.id.resolutionRadio1);
			radioButton3 = (RadioButton) view.findViewById(R.id.resolutionRadio2);
			radioButton4 = (RadioButton) view.findViewById(R.id.resolutionRadio3);
			// Any failure, such as a missing view in the given layout, is logged and leaves
			// setVideoName unchanged.
			AmemApp.setVideoName = videoNameEditText.getText().toString();
		} catch (Exception e) {
			Logger.i(e);
		}
	}
	
	private void showByOrAdsDialog(final boolean is720p){
		// With an ad ready, the user chooses between buying and watching the ad. Without one, the
		// purchase flow starts at once and another fetch begins. The dialog does not block, so the
		// caller's fallback check runs while it is showing.
		if(milenInterstitialVideo.isAdAvailable()){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.dialog_by_or_ads_title))
		       .setMessage(getString(R.string.dialog_by_or_ads_message))
		       .setCancelable(true)
		       .setPositiveButton(getString(R.string.dialog_by_or_ads_subscribe_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {	
				someEventListener.buyHighResolution();
				}
		}).setNegativeButton(getString(R.string.dialog_by_or_ads_video_button), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Watching the ad re-checks the resolution the user asked for, undoing the
				// caller's fallback.
				if(is720p){
					videoResolutionRadioGroup.check(R.id.resolutionRadio3);
				} else {
					videoResolutionRadioGroup.check(R.id.resolutionRadio2);
				}
				displayVideo();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		} else {
			someEventListener.buyHighResolution();
			milenInterstitialVideo.fetch();
			}
	}
	
	private void displayVideo(){
		// onceVideo is set before display is called, without waiting for any ad callback, so both
		// locked resolutions count as available from then on.
		AmemApp.onceVideo = true;
		milenInterstitialVideo.display();
	}

}
