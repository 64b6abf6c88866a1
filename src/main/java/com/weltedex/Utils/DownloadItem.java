/*
 * Plain record of one download: its manager id, status, URL, wait id and creation time in
 * milliseconds, with the preference file and key under which lists of records are stored.
 */
package com.weltedex.Utils;

public class DownloadItem {
    enum DownloadStatus {
        STATUS_NONE,
        STATUS_SUCCESSFUL,
        STATUS_FAILED,
        STATUS_PAUSED,
        STATUS_PENDING,
        STATUS_RUNNING
    }
    public DownloadStatus downloadStatus;   
    public long downloadId;
    public long size;
    public String url;
    public String name;
    public String waitId;
    public long dateCreate;
    /**
     * getWaitId leaves out records whose age in whole days is above this.
     */
    public static final int LIFE_DAYS = 5; 
    
    public static final String PREF = "downloads_pref";
    public static final String PREF_FIELD_JSON = "json";
}
