// Stand-in for the device's media store, the content provider of authority "media": it answers
// queries on the external images, audio and files tables (MediaStore.Images.Media, Audio.Media
// and Files EXTERNAL_CONTENT_URI) by scanning external storage for image and audio files, as
// the media scanner would, skipping hidden entries and folders holding a ".nomedia" file. Read
// only. Selections of the form "column=?" (joined by AND) and sort orders of columns with ASC or
// DESC are understood. MediaStore.scanFile's call ("scan_file") answers the file's entry in the
// files table, as the files are found at each query. On a device the real provider answers; under
// Robolectric the start example and the tests register this one with
// Robolectric.setupContentProvider.
package com.beldeza.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreStandIn extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int AUDIO = 2;
    private static final int FILES = 3;

    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "title", "mime_type", "_size",
            "date_added", "date_modified", "bucket_display_name", "duration", "is_music"};

    /** File name extensions the scan takes, with their mime types. */
    private static final String[][] TYPES = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
            {"gif", "image/gif"}, {"bmp", "image/x-ms-bmp"}, {"webp", "image/webp"}, {"mp3", "audio/mpeg"},
            {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"ogg", "audio/ogg"}, {"wav", "audio/x-wav"},
            {"flac", "audio/flac"}, {"amr", "audio/amr"}};

    private static final Pattern CLAUSE = Pattern.compile("\\s*\\(?\\s*(\\w+)\\s*=\\s*(\\?|'[^']*')\\s*\\)?\\s*");

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        mMatcher.addURI("media", "*/images/media", IMAGES);
        mMatcher.addURI("media", "*/audio/media", AUDIO);
        mMatcher.addURI("media", "*/file", FILES);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int table = mMatcher.match(uri);
        if (table == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        int[] indexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = columnIndex(columns[i]);
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            scan(Environment.getExternalStorageDirectory(), table, rows);
        }
        rows = select(rows, selection, selectionArgs);
        sort(rows, sortOrder);
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[indexes[i]];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            Uri files = Uri.parse("content://media/external/file");
            Cursor cursor = query(files, new String[]{"_id"}, "_data=?", new String[]{arg}, null);
            if (cursor.moveToFirst()) {
                out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(files, cursor.getLong(0)));
            }
            cursor.close();
        }
        return out;
    }

    private static int columnIndex(String column) {
        int index = Arrays.asList(COLUMNS).indexOf(column.trim());
        if (index < 0) {
            throw new IllegalArgumentException("no such column: " + column);
        }
        return index;
    }

    private static void scan(File dir, int table, List<Object[]> rows) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, table, rows);
                continue;
            }
            String mime = mimeType(name);
            boolean audio = mime != null && mime.startsWith("audio/");
            if (mime == null || (table == IMAGES && audio) || (table == AUDIO && !audio)) {
                continue;
            }
            int dot = name.lastIndexOf('.');
            long seconds = file.lastModified() / 1000;
            // The _id is the row's position in this scan, counted afresh for each query and table.
            // The platform's provider instead keeps a stored id for each file, shared by the
            // images, audio and files tables.
            rows.add(new Object[]{(long) rows.size() + 1, file.getAbsolutePath(), name, name.substring(0, dot), mime,
                    file.length(), seconds, seconds, dir.getName(), audio ? duration(file) : null, audio ? 1 : 0});
        }
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        for (String[] type : TYPES) {
            if (dot > 0 && type[0].equals(extension)) {
                return type[1];
            }
        }
        return null;
    }

    /** The length in milliseconds as the platform's metadata reader finds it, or null. */
    private static Long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? null : Long.valueOf(value);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static List<Object[]> select(List<Object[]> rows, String selection, String[] selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return rows;
        }
        String[] clauses = selection.split("(?i)\\s+AND\\s+");
        int[] indexes = new int[clauses.length];
        String[] values = new String[clauses.length];
        int arg = 0;
        for (int i = 0; i < clauses.length; i++) {
            Matcher m = CLAUSE.matcher(clauses[i]);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            indexes[i] = columnIndex(m.group(1));
            String value = m.group(2);
            values[i] = value.equals("?") ? selectionArgs[arg++] : value.substring(1, value.length() - 1);
        }
        List<Object[]> selected = new ArrayList<Object[]>();
        for (Object[] row : rows) {
            boolean keep = true;
            for (int i = 0; i < clauses.length && keep; i++) {
                keep = String.valueOf(row[indexes[i]]).equals(values[i]);
            }
            if (keep) {
                selected.add(row);
            }
        }
        return selected;
    }

    private static void sort(List<Object[]> rows, String sortOrder) {
        if (TextUtils.isEmpty(sortOrder)) {
            return;
        }
        String[] terms = sortOrder.split(",");
        final int[] indexes = new int[terms.length];
        final boolean[] descending = new boolean[terms.length];
        for (int i = 0; i < terms.length; i++) {
            String[] words = terms[i].trim().split("\\s+");
            indexes[i] = columnIndex(words[0]);
            descending[i] = words.length > 1 && words[words.length - 1].equalsIgnoreCase("DESC");
        }
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                for (int i = 0; i < indexes.length; i++) {
                    int result = compareValues(a[indexes[i]], b[indexes[i]]);
                    if (result != 0) {
                        return descending[i] ? -result : result;
                    }
                }
                return 0;
            }
        });
    }

    /** Nulls first, numbers by value, text by its characters. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String getType(Uri uri) {
        switch (mMatcher.match(uri)) {
            case IMAGES:
                return "vnd.android.cursor.dir/image";
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case FILES:
                return "vnd.android.cursor.dir/file";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform's media provider accepts inserts, deletes and updates; here every write
        // throws.
        throw new UnsupportedOperationException("the media store stand-in is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in is read only");
    }
}
