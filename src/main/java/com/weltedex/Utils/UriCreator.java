package com.weltedex.Utils;

import android.net.Uri;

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
        // reserved characters become percent escapes.
        Uri.Builder b = u.buildUpon().path("");
        for (String seg : encodeSegments(u.getPathSegments())){
            b.appendEncodedPath(seg);
        }

        return b.build();
    }    
}
