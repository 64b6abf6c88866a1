package com.weltedex.Utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UriCreator {
    static List<String> encodeSegments(List<String> list){
        List<String> slist = new ArrayList<String>(list.size());
        for (String s : list){
            slist.add(Uri.encode(s));
        }
        return slist;
    }

    public static Uri createUriFromString(String url){
        if (url == null){
            throw new NullPointerException();
        }

        Uri u = Uri.parse(url);

        // The path is cleared and rebuilt. Each decoded segment is re-encoded, so spaces and
        // reserved characters become percent escapes. Empty segments, as in a trailing slash, stay.
        Uri.Builder b = u.buildUpon().path("");
        List<String> segments = new ArrayList<String>();
        if (u.getEncodedPath() != null){
            for (String seg : u.getEncodedPath().split("/", -1)){
                segments.add(Uri.decode(seg));
            }
        }
        b.encodedPath(TextUtils.join("/", encodeSegments(segments)));

        return b.build();
    }    
}
