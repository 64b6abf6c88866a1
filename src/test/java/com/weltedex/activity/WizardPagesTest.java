/*
 * Robolectric tests that drive MainActivity's time page (page 3) and transition page (page 4),
 * reached through Host.page, and SettingsActivity's preference screen. They fire the widgets'
 * listeners, then read AmemApp's static fields and the views' text. Each test starts from a
 * MainActivity built in setUp after Host.install and destroyed in tearDown. Persistence is checked
 * in two ways: by saving and reloading through Utils, or by recreating the activity.
 */
package com.weltedex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldeza.AmemApp;
import com.beldeza.R;
import com.beldeza.Utils.Utils;
import com.weltedex.Dialogs.ClickEulaPreferences;
import com.weltedex.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The settings screen, the time page and the transition page.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardPagesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // pages' views exist before a test reads them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys whichever activity the controller field holds at the end, including one that a
        // test rebuilt.
        controller.pause().stop().destroy();
    }

    @Test
    public void timePageSetsTypeAndSecondsAndShowsTheLength() {
        AmemApp.imagesFiles.add(new File("a.jpg"));
        AmemApp.imagesFiles.add(new File("b.jpg"));
        View time = Host.page(activity, 3).getView();
        SeekBar seekBar = (SeekBar) time.findViewById(R.id.timeSeekBar);
        // The listener is called directly, as a user drag would call it. In whole mode, progress
        // maps to progress + 1 seconds (89 gives 90 below), but here 39 is held to 30.
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 39, true);
        // Per photo: at most 30 seconds; 2 photos of 30 s make 1:00.
        assertEquals(30, AmemApp.seconds);
        assertEquals("Video length: 1:00", ((TextView) time.findViewById(R.id.timeLengthText)).getText().toString());

        ((RadioGroup) time.findViewById(R.id.timeTypeGroup)).check(R.id.timeWhole);
        assertEquals(1, AmemApp.timeType);
        // Once the whole-video radio has set timeType to 1, seconds count for the whole video, so
        // 90 seconds read as 1:30.
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 89, true);
        assertEquals(90, AmemApp.seconds);
        assertEquals("Video length: 1:30", ((TextView) time.findViewById(R.id.timeLengthText)).getText().toString());

        // timeType is reset to 0 between the save and the load, so the asserts pass only if
        // loadSettings restores the stored 1 and 90.
        Utils.saveSettings(activity);
        AmemApp.timeType = 0;
        Utils.loadSettings(activity);
        assertEquals(1, AmemApp.timeType);
        assertEquals(90, AmemApp.seconds);
    }

    @Test
    public void timePageKeepsAFreeVideoWithinTheFreeLength() {
        SeekBar seekBar = (SeekBar) Host.page(activity, 3).getView().findViewById(R.id.timeSeekBar);
        for (int i = 0; i < 24; i++) {
            AmemApp.imagesFiles.add(new File(i + ".jpg"));
        }
        // The 24 photos are added after the seek bar was fetched, and seTime runs before the max
        // is checked; the test expects that max to reflect 24 photos.
        activity.seTime();
        // 24 photos within the free 2 minutes: at most 5 seconds each.
        assertEquals(4, seekBar.getMax());
        // Progress 29 is past the max of 4, and seconds come out as 5, the max plus one.
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 29, true);
        assertEquals(5, AmemApp.seconds);

        ((RadioGroup) Host.page(activity, 3).getView().findViewById(R.id.timeTypeGroup)).check(R.id.timeWhole);
        // In whole mode the max is 119, so the longest video is 120 seconds, the free 2 minutes.
        assertEquals(119, seekBar.getMax());
    }

    @Test
    public void transitionPageSelectsTheTappedTransition() {
        GridView grid = (GridView) Host.page(activity, 4).getView().findViewById(R.id.transitionGridView);
        assertEquals(13, grid.getAdapter().getCount());
        // Clicks the ninth cell, position 8.
        Shadows.shadowOf(grid).performItemClick(8);
        assertEquals(8, AmemApp.transitionType);
        // The activity is destroyed here and rebuilt below. Because the field is reassigned,
        // tearDown destroys the new activity and not this one a second time.
        controller.pause().stop().destroy();

        // The saved choice is shown selected when the page opens again.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        GridView again = (GridView) Host.page(activity, 4).getView().findViewById(R.id.transitionGridView);
        assertEquals(8, ((com.beldeza.Adapter.TransitionAdapter) again.getAdapter()).selected);
    }

    @Test
    public void settingsShowTheEulaAndTheWifiChoice() {
        // Built without keeping its controller, so tearDown does not reach it; finish at the end
        // closes it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference wifi = (CheckBoxPreference) settings.findPreference("checkbox_wifi");
        assertTrue(wifi.isChecked());
        // The Wi-Fi box starts checked. After it is unchecked, loadSettings must read false into
        // AmemApp.WIFIOnly, and the default shared preferences must hold false too.
        wifi.setChecked(false);
        Utils.loadSettings(settings);
        assertFalse(AmemApp.WIFIOnly);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("checkbox_wifi", true));

        assertTrue(settings.findPreference("eula") instanceof ClickEulaPreferences);
        // A click on list position 1 of the preference screen, which the test expects to open the
        // EULA as the latest dialog.
        settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String eula = android.text.Html.fromHtml(settings.getString(R.string.eula)).toString().trim();
        // Only the first 20 characters of the EULA, with its HTML markup stripped and the text
        // trimmed, are looked for in the dialog's text.
        assertTrue(Shadows.shadowOf(dialog.getWindow().getDecorView()).innerText().contains(eula.substring(0, 20)));
        settings.finish();
    }
}
