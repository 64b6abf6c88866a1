/*
 * Shows a dialog that lists MP3 files from the media store, grouped under headers named after
 * their parent folders, and lets the user preview one file and hand its path back to the host
 * activity. onCreateView builds the views and starts the loader. onLoadFinished turns the cursor
 * into AudioRecord items and header sections, then feeds them to an ArrayAdapter wrapped in a
 * sectioned adapter. Row clicks run clickItem, which records selectedFile and starts, pauses or
 * switches the one shared MediaPlayer, with a one-second Handler chain moving the row's seek bar.
 * OK passes selectedFile to the OnAddMusicFileListener set in onAttach, and onPause releases the
 * player and stops the chain and the loader.
 */
package com.beldeza.FileManager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldeza.R;
import com.beldeza.Utils.Logger;

import dev.dworks.libs.astickyheader.SimpleSectionedListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AudioPickerDialog extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Passes the same no-action-bar theme resource as both the style and the theme argument of
	 * setStyle.
	 */
	public static AudioPickerDialog newInstance() {
		AudioPickerDialog audioPickerDialog = new AudioPickerDialog();
		audioPickerDialog.setStyle(R.style.Theme_Sherlock_NoActionBar,
				R.style.Theme_Sherlock_NoActionBar);

		return audioPickerDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_audio_picker, null);
		initView(rootView);
		// Must run after initView, because onLoadFinished fills the adapter and list that initView
		// creates.
		getLoaderManager().initLoader(AUDIO_LOADER_ID, null, this);
		// Created before any row can be clicked, so getView and clickItem find a player to query.
		mPlayer = new MediaPlayer();
		return rootView;
	}

	private static final int AUDIO_LOADER_ID = 1;

	/**
	 * Rebuilt from mHeaderPositions and mHeaderNames on each load.
	 */
	private ArrayList<SimpleSectionedListAdapter.Section> sections = new ArrayList<SimpleSectionedListAdapter.Section>();

	/**
	 * Parallel to mHeaderNames: entry i is the index in the flat file list where the header named
	 * mHeaderNames[i] begins.
	 */
	private Integer[] mHeaderPositions;
	private String[] mHeaderNames;

	private AudioAdapter adapter;
	ListView listGallery;
	ProgressBar progressBar;
	Button selectButton;
	/**
	 * Path of the last clicked row; null until a row is clicked and again after onPause, and OK
	 * only reports it when it is non-null.
	 */
	private String selectedFile;
	Button buttonCancel;
	private SimpleSectionedListAdapter simpleSectionedListAdapter;

	private void initView(View rootView) {
		buttonCancel = (Button) rootView.findViewById(R.id.select_audio_cancel);
		selectButton = (Button) rootView.findViewById(R.id.select_audio_ok);
		selectButton.setOnClickListener(mOkClickListener);
		buttonCancel.setOnClickListener(mCancelClickListener);
		listGallery = (ListView) rootView.findViewById(R.id.grid);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		listGallery.setFastScrollEnabled(true);

		// The adapter starts empty and keeps this list; it is shown only through the sectioned
		// wrapper built in onLoadFinished.
		ArrayList<AudioRecord> file = new ArrayList<AudioRecord>();
		adapter = new AudioAdapter(getActivity(), R.layout.audio_item, file);
		listGallery.setOnItemClickListener(mItemMulClickListener);
	}

	/**
	 * The host activity must implement this, which onAttach checks; it receives the chosen file's
	 * path.
	 */
	public interface OnAddMusicFileListener {
		public void onAddMusicFile(String musicFile);
	}

	private OnAddMusicFileListener mCallback;

	/**
	 * Stops playback and cancels the pending progress refresh before returning the path, so
	 * nothing keeps playing after the dialog closes.
	 */
	View.OnClickListener mOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mPlayer != null) {
				try {
					mPlayer.stop();
				} catch (Exception e) {

				}
				mPlayer.release();
				handler.removeCallbacks(progressUpdate);
			}
			if (selectedFile != null) {
				mCallback.onAddMusicFile(selectedFile);
			}
			System.gc();
			dismiss();

		}
	};

	View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Does nothing; selection and playback come from the listeners that getView puts on each row's
	 * name and radio button.
	 */
	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		// Releases the player and clears the selection and playing state, so rows redraw without a
		// seek bar. stop() throws if the player never started, so that failure is ignored. Any
		// failure here still lets the updater and loader be torn down below.
		try {
			if (mPlayer != null) {
				try {
					mPlayer.stop();
				} catch (Exception e) {

				}
				mPlayer.release();
				mPlayer = null;
			}
			selectedFile = null;
			playingFile = "";
			adapter.notifyDataSetInvalidated();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {

		}
		// Cancels the last posted refresh so the updater does not run again on the released
		// player.
		handler.removeCallbacks(progressUpdate);
		getLoaderManager().destroyLoader(AUDIO_LOADER_ID);
		super.onPause();
	}

	/**
	 * Switches only the list's visibility; the progress bar is left as it is.
	 */
	private void showLoading(boolean show) {
		if (show) {
			listGallery.setVisibility(View.GONE);
		} else {
			listGallery.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A host that does not implement the interface fails here, at attach time, with a
			// message naming the activity, rather than later when OK is pressed.
			mCallback = (OnAddMusicFileListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAddMusicFileListener");
		}

	}

	// Implement the Loader callback
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// onLoadFinished reads only the path, duration and size columns from this projection.
		String[] projection = new String[] { MediaStore.Files.FileColumns.DATA,
				MediaStore.Audio.AudioColumns._ID,
				MediaStore.Audio.AudioColumns.DURATION,
				MediaStore.Audio.AudioColumns.IS_MUSIC,
				MediaStore.Files.FileColumns.SIZE,
				MediaStore.Files.FileColumns.MIME_TYPE };

		// Keeps only rows whose MIME type equals audio/mpeg, passed as a bound argument.
		String whereClause = MediaStore.Files.FileColumns.MIME_TYPE + "=?";

		String[] toMatch = { "audio/mpeg" };
		// Sorting by full path keeps files from the same folder next to each other, which the
		// header grouping in onLoadFinished relies on.
		return new CursorLoader(getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // URI
				projection, // Projection
				whereClause, // Selection
				toMatch, // Selection args
				MediaStore.Files.FileColumns.DATA // Sort order.
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Ignores results that arrive once the fragment is detached, when getActivity and
		// getString would not be usable.
		if (this.isAdded()) {
			int counter = 0;
			String prevPath = "";
			ArrayList<AudioRecord> audioFiles = new ArrayList<AudioRecord>();

			ArrayList<String> dirNames = new ArrayList<String>();
			ArrayList<Integer> positions = new ArrayList<Integer>();
			// An empty array makes the section loop below run zero times when the cursor is null
			// or empty.
			mHeaderPositions = new Integer[] {};

			boolean unknownHeaderAdded = false;

			if (data != null && data.getCount() > 0) {
				if (data.moveToFirst()) {
					do {
						int fPathCol = data
								.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						int durationColumn = data
								.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
						int sizeColumn = data
								.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

						// Example: "/sdcard/Music/a.mp3" splits into "", "sdcard", "Music" and
						// "a.mp3", so its header name is "Music".
						String path = data.getString(fPathCol);
						Logger.i("AUDIO: " + path);
						int duration = data.getInt(durationColumn);
						int size = data.getInt(sizeColumn);

						AudioRecord audioRecord = new AudioRecord(path, false,
								duration, size);

						// Used in the header
						String[] separated = path.split("/");
						if (separated.length > 1) {
							// A new header starts only when the parent folder name differs from
							// the previous row's. For Music/a, Music/b, Podcasts/c, headers go at
							// positions 0 ("Music") and 2 ("Podcasts").
							if (!prevPath.equals(separated[separated.length - 2])) {
								prevPath = separated[separated.length - 2];

								// counter equals this record's index in audioFiles, because the
								// record is added after the header is noted.
								positions.add(counter);
								dirNames.add(prevPath);
							}
						} else if (separated.length == 1) {
							// Paths without a folder share a single "unknown"
							// header, added only once
							if (!unknownHeaderAdded) {
								unknownHeaderAdded = true;

								prevPath = getString(R.string.unknownHeader);
								positions.add(counter);
								dirNames.add(prevPath);
							}
						}

						audioFiles.add(audioRecord);
						counter++;
					} while (data.moveToNext());
				}

				// Copies the two lists into the parallel arrays used to build the sections.
				mHeaderPositions = new Integer[positions.size()];
				mHeaderNames = new String[dirNames.size()];

				for (int i = 0; i < positions.size(); i++) {
					mHeaderPositions[i] = positions.get(i);
					mHeaderNames[i] = dirNames.get(i);
				}
			}

			showLoading(false);
			sections.clear();
			for (int i = 0; i < mHeaderPositions.length; i++) {
				sections.add(new SimpleSectionedListAdapter.Section(mHeaderPositions[i], mHeaderNames[i]));
			}

			// A new wrapper is built on every load around the same adapter; it inserts a header
			// row before the item at each section position.
			simpleSectionedListAdapter = new SimpleSectionedListAdapter(
					getActivity(), adapter, R.layout.grid_item_header,
					R.id.header);
			simpleSectionedListAdapter.setSections(sections
					.toArray(new SimpleSectionedListAdapter.Section[0]));
			simpleSectionedListAdapter.setListView(listGallery);

			listGallery.setAdapter(simpleSectionedListAdapter);
			adapter.notifyDataSetInvalidated();
			// Replaces the adapter's contents with this load's records, dropping any earlier
			// results.
			adapter.clear();
			adapter.addAll(audioFiles);
			adapter.notifyDataSetChanged();

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause releases the player, so a fresh one is needed when the dialog comes back; the
		// first showing keeps the one from onCreateView.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Because ArrayAdapter keeps the given list, audioItems is the same list that clear and addAll
	 * change, so getView reads the current items.
	 */
	private class AudioAdapter extends ArrayAdapter<AudioRecord> {
		private final ArrayList<AudioRecord> audioItems;
		private final Context context;

		public AudioAdapter(Context context, int textViewResourceId,
				ArrayList<AudioRecord> items) {
			super(context, textViewResourceId, items);
			this.audioItems = items;
			this.context = context;
		}

		/**
		 * Caches a row's subviews in its tag, so a recycled row skips findViewById.
		 */
		public class ViewHolder {
			public TextView itemName;
			public TextView itemTime;
			public SeekBar seekBar;
			public RadioButton itemRadioButton;
			public ImageView itemImageView;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			final ViewHolder holder;
			View view = convertView;
			try {
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflates audio_item_sdcard, not the layout id passed to the constructor.
					view = vi.inflate(R.layout.audio_item_sdcard, null);

					holder = new ViewHolder();
					holder.itemName = (TextView) view
							.findViewById(R.id.itemNameTextView);
					holder.itemTime = (TextView) view
							.findViewById(R.id.itemTime);
					holder.itemRadioButton = (RadioButton) view
							.findViewById(R.id.itemRadioButton);
					holder.itemImageView = (ImageView) view
							.findViewById(R.id.itemImage);

					holder.seekBar = (SeekBar) view.findViewById(R.id.seekaudio);
					view.setTag(holder);
				} else {

					holder = (ViewHolder) view.getTag();
				}

				final AudioRecord item = audioItems.get(position);

				if (item != null) {

					// Only the row whose path equals playingFile shows its bar. Restarting the
					// updater here keeps the bar moving after scrolling rebinds that row to a new
					// view; the bar's maximum is only refreshed while the player is playing.
					if (item.path.equals(playingFile)) {
						holder.seekBar.setVisibility(View.VISIBLE);
						if (mPlayer.isPlaying()) {
							holder.seekBar.setMax(mPlayer.getDuration());
						}
						startPlayProgressUpdater(holder.seekBar);
					}else{
						holder.seekBar.setVisibility(View.GONE);
					}

					// Links the items in the view
					if (holder.itemName != null) {
						holder.itemName.setText(new File(item.path).getName());

						if (holder.itemRadioButton != null)
							holder.itemRadioButton.setChecked(item.selected);

						// Loads an image if it is a file
						if (new File(item.path).isDirectory()) {

						} else {
							holder.itemImageView
									.setImageResource(R.drawable.music);
							assert holder.itemRadioButton != null;
							holder.itemRadioButton.setVisibility(View.VISIBLE);
							holder.itemTime.setVisibility(View.VISIBLE);
							// The duration in milliseconds is formatted as minutes and seconds in
							// UTC, so no time-zone offset is added: 185000 ms shows as 03:05.
							Date date = new Date(item.duration);
							SimpleDateFormat sdf = new SimpleDateFormat(
									"mm:ss", Locale.getDefault());
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							holder.itemTime.setText(sdf.format(date));
							holder.itemName
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											clickItem(v, item, parent, holder);
										}
									});
						}
					}

					// The radio button listener is set for every non-null item, while the name
					// listener is set only for entries that are not directories.
					holder.itemRadioButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									clickItem(v, item, parent, holder);
								}
							});

				}
			} catch (Exception e) {
				// Any failure while binding is only logged, and the view is still returned as far
				// as it was bound.
				Logger.i(e);
			}

			return view;
		}

		/**
		 * Marks the row as selected and enables OK, then drives playback. Clearing goes over the
		 * visible children only; header rows have no radio button, so rb is null for them.
		 */
		private void clickItem(View view, AudioRecord item,
				final ViewGroup parent, ViewHolder holder) {
			selectedFile = item.path;
			selectButton.setEnabled(true);
			// Clears select state of others
			for (int i = 0; i < parent.getChildCount(); i++) {
				RadioButton rb = ((RadioButton) parent.getChildAt(i)
						.findViewById(R.id.itemRadioButton));
				if (rb != null)
					rb.setChecked(false);
			}

			((RadioButton) ((View) view.getParent())
					.findViewById(R.id.itemRadioButton)).setChecked(true);

			Logger.i(item.path + " " + new File(item.path).isDirectory());
			SeekBar sb = holder.seekBar;
			sb.setVisibility(View.VISIBLE);

			// Replaced on each click, so the bar always seeks the current player.
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (mPlayer.isPlaying()) {
						mPlayer.seekTo(seekBar.getProgress());
					} else {
						// A seek while stopped resumes playback only if playing is still set, that is,
						// if the user has not paused.
						if (playing) {
							mPlayer.start();
							mPlayer.seekTo(seekBar.getProgress());
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});

			// Four cases: idle and same file resumes; idle and another file loads a new player;
			// playing and same file pauses; playing and another file switches. Tapping A plays it,
			// tapping A again pauses it, a third tap resumes, and tapping B releases the player
			// and plays B.
			try {
				if (!mPlayer.isPlaying()) {

					// A paused file keeps its path in playingFile, so tapping it again resumes
					// instead of reloading.
					if (playingFile.equals(item.path)) {
						mPlayer.start();
						playing = true;
						startPlayProgressUpdater(holder.seekBar);
					} else {
						if (mPlayer != null) {
							try {
								mPlayer.stop();
							} catch (Exception e) {

							}
							mPlayer.release();
						}
						mPlayer = new MediaPlayer();

						playingFile = item.path;
						FileInputStream fis = new FileInputStream(item.path);
						mPlayer.setDataSource(fis.getFD());
						fis.close();
						// prepare() runs synchronously, so getDuration has a valid length for the
						// bar's maximum on the next line.
						mPlayer.prepare();
						holder.seekBar.setMax(mPlayer.getDuration());
						mPlayer.start();
						playing = true;
						startPlayProgressUpdater(holder.seekBar);

					}

				} else {
					if (playingFile.equals(item.path)) {
						mPlayer.pause();
						playing = false;
						handler.removeCallbacks(progressUpdate);
					} else {
						try {
							mPlayer.stop();
						} catch (Exception e) {

						}
						mPlayer.release();
						mPlayer = new MediaPlayer();

						/** Starts to play the file */
						playingFile = item.path;
						FileInputStream fis = new FileInputStream(item.path);
						mPlayer.setDataSource(fis.getFD());
						fis.close();
						mPlayer.prepare();
						holder.seekBar.setMax(mPlayer.getDuration());
						mPlayer.start();
						playing = true;
						startPlayProgressUpdater(holder.seekBar);
					}
				}

			} catch (FileNotFoundException e) {
				// Clearing playingFile hides this row's bar below, and the next tap on the row
				// loads a new player.
				e.printStackTrace();
				playingFile = "";
			} catch (IOException e) {
				e.printStackTrace();
				playingFile = "";
			}

			// Hides every visible seek bar, then shows the clicked row's if its file plays or is
			// paused. This assumes the clicked view sits two levels below the row's LinearLayout.
			for (int i = 0; i < parent.getChildCount(); i++) {
				SeekBar rowSeekBar = ((SeekBar) parent.getChildAt(i)
						.findViewById(R.id.seekaudio));
				if (rowSeekBar != null)
					rowSeekBar.setVisibility(View.GONE);
			}

			((SeekBar) ((LinearLayout) view.getParent().getParent())
					.findViewById(R.id.seekaudio)).setVisibility(playingFile.equals(item.path) ? View.VISIBLE : View.GONE);


		}

		/**
		 * Refreshes the bar once a second while playing. When playback has stopped, it pauses,
		 * clears playing and posts nothing more, which ends the chain. The exception is raised when
		 * the player has been released.
		 */
		private void startPlayProgressUpdater(final SeekBar seekBar) {
			// Setting the progress first means a paused or just-stopped bar still shows the final
			// position.
			try {
				seekBar.setProgress(mPlayer.getCurrentPosition());
				if (mPlayer.isPlaying()) {
					progressUpdate = new Runnable() {
						public void run() {
							startPlayProgressUpdater(seekBar);
						}
					};
					handler.postDelayed(progressUpdate, 1000);
				} else {
					mPlayer.pause();
					playing = false;
				}
			} catch (IllegalStateException e) {
			}
		}
	}

	/**
	 * Shared by the fragment and the adapter; replaced for each newly loaded file and null only
	 * between onPause and onResume.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Path loaded in the player, or "" when none; rows compare against it to decide whether they
	 * show a seek bar.
	 */
	private String playingFile="";
	/**
	 * Set when playback starts; cleared on a user pause or when the updater finds playback
	 * stopped.
	 */
	private boolean playing=false;
	/**
	 * Created on the thread that builds the fragment and runs the one-second progress refreshes
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds only the most recently posted refresh, which is the one removeCallbacks cancels.
	 */
	private Runnable progressUpdate;
}
