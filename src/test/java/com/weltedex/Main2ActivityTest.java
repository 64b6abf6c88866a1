/*
 * Tests MainActivity's start, back key, menu, and how it passes picked photos, music, names and
 * accounts on to its pages. setUp runs Host.install and then builds and settles a new activity for
 * each test, and tearDown destroys whichever controller is current. The account test replaces the
 * controller twice, so the last activity it builds is the one torn down. Pages are reached through
 * Host.page, which finds each fragment by its FragmentPagerAdapter tag.
 */
package com.weltedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.beldeza.AmemApp;
import com.beldeza.R;
import com.weltedex.Dialogs.LoginDialog;
import com.weltedex.activity.GoFragment;
import com.weltedex.activity.LogoFragment;
import com.weltedex.activity.MainActivity;
import com.weltedex.activity.MusicFragment;
import com.weltedex.activity.PhotoFragment;
import com.weltedex.activity.SlideShowsFragment;
import com.weltedex.activity.SummaryFragment;
import com.weltedex.activity.TimeFragment;
import com.weltedex.activity.TransitionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start, the wizard's pages and menu, and what Main2Activity hands on to its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Fills a new ActionBarSherlock menu through onCreateOptionsMenu, giving items that can be
     * passed to onMenuItemSelected apart from the menu the action bar shows.
     */
    private MenuBuilder menu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startsOnMySlideShowsWithEightPagesAndLogos() {
        assertEquals(0, activity.mViewPager.getCurrentItem());
        assertEquals(8, activity.mViewPager.getAdapter().getCount());
        // The expected fragment class for each of the eight positions, in pager order.
        Class<?>[] pages = {SlideShowsFragment.class, PhotoFragment.class, MusicFragment.class, TimeFragment.class,
                TransitionFragment.class, LogoFragment.class, SummaryFragment.class, GoFragment.class};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], Host.page(activity, i).getClass());
        }
        assertEquals(Arrays.asList("0_nologo.png", "2_logo.png", "3_logo.png"), AmemApp.logos);
        assertEquals("1_axilogo.png", AmemApp.logoAxi);
        // The start also starts HolidayNotificationService, matched by component class name.
        assertTrue(Shadows.shadowOf(activity).getAllStartedServices().stream().anyMatch(i -> i.getComponent() != null
                && HolidayNotificationService.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() {
        // The first press only shows the press_again toast, and the second press right after it
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpGoesToTheShownPageAndStoreItemOpensTheStore() throws Exception {
        // My slide shows has no help to give.
        View bar = activity.getWindow().getDecorView()
                .findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        // The action bar's menu is read by reflection through the framework id "action_bar": on
        // page 0 the store item 1006 is shown but help 1004 is not.
        assertNotNull(((android.view.Menu) ReflectionHelpers.getField(bar, "mOptionsMenu")).findItem(1006));
        assertNull(((android.view.Menu) ReflectionHelpers.getField(bar, "mOptionsMenu")).findItem(1004));
        // Page 3 is TimeFragment, and showing it adds the help item.
        activity.mViewPager.setCurrentItem(3);
        Host.settle();
        assertNotNull(((android.view.Menu) ReflectionHelpers.getField(bar, "mOptionsMenu")).findItem(1004));
        MenuBuilder menu = menu();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1004));
        TextView text = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textInfo);
        // Help shows an alert whose textInfo text is about the current page and begins with
        // "Time".
        assertTrue(text.getText().toString().startsWith("Time"));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1006));
        Host.settle();
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.weltedex.Dialogs.StoreDialog", store.getComponent().getClassName());
        // Selecting the store item starts StoreDialog with "pos" 0, the same as the menu click in
        // StoreDialogTest.
        assertEquals(0, store.getIntExtra("pos", -1));
    }

    @Test
    public void pickedPhotosAndMusicReachTheirPagesAndTheTime() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        ArrayList<String> photos = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // Three 8 by 8 JPEGs of colour 0 in external storage.
            photos.add(Host.photo("p" + i + ".jpg", 8, 8, 0).getPath());
        }
        activity.onAddImages(photos);
        // The images are loaded in the background, so the test waits and then runs the main looper
        // until the pages update.
        Thread.sleep(300);
        Host.settle();
        assertEquals(3, AmemApp.imagesFiles.size());
        TextView length = (TextView) Host.page(activity, 3).getView().findViewById(R.id.timeLengthText);
        // Three images at AmemApp.seconds of 5, as Host.install resets it, match the expected 15
        // seconds, shown as "0:15".
        assertEquals(activity.getString(R.string.video_length, "0:15"), length.getText().toString());

        File music = new File(dir, "song.mp3");
        // An empty file is enough: only the name and path are checked.
        new FileOutputStream(music).close();
        activity.onAddMusicFile(music.getPath());
        assertEquals("song.mp3", AmemApp.musicName);
        assertEquals(music.getPath(), AmemApp.musicFilePath);
    }

    @Test
    public void pageChangeKeepsNameAndTabAndCallsGo() {
        ((EditText) Host.page(activity, 6).getView().findViewById(R.id.videoNameEditText)).setText("Holiday");
        // Moving to page 7 copies the name into AmemApp.setVideoName, saves the tab position in
        // the default preferences, and broadcasts "com.beldeza.update.go".
        activity.mViewPager.setCurrentItem(7);
        assertEquals("Holiday", AmemApp.setVideoName);
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(activity).getInt("current_tab_position", -1));
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Shadows.shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.beldeza.update.go".equals(i.getAction())));

        // An intent with "goMySlide" returns to page 0, and addNewSlide then moves to page 1, the
        // photo page.
        activity.onNewIntent(new Intent().putExtra("goMySlide", true));
        assertEquals(0, activity.mViewPager.getCurrentItem());
        activity.addNewSlide();
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    @Test
    public void facebookAndGooglePlusShareThePostText() {
        activity.postFB();
        // postFB starts a chooser whose EXTRA_INTENT is the ACTION_SEND that carries the post text
        // and ends with the store id.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.post_text)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.beldeza"));
    }

    @Test
    public void theAccountEmailIsTakenOrPickedAmongSeveral() throws Exception {
        // The first activity is destroyed so that a new one reads the accounts just added.
        controller.pause().stop().destroy();
        ShadowAccountManager accounts = Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        accounts.addAccount(new Account("a@example.com", "com.google"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With one "com.google" account, its email is taken without asking.
        assertEquals("a@example.com", AmemApp.email);
        controller.pause().stop().destroy();

        accounts.addAccount(new Account("b@example.com", "com.google"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // With two accounts, the activity shows a LoginDialog tagged "login", and clicking
        // position 1 picks the second account.
        LoginDialog login = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("login");
        ListView list = (ListView) login.getView().findViewById(R.id.listView);
        list.performItemClick(null, 1, 1);
        assertEquals("b@example.com", AmemApp.email);
    }

    /** The dialog's accounts come back as a Parcelable array once its arguments have been parcelled. */
    @Test
    public void loginDialogListsItsAccountsAfterARecreatedProcess() {
        // Writing the arguments to a Parcel and reading them back gives a Bundle like one restored
        // in a new process.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(LoginDialog.getInstance(new Account[]{new Account("c@example.com", "com.google")}).getArguments());
        parcel.setDataPosition(0);
        Bundle args = parcel.readBundle();
        LoginDialog login = new LoginDialog();
        login.setArguments(args);
        // executePendingTransactions creates the dialog's view now, so its list can be read on the
        // next line.
        login.show(activity.getSupportFragmentManager(), "again");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, ((ListView) login.getView().findViewById(R.id.listView)).getAdapter().getCount());
    }
}
