/*
 * Drives the last screen of a photo-to-video flow. The Go button validates the chosen photos,
 * music and video name, applies a daily video quota when neither AmemApp.subscription nor
 * AmemApp.dayCount is set, then packs the selections held in static AmemApp fields into a Task and
 * starts EngineService with it. Progress from the service comes back as broadcasts, which this
 * fragment turns into visibility and text of the title, note, progress bar and retry button. The
 * host activity must implement onGoEventListener for the store dialog and two of the share
 * buttons, while the third posts to Twitter on a worker thread. Interstitial ads are fetched when
 * the view is created and offered when the quota runs out, and shared-preference counters schedule
 * a rate prompt.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.Adapter.FilesNotFoundAdapter;
import com.beldeza.AmemApp;
import com.beldeza.Component.MyViewPager;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.beldeza.engine.EngineService;
import com.beldeza.engine.Task;
import com.beldeza.entity.AmemFile;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.weltedex.AnalyticsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter.TwitterApp;

public class GoFragment extends SherlockFragment {

	/**
	 * Creates the fragment with its position stored under "index" in the argument bundle, which
	 * the framework keeps when it recreates the fragment.
	 */
	public static GoFragment newInstance(int index) {
		GoFragment f = new GoFragment();

		Bundle args = new Bundle();
		args.putInt("index", index);
		f.setArguments(args);

		return f;
	}

	private Button buttonNew;
	private Button buttonGo;
	private RelativeLayout progressLayout;
	private TextView textTitle;
	private TextView textNote;
	private ProgressBar bar;
	private Button tryBtn;
	private Button cancelBtn;
	private ServiceConnection conn;
	private InterstitialAd interstitialAd;
	private MMInterstitial milenInterstitialBanner;
	private MMInterstitial milenInterstitialVideo;
	/**
	 * Set in onAttach only when the host activity implements onGoEventListener; otherwise it stays
	 * null for the share buttons and quota dialogs that call it.
	 */
	onGoEventListener someEventListener;

	private static final int REQUEST_CODE_INTERACTIVE_POST = 3;
	private static final String LABEL_VIEW_ITEM = "VIEW_ITEM";

	private RelativeLayout videoLoadIndicator;

	/**
	 * Callbacks the host activity provides. showStoreDialog gets 3 from the quota dialog when a
	 * video ad is available and 2 when none is. postFB and publishG are fired by two of the share
	 * image buttons.
	 */
	public interface onGoEventListener {
		
		public void showStoreDialog(int type);
		
		public void postFB();

		public void publishG();
	}

	/**
	 * Receives the outcome of send_post_tw: what 0 means the status update returned normally, and
	 * any other value means it threw. The Handler is bound to the looper of the thread that
	 * constructs the fragment, so the toast is shown there and not on the worker thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String s = "";
			if (msg.what == 0)
				s = getString(R.string.tw_post_success);
			else
				s = getString(R.string.tw_post_failed);
			Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
		}
	};

	private TwitterApp mTwitter;
	private TextView textView;

	/**
	 * Set to true or false only by the request listener of the video interstitial.
	 */
	private boolean milenInterstitialVideoLoaded = false;
	private Date date;
	private boolean isHL = false;

	/**
	 * Accepts a name only if it would be a legal Windows filename. It must not be a reserved
	 * device name such as CON or LPT1, with or without an extension. It must not contain any of
	 * the characters <>:"/\|?* or control codes, and it must not end in a space or dot. check
	 * appends ".mp4" first, so "con" becomes "con.mp4" and fails the case-insensitive lookahead,
	 * while "my trip" becomes "my trip.mp4" and passes.
	 */
	public static boolean isValidName(String filename) {

		// COMMENTS mode makes the regex ignore unescaped whitespace and everything after # on each
		// line, so the embedded notes are not part of the pattern. The pattern is compiled again
		// on every call.
		Pattern pattern = Pattern
				.compile(
						"# Match a valid Windows filename (unspecified file system).          \n"
								+"^                                # Anchor to start of string.        \n"
								+"(?!                              # Assert filename is not: CON, PRN, \n"
								+"  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n"
								+"    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n"
								+"    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
								+"  )                              # LPT6, LPT7, LPT8, and LPT9...     \n"
								+"  (?:\\.[^.]*)?                  # followed by optional extension    \n"
								+"  $                              # and end of string                 \n"
								+")                                # End negative lookahead assertion. \n"
								+"[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
								+"[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n"
								+"$                                # Anchor to end of string.            ",
						Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);

		Matcher matcher = pattern.matcher(filename);
		return matcher.matches();
	}

	/**
	 * Streams the file through MD5 in 1024-byte chunks. read returns -1 at end of file and a
	 * zero-length read is skipped, so the digest covers exactly the file's bytes.
	 */
	private static byte[] createChecksum(String filename) throws Exception {
		InputStream fis = new FileInputStream(filename);

		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);

		fis.close();
		return complete.digest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.i("GoFragment onCreateView");

		// Every progress widget starts hidden; only broadcastReceiver reveals them once the engine
		// reports state.
		View view = inflater.inflate(R.layout.thanks_layout, container, false);

		ImageButton imageButtonFB = (ImageButton) view
				.findViewById(R.id.imageButtonFB);
		ImageButton imageButtonTW = (ImageButton) view
				.findViewById(R.id.imageButtonTW);
		ImageButton imageButtonG = (ImageButton) view
				.findViewById(R.id.imageButtonG);

		imageButtonFB.setOnClickListener(publishFB());
		imageButtonTW.setOnClickListener(publishTW());
		imageButtonG.setOnClickListener(publishG());

		buttonGo = (Button) view.findViewById(R.id.goButton);
		buttonNew = (Button) view.findViewById(R.id.newButton);
		progressLayout = (RelativeLayout) view
				.findViewById(R.id.progress_layout);
		textTitle = (TextView) view.findViewById(R.id.progress_title);
		textNote = (TextView) view.findViewById(R.id.progress_text);
		bar = (ProgressBar) view.findViewById(R.id.progress_bar);
		tryBtn = (Button) view.findViewById(R.id.progress_button_try);
		cancelBtn = (Button) view.findViewById(R.id.progress_button_cansel);
		textTitle.setVisibility(View.GONE);
		textNote.setVisibility(View.GONE);
		bar.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		tryBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);

		videoLoadIndicator = (RelativeLayout) view
				.findViewById(R.id.videoLoadIndicator);
		videoLoadIndicator.setVisibility(View.INVISIBLE);

		// Binds EngineService with flags 0. Because BIND_AUTO_CREATE is not set, the binding
		// connects only if the service is already running. Each callback unbinds through the conn
		// field, which every click overwrites.
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getActivity(), "Cancel", Toast.LENGTH_LONG)
						.show();

				final Intent intent = new Intent(getActivity(),
						EngineService.class);
				conn = new ServiceConnection() {

					public void onServiceConnected(ComponentName name,
							IBinder binder) {
						Logger.i("UploadService onServiceConnected ");

						getActivity().unbindService(conn);
					}

					public void onServiceDisconnected(ComponentName name) {
						Logger.i("UploadService onServiceDisconnected ");
						getActivity().unbindService(conn);
					}

				};
				getActivity().bindService(intent, conn, 0);
			}
		});

		buttonGo.setVisibility(View.VISIBLE);

		// Go is the entry into validation: go() checks that the files exist, then check() runs the
		// quota and input checks before anything is started.
		buttonGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go();
			}
		});

		// Returns the pager to its first page to begin a new video; buttonNew is made visible only
		// after startService has run.
		buttonNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MyViewPager viewPager = (MyViewPager) getActivity()
						.findViewById(R.id.pager);
				viewPager.setCurrentItem(0);
			}
		});

		buttonNew.setVisibility(View.GONE);

		setHasOptionsMenu(true);

		// Receivers are registered on the application context, so they do not depend on this
		// fragment's activity. Each view registers them once and onDestroyView unregisters them.
		IntentFilter intFilt = new IntentFilter(
				"com.beldeza.update.progress");
		getActivity().getApplicationContext().registerReceiver(
				broadcastReceiver, intFilt);

		
		// The go broadcast carries no data; it only triggers setButton, which restores the Go
		// button and clears leftover progress or error views.
		IntentFilter intFilt2 = new IntentFilter(
				"com.beldeza.update.go");
		getActivity().getApplicationContext().registerReceiver(
				goReceiver = new BroadcastReceiver(){

					@Override
					public void onReceive(Context context, Intent intent) {
						setButton();						
					}
					
				}, intFilt2);
		
		
		// The interstitial is only configured here; displayBanner is what loads and shows it.
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getString(R.string.banner_ad_after_start));

		// The video interstitial is fetched as soon as the view exists, so that
		// showDialogMessageDayCount can offer it when the daily quota is used up.
		milenInterstitialVideo = new MMInterstitial(getActivity());
		MMRequest request = new MMRequest();
		milenInterstitialVideo.setMMRequest(request);
		milenInterstitialVideo.setApid(getResources().getString(
				R.string.mminterstitial_video));
		milenInterstitialVideo.setListener(new RequestListener.RequestListenerImpl() {
			@Override
			public void requestCompleted(MMAd mmAd) {
				milenInterstitialVideoLoaded = true;
			}

			@Override
			public void requestFailed(MMAd mmAd, MMException error) {
				super.requestFailed(mmAd, error);
				milenInterstitialVideoLoaded = false;
			}
		});
		milenInterstitialVideo.fetch();

		return view;
	}

	private BroadcastReceiver goReceiver;

	/**
	 * Both receivers hold this fragment and its views and were registered on the application
	 * context. They must be removed here, or they keep receiving after the layout is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getApplicationContext().unregisterReceiver(broadcastReceiver);
		getActivity().getApplicationContext().unregisterReceiver(goReceiver);
	}

	/**
	 * Maps each extra of the progress broadcast onto the widgets independently. "title" and "text"
	 * set and show their views, and a missing extra hides its view. A "progress" of 0 shows an
	 * indeterminate bar, and any other value a determinate bar at that value. An "error" of true
	 * reveals the retry button. Without "text", progressLayout is first hidden, and a "progress"
	 * extra then shows it again.
	 */
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Logger.i("BroadcastReceiver onReceive");
			
			if (intent.hasExtra("title")) {				
				textTitle.setText(intent.getStringExtra("title"));
				textTitle.setVisibility(View.VISIBLE);								
			}else
				textTitle.setVisibility(View.GONE);
			
			if (intent.hasExtra("text")) {	
				textNote.setText(intent.getStringExtra("text"));
				textNote.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.VISIBLE);
				
				
			}else{

				textNote.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
			}
			
			// cancelBtn is hidden in both branches, so this receiver never reveals it.
			if (intent.hasExtra("progress")) {
				int p = intent.getIntExtra("progress", 0);
				if (p == 0) {
					bar.setIndeterminate(true);
				} else {
					bar.setIndeterminate(false);
					bar.setProgress(p);
				}
				
				bar.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.VISIBLE);
				cancelBtn.setVisibility(View.GONE);
			}else{

				bar.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
			}
			
			if (intent.hasExtra("error") && intent.getBooleanExtra("error", false)) {
				tryBtn.setVisibility(View.VISIBLE);
				// Retry hides the progress views and reruns go(), so missing files and the quota
				// are checked again before a new task starts.
				tryBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						textTitle.setVisibility(View.GONE);
						textNote.setVisibility(View.GONE);
						bar.setVisibility(View.GONE);
						progressLayout.setVisibility(View.GONE);
						tryBtn.setVisibility(View.GONE);
						
						go();
					}
				});				
			}
			else{
				tryBtn.setVisibility(View.GONE);
			}

		}
	};
	
	/**
	 * A new TwitterApp is built on every click. Without a stored access token, authorize() runs
	 * first and the listener's onComplete posts afterwards; with a token, the post goes out
	 * directly.
	 */
	private View.OnClickListener publishTW() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mTwitter = new TwitterApp(getActivity(),
						"YOUR_TWITTER_CONSUMER_KEY",
						"YOUR_TWITTER_CONSUMER_SECRET");

				mTwitter.setListener(new TwitterApp.TwDialogListener() {
					@Override
					public void onComplete(String value) {
						send_post_tw();
					}

					@Override
					public void onError(String value) {
						Toast.makeText(getActivity(),
								getString(R.string.tw_post_failed),
								Toast.LENGTH_LONG).show();
					}
				});
				if (!mTwitter.hasAccessToken()) {
					mTwitter.authorize();
				} else {
					send_post_tw();
				}
			}
		};
	}

	/**
	 * The network call runs on a new thread, and its result code of 0 or 1 returns through
	 * mHandler for the toast.
	 */
	private void send_post_tw() {
		new Thread() {
			@Override
			public void run() {
				int what = 0;
				try {
					mTwitter.updateStatus(getString(R.string.post_text)
							+ " https://play.google.com/store/apps/details?id=com.beldeza");
				} catch (Exception e) {
					what = 1;
				}
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
	}

	private View.OnClickListener publishFB() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				someEventListener.postFB();
			}
		};
	}

	private View.OnClickListener publishG() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				someEventListener.publishG();
			}
		};
	}

	/**
	 * check() runs only when every selected photo and any device music file still exists;
	 * otherwise showMissingFilesDialog takes over.
	 */
	private void go() {
		if (checkFiles())
			check();
	}

	/**
	 * The gates run in this order: the daily quota, the video name, external storage, at least one
	 * photo, and finally the music. Missing music only asks for confirmation before sendPrepare.
	 * The "logo" preferences are read first so that DoneLogoVideos is current for the quota test.
	 */
	private void check() {

		final SharedPreferences settings = getActivity()
				.getSharedPreferences("logo",
						Context.MODE_MULTI_PROCESS);
		AmemApp.DoneLogoVideos = settings.getInt("DoneLogoVideos",
				AmemApp.DoneLogoVideos);

		Logger.i("done: check " + AmemApp.DoneLogoVideos);

		// daily video limit applies only without subscription
		if (AmemApp.subscription || AmemApp.dayCount) {
			
		} else {

			// The quota lives in AMEM_Pref as "date", the last time it was written, and
			// "video_count", the videos left for that day.
			Calendar calendar = Calendar.getInstance();
			long date_unixtime = calendar.getTimeInMillis();

			SharedPreferences settings_pref = getSherlockActivity()
					.getSharedPreferences("AMEM_Pref",
							Context.MODE_MULTI_PROCESS);
			final SharedPreferences.Editor editor = settings_pref.edit();

			// With no stored date the default is now, so a first run counts as the same day, and
			// the count then defaults to dayCountVideo.
			long date_settings = settings_pref.getLong("date", date_unixtime);
			// The year and the day of the year are compared together.
			int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
			
			// Day of year never exceeds 366, so year*1000 + day orders by year first and day
			// second. Day 45 of year Y gives Y*1000 + 45, while day 1 of the next year gives
			// (Y+1)*1000 + 1 and compares greater.
			Calendar mydate = Calendar.getInstance();
			mydate.setTimeInMillis(date_settings);
			int day_settings = mydate.get(Calendar.YEAR) * 1000 + mydate.get(Calendar.DAY_OF_YEAR);
			
			// On the same day the stored count, clamped to dayCountVideo, decides. A count of zero
			// blocks only when neither 720p nor 480p is unlocked and DoneLogoVideos has reached
			// TotalLogoVideos. Any nonzero count is written back together with the current time.
			if (day == day_settings) {
				int count = settings_pref.getInt("video_count", AmemApp.dayCountVideo);
				Logger.i("count:: check " + String.valueOf(date_unixtime) + " " + String.valueOf(count));
				
				//check is count bigger max count
				if(count > AmemApp.dayCountVideo)
					count =  AmemApp.dayCountVideo;
				
				if (count == 0){
					
					if(!AmemApp.video720p)
						if(!AmemApp.video480p)
							if(AmemApp.DoneLogoVideos >= AmemApp.TotalLogoVideos){
								showDialogMessageDayCount();												
								return;
							}
					
				}else {				
					editor.putLong("date", date_unixtime);
					editor.putInt("video_count", count);
					editor.apply();
				}
			} else if (day < day_settings) {
				editor.putLong("date", date_unixtime);
				editor.putInt("video_count", 0);
				editor.apply();
				
				if(!AmemApp.video720p)
					if(!AmemApp.video480p)
						if(AmemApp.DoneLogoVideos >= AmemApp.TotalLogoVideos){
							showDialogMessageDayCount();				
							return;
						}
			}
			else {
				// A later day refills the count to dayCountVideo.
				editor.putLong("date", date_unixtime);
				editor.putInt("video_count", AmemApp.dayCountVideo);				
				editor.apply();
			}			
		}

		// '&' and '?' are rejected on top of the Windows filename rules, which are tested on the
		// name plus ".mp4". A failing name sends the pager to page 6.
		boolean checkFileName = AmemApp.setVideoName.contains("&")
				|| AmemApp.setVideoName.contains("?")
				|| !isValidName(AmemApp.setVideoName + ".mp4");

		if (checkFileName) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.summary_info))
					.setMessage(getString(R.string.please_video_name))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MyViewPager viewPager = (MyViewPager) getActivity()
											.findViewById(R.id.pager);
									viewPager.setCurrentItem(6);
								}
							}).show();
		} else {						
			
			EasyTracker tracker = EasyTracker.getTracker();
			tracker.sendEvent("go_page", "select", "go", null);

			// Settings are saved before the storage, photo and music checks, so they persist even
			// if one of those stops here.
			Utils.saveSettings(getActivity());

			String state = Environment.getExternalStorageState();
			// Only MEDIA_MOUNTED is accepted; storage that is read-only or removed shows the
			// check_sd dialog.
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.info))
						.setMessage(getString(R.string.check_sd))
						.setPositiveButton(getString(R.string.ok), null).show();
			} else if (AmemApp.imagesFiles.size() == 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.info))
						.setMessage(getString(R.string.choose_photos))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										MyViewPager viewPager = (MyViewPager) getActivity()
												.findViewById(R.id.pager);
										viewPager.setCurrentItem(1);
									}
								}).show();
			} else {
				// An empty musicName means no track is chosen. Cancel returns to page 1, while OK
				// validates the name again and starts without music.
				if (AmemApp.musicName.equals("")) {
					new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.info))
							.setMessage(getString(R.string.not_select_music))
							.setNegativeButton(R.string.btn_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {											
											MyViewPager viewPager = (MyViewPager) getActivity().findViewById(R.id.pager);
											viewPager.setCurrentItem(1);;
										}
									})
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									boolean checkFileName = AmemApp.setVideoName.contains("&")
											|| AmemApp.setVideoName.contains("?")
											|| !isValidName(AmemApp.setVideoName + ".mp4");

									if (checkFileName) {
										new AlertDialog.Builder(getActivity())
												.setTitle(getString(R.string.summary_info))
												.setMessage(getString(R.string.please_video_name))
												.setPositiveButton(getString(R.string.ok),
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,
																	int id) {
																MyViewPager viewPager = (MyViewPager) getActivity()
																		.findViewById(R.id.pager);
																viewPager.setCurrentItem(6);
															}
														}).show();
									} else {	
										
										sendPrepare();
									}
								}
							}).show();
				} else {														
					sendPrepare();
				}
			}
		}

	}

	/**
	 * Collects each selected image that no longer exists on disk, plus the music file when it came
	 * from the device. Returns true only if nothing is missing.
	 */
	private boolean checkFiles() {
		ArrayList<AmemFile> missingFiles = new ArrayList<AmemFile>();

		for (File image : AmemApp.imagesFiles) {
			if (!image.exists()) {
				missingFiles.add(new AmemFile(image, "image"));
			}
		}

		if (AmemApp.musicFromDevice) {
			File music = new File(AmemApp.musicFilePath);
			if (!music.exists()) {
				missingFiles.add(new AmemFile(music, "audio"));
			}
		}

		if (missingFiles.size() > 0) {
			showMissingFilesDialog(missingFiles);
			return false;
		}

		return true;
	}

	/**
	 * Yes removes the missing entries and calls check() directly rather than go(), so the
	 * remaining files are not scanned again. No only closes the dialog.
	 */
	private void showMissingFilesDialog(final ArrayList<AmemFile> missingFiles) {
		View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_files_missing, null);

		ListView listView = (ListView) dialogView
				.findViewById(R.id.not_found_list);
		FilesNotFoundAdapter adapter = new FilesNotFoundAdapter(getActivity(),
				missingFiles);
		listView.setAdapter(adapter);

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.files_missing)
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								clearMissingFiles(missingFiles);
								check();
							}
						}).setView(dialogView).show();
	}

	/**
	 * Images are removed from AmemApp.imagesFiles by File equality. A missing audio file clears
	 * every music field, so a later check() sees an empty musicName. The
	 * PhotoFragment.ACTION_RELOAD_DATA broadcast goes out after all removals.
	 */
	private void clearMissingFiles(ArrayList<AmemFile> missingFiles) {
		for (AmemFile amemFile : missingFiles) {
			if (amemFile.isImage()) {
				AmemApp.imagesFiles.remove(amemFile.getFile());
				continue;
			}

			if (amemFile.isAudio()) {
				AmemApp.musicName = "";
				AmemApp.musicFilePath = "";
				AmemApp.musicFromDevice = false;
				AmemApp.musicDuration = 0;
				continue;
			}
		}

		Intent intent = new Intent(
				PhotoFragment.ACTION_RELOAD_DATA);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * When a video ad is loaded, the user can buy (store type 3) or watch the video through
	 * displayVideo. When none is loaded, the user can buy (type 2) or close the dialog, and a new
	 * video fetch starts for the next attempt.
	 */
	private void showDialogMessageDayCount() {
		
		if(milenInterstitialVideo.isAdAvailable()){
			new AlertDialog.Builder(getActivity())
			.setTitle(
					getString(R.string.dialog_count_video_title))
			.setMessage(
					getString(R.string.dialog_count_video_message_ads))
			.setCancelable(true)
			.setPositiveButton(
					getString(R.string.dialog_count_video_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							AnalyticsHelper.event("Unlim buy click", null);
							someEventListener.showStoreDialog(3);
						}
					})
			.setNegativeButton(getString(R.string.dialog_by_or_ads_video_button),
				new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                    displayVideo();
                   }
                   
               })			
			.create().show();						
		}else{
			
			new AlertDialog.Builder(getActivity())
			.setTitle(
					getString(R.string.dialog_count_video_title))
			.setMessage(
					getString(R.string.dialog_count_video_message))
			.setPositiveButton(
					getString(R.string.dialog_count_video_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							AnalyticsHelper.event("Unlim buy click", null);
							someEventListener.showStoreDialog(2);
						}
					})
			.setNegativeButton(
					getString(R.string.dialog_count_video_no),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {

						}
					}).show();
			milenInterstitialVideo.fetch();	
		}
		
	}
	
	   /**
	    * Item id 1004 opens the help dialog; any other id goes to the superclass.
	    */
	   @Override
	   public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	   {
	       switch(item.getItemId())
	       {
	       case 1004:{
	           
	    	   showHelp();
	    	   
	    	   return true;	    	   
	       }
	       }
	       return super.onOptionsItemSelected(item);
	   }
	   
	    /**
	     * The help checkbox starts unchecked, and its state is copied to AmemApp.goInfoShowAgain
	     * only when OK is pressed. Any exception while building the dialog is swallowed, and then
	     * nothing is shown.
	     */
	    public void showHelp(){ 
	        
	    	try {
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
					ad.setTitle(R.string.ab_help);  // заголовок
					
					View view = getSherlockActivity().getLayoutInflater().inflate(R.layout.info_photo_layout, null);
					final CheckBox showAgainCheckBox = (CheckBox)view.findViewById(R.id.InfoShowAgainCheckBox);	        
			        showAgainCheckBox.setChecked(false);
			        
			        
			        TextView text = (TextView)view.findViewById(R.id.textInfo);
					text.setText(Html.fromHtml(getString(R.string.textGoInfo)),TextView.BufferType.SPANNABLE);
					
					ad.setView(view);
					ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
						@Override
						public void onClick(DialogInterface dialog, int which) {			            
							 AmemApp.goInfoShowAgain = showAgainCheckBox.isChecked();
						}
					});
	        
	        ad.show();        
			} catch (Exception e) {
			}
	            
	    }

	/**
	 * Runs on the "com.beldeza.update.go" broadcast and always restores the Go button. The first
	 * branch clears the progress UI only when date is set, its time with seconds zeroed is before
	 * now, and the bar is hidden. The second branch clears a shown error state.
	 */
	public void setButton() {

		try {

			buttonGo.setVisibility(View.VISIBLE);
			buttonNew.setVisibility(View.GONE);
			
			// setSeconds changes the Date object held in the field itself, so the zeroed seconds
			// remain for later calls.
			if(date!=null)
				date.setSeconds(0);
			
			if (bar.getVisibility() == View.GONE && date != null && date.before(new Date())) {
				textTitle.setVisibility(View.GONE);
				textNote.setVisibility(View.GONE);				
				bar.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
				tryBtn.setVisibility(View.GONE);
				
			} else if (tryBtn.getVisibility() == View.VISIBLE) {				
				textTitle.setVisibility(View.GONE);
				textNote.setVisibility(View.GONE);				
				bar.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
				tryBtn.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			// Any exception is only logged, and the widgets keep whatever visibility had been set
			// up to that point.
			Logger.i("fuck button" + e.toString());
		}

	}

	/**
	 * The activity is cast to the callback interface; a ClassCastException is logged and leaves
	 * someEventListener null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			someEventListener = (onGoEventListener) activity;
		} catch (ClassCastException e) {
			Logger.i(e);
		}
	}

	/**
	 * The Task is built from the AmemApp selections at the moment of the tap. Images are copied
	 * into a new list of path strings, so later edits to AmemApp.imagesFiles do not change this
	 * task.
	 */
	private void sendPrepare() {
		
		EasyTracker tracker = EasyTracker.getTracker();
		tracker.sendEvent("go_page", "send", "go", null);
				
		
		Task task = new Task();
		task.videoName = AmemApp.setVideoName;
		task.logoHoliday = AmemApp.logoHoliday;
		task.chargedlogo = AmemApp.chargedlogo;

		// Resolution index 0 to 3 maps to 432x240, 640x360, 854x480 and 1280x720. Any other value
		// leaves the width and height as Task sets them.
		switch (AmemApp.videoResolution) {
		case 0:
			task.videoWidth = 432;
			task.videoHeight = 240;
			break;
		case 1:
			task.videoWidth = 640;
			task.videoHeight = 360;
			break;
		case 2:
			task.videoWidth = 854;
			task.videoHeight = 480;
			break;
		case 3:
			task.videoWidth = 1280;
			task.videoHeight = 720;
			break;
		}

		ArrayList<String> images = new ArrayList<String>();
		for (int i = 0; i < AmemApp.imagesFiles.size(); i++)
			images.add(AmemApp.imagesFiles.get(i).getPath());
		task.images = images;
		task.musicFilePath = AmemApp.musicFilePath;
		task.timeType = AmemApp.timeType;
		task.seconds = AmemApp.seconds;
		task.transitionType = AmemApp.transitionType;

		startService(task);
		
		// The video and logo update broadcasts each go out once per setting of their flag, because
		// each flag is cleared before its broadcast is sent.
		if(AmemApp.onceVideo){
			AmemApp.onceVideo = false;
			Intent intentUpdateVideo = new Intent();
	 		intentUpdateVideo.setAction("com.beldeza.update.video");
	 		getActivity().sendBroadcast(intentUpdateVideo);
		}
		
		if(AmemApp.onceLogo){
			AmemApp.onceLogo = false;
			Intent intentUpdateLogo = new Intent();
	 		intentUpdateLogo.setAction("com.beldeza.update.logo");
	 		getActivity().sendBroadcast(intentUpdateLogo);
		}
		
	}

	/**
	 * Deletes the given file and puts the Go button back in place of New.
	 */
	private void cancelTask(File file) {
		file.delete();

		buttonGo.setVisibility(View.VISIBLE);
		buttonNew.setVisibility(View.GONE);
	}

	/**
	 * Starts EngineService with the task as the "engine_task" extra. Around that call it updates
	 * the counters, swaps Go for New and runs the rate-prompt schedule.
	 */
	private void startService(Task task) {

		AnalyticsHelper.event("Start click", null);
		
		final SharedPreferences settings2 = getSherlockActivity()
				.getSharedPreferences("AMEM_Pref",
						Context.MODE_MULTI_PROCESS);

		// countHideSummaryInfo is loaded and incremented only in memory here, while countTryNow is
		// also committed below.
		AmemApp.countHideSummaryInfo = settings2.getInt("countHideSummaryInfo", 0);
		AmemApp.countHideSummaryInfo++;
		
		AmemApp.countTryNow = settings2.getInt("countTryNow", 0);
		AmemApp.countTryNow++;
		
		// Caps the resolution when there is no subscription. 3 drops to 2 unless 720p is unlocked,
		// then 2 drops to 1 unless 720p or 480p is unlocked. With neither unlocked, 3 passes
		// through both steps and ends at 1.
		if(!AmemApp.subscription) {
			if(!AmemApp.video720p) {
				if(AmemApp.videoResolution == 3)
					AmemApp.videoResolution = 2;
			}					
			
			if(!AmemApp.video720p) {
				if(!AmemApp.video480p) {
					if(AmemApp.videoResolution == 2)
						AmemApp.videoResolution = 1;
				}							
			}					
		}							
		
		
		final SharedPreferences.Editor editor = settings2.edit();
		editor.putInt("countTryNow", AmemApp.countTryNow);
		editor.commit();
		
		Logger.i("countTryNow " + AmemApp.countTryNow);
		Logger.i("AmemApp.regid: " + AmemApp.regid);					
		
		Intent intent = new Intent(getActivity(), EngineService.class);
		intent.putExtra("engine_task", task);
		getActivity().startService(intent);

		Utils.saveSettings(getActivity());

		buttonGo.setVisibility(View.GONE);
		buttonNew.setVisibility(View.VISIBLE);
		
		// rate
		SharedPreferences settings_pref = getSherlockActivity()
				.getSharedPreferences("AMEM_Pref",
						Context.MODE_MULTI_PROCESS);
		final SharedPreferences.Editor editor2 = settings_pref.edit();
		
		// count_rate starts at 5 and drops by one per start. With that default, the first five
		// starts store 4, 3, 2, 1 and 0. The sixth start sees 0, shows the prompt, stores -1 and
		// schedules rate_last_date three days ahead. From then on the value stays at -1.
		int countRate = settings_pref.getInt("count_rate", 5);
		if (countRate == 0){
			
			showDialogRate();
			
			countRate --;
			
			Calendar calendar = Calendar.getInstance();			
			// Calendar is lenient by default, so a day of year past the end rolls into the next
			// year. Day 364 of a 365-day year plus 3 becomes day 2 of the following year.
			calendar.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR)+3);
			
			Logger.i("amem: 0 " + calendar.get(Calendar.DAY_OF_YEAR) + " " + (calendar.get(Calendar.DAY_OF_YEAR)+3) + " "+ Calendar.getInstance().get(Calendar.DAY_OF_YEAR));			
			
			editor2.putLong("rate_last_date", calendar.getTimeInMillis());
			
		}else if (countRate == -1){			
							
			// Reads the scheduled date, defaulting to now when none is stored, and writes it back
			// unchanged unless the prompt is due.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(settings_pref.getLong("rate_last_date", calendar.getTimeInMillis()));
		
			Logger.i("amem: 1 " + calendar.get(Calendar.DAY_OF_YEAR) + " " + (calendar.get(Calendar.DAY_OF_YEAR)+3) + " "+ Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			
			editor2.putLong("rate_last_date", calendar.getTimeInMillis());
			
			// Shown on the scheduled day or at the first start after it.
			if( !calendar.after(Calendar.getInstance()) || calendar.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ){
				
				// The next reminder counts from today, in this year.
				calendar = Calendar.getInstance();
				calendar.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR)+3);
				
				Logger.i("amem: 2 " + calendar.get(Calendar.DAY_OF_YEAR)  + " "+ Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
				
				editor2.putLong("rate_last_date", calendar.getTimeInMillis());
				
				showDialogRate();
			}	
			
		}else
			countRate --;
		
		editor2.putInt("count_rate", countRate);
		editor2.commit();
	}

	/**
	 * The positive button opens the store listing for this app's package, with a toast when no
	 * activity can handle that URI. The negative button only records the "later" event.
	 */
	private void showDialogRate() {
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.dialog_rate_title))
		.setMessage(getString(R.string.dialog_rate_text))
		.setPositiveButton(getString(R.string.rate_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						
						EasyTracker tracker = EasyTracker.getTracker();
						tracker.sendEvent("go_page", "rate_dialog", "rate", null);						
						
						Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
		                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		                try {
		                    startActivity(goToMarket);
		                } catch (ActivityNotFoundException e) {
		                    Toast.makeText(getActivity(),
		                            R.string.couldnt_launch_market_gp, 
		                            Toast.LENGTH_LONG).show();
		                }
					}
				})
		.setNegativeButton(
				getString(R.string.rate_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {		
						
						EasyTracker tracker = EasyTracker.getTracker();
						tracker.sendEvent("go_page", "rate_dialog", "later", null);
						
					}
				}).show();		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hex-encodes the digest with two digits per byte. Adding 0x100 to the unsigned byte forces
	 * three hex digits, and substring(1) drops the leading 1. So 0x0a becomes "10a" and then "0a",
	 * and 0xff becomes "1ff" and then "ff".
	 */
	private String getMD5Checksum(String filename) throws Exception {
		byte[] b = createChecksum(filename);
		String result = "";

		for (byte aB : b) {
			result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}
	
	/**
	 * Shows at most one interstitial per minute, measured as 60000 ms since lastShowAdsTime. The
	 * ad is shown as soon as it loads, and if loading fails an MMInterstitial banner is fetched
	 * instead. Whichever ad is displayed records the current time.
	 */
	private void displayBanner(){
		
		final SharedPreferences settings_pref = getActivity()
				.getSharedPreferences("AMEM_Pref",
						Context.MODE_MULTI_PROCESS);					
		
		long lastTime = settings_pref.getLong("lastShowAdsTime", 0);
		
		if(lastTime+60000 < System.currentTimeMillis()) {			
			
			AdRequest adRequest = new AdRequest.Builder().build();		    
		    interstitialAd.loadAd(adRequest);
		    		    
		    interstitialAd.setAdListener(new AdListener(){

				@Override
				public void onAdLoaded() {					
					super.onAdLoaded();

					interstitialAd.show();
					
					final SharedPreferences.Editor editor = settings_pref.edit();
					editor.putLong("lastShowAdsTime", System.currentTimeMillis());
					editor.commit();
					
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					
					milenInterstitialBanner = new MMInterstitial(getActivity());
						MMRequest request = new MMRequest();
						milenInterstitialBanner.setMMRequest(request);
						milenInterstitialBanner.setApid(getResources().getString(
								R.string.mminterstitial_banner));
						milenInterstitialBanner
								.setListener(new RequestListener.RequestListenerImpl() {
									@Override
									public void requestCompleted(MMAd mmAd) {	
										milenInterstitialBanner.display();
										
										final SharedPreferences.Editor editor = settings_pref.edit();
										editor.putLong("lastShowAdsTime", System.currentTimeMillis());
										editor.commit();
									}

									@Override
									public void requestFailed(MMAd mmAd,
											MMException error) {
										super.requestFailed(mmAd, error);
									}
								});
						milenInterstitialBanner.fetch();				
					}						
			});
		} 
	}
	
	/**
	 * Without a subscription, choosing the video refills today's count to dayCountVideo with the
	 * current time and reruns check(). Because the stored day now equals today, check sees a
	 * nonzero count unless dayCountVideo is 0, and goes on to the name and file checks. The video
	 * ad is displayed after that.
	 */
	private void displayVideo(){

		if (!AmemApp.subscription) {
			SharedPreferences settings = getSherlockActivity()
					.getSharedPreferences("AMEM_Pref",
							Context.MODE_MULTI_PROCESS);
			final SharedPreferences.Editor editor = settings
					.edit();
			
			Calendar calendar = Calendar.getInstance();
			long date_unixtime = calendar.getTimeInMillis();

			editor.putLong("date", date_unixtime);
			editor.putInt("video_count",
					AmemApp.dayCountVideo);
			editor.commit();
			
			check();
			
			milenInterstitialVideo.display();
					
		}
	}


}
