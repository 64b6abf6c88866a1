/*
 * Keeps a list of download records as JSON in shared preferences, looks records up by download id
 * or wait id, and lists the wait ids still pending. Callers read the whole list, change it, and
 * write it back. It also enqueues a video download with the system download manager, reads and
 * writes text files, and sends download status events to analytics.
 */
package com.weltedex.Utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.beldeza.Utils.Logger;
import com.beldeza.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.weltedex.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadUtils {
    /**
     * Linear scan that returns the first item with a matching downloadId, or null when none
     * matches or the list is empty.
     */
    public static DownloadItem findByDownloadId(List<DownloadItem> downloadList, long downloadId) {
        for (DownloadItem item:downloadList) 
            if (item.downloadId==downloadId) return item;
        
        return null;
    }    
    
    /**
     * Returns the first item whose waitId equals the given one, or null; each scanned item needs a
     * non-null waitId, since equals is called on it.
     */
    public static DownloadItem findByDownloadWaitId(List<DownloadItem> downloadList, String waitId) {
        for (DownloadItem item:downloadList) 
            if (item.waitId.equals(waitId)) return item;
                
        return null;
    }

    /**
     * Collects, in list order, the waitId of each item that has no status yet and is within its
     * lifetime; duplicate wait ids are kept.
     */
    public static List<String> getWaitId(List<DownloadItem> downloadList) {
        List<String> list = new ArrayList<>();
        
        for (DownloadItem item:downloadList) {
            if ((item.downloadStatus==DownloadItem.DownloadStatus.STATUS_NONE) 
                    && (isValid(item.dateCreate))
               )
                list.add(item.waitId);
        }
        return list;
    }

    
    /**
     * Age is counted in whole days, truncated: 5.9 days gives 5 and passes against LIFE_DAYS of 5,
     * while 6.0 days gives 6 and fails. A dateCreate in the future gives a negative age and
     * passes.
     */
    private static boolean isValid(long dateCreate) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        return (int) ((now - dateCreate) / (24 * 60 * 60 * 1000)) <= DownloadItem.LIFE_DAYS;        
    }
    
    
    /**
     * Returns an empty list when nothing is stored; on malformed JSON the exception is swallowed
     * and the empty list made before parsing is returned.
     */
    public static List<DownloadItem> readDownloadsItems(Context context) {
        List<DownloadItem> result = new ArrayList<DownloadItem>();
        final SharedPreferences prefs = context.getSharedPreferences(
                DownloadItem.PREF, Context.MODE_MULTI_PROCESS);
        String json = prefs.getString(DownloadItem.PREF_FIELD_JSON, "");
        if (json.isEmpty()) return result;
        Gson gson = new Gson();
        try {
            result = gson.fromJson(json, new TypeToken<ArrayList<DownloadItem>>() {}.getType());
        } catch (JsonParseException e) {
            // Error in the JSON data.
        }        
        return result;
    }
    /**
     * Overwrites the stored list with the given one, using the same file and key that
     * readDownloadsItems reads; apply() writes in the background.
     */
    public static void saveDownloadsItems(Context context, List<DownloadItem> list) {
        final SharedPreferences prefs = context.getSharedPreferences(
                DownloadItem.PREF, Context.MODE_MULTI_PROCESS);
        Gson gson = new Gson();
        String json = gson.toJson(list, new TypeToken<ArrayList<DownloadItem>>() {}.getType());
        prefs.edit().putString(DownloadItem.PREF_FIELD_JSON, json).apply();
    }
    
    
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Deprecated
    public static long download(Context c, String Url, String SName){
        // get the download manager
        String SSName;

        DownloadManager DownloadMan = (DownloadManager)c.getSystemService(Context.DOWNLOAD_SERVICE);
        // Sent before the request is built, so the start event is logged even if enqueueing later
        // throws.
        flurryEvent("start");

        // check if directory SlideShowCreator exists, if not create it
        File Dir = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/");
        if(!Dir.exists()){
        		Dir.mkdirs();
        }

        // cleanup filename, format it
        SSName = SName.replace('/', '.');
        SSName = SSName.replace(':', '_');

        // Path segments are re-encoded here, so spaces in the path are escaped before the request
        // uses the URI.
        Uri uri = UriCreator.createUriFromString(Url);

        // start download
        DownloadManager.Request DMReq = new DownloadManager.Request(uri);
        // The download may use mobile data or Wi-Fi, but not while roaming.
        DMReq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        DMReq.setAllowedOverRoaming(false);
        DMReq.setDestinationUri(Uri.fromFile(new File(Dir, SSName + ".mp4")));

        // write some logs
	    Logger.i(SSName);

        // enqueue download and save some vital data to preferences
        long DownloadID = DownloadMan.enqueue(DMReq);
        // Only the latest id is kept, where Utils.getCurrentDownloadId reads it.
        Utils.setCurrentDownloadId(c, DownloadID);

        return DownloadID;

    }

    @Deprecated
    public static StringBuffer readFile(File FileNames){
        StringBuffer FileContent = new StringBuffer("");
        try (BufferedReader FIn = new BufferedReader(new InputStreamReader(new FileInputStream(FileNames)))) {
            String str = "";
            do {
            	// readLine strips line endings, so lines are joined with no separator; on an
            	// IOException the text read so far is returned.
            	str = FIn.readLine();
            	if (str != null) {
            		FileContent.append(str);
            	}
            } while(str != null);
        }catch (IOException e) {
            e.printStackTrace();
        }
        
        return FileContent;
    }

	 // write the value to file function; false when the file could not be written
    @Deprecated    
	public static boolean writeFile (File FileNames, String res){
		// Opens the file in overwrite mode with the platform default charset; try-with-resources
		// closes the writer.
		try (BufferedWriter FOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileNames)))) {
			FOut.write(res);
			FOut.flush();
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

    /**
     * Sends a Download analytics event whose only parameter, status, holds the given value.
     */
    public static void flurryEvent(String status) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", status);
        AnalyticsHelper.event("Download", params);
    };

}
