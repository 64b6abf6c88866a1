/*
 * Holds a downloadable file's name, URL and display name, with trumb starting as an empty string.
 */
package com.beldeza.Utils;

public class FileDownloadItem {

    public String name;
    public String url;
    public String showname;
    public String trumb;

    public FileDownloadItem(String name, String url, String showName) {
        this.name = name;
        this.url = url;
        this.showname = showName;
        trumb = "";
    }
}
