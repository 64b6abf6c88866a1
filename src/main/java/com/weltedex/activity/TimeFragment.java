/*
 * Wizard page where the user picks how long the video runs, either as seconds per photo or as one
 * whole length. The radio group and the seek bar write the choice into the static AmemApp.timeType
 * and AmemApp.seconds, then call seTime on the host activity, which must implement
 * PhotoFragment.onBuyEventListener or the cast fails. update() keeps the seconds within the
 * allowed length and redraws the bar and the labels. The help dialog, showHelp, is shared with the
 * transition page.
 */
package com.weltedex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.R;

/**
 * Page 3: the time of the video, as seconds per photo (timeType 0) or as the whole length (1).
 */
public class TimeFragment extends SherlockFragment {

	/**
	 * Upper bound on the seconds in per-photo mode, whatever the length limit allows.
	 */
	private static final int MAX_SECONDS_PER_PHOTO = 30;

	private RadioGroup timeTypeGroup;
	private SeekBar seekBar;
	private TextView secondsText, lengthText;

	public static TimeFragment newInstance(int index) {
		return new TimeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_layout, container, false);
		setHasOptionsMenu(true);
		timeTypeGroup = (RadioGroup) view.findViewById(R.id.timeTypeGroup);
		seekBar = (SeekBar) view.findViewById(R.id.timeSeekBar);
		secondsText = (TextView) view.findViewById(R.id.timeSecondsText);
		lengthText = (TextView) view.findViewById(R.id.timeLengthText);

		// The radio is checked before its listener is attached, so this initial selection neither
		// rewrites timeType nor calls the activity.
		timeTypeGroup.check(AmemApp.timeType == 0 ? R.id.timePerPhoto : R.id.timeWhole);
		update();
		timeTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				AmemApp.timeType = checkedId == R.id.timePerPhoto ? 0 : 1;
				update();
				((PhotoFragment.onBuyEventListener) getActivity()).seTime();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// update() sets the progress itself, which also fires this callback with fromUser
				// false. Only real drags write seconds back.
				if (fromUser) {
					// The bar is zero-based, so progress 0 means 1 second and the top of the bar
					// means max.
					AmemApp.seconds = progress + 1;
					((PhotoFragment.onBuyEventListener) getActivity()).seTime();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		return view;
	}

	/**
	 * Bounds the seconds by the length limit, then shows them and the resulting length of the video;
	 * called whenever photos or time change.
	 */
	public void update() {
		// The activity may call this before the view exists; it then does nothing, and
		// onCreateView runs it later.
		if (seekBar == null) {
			return;
		}
		// the length limit that PhotoFragment.checkLengthVideo applies to the photos
		int limit = (AmemApp.lengthVideo ? AmemApp.max_length_video : AmemApp.min_length_video) * 60;
		// Per-photo mode spreads the limit over the photos, between 1 and 30 seconds. With a
		// 120-second limit and 10 photos, max is 12. With no photos the divisor is 1, so max is
		// 30. With 500 photos 120/500 is 0, which is raised to 1. Whole mode allows up to the full
		// limit.
		int max = AmemApp.timeType == 0
				? Math.max(1, Math.min(MAX_SECONDS_PER_PHOTO, limit / Math.max(1, AmemApp.imagesFiles.size())))
				: limit;
		// The stored value is clamped too, so switching mode or adding photos can shorten it. It
		// never goes below 1.
		AmemApp.seconds = Math.max(1, Math.min(AmemApp.seconds, max));
		seekBar.setMax(max - 1);
		seekBar.setProgress(AmemApp.seconds - 1);
		secondsText.setText(getString(R.string.time_seconds, String.valueOf(AmemApp.seconds)));
		// Per-photo mode multiplies by the photo count, so 5 seconds times 25 photos gives 125,
		// shown as "2:05".
		int length = AmemApp.timeType == 0 ? AmemApp.seconds * AmemApp.imagesFiles.size() : AmemApp.seconds;
		lengthText.setText(getString(R.string.video_length, String.format("%d:%02d", length / 60, length % 60)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1004) {
			showHelp(this, R.string.textTInfo, true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The help dialog of the time and transition pages; OK stores the check box in the page's flag.
	 */
	static void showHelp(SherlockFragment page, int textId, final boolean timePage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(page.getActivity());
		builder.setTitle(page.getString(R.string.ab_help));
		View view = page.getSherlockActivity().getLayoutInflater().inflate(R.layout.info_photo_layout, null);
		final CheckBox showAgainCheckBox = (CheckBox) view.findViewById(R.id.InfoShowAgainCheckBox);
		// The box always starts unchecked. Pressing OK without ticking it therefore stores false,
		// while closing the dialog another way leaves the flag as it was.
		showAgainCheckBox.setChecked(false);
		((TextView) view.findViewById(R.id.textInfo)).setText(Html.fromHtml(page.getString(textId)),
				TextView.BufferType.SPANNABLE);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (timePage) {
					AmemApp.timeInfoShowAgain = showAgainCheckBox.isChecked();
				} else {
					AmemApp.transitionInfoShowAgain = showAgainCheckBox.isChecked();
				}
			}
		});
		builder.show();
	}
}
