/*
 * A content provider that answers media-store queries with fixed rows built in MatrixCursors.
 * query picks the rows by URI path, and add copies into each row only the columns the caller
 * projected. The tracks have ids 11, 12 and 13, titles "Song 1" to "Song 3" and durations 201000
 * to 203000. getType and insert return null, and delete and update return 0.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

/**
 * The media store of the tests: artist 3 "Band" with album 7, which holds three music tracks;
 * other albums are empty.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * The column order matches the order of the values in every add call. A projection may name
     * only these columns, since an unknown one gives index -1 in add.
     */
    static final String[] COLUMNS = { "_id", "title", "artist", "album_id", "duration", "track", "is_music", "album", "album_art" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor c = new MatrixCursor(columns);
        String path = uri.getPath();
        if (path.startsWith("/external/audio/media")) {
            for (int i = 1; i <= 3; i++) {
                long id = 10 + i;
                // With no args every track matches. Otherwise args[0] is taken either as album 7,
                // which gives all three tracks, or as one track id: "99" gives an empty cursor and
                // "12" gives only Song 2.
                boolean wanted = args == null || args[0].equals("7") || args[0].equals(Long.toString(id));
                // A URI that ends in a track id, such as .../media/12, narrows the result to that
                // track; one that ends in media keeps every track the args allow.
                if (wanted && (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(Long.toString(id)))) {
                    add(c, columns, id, "Song " + i, "Band", 7, 200000 + i * 1000, i, 1, "Album", null);
                }
            }
        } else if (path.equals("/external/audio/artists")) {
            add(c, columns, 3, null, "Band", 0, 0, 0, 0, null, null);
        } else if (path.equals("/external/audio/albums")) {
            add(c, columns, 7, null, "Band", 7, 0, 0, 0, "Album", null);
        }
        return c;
    }

    private static void add(MatrixCursor c, String[] columns, Object... all) {
        Object[] row = new Object[columns.length];
        for (int k = 0; k < columns.length; k++) {
            // Finds each projected column's position in COLUMNS to pick its value, so projecting
            // {"title"} for track 12 gives a one-column row holding "Song 2".
            row[k] = all[Arrays.asList(COLUMNS).indexOf(columns[k])];
        }
        c.addRow(row);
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
