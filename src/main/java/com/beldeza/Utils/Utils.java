/*
 * Static helpers shared across the app. Two of them make HTTPS use the platform's own certificate
 * and hostname checks. loadSettings and saveSettings move the app-wide fields held on AmemApp to
 * and from the "AMEM_Pref" preferences file, so both must use identical key names. The rest check
 * connectivity, build square image previews, look up the device's Google account, persist a single
 * download id, and supply comparators for files and collection items. No method keeps state of its
 * own, apart from the download-id key and the hostname verifier captured when the class loads.
 */
package com.beldeza.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.beldeza.AmemApp;
import com.beldeza.api.CollectionItem;

import java.io.File;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Utils {

    /**
     * Key for the current download id in the "Download" preferences file, shared by
     * setCurrentDownloadId and getCurrentDownloadId.
     */
    private static String PREF_DOWNLOAD_ID = "PREF_DOWNLOAD_ID";

    /**
     * Captured once when the class loads, so VERIFY_WITH_PLATFORM keeps using this verifier even
     * if the process default is replaced later.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * This verifier delegates every check to the platform default, so hostnames are still
     * verified.
     */
    public static final HostnameVerifier VERIFY_WITH_PLATFORM = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    // Installs a default SSL socket factory that validates certificates against the platform trust store
    public static void usePlatformTrust() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes the context fall back to the defaults of
            // the installed providers, so certificates are checked against the system trust store.
            sc.init(null, null, new SecureRandom());
            // Applies to HttpsURLConnection instances created after this call that don't set their
            // own factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // On failure the exception is only printed and the previous default factory stays in
            // place.
            e.printStackTrace();
        }
    }


    public static void loadSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS);
        Logger.i("load settings:\n" + preferences.getAll().toString());
        // A stored count of 0 leaves the current image list untouched rather than clearing it.
        // Otherwise the list is rebuilt from keys Image0 up to Image{count-1}.
        if (preferences.contains("ImagesCount")) {
            int SelectedImagesSize = preferences.getInt("ImagesCount", 0);
            if (SelectedImagesSize != 0) {
                AmemApp.imagesFiles.clear();
                for (int i = 0; i < SelectedImagesSize; i++) {
                    File file = new File(preferences.getString("Image" + i, ""));
                    // Files deleted since the last save are dropped silently: with ImagesCount 3
                    // and Image1 gone, the list ends with two files and the later indexes shift
                    // down.
                    if (file.exists()) {
                        AmemApp.imagesFiles.add(file);
                    }
                }
            }
        }

        // Some reads fall back to the value already on AmemApp and others to a fixed constant, so
        // a missing key either keeps or resets the field.
        AmemApp.timeType = preferences.getInt("timeType", AmemApp.timeType);
        AmemApp.seconds = preferences.getInt("seconds", AmemApp.seconds);
        AmemApp.transitionType = preferences.getInt("transitionType", AmemApp.transitionType);

        AmemApp.musicFromDevice = preferences.getBoolean("musicFromDevice", false);
        AmemApp.musicName = preferences.getString("musicName", AmemApp.musicName);
        AmemApp.musicFilePath = preferences.getString("musicFilePath", "");
        AmemApp.musicDuration = preferences.getInt("musicDuration", AmemApp.musicDuration);

        AmemApp.videoResolution = preferences.getInt("videoResolution", 0);

        AmemApp.imagesInfoShowAgain = preferences.getBoolean("imagesInfoShowAgain", false);
        AmemApp.timeInfoShowAgain = preferences.getBoolean("timeInfoShowAgain", true);
        AmemApp.transitionInfoShowAgain = preferences.getBoolean("transitionInfoShowAgain", true);
        AmemApp.musicInfoShowAgain = preferences.getBoolean("musicInfoShowAgain", true);
        AmemApp.summaryInfoShowAgain = preferences.getBoolean("summaryInfoShowAgain", true);
        AmemApp.goInfoShowAgain = preferences.getBoolean("goInfoShowAgain", true);
        AmemApp.summaryBuyShowAgain = preferences.getBoolean("summaryBuyShowAgain", false);
        AmemApp.addToYouTube = preferences.getBoolean("addToYouTubeCheckBox", false);
        AmemApp.countHideSummaryInfo = preferences.getInt("countHideSummaryInfo", 0);
        AmemApp.countTryNow = preferences.getInt("countTryNow", 0);

        AmemApp.isMusic = preferences.getBoolean("isMusic", false);
        AmemApp.isTime = preferences.getBoolean("isTime", false);
        AmemApp.isTransition = preferences.getBoolean("isTransition", false);
        AmemApp.isSummary = preferences.getBoolean("isSummary", false);

        // The Wi-Fi-only flag is read from the default preferences, not from AMEM_Pref, and
        // defaults to true.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AmemApp.WIFIOnly = preferences.getBoolean("checkbox_wifi", true);

        Logger.i("load pref settings:\n" + preferences.getAll().toString());
    }

    public static void saveSettings(Context context) {
        //Save preferences
        try {
            // Any exception inside this block is swallowed, so a failed save gives the caller no
            // signal.
            SharedPreferences settings = context.getSharedPreferences("AMEM_Pref", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = settings.edit();
            // userName is written here, but loadSettings does not read it back.
            editor.putString("userName", AmemApp.username);
            editor.putInt("ImagesCount", AmemApp.imagesFiles.size());
            // Entries left over from an earlier, longer save stay in the file. loadSettings
            // ignores them because it reads only ImagesCount entries: shrinking from 5 images to 2
            // leaves Image2 to Image4 stored but unread.
            for (int i = 0; i < AmemApp.imagesFiles.size(); i++)
                editor.putString("Image" + i, AmemApp.imagesFiles.get(i).toString());

            editor.putInt("timeType", AmemApp.timeType);
            editor.putInt("seconds", AmemApp.seconds);
            editor.putInt("transitionType", AmemApp.transitionType);

            editor.putBoolean("musicFromDevice", AmemApp.musicFromDevice);
            editor.putString("musicName", AmemApp.musicName);
            editor.putString("musicFilePath", AmemApp.musicFilePath);
            editor.putInt("musicDuration", AmemApp.musicDuration);

            editor.putInt("videoResolution", AmemApp.videoResolution);

            editor.putBoolean("imagesInfoShowAgain", AmemApp.imagesInfoShowAgain);
            editor.putBoolean("timeInfoShowAgain", AmemApp.timeInfoShowAgain);
            editor.putBoolean("transitionInfoShowAgain", AmemApp.transitionInfoShowAgain);
            editor.putBoolean("musicInfoShowAgain", AmemApp.musicInfoShowAgain);
            editor.putBoolean("goInfoShowAgain", AmemApp.goInfoShowAgain);
            editor.putBoolean("summaryInfoShowAgain", AmemApp.summaryInfoShowAgain);
            editor.putBoolean("summaryBuyShowAgain", AmemApp.summaryBuyShowAgain);
            editor.putInt("countHideSummaryInfo", AmemApp.countHideSummaryInfo);
            editor.putBoolean("addToYouTubeCheckBox", AmemApp.addToYouTube);

            editor.putBoolean("isMusic", AmemApp.isMusic);
            editor.putBoolean("isTime", AmemApp.isTime);
            editor.putBoolean("isTransition", AmemApp.isTransition);
            editor.putBoolean("isSummary", AmemApp.isSummary);

            editor.putInt("countTryNow", AmemApp.countTryNow);

            // commit writes synchronously on the calling thread, so the values are stored by the
            // time saveSettings returns.
            editor.commit();

            Logger.i("save settings:\n" + settings.getAll().toString());

            // The default preferences are only logged here; this method does not write the Wi-Fi
            // flag.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Logger.i("save pref settings:\n" + preferences.getAll().toString());
        } catch (Exception e) {
        }

    }

    public static boolean isOnline(Context con) {

        ConnectivityManager cm =
                (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network. A network that is still connecting
        // already counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Builds a value_size square thumbnail. If both sides are smaller than the square, the image
     * is stretched to fill it. Otherwise it is scaled to fit and centred on a dark grey
     * background. Returns null on an out-of-memory error or any exception, including a failed
     * decode.
     */
    public static Bitmap getPreview(URI uri, int value_size) {
        Bitmap bitmap = null;
        try {
            File image = new File(uri);
            Logger.i(image.getPath());

            BitmapFactory.Options options_size = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels; outWidth and
            // outHeight stay -1 if the file can't be decoded.
            options_size.inJustDecodeBounds = true;
            options_size.inPurgeable = true;
            BitmapFactory.decodeFile(image.getPath(), options_size);
            int width = options_size.outWidth;
            int height = options_size.outHeight;

            if (-1 != width && -1 != height) {
                int min = (height >= width) ? width : height;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Subsampling by the shorter side only saves memory. Integer division gives 0 when
                // that side is below value_size, and the decoder treats that as 1. The decoder
                // rounds other values down to a power of two: 4000×2000 at 400 gives 5, which
                // decodes at 4, i.e. 1000×500.
                options.inSampleSize = min / value_size;
                options.inPurgeable = true;
                Bitmap init_bitmap = BitmapFactory.decodeFile(image.getPath(), options);

                if (width < value_size && height < value_size) {
                    // Aspect ratio is not kept in this branch, and filtering is off.
                    bitmap = Bitmap.createScaledBitmap(init_bitmap, value_size, value_size, false);
                } else {
                    int newWidth = 0, newHeight = 0;
                    int left = 0, top = 0;
                    // Target sizes come from the original dimensions, not the subsampled ones, so
                    // the result does not depend on inSampleSize. A square image takes the height
                    // branch. Example: 4000×2000 at 400 gives ratio 0.1, newHeight 200 and top 200
                    // − 100 = 100.
                    if (width > height) {

                        // fit a picture by width and center vertically
                        float ratio = (float) value_size / (float) width;

                        // calculate the scaled width & height
                        newWidth = value_size;
                        newHeight = (int) (height * ratio);

                        top = (value_size / 2) - (newHeight / 2);

                    } else {

                        // fit a picture by height and center horizontally
                        float ratio = (float) value_size / (float) height;

                        // calculate the scaled width & height
                        newWidth = (int) (width * ratio);
                        newHeight = value_size;

                        left = (value_size / 2) - (newWidth / 2);
                    }

                    // The square is filled dark grey before the scaled image is drawn, so the
                    // bands left by centring show as borders.
                    bitmap = Bitmap.createBitmap(value_size, value_size, Bitmap.Config.RGB_565);
                    Paint paint = new Paint();
                    paint.setColor(Color.DKGRAY);
                    Canvas canvas = new Canvas(bitmap);
                    Rect r = new Rect(0, 0, value_size, value_size);
                    canvas.drawRect(r, paint);

                    Bitmap scaled = Bitmap.createScaledBitmap(init_bitmap, newWidth, newHeight, true);
                    canvas.drawBitmap(scaled, left, top, null);
                }
            }

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
            // yield null instead of propagating.
            bitmap = null;
        } catch (Exception e) {
            Logger.i(e.toString());
            bitmap = null;
        }
        return bitmap;
    }


    public static boolean isGoogleAccountPresent(Context context) {
        AccountManager mAccountManager = AccountManager.get(context);
        // Matches on the account type string alone and returns on the first hit.
        for (Account acc : mAccountManager.getAccounts()) {
            if ("com.google".equals(acc.type)) {
                return true;
            }
        }
        return false;
    }

    public static String getGPAccaunt(Context context) {
        // The presence check guards the [0] index, which would throw on an empty array. With no
        // Google account the result is an empty string; with several, the first one the manager
        // returns is used.
        return isGoogleAccountPresent(context) ? AccountManager.get(context).getAccountsByType("com.google")[0].name : "";
    }

    public static void setCurrentDownloadId(Context ctx, long _id) {
        // Uses its own preferences file, and commit stores the id before the method returns.
        final SharedPreferences preferenceManager = ctx.getSharedPreferences("Download", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor PrefEdit = preferenceManager.edit();
        PrefEdit.putLong(PREF_DOWNLOAD_ID, _id);
        PrefEdit.commit();
    }

    public static long getCurrentDownloadId(Context ctx) {
        final SharedPreferences preferenceManager = ctx.getSharedPreferences("Download", Context.MODE_MULTI_PROCESS);
        // -1 means no id has been stored yet.
        return preferenceManager.getLong(PREF_DOWNLOAD_ID, -1L);
    }

    public static final Comparator<? super File> filecomparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            // Lower-casing with the default locale makes the order case-insensitive but
            // locale-dependent.
            String filename1 = file1.getName().toLowerCase(Locale.getDefault());
            String filename2 = file2.getName().toLowerCase(Locale.getDefault());

            return filename1.compareTo(filename2);
        }
    };

    public static final Comparator<? super File> foldersFirstComparator = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            int result = 0;
            // Only separates directories from other entries; any two of the same kind compare
            // equal. Collections.sort is stable, so sorting with filecomparator and then with this
            // one gives folders first, each group still ordered by name.
            if (file1.isDirectory() && !file2.isDirectory()) {
                result = -1;
            } else if (!file1.isDirectory() && file2.isDirectory()) {
                result = 1;
            } else if (file1.isDirectory() && file2.isDirectory()) {
                result = 0;
            } else if (!file1.isDirectory() && !file2.isDirectory()) {
                result = 0;
            }

            return result;
        }
    };

    // Comparators for sorting collection items by creation time
    public final static Comparator<? super CollectionItem> comporatorCollection = new Comparator<CollectionItem>() {
        @Override
        public int compare(CollectionItem file1, CollectionItem file2) {
            // Ascending by createVideoTime; Long.compare avoids the overflow that subtracting two
            // longs and casting to int could cause.
            return Long.compare(file1.createVideoTime, file2.createVideoTime);
        }
    };

    public final static Comparator<? super CollectionItem> comporatorCollectionNewestFirst = new Comparator<CollectionItem>() {
        @Override
        public int compare(CollectionItem file1, CollectionItem file2) {
            int result = 0;
            // Reverse of comporatorCollection: the larger createVideoTime sorts first.
            if (file1.createVideoTime > file2.createVideoTime) {
                result = -1;
            } else if (file1.createVideoTime < file2.createVideoTime) {
                result = 1;
            } else if (file1.createVideoTime == file2.createVideoTime) {
                result = 0;
            }

            return result;
        }
    };
}
