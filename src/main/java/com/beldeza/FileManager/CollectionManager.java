/*
 * Keeps a SQLite table "collections" of videos stored under SlideShowCreator on external storage,
 * one row per video with name, path, size, thumbnail, status and creation time. addItem reserves a
 * .mp4 path that clashes with no existing name and inserts a row in the creating status.
 * updateItemStatus later rewrites that row, and removeItem drops it, each sending a broadcast when
 * a row changes. Construction first deletes rows whose file is gone, then marks rows older than
 * five minutes as done.
 */
package com.beldeza.FileManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.beldeza.api.CollectionItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CollectionManager {

    /**
     * Intent action sent after each change that addItem, removeItem or updateItemStatus makes, so
     * receivers can reload the list.
     */
    public static final String BROADCAST_ACTION_COLLECTION_UPDATED = "com.beldeza.COLLECTION_UPDATED";
    private static final String PACKAGE_NAME = "com.beldeza";
    private static CollectionManager instance;
    private Context mContext;
    private CollectionDB collectionDB;

    /**
     * The context passed on the first call is the one kept; later contexts are ignored.
     */
    public static synchronized CollectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new CollectionManager(context);
        }
        return instance;
    }

    /**
     * Cleanup runs before the status pass, so rows whose file no longer exists are deleted rather
     * than marked done.
     */
    public CollectionManager(Context context) {
        this.mContext = context;
        clearIfWhasRemoved();
        updateStatusesIfNeed();
    }

    public ArrayList<CollectionItem> getItems() {
        ArrayList<CollectionItem> list = new ArrayList<CollectionItem>();

        SQLiteDatabase database = getCollectionSQLiteDB().getReadableDatabase();
        // Null columns select every column in table order, which createItemFromCursor depends on;
        // create_time DESC puts the newest entry first.
        Cursor c = database.query("collections", null, null, null, null, null, "create_time DESC");

        while (c.moveToNext()) {
            list.add(createItemFromCursor(c));
        }
        c.close();
        Log.d(CollectionManager.class.getSimpleName(), "get items size "+String.valueOf(list.size()));
        return list;
    }

    private CollectionDB getCollectionSQLiteDB() {
        if (collectionDB == null) {
            collectionDB = new CollectionDB(mContext);
        }
        return collectionDB;

    }

    /**
     * Reads by position, not by name, so the table must list name, path, size, thmb, status and
     * create_time in that order.
     */
    private CollectionItem createItemFromCursor(Cursor c) {
        CollectionItem item = new CollectionItem();
        item.name = c.getString(0);
        item.urlLocal = c.getString(1);
        item.size = c.getInt(2);
        item.thumbLocal = c.getString(3);
        item.status = c.getInt(4);
        item.createVideoTime = c.getLong(5);
        return item;

    }

    /**
     * Returns the .mp4 path the caller should write to; the row already exists in the creating
     * status before that file does. time is compared with System.currentTimeMillis later, so it
     * must be epoch milliseconds; a null name throws at isEmpty.
     */
    public synchronized String addItem(String name, long time) {
        if (name.isEmpty()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            name = dateFormat.format(new Date(System.currentTimeMillis()));
        }

        CollectionItem item = new CollectionItem();
        item.name = name;
        item.status = CollectionItem.COLLECTION_STATUS_CREATING;
        item.createVideoTime = time;

        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/");

        if (!f.exists()) {
            f.mkdirs();
        }


        // Only the file name is sanitized, for example "a/b:c" becomes "a.b_c". The stored display
        // name keeps the original characters, so the clash check sanitizes it the same way.
        String dstName = name.replace('/', '.');
        dstName = dstName.replace(':','_');
        String fileName = dstName;
        int count = 1;
        boolean hasSuchName;
        ArrayList<CollectionItem> items = getItems();

        hasSuchName = items.size() > 0;

        // Append "(n)" until the name no longer clashes with an existing item
        while (hasSuchName) {
            // noMathes counts items checked before a clash, so a full pass without one ends the
            // loop. With existing "clip" and "clip(1)" and name "clip": pass one tries "clip(1)",
            // pass two tries "clip(2)", pass three finds nothing, giving clip(2).mp4.
            int noMathes = 0;
            for (CollectionItem i : items) {
                if (i.name.replace('/', '.').replace(':', '_').equals(fileName)) {
                    fileName = dstName  + "(" + String.valueOf(count) + ")";
                    item.name = name + "(" + String.valueOf(count) + ")";
                    break;
                }
                noMathes++;
            }
            count++;
            hasSuchName = noMathes < items.size();
        }

        item.urlLocal = Environment.getExternalStorageDirectory().getPath() + "/SlideShowCreator/" + fileName + ".mp4";


        SQLiteDatabase database = getCollectionSQLiteDB().getWritableDatabase();


        ContentValues cv = new ContentValues();
        cv.put("name", item.name);
        cv.put("path", item.urlLocal);
        cv.put("size", item.size);
        cv.put("thmb", item.thumbLocal);
        cv.put("status", item.status);
        cv.put("create_time", item.createVideoTime);

        database.insert("collections", null, cv);
        sendUpdateBroadcast();
        return item.urlLocal;
    }

    /**
     * Both sides are Uri.decode'd, so a path containing %20 matches the stored plain one; only the
     * first match is deleted, and the broadcast is sent only then.
     */
    public synchronized void removeItem(String path) {
        ArrayList<CollectionItem> items = getItems();

        for (CollectionItem item : items) {

            if (TextUtils.equals(Uri.decode(item.urlLocal), Uri.decode(path))) {

                SQLiteDatabase sqLite = getCollectionSQLiteDB().getWritableDatabase();
                sqLite.delete("collections", "path=?", new String[]{item.urlLocal});
                sendUpdateBroadcast();
                break;
            }
        }
    }

    /**
     * Rewritten by delete then insert, keeping name, thumbnail and create_time, so the row keeps
     * its place in getItems order. If several rows share the path, the last one read supplies the
     * values. A path with no row changes nothing.
     */
    public void updateItemStatus(String path, int newStatus) {
        Cursor c = getCollectionSQLiteDB().getReadableDatabase().query("collections", null, "path=?", new String[]{path}, null, null, null);
        CollectionItem item = null;

        while (c.moveToNext()) {
            item = createItemFromCursor(c);
        }
        c.close();

        if(item != null) {
            item.status = newStatus;
            // The video is written by now: the row shows its size.
            item.size = new File(item.urlLocal).length();

            SQLiteDatabase database = getCollectionSQLiteDB().getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("name", item.name);
            cv.put("path", item.urlLocal);
            cv.put("size", item.size);
            cv.put("thmb", item.thumbLocal);
            cv.put("status", item.status);
            cv.put("create_time", item.createVideoTime);

            database.delete("collections", "path=?", new String[]{item.urlLocal});
            database.insert("collections", null, cv);
            sendUpdateBroadcast();
        }

    }

    /**
     * Deletes rows whose file is missing, without a broadcast.
     */
    private void clearIfWhasRemoved() {
        ArrayList<CollectionItem> items = getItems();
        SQLiteDatabase sqLite = getCollectionSQLiteDB().getWritableDatabase();

        for (CollectionItem item : items) {
            File file = new File(item.urlLocal);

            if (!file.exists()) {
                sqLite.delete("collections", "path=?", new String[]{item.urlLocal});
            }
        }
    }

    /**
     * A row created at time T and checked at T plus six minutes is set to done whatever its
     * status; each such row sends its own broadcast.
     */
    private void updateStatusesIfNeed() {
        ArrayList<CollectionItem> items = getItems();

        for(CollectionItem item: items){
            if (item.createVideoTime + 300000 < System.currentTimeMillis()) { //5 minute
                updateItemStatus(item.urlLocal, CollectionItem.COLLECTION_STATUS_DONE);
            }
        }
    }

    private void sendUpdateBroadcast() {
        mContext.sendBroadcast(new Intent(BROADCAST_ACTION_COLLECTION_UPDATED));
    }


}
