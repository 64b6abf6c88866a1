/*
 * Shows a grid of logos, writes the chosen one into the shared static state in AmemApp, and locks
 * most choices once the free logo videos are used up, unless a subscription or a one-time unlock
 * is active. onCreateView inflates the layout and starts fetching an interstitial video ad.
 * onViewCreated wires the grid, the adapter and the buy button. onActivityCreated registers a
 * broadcast receiver. Both that receiver and onResume call update, which inserts or removes the
 * locked logo at index 0 of AmemApp.logos. While locked, taps lead either to the host's store
 * dialog through onLogoEventListener or to an offer to watch the video, which sets
 * AmemApp.onceLogo and unlocks the grid.
 */
package com.weltedex.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.Adapter.LogoAdapter;
import com.beldeza.AmemApp;
import com.beldeza.Component.FramePreview;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.github.espiandev.showcaseview.ShowcaseView;
import com.google.analytics.tracking.android.EasyTracker;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.weltedex.Utils.BitmapHelper;

public class LogoFragment extends SherlockFragment {
    private GridView logosGridview;
    private LogoAdapter logosAdapter;
    private TextView textView;
    private Button button;
    private String id;
    private RelativeLayout videoLoadIndicator;
    private MMInterstitial milenInterstitialVideo;
    /**
     * Written by the ad request listener: true after a successful fetch, false after a failed one.
     */
    private boolean milenInterstitialVideoLoaded = false;
    private boolean fl = true;
    private ShowcaseView sv;
    /**
     * Set in onAttach when the host activity implements the interface; the store paths below call
     * it without a null check.
     */
    onLogoEventListener someEventListener;
    /**
     * Kept in a field so onDestroyView can unregister this same receiver instance.
     */
    private BroadcastReceiver logoReceiver;

    /**
     * A public no-argument constructor lets the framework recreate the fragment after a
     * configuration change.
     */
    public LogoFragment() {
    }

    /**
     * The index argument is ignored.
     */
    public static LogoFragment newInstance(int index) {
        return new LogoFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        // This is the action that MainActivity.setPurchasesFinish broadcasts after purchases are
        // processed.
        filter.addAction("com.beldeza.update.logo");
        // Runs again each time the view is made, so onDestroyView unregisters it.
        this.getActivity().getApplicationContext().registerReceiver(logoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        }, filter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must use the application context, because that is the context the receiver was
        // registered on.
        getActivity().getApplicationContext().unregisterReceiver(logoReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logo_layout, container, false);
        // Needed for onOptionsItemSelected to receive menu item 1004.
        this.setHasOptionsMenu(true);

        videoLoadIndicator = (RelativeLayout) view.findViewById(R.id.videoLoadIndicator);

        milenInterstitialVideo = new MMInterstitial(getActivity());
        MMRequest request = new MMRequest();
        milenInterstitialVideo.setMMRequest(request);
        // The ad unit id comes from a string resource.
        milenInterstitialVideo.setApid(getResources().getString(R.string.mminterstitial_video));
        milenInterstitialVideo.setListener(new RequestListener.RequestListenerImpl() {
            @Override
            public void requestCompleted(MMAd mmAd) {
                super.requestCompleted(mmAd);
                milenInterstitialVideoLoaded = true;
            }

            @Override
            public void requestFailed(MMAd mmAd, MMException e) {
                super.requestFailed(mmAd, e);
                milenInterstitialVideoLoaded = false;
            }
        });
        // Fetching at view creation gives the ad time to load, so showByOrAdsDialog can later
        // check isAdAvailable.
        milenInterstitialVideo.fetch();

        return view;
    }

    /**
     * The int passed to showStoreDialog is a store start code, not a grid position; this fragment
     * passes 4 or 5.
     */
    public interface onLogoEventListener {
        public void showStoreDialog(int texts);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the lock state on every return to the page, since purchases or watched videos
        // may have changed it.
        update();
    }

    /**
     * onViewCreated must have run first, because logosAdapter is dereferenced without a check.
     */
    public void hideHelp() {
        fl = false;
        if (sv != null) sv.hide();
        logosAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            someEventListener = (onLogoEventListener) activity;
        } catch (ClassCastException e) {
            // On a mismatch the exception is only logged, and someEventListener stays null.
            Logger.i(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.i("LogoFragment onCreateView");
        super.onViewCreated(view, savedInstanceState);

        // MODE_MULTI_PROCESS makes the preferences reload, so a count written by another process
        // is seen. The current static value is the default when the key is absent.
        SharedPreferences userSettings = getActivity().getSharedPreferences("logo", Activity.MODE_MULTI_PROCESS);
        AmemApp.DoneLogoVideos = userSettings.getInt("DoneLogoVideos", AmemApp.DoneLogoVideos);

        logosGridview = (GridView) view.findViewById(R.id.logosGridView);
        textView = (TextView) view.findViewById(R.id.logo_text);
        logosAdapter = new LogoAdapter(getActivity());

        logosGridview.setAdapter(logosAdapter);
        logosAdapter.setOnClickEdit(new LogoAdapter.OnClickEdit() {
            @Override
            public void edit(View v, int position) {
                // Cells whose image view is tagged "indicator" are skipped. Otherwise the drawable
                // goes through BitmapHelper.createDeepCopy before it is passed to LogoActivity
                // along with the position.
                ImageView el = (ImageView) v.findViewById(R.id.hol_logo);

                if (!el.getTag().equals("indicator")) {
                    Drawable drawable = el.getDrawable();
                    if (drawable != null) {
                        LogoActivity.newInstance(getActivity(), BitmapHelper.createDeepCopy(drawable), position);
                    }
                }
            }
        });

        // The grid starts with the first cell selected.
        logosAdapter.selected = 0;
        logosAdapter.notifyDataSetChanged();

        logosGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long ids) {
                // Locked means no subscription, DoneLogoVideos >= TotalLogoVideos, and no one-time
                // unlock. Example with TotalLogoVideos 3 and DoneLogoVideos 3: a tap on position 1
                // gives showByOrAdsDialog(4), and a tap on position 4 gives showByOrAdsDialog(5).
                // Position 0, the locked logo, only resets the selection.
                if (!AmemApp.subscription && AmemApp.DoneLogoVideos >= AmemApp.TotalLogoVideos && !AmemApp.onceLogo) {
                    logosAdapter.selected = 0;

                    if (position == 1) {
                        showByOrAdsDialog(4);
                    } else if (position > 1) {
                        showByOrAdsDialog(5);
                    }

                } else {
                    logosAdapter.selected = position;
                    logosAdapter.notifyDataSetChanged();
                    // The adapter item at the tapped position becomes the active logo in
                    // AmemApp.logoHoliday, and chargedlogo records that a logo was picked.
                    id = (String) logosAdapter.getItem(position);
                    Logger.i("logo: 2" + AmemApp.logoHoliday + " " + id);
                    AmemApp.logoHoliday = id;
                    EasyTracker.getTracker().sendEvent("logo_page", "change_logo", id, null);
                    AmemApp.chargedlogo = "yes";
                }

                logosAdapter.notifyDataSetChanged();
            }
        });

        logosGridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long ids) {

                // While locked, a long press on position 0 previews the locked logo, and any other
                // position opens the store with code 5.
                if (!AmemApp.subscription && AmemApp.DoneLogoVideos >= AmemApp.TotalLogoVideos && !AmemApp.onceLogo) {
                    logosAdapter.selected = 0;

                    if (position != 0) {
                        someEventListener.showStoreDialog(5);
                    } else {
                        if (AmemApp.imagesFiles.size() > 0) {
                            EasyTracker.getTracker().sendEvent("logo_page", "preview", "logo", null);
                            // The logo asset is drawn over the first user image when one exists,
                            // and with a null image otherwise.
                            FramePreview fp = new FramePreview(getActivity(), AmemApp.imagesFiles.get(0), "assets://axilogos/" + AmemApp.logos.get(position));
                            fp.show();
                        } else {
                            EasyTracker.getTracker().sendEvent("logo_page", "preview", "logo", null);
                            FramePreview fp = new FramePreview(getActivity(), null, "assets://axilogos/" + AmemApp.logos.get(position));
                            fp.show();
                        }
                    }
                } else {
                    // When unlocked, a long press first selects the logo just like a tap. Then
                    // positions above 0 open the editor and position 0 opens the preview.
                    logosAdapter.selected = position;
                    logosAdapter.notifyDataSetChanged();
                    id = (String) logosAdapter.getItem(position);
                    Logger.i("logo: 3" + AmemApp.logoHoliday + " " + id);
                    AmemApp.logoHoliday = id;
                    AmemApp.chargedlogo = "yes";
                    if (position > 0) {
                        ImageView el = (ImageView) v.findViewById(R.id.hol_logo);

                        if (!el.getTag().equals("indicator")) {
                            Drawable drawable = el.getDrawable();
                            if (drawable != null) {
                                LogoActivity.newInstance(getActivity(), BitmapHelper.createDeepCopy(drawable), position);
                            }
                        }
                    } else {
                        if (AmemApp.imagesFiles.size() > 0) {
                            EasyTracker.getTracker().sendEvent("logo_page", "preview", "logo", null);
                            FramePreview fp = new FramePreview(getActivity(), AmemApp.imagesFiles.get(0), "assets://axilogos/" + AmemApp.logos.get(position));
                            fp.show();
                        } else {
                            EasyTracker.getTracker().sendEvent("logo_page", "preview", "logo", null);
                            FramePreview fp = new FramePreview(getActivity(), null, "assets://axilogos/" + AmemApp.logos.get(position));
                            fp.show();
                        }
                    }
                }

                logosAdapter.notifyDataSetChanged();
                // The long press is used up, so the grid does not deliver the item click as well.
                return true;
            }
        });

        // The buy button opens the store with code 5 whether or not the grid is locked.
        button = (Button) view.findViewById(R.id.buttonLogoBuy);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                someEventListener.showStoreDialog(5);

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 1004 starts the help showcase. Any other item goes to super, and super's result is
        // returned.
        boolean b = true;

        switch (item.getItemId()) {
            case 1004:
                showHelp();
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    /**
     * Scrolls the grid to the top and, 200 ms later, anchors a showcase on the first visible cell.
     * It does nothing when the adapter is missing or empty.
     */
    public void showHelp() {


        try {

            if (logosAdapter != null && logosAdapter.getCount() > 0) {
                // The scroll runs first, so that getChildAt(0) in the delayed run is the cell for
                // position 0.
                logosGridview.smoothScrollToPosition(0);
                logosGridview.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The showcase appears only if the pager is still on page 5 when the
                        // delayed run fires.
                        // The page may have left its activity during the delay.
                        if (getActivity() != null && ((MainActivity)getActivity()).mViewPager.getCurrentItem() == 5) {

                            Logger.i("AMEMaShowcaseView show");


                            ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
                            // Clicks outside do not close the showcase; hideHelp hides it through
                            // the stored sv.
                            co.hideOnClickOutside = false;

                            // The cast assumes the host is MainActivity, whose mViewPager is read
                            // above.
                            sv = ShowcaseView.insertShowcaseView(logosGridview.getChildAt(0), getActivity(), getString(R.string.demo_title_step1), getString(R.string.demo_step1), co);
                            sv.show();
                        }


                    }
                }, 200);

            }

        } catch (Exception e) {
        }


    }

    /**
     * Called from onResume and from the "com.beldeza.update.logo" broadcast. While logos are locked,
     * logoAxi must sit at index 0 exactly once and be selected. Otherwise it must be absent, and
     * logoHoliday moves to the new first entry.
     */
    @TargetApi(8)
    public void update() {
        Logger.i("LogoFragment update");
        Logger.i("LogoFragment " + AmemApp.logos.size());
        try {
            // Re-reads the watched-video count, so the lock check uses the latest stored value.
            SharedPreferences userSettings = getActivity().getSharedPreferences("logo", Activity.MODE_MULTI_PROCESS);

            AmemApp.DoneLogoVideos = userSettings.getInt("DoneLogoVideos", AmemApp.DoneLogoVideos);


            try {
                // While the free logos are used up, the locked logo stays first and selected
                if (AmemApp.DoneLogoVideos >= AmemApp.TotalLogoVideos
                        && AmemApp.subscription == false && AmemApp.onceLogo == false) {

                    // Checking index 0 before inserting keeps repeated updates from stacking
                    // duplicates. An empty list gets the locked logo as its only entry.
                    if (AmemApp.logos.isEmpty() || !AmemApp.logos.get(0).equals(AmemApp.logoAxi)) {
                        AmemApp.logos.add(0, AmemApp.logoAxi);
                    }

                    // Index 0 now holds logoAxi, so the locked logo becomes both the selection and
                    // the active logo.
                    id = AmemApp.logos.get(0);
                    logosAdapter.selected = 0;
                    Logger.i("logo: 5" + AmemApp.logoHoliday + " " + id);
                    AmemApp.logoHoliday = id;

                } else {
                    // Example: logos [logoAxi, a, b] becomes [a, b], and logoHoliday becomes a. If
                    // the removal leaves the list empty, get(0) throws, and the empty catch keeps
                    // the removal but leaves logoHoliday unchanged.
                    int size = AmemApp.logos.size();
                    try {
                        if (size > 0 && AmemApp.logos.get(0).equals(AmemApp.logoAxi)) {
                            AmemApp.logos.remove(0);
                            AmemApp.logoHoliday = AmemApp.logos.get(0);
                            AmemApp.chargedlogo = "yes";
                        }
                    } catch (Exception e) {
                    }

                }
            } catch (Exception e) {

                e.printStackTrace();

            }


            // Scrolls back to the top and redraws, so the insert or removal at index 0 shows at
            // once.
            logosGridview.smoothScrollToPosition(0);
            logosAdapter.notifyDataSetChanged();



        } catch (Exception e) {
            // This catches, for example, a null activity when the broadcast arrives while the
            // fragment is detached.
            Logger.i(e);
        }

    }

    /**
     * The parameter is the store code passed on to showStoreDialog. With an ad loaded, the user
     * picks between subscribing and watching the video. Without one, the store opens directly and
     * a new fetch starts for the next attempt.
     */
    private void showByOrAdsDialog(final int position) {

        if (milenInterstitialVideo.isAdAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_by_or_ads_title)).setMessage(getString(R.string.dialog_by_or_ads_message)).setCancelable(true).setPositiveButton(getString(R.string.dialog_by_or_ads_subscribe_button), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    someEventListener.showStoreDialog(position);
                }
            }).setNegativeButton(getString(R.string.dialog_by_or_ads_video_button), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    displayVideo();
                }
            }).create().show();
        } else {
            someEventListener.showStoreDialog(position);

            milenInterstitialVideo.fetch();
        }
    }

    /**
     * onceLogo is set and update runs before the ad is displayed, so the grid unlocks as soon as
     * the video option is chosen. update then drops the locked logo and moves logoHoliday to the
     * new first entry.
     */
    private void displayVideo() {
        AmemApp.onceLogo = true;
        update();


        milenInterstitialVideo.display();
    }

}
