/*
 * A ContentProvider registered under MediaStore.AUTHORITY answers queries from two static row
 * lists that the tests fill, returning every stored row with all six COLUMNS. A test calls install
 * first, which empties both lists and registers the provider; add then appends rows to whichever
 * list it is given. Selection and projection are ignored, and the write methods change nothing and
 * report no change.
 */
package com.jalnodex.tanmushenqi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's MediaStore ("media"), as far as the album screen asks it: the image and video rows
 * the host puts in, sorted as the query asks ("column [asc|desc]").
 */
public class MediaProvider extends ContentProvider {

    /**
     * Column order fixes where add puts each value in a row, and query finds the sort column by
     * its index in this array.
     */
    static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.DURATION};

    /**
     * Static, so rows added by a test are seen by the provider instance that Robolectric creates;
     * install clears them between tests.
     */
    static final List<Object[]> images = new ArrayList<>();
    static final List<Object[]> videos = new ArrayList<>();

    static void install() {
        images.clear();
        videos.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** A row: id, path, modified (seconds), duration (ms, videos). */
    static void add(List<Object[]> rows, int id, String path, long modified, int duration) {
        // The title is the file name after the last slash and the size is always 1000; for
        // example, add(videos, 7, "/a/b.mp4", 100, 5000) stores {7, "b.mp4", "/a/b.mp4", 1000L,
        // 100L, 5000}.
        rows.add(new Object[]{id, path.substring(path.lastIndexOf('/') + 1), path, 1000L, modified, duration});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A uri path containing /video/ reads the video rows and any other path reads the image
        // rows; the copy keeps sorting from reordering the static list.
        List<Object[]> rows = new ArrayList<>(uri.getPath().contains("/video/") ? videos : images);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            // The sort order is split on whitespace: the first word names a column and must be one
            // of COLUMNS, and only a second word equal to desc (in any case) reverses the order.
            // For example, "date_modified DESC" puts the largest modified value first.
            String[] order = sortOrder.trim().split("\\s+");
            int column = java.util.Arrays.asList(COLUMNS).indexOf(order[0]);
            Comparator<Object[]> by = Comparator.comparing(row -> (Comparable) row[column]);
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
