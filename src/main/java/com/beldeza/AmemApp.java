package com.beldeza;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.beldeza.GoogleInApp.Item;
import com.beldeza.Utils.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The application: process-wide state of the slide show wizard, read and written by every screen.
 */
public class AmemApp extends Application {

    public static ArrayList<File> imagesFiles = new ArrayList<File>();
    public static ArrayList<Item> pItems = new ArrayList<Item>();

    // Logos: file names under assets/axilogos. logoAxi is the locked default logo, kept out of the
    // list until LogoFragment puts it first.
    public static ArrayList<String> logos = new ArrayList<String>();
    public static String logoAxi = "";
    public static String logoHoliday = "nologo";
    public static String chargedlogo = "";
    public static String logoX = "", logoY = "", logoSW = "", logoSH = "", logoO = "", logoA = "";
    public static Drawable lofoBM;
    public static int DoneLogoVideos = 0;
    public static int TotalLogoVideos = 3;

    // Purchases: only the billing service's answer sets these.
    public static boolean subscription = false, video480p = false, video720p = false, logo = false;
    public static boolean lengthVideo = false, dayCount = false;
    public static boolean onceLogo = false, onceVideo = false;

    // Limits: videos a day, and the video length in minutes.
    public static int dayCountVideo = 3;
    public static int min_length_video = 2, max_length_video = 10;

    // The project: 0 = seconds per photo, 1 = seconds for the whole video.
    public static int timeType = 0;
    public static int seconds = 5;
    public static int transitionType = 11;
    public static int videoResolution = 0;
    public static String setVideoName = "";
    public static String musicName = "", musicFilePath = "";
    public static boolean musicFromDevice = false;
    public static int musicDuration = 0;

    public static int countTryNow = 0, countHideSummaryInfo = 0;
    public static String email = "", regid = "", username = "";
    public static boolean imagesInfoShowAgain = false, timeInfoShowAgain = true, transitionInfoShowAgain = true,
            musicInfoShowAgain = true, summaryInfoShowAgain = true, goInfoShowAgain = true, summaryBuyShowAgain = false;
    public static boolean addToYouTube, isMusic, isTime, isTransition, isSummary;
    public static boolean WIFIOnly = true;
    public static float displayDensity = 1f;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        loadLogos();
        // The logo placement that LogoActivity kept, as EngineService renders it.
        SharedPreferences logoPrefs = getSharedPreferences("logo", Context.MODE_MULTI_PROCESS);
        logoX = logoPrefs.getString("logoX", "");
        logoY = logoPrefs.getString("logoY", "");
        logoSW = logoPrefs.getString("logoSW", "");
        logoSH = logoPrefs.getString("logoSH", "");
        logoO = logoPrefs.getString("logoO", "");
        logoA = logoPrefs.getString("logoA", "");
    }

    private void loadLogos() {
        try {
            String[] names = getAssets().list("axilogos");
            Arrays.sort(names);
            logos.clear();
            for (String name : names) {
                if (name.contains("1_axilogo")) {
                    logoAxi = name;
                } else {
                    logos.add(name);
                }
            }
            if (logos.size() > 0) {
                logoHoliday = logos.get(0);
            }
        } catch (IOException e) {
            Logger.i(e);
        }
    }
}
