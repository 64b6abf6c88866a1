/*
 * Drives the music page of MainActivity under Robolectric. Each test writes small audio files
 * under external storage, opens the track picker or calls the activity directly, and then checks
 * the picker rows, the name label and the static music fields of AmemApp. The media player shadow
 * reports a 3000 ms length for every data source. Several clicks are followed by Host.settle
 * before their results are read. tearDown takes the activity through pause, stop and destroy, so
 * each test starts with a new one.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.weltedex.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView label;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Every data source gets a length of 3000 ms and a preparation delay of 0.
        // pickedTrackBecomesTheMusic expects this as musicDuration 3, so the stored duration is in
        // whole seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The music page is at pager index 2. The name label read below is looked up on the
        // activity once this page is current.
        activity.mViewPager.setCurrentItem(2);
        Host.settle();
        label = (TextView) activity.findViewById(R.id.musicNameTextView);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Writes a few bytes of text, not a real audio stream, and creates any missing parent folders.
     * Lengths in these tests come from the player shadow and the metadata shadow, not from the
     * file's content.
     */
    private static File track(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("ID3 tiny".getBytes());
        out.close();
        return file;
    }

    /** The picker lists the tracks by folder; the one played and picked becomes the music. */
    @Test
    public void pickedTrackBecomesTheMusic() throws Exception {
        // Two tracks sit in two folders. The expected listing puts each folder header before its
        // files, with Pop ahead of Rock.
        track("Music/Pop/a.mp3");
        File song = track("Music/Rock/song.mp3");
        activity.findViewById(R.id.browseButton).performClick();
        Host.settle();
        // The picker is a DialogFragment added under the tag "tag". The last assertion checks that
        // it is gone after OK.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        ListView list = (ListView) picker.getView().findViewById(R.id.grid);
        ArrayList<String> rows = new ArrayList<String>();
        View songRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Header rows carry R.id.header and file rows carry R.id.itemNameTextView, so the text
            // is read from whichever view the row has.
            TextView text = (TextView) row.findViewById(row.findViewById(R.id.header) != null ? R.id.header : R.id.itemNameTextView);
            rows.add(text.getText().toString());
            if (text.getText().toString().equals("song.mp3")) {
                songRow = row;
            }
        }
        assertEquals(Arrays.asList("Pop", "a.mp3", "Rock", "song.mp3"), rows);
        // Clicking a file row plays it, which shows its seek bar. OK then takes this row as the
        // music.
        songRow.findViewById(R.id.itemNameTextView).performClick();
        assertEquals(View.VISIBLE, songRow.findViewById(R.id.seekaudio).getVisibility());
        picker.getView().findViewById(R.id.select_audio_ok).performClick();
        Host.settle();
        assertEquals("song.mp3", AmemApp.musicName);
        assertEquals(song.getPath(), AmemApp.musicFilePath);
        // The player shadow's 3000 ms, stored as 3.
        assertEquals(3, AmemApp.musicDuration);
        assertEquals("song.mp3", label.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tag"));
    }

    /** As on a device, stop() on a player that has not started throws. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        /**
         * Robolectric routes MediaPlayer.stop() here. Throwing while the player is still IDLE
         * makes lengthsLostFileAndPlayersReleased fail if the page stops a player that was never
         * prepared.
         */
        @Implementation
        protected void _stop() {
            if (getState() == State.IDLE) {
                throw new IllegalStateException();
            }
            super._stop();
        }
    }

    /** Lengths in minutes in any time zone; a lost file shows no player; every player is released. */
    @Test
    @Config(shadows = DevicePlayer.class)
    public void lengthsLostFileAndPlayersReleased() throws Exception {
        File song = track("Music/song.mp3");
        File lost = track("Music/lost.mp3");
        // Only song gets a duration entry. 185000 ms is 185 s, which is 3 min 5 s, shown as 03:05.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        ArrayList<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Keeps the shadow of every MediaPlayer created from here on, so the end of the test can
        // check that each one was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TimeZone zone = TimeZone.getDefault();
        // The zone's offset is not a whole number of hours. Formatting 185000 ms as a clock time
        // in this zone would give 33:05 instead of 03:05, so the expected value proves the length
        // does not depend on the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        activity.findViewById(R.id.browseButton).performClick();
        Host.settle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        ListView list = (ListView) picker.getView().findViewById(R.id.grid);
        // The children are the Music header at 0, lost.mp3 at 1 and song.mp3 at 2.
        String length = ((TextView) list.getChildAt(2).findViewById(R.id.itemTime)).getText().toString();
        // The zone is restored before the assertion, so a failure does not leave it changed for
        // later tests.
        TimeZone.setDefault(zone);
        assertEquals("03:05", length);

        // The row was listed before its file was deleted. Clicking it must now leave the seek bar
        // hidden.
        lost.delete();
        list.getChildAt(1).findViewById(R.id.itemNameTextView).performClick();
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.seekaudio).getVisibility());
        // Cancel closes the picker. Every collected player must then be in END, the state that
        // release() leaves a player in.
        picker.getView().findViewById(R.id.select_audio_cancel).performClick();
        Host.settle();
        // Guards the loop below from passing with no players at all.
        assertTrue(players.size() > 0);
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /** Over 50 MB is refused with its dialog; OK after a pause keeps the music; clear music; the help dialog keeps its check box. */
    @Test
    public void oversizeRefusedClearAndHelp() throws Exception {
        File small = track("Music/small.mp3");
        File big = new File(small.getParentFile(), "big.mp3");
        RandomAccessFile sparse = new RandomAccessFile(big, "rw");
        // One byte over 50 MiB, 52428801 bytes, set by length without writing any content.
        sparse.setLength(50 * 1024 * 1024 + 1);
        sparse.close();
        // Calls the activity directly instead of going through the picker. The refused file leaves
        // musicName empty.
        activity.onAddMusicFile(big.getPath());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_audio_size), Shadows.shadowOf(refused).getMessage().toString());
        assertEquals("", AmemApp.musicName);

        activity.onAddMusicFile(small.getPath());
        assertEquals("small.mp3", label.getText().toString());
        // A picker left and come back to, then closed with OK, picked nothing.
        activity.findViewById(R.id.browseButton).performClick();
        Host.settle();
        controller.pause().resume();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        picker.getView().findViewById(R.id.select_audio_ok).performClick();
        assertEquals(small.getPath(), AmemApp.musicFilePath);
        // Clearing empties both the name and the path, resets the label to sound_track_not and
        // hides the clear button itself.
        activity.findViewById(R.id.clearMusic).performClick();
        assertEquals("", AmemApp.musicName);
        assertEquals("", AmemApp.musicFilePath);
        assertEquals(activity.getString(R.string.sound_track_not), label.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.clearMusic).getVisibility());

        // Starts false, so a true at the end can come only from the box that was checked.
        AmemApp.musicInfoShowAgain = false;
        Shadows.shadowOf(activity).clickMenuItem(1004);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) help.findViewById(R.id.InfoShowAgainCheckBox)).setChecked(true);
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work from the OK click before the field is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AmemApp.musicInfoShowAgain);
        assertFalse(help.isShowing());
    }
}
