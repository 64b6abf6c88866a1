/*
 * Shows the soundtrack chosen for the slideshow, read from the shared static fields in AmemApp,
 * and lets the user pick an audio file through an AudioPickerDialog or clear the choice. onAttach
 * keeps the host activity as the listener, and onCreateView binds the views, fills them and
 * registers a reload receiver that onDestroyView removes again. setMusicFile and the clear button
 * both write the AmemApp music fields, update the views and then call the listener's setMusic. The
 * reload broadcast and setMusic only redraw the views from AmemApp and change no state.
 */
package com.weltedex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldeza.AmemApp;
import com.beldeza.FileManager.AudioPickerDialog;
import com.beldeza.R;
import com.beldeza.Utils.Logger;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

public class MusicFragment extends SherlockFragment {
	private TextView musicNameTextView;
    private ImageButton clearMusicButton;

    /**
     * Runs reloadState whenever PhotoFragment.ACTION_RELOAD_DATA is broadcast, so the label
     * follows music changes made elsewhere while this view exists.
     */
    private BroadcastReceiver reloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadState();
        }
    };

    /**
     * The host activity has to implement this; onAttach casts it, and every change to the chosen
     * music is reported through setMusic.
     */
    public interface onMusicEventListener {
        void setMusic();
    }

    onMusicEventListener someEventListener;

    public static MusicFragment newInstance(int index) {
        MusicFragment f = new MusicFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Logger.i("MusicFragment onCreateView");
        View view = inflater.inflate(R.layout.music_layout, container, false);
        setHasOptionsMenu(true);

        final ImageButton browseButton = (ImageButton) view.findViewById(R.id.browseButton);
    	musicNameTextView = (TextView) view.findViewById(R.id.musicNameTextView);
    	clearMusicButton = (ImageButton) view.findViewById(R.id.clearMusic);

        // Must come after both views are looked up, because reloadState writes to the label and
        // the clear button.
        reloadState();

    	browseButton.setOnClickListener(selectMusicFile());
    	clearMusicButton.setOnClickListener(clearMusic());

        // Registered once per created view and removed in onDestroyView, so the receiver never
        // outlives the views it updates.
        getActivity().registerReceiver(reloadBroadcastReceiver, new IntentFilter(PhotoFragment.ACTION_RELOAD_DATA));
    	
    	return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(reloadBroadcastReceiver);
    }

    /**
     * Sets the "track chosen" look first, then switches to the empty look if needed; for example a
     * name of "" shows the grey not-set string and hides the clear button, while any other name
     * shows in black with the button visible.
     */
    private void reloadState() {
        musicNameTextView.setText(AmemApp.musicName);
        musicNameTextView.setTextColor(Color.BLACK);
        clearMusicButton.setVisibility(View.VISIBLE);
        Logger.i("musicName "+AmemApp.musicName);
        if (AmemApp.musicName.equals("")) {
            musicNameTextView.setText(getString(R.string.sound_track_not));
            musicNameTextView.setTextColor(Color.GRAY);
            clearMusicButton.setVisibility(View.GONE);
        }
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // 1004 is the help item id; every other item goes to the superclass.
            case 1004:
            	showHelp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
	public void showHelp() {
		// getString throws IllegalStateException when the fragment is not attached to an activity,
		// and in that case no dialog appears.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.ab_help));

	    	View view = getSherlockActivity().getLayoutInflater().inflate(R.layout.info_photo_layout, null);
	    	final CheckBox showAgainCheckBox = (CheckBox) view.findViewById(R.id.InfoShowAgainCheckBox);
	    	// The box starts unchecked each time, and its state reaches AmemApp.musicInfoShowAgain
	    	// only when OK is pressed.
	    	showAgainCheckBox.setChecked(false);
	    	TextView text = ((TextView) view.findViewById(R.id.textInfo));						
	    	text.setText(Html.fromHtml(getString(R.string.textMInfo)), TextView.BufferType.SPANNABLE);
	    	
	        builder.setView(view);
	        
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	AmemApp.musicInfoShowAgain = showAgainCheckBox.isChecked();	    				
	            }
	        });
	        builder.show();
		} catch (IllegalStateException e) {
		}
	}	
	
    private View.OnClickListener selectMusicFile() {
        return new View.OnClickListener() {
            public void onClick(View v) {
            	
        		EasyTracker.getTracker().sendEvent("music_page", "button", "device_music", null);
        		
            	AudioPickerDialog audioPickerDialog = AudioPickerDialog.newInstance();
        		audioPickerDialog.show(getFragmentManager(), "tag");
            }
        };
    }
    
    public void setMusicFile(String str) {
    	File musicFile = new File(str);
    	// The limit is 50 * 1024 * 1024 = 52,428,800 bytes; larger files only get an error dialog
    	// and the shared music fields stay unchanged.
    	if (musicFile.length() <= 50 * 1024 * 1024) { // 50MB
            // Reset first so that if MediaPlayer fails to read the file, the duration is 0 and not
            // the previous track's.
            AmemApp.musicDuration = 0;
			try {
				MediaPlayer mp = new MediaPlayer();
				mp.setDataSource(str);
                mp.prepare();
                // Converted to whole seconds, for example 95,400 ms gives 95.
                AmemApp.musicDuration = mp.getDuration() / 1000;
                mp.release();
			} catch (Exception e) {
			}
    		musicNameTextView.setText(musicFile.getName());
    		musicNameTextView.setTextColor(Color.BLACK);
    		clearMusicButton.setVisibility(View.VISIBLE);
    		// Marks the track as a device file with its name and path, after which the listener is
    		// told of the change.
    		AmemApp.musicFromDevice = true;
    		AmemApp.musicName = musicFile.getName();
    		AmemApp.musicFilePath = musicFile.getPath();				
    		someEventListener.setMusic();
    	} else {
            new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.message_audio_size))
                .setPositiveButton(getString(R.string.ok), null)
				.show();
    	}
    }
    
    private View.OnClickListener clearMusic() {
    	return new View.OnClickListener() {
            public void onClick(View v) {
        		EasyTracker.getTracker().sendEvent("music_page", "button", "clear_music", null);
    			// Restores the empty values that reloadState treats as "no track", then updates
    			// the view and notifies the listener the same way setMusicFile does.
    			AmemApp.musicName = "";
    			AmemApp.musicFilePath = "";
    			AmemApp.musicFromDevice = false;
                AmemApp.musicDuration = 0;
    			musicNameTextView.setText(getString(R.string.sound_track_not));
        		musicNameTextView.setTextColor(Color.GRAY);
    			clearMusicButton.setVisibility(View.GONE);
    			someEventListener.setMusic();
            }
        };
    }    
    
	/**
	 * Redraws the label from AmemApp.musicName; exceptions such as the view not being created yet
	 * are only logged.
	 */
	public void setMusic() {
    	try {
	    	musicNameTextView.setText(AmemApp.musicName);
	    	musicNameTextView.setTextColor(Color.BLACK);
    	} catch (Exception e) {
    		Logger.i(e);
    	}
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	someEventListener = (onMusicEventListener) activity;
        } catch (ClassCastException e) {
        	Logger.i(e);
        }
    }
}
