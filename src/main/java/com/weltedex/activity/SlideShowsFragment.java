/*
 * Shows the saved slideshows from CollectionManager in a grid whose first cell is a placeholder
 * for adding a new slideshow, plus an error panel with a button that opens a support email.
 * onViewCreated fills the grid, and any later "com.beldeza.COLLECTION_UPDATED" broadcast fills it
 * again through setItems, which builds the adapter once per view. Playing a video only sets a
 * flag; the next onResume calls displayAds, which loads an interstitial ad and falls back to a
 * second ad network if that fails. Ads are skipped for subscribers and limited to one every minute
 * by a time stored in shared preferences.
 */
package com.weltedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldeza.Adapter.CollectionAdapter;
import com.beldeza.AmemApp;
import com.beldeza.FileManager.CollectionManager;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.beldeza.api.CollectionItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.weltedex.Main2Activity;

import java.io.File;
import java.util.ArrayList;

public class SlideShowsFragment extends Fragment {
    /**
     * ID of the collection loader
     */
	private final static int LOADER_SLIDE_ID = 1;
	
	private ProgressBar progressBar;
    private GridView gridView;
    private LinearLayout errorView;
    private TextView errorText;
	private CollectionAdapter collectionAdapter;
    /**
     * Index 0 is always the null placeholder for the add cell, so positions passed back by the
     * adapter index this list directly.
     */
    private ArrayList<CollectionItem> mCollections;
    
    private InterstitialAd interstitialAd;
    private MMInterstitial milenInterstitial;
    private Button support;	 
    /**
     * Set by the adapter's playVideo callback and checked in onResume, so the ad appears when the
     * user comes back to this screen.
     */
    private boolean needAdsShow = false;
    
    public static SlideShowsFragment newInstance() {
        return new SlideShowsFragment();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Logger.i("!!!!!!!! onActivityCreated");
        super.onActivityCreated(savedInstanceState);        
        IntentFilter collectionUpdateFilter = new IntentFilter("com.beldeza.COLLECTION_UPDATED");
        // Paired with the unregister call in onDestroyView.
        getActivity().registerReceiver(collectionReceiver, collectionUpdateFilter);
	}  
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override 
    public void onResume() {
    	super.onResume();
     	// True only between onResume and onPause; the fallback ad's callback checks it so an ad
     	// that loads after the user has left is not shown.
     	canShowIntestitial = true;
    	if (needAdsShow)
    		displayAds();
    }
    
    @Override 
    public void onPause() {
    	super.onPause();
		canShowIntestitial = false;	 		
    }    
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
    	Logger.i("!!!!!!!! onDestroyView");
    	getActivity().unregisterReceiver(collectionReceiver);
    	// The next view gets its own adapter over its own grid and error views.
    	collectionAdapter = null;
    	super.onDestroyView();
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i("!!!!!!!! onCreateView");
        View view = inflater.inflate(R.layout.collection_layout, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        gridView = (GridView) view.findViewById(R.id.gridView);
        errorView = (LinearLayout) view.findViewById(R.id.errorView);
        errorText = (TextView) view.findViewById(R.id.errorText);
        // Tapping the error panel hides it.
        errorView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
			}
		});
              
        support = (Button) view.findViewById(R.id.support);
		Typeface robotoTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto Medium.ttf" );
		support.setTypeface(robotoTypeface);
		
		support.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				String adres = "help@vendor.example";
				String subject = "Help - SSC";
				try {
					// Adds the installed version of package "com.beldeza" to the subject; if that
					// package is not found the plain subject is kept.
					subject = "Help - SSC [" + getActivity().getPackageManager().getPackageInfo("com.beldeza", 0).versionName + "].";
				} catch (PackageManager.NameNotFoundException e) {
					Logger.i("!!!!!!!! " + e.toString());
				}
				String body = (String) errorText.getText() + "  OS version: " + System.getProperty("os.version") + "; API Level: " + Build.VERSION.SDK + "; Device: " + Build.DEVICE + "; Model: " + Build.MODEL + "; Product: " + Build.PRODUCT;

				Intent supportMail = new Intent(Intent.ACTION_VIEW);     
				// The support address goes in the "to" parameter of the mailto URI. The body
				// carries the current error text plus device details, encoded as a query value.
				Uri data = Uri.parse("mailto:?subject=" + subject + "&body=" + Uri.encode(body) + "&to=" + adres);
				supportMail.setData(data);
				startActivity(supportMail);
			}			
		});      	
		
	    // Created once per view and reused by every displayAds call.
	    interstitialAd = new InterstitialAd(getActivity());	    
        interstitialAd.setAdUnitId(getString(R.string.banner_ad_after_slideshow_watch));
	    
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First fill from the items CollectionManager holds now; later fills come through
        // collectionReceiver.
        setItems(CollectionManager.getInstance(getActivity()).getItems());
    }
        
	private boolean canShowIntestitial = true;
    
	private void displayAds() {
		final SharedPreferences userSettings = getActivity().getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS);
		long oldTime = userSettings.getLong("lastShowAdsTime", 0);
		// Runs only without a subscription and when at least 60,000 ms have passed since
		// lastShowAdsTime, which defaults to 0 so the first call passes. For example, shown at T
		// and called again at T + 30,000 ms, nothing loads and needAdsShow stays true, so the next
		// onResume tries again.
		if (!AmemApp.subscription && 1L * 60 * 1000 + oldTime < System.currentTimeMillis()) {
			needAdsShow = false;
		 	  
		    AdRequest adRequest = new AdRequest.Builder().build();
		    interstitialAd.loadAd(adRequest);
		    
		    interstitialAd.setAdListener(new AdListener() { 				
				@Override
			    public void onAdLoaded() {
					super.onAdLoaded();
						
					// Shown as soon as it loads, and the stored time is reset, which starts a new
					// one-minute gap.
					interstitialAd.show();
					
					SharedPreferences.Editor userEditor = userSettings.edit();
					long curTime = System.currentTimeMillis();
	         		userEditor.putLong("lastShowAdsTime", curTime);
	         		userEditor.commit(); 												
				}
				@Override
			    public void onAdFailedToLoad(int errorCode) {				    
				    super.onAdFailedToLoad(errorCode);
				    // When the first network has no ad, an MMInterstitial is set up and fetched as
				    // a fallback.
				    milenInterstitial = new MMInterstitial(getActivity());
				    
				    final MMRequest milRequest = new MMRequest();		    
				    milenInterstitial.setMMRequest(milRequest);
				    milenInterstitial.setApid(getResources().getString(R.string.mminterstitial_banner));
				    
				    milenInterstitial.setListener(new RequestListener.RequestListenerImpl() {
				    	@Override
				    	public void requestCompleted(MMAd mmAd) {												
				    		// Displays and records the time only if the fragment is still resumed;
				    		// otherwise the fetched ad is dropped and no time is stored.
				    		if (canShowIntestitial) {
				    			milenInterstitial.display();																			
								SharedPreferences.Editor userEditor = userSettings.edit();
								long curTime = System.currentTimeMillis();
				        		userEditor.putLong("lastShowAdsTime", curTime);
				        		userEditor.commit(); 		      	    		
				    		}
				    	}
				    	@Override
				    	public void requestFailed(MMAd mMAd, MMException errorCode) {				    					    			
				    		super.requestFailed(mMAd, errorCode);
				    	}
				    });				    

				    milenInterstitial.fetch();
				}				
			});			
		}
	}
	
    private BroadcastReceiver collectionReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the whole current list again through the application context instead of
            // applying a change.
            ArrayList<CollectionItem> output = CollectionManager.getInstance(context.getApplicationContext()).getItems();
            Log.d(SlideShowsFragment.class.getSimpleName(), "set collection items size " + String.valueOf(output.size()));
            setItems(output);
        }
    };
    
    void setItems(ArrayList<CollectionItem> collections) {
		// The progress bar is hidden even when the list is null, and a null list leaves the grid
		// as it was.
		progressBar.setVisibility(View.INVISIBLE);

    	if (collections != null) {

            // Add empty item for add new slide button
            mCollections = new ArrayList<CollectionItem>(collections.size() + 1);
            mCollections.add(null);
            mCollections.addAll(collections);

	        // The adapter is built once per view. Later calls hand it the new list and refresh it.
	        if (collectionAdapter == null) {
	        	collectionAdapter = new CollectionAdapter(getActivity(), mCollections, errorView, errorText);
				collectionAdapter.setOnAddSlide(new CollectionAdapter.OnSlideListener() {
					@Override
					public void clickAddSlide() {
						((Main2Activity)getActivity()).addNewSlide();
					}
					@Override
					public void share(int pos) {
						// Builds the exported video name from the item's name, replacing '/' with
						// '.' and ':' with '_'; for example "a/b:c" becomes "a.b_c.mp4" in
						// SlideShowCreator on external storage.
						String dstName = mCollections.get(pos).name.replace('/', '.').replace(':', '_');
						File dstFile = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/", dstName + ".mp4");
														
						Intent share = new Intent(Intent.ACTION_SEND);					
						share.setType("video/mp4");					
						share.putExtra(Intent.EXTRA_TEXT, mCollections.get(pos).name);
						share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(dstFile));
						share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);			
						share = Intent.createChooser(share, getString(R.string.share_title));
						
						startActivity(share);					
					}
					@Override
					public void playVideo() {		
						// Only marks the ad as due; onResume shows it after the player returns.
						needAdsShow = true;
					}					
				});
	            gridView.setAdapter(collectionAdapter);
	        } else {
		        collectionAdapter.setCollections(mCollections);
	            collectionAdapter.notifyDataSetChanged();
	        }
        }
    }
           
    /**
     * Reloads the collection loader only while the fragment is added and a loader with
     * LOADER_SLIDE_ID is registered.
     */
    public void force() {
    	Logger.i("!!!!!!!! force");
        Loader<ArrayList<CollectionItem>> loader = null;
        if (isAdded()) {
        	loader = getLoaderManager().<ArrayList<CollectionItem>>getLoader(LOADER_SLIDE_ID);
        }
        if (loader != null) {
            loader.forceLoad();
        }
    }

    /**
     * Empties the shared list so the grid shows nothing and the progress bar appears until
     * setItems runs again; exceptions here, for example when no adapter has been built yet, are
     * ignored.
     */
    public void clearSlide() {
    	Logger.i("!!!!!!!! clearSlide");
		if (mCollections!=null)
			mCollections.clear();

        try {
        	collectionAdapter.notifyDataSetChanged();
        	progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    }    
}
