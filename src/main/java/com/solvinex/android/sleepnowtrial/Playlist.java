/*
 * Builds a list of up to MAX_LIST audio IDs from the MediaStore for a playlist, artist, genre or
 * album, and steps through it as content URIs. The constructor runs one query for the chosen type.
 * getSongList then picks cursor positions, either in order or shuffled without repeats, and
 * replaces each position with the ID read at that row. getNextSong, getPrevSong and getSong all
 * move mIndex, which starts at the last entry so that the first getNextSong returns entry 0.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Random;

//#############################################################################
class Playlist {
    // *************************************************************************
    private boolean mHasPlaylistFinished;

    /**
     * Cap on the list length; getFullCntTracks still reports the full match count.
     */
    final int       MAX_LIST = 20;
    /**
     * After construction this holds MediaStore audio IDs, not cursor positions.
     */
    private int[]   mListIndex = null;
    private boolean mShuffle;
    /**
     * Position of the song last returned by getSong; it is set to getCnt() - 1 at construction and
     * by reset().
     */
    private int     mIndex;
    private int     mFullCntTracks;

    // *************************************************************************
    Playlist(Media.SoundType type, long id, boolean shuffle, ContentResolver cr) {
        mShuffle = shuffle;
        Cursor c = null;
        switch (type) {
        case PLAYLIST:
            {
                String[] ccols = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };
                Uri u = android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                // Sorted by play order, so the unshuffled list follows the playlist's own order.
                c = cr.query(u, ccols, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                getSongList(c, MediaStore.Audio.Playlists.Members.AUDIO_ID);
            }
            break;
        case ARTIST:
            {
                String[] ccols = new String[] { MediaStore.Audio.Media._ID };
                // Artist and album filter all media by a bound ID parameter, while playlist and
                // genre query their own member URIs.
                c = cr.query(MediaStore.Audio.Media.getContentUri("external"),
                        ccols,
                        "ARTIST_ID = ?",
                        new String[] { String.valueOf(id) },
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                getSongList(c, MediaStore.Audio.Media._ID);
            }
            break;
        case GENRE:
            {
                String[] ccols = new String[] { MediaStore.Audio.Media._ID };
                c = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", id),
                        ccols,
                        null,
                        null,
                        MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER);
                getSongList(c, MediaStore.Audio.Media._ID);
            }
            break;
        case ALBUM:
            {
                String[] ccols = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TRACK };
                // Sorted by track number, so an unshuffled album plays in track order.
                c = cr.query(MediaStore.Audio.Media.getContentUri("external"),
                        ccols,
                        "ALBUM_ID = ?",
                        new String[] { String.valueOf(id) },
                        MediaStore.Audio.Media.TRACK);
                getSongList(c, MediaStore.Audio.Media._ID);
            }
            break;
        default:
            break;
        }
        // The cursor is read only inside getSongList, so it can be closed once that returns.
        if (c != null) 
            c.close();
        // An empty list gives -1 here, and getNextSong and getPrevSong then return null through
        // their count checks.
        mIndex = getCnt() - 1;
    }

    // *************************************************************************
    private boolean assertValid() {
        return mListIndex != null && mIndex < mListIndex.length;
    }

    // *************************************************************************
    public int getFullCntTracks() {
        // Number of rows the query matched; this can exceed getCnt().
        return mFullCntTracks;
    }

    // *************************************************************************
    public int getCnt() {
        return mListIndex.length;
    }

    // *************************************************************************
    public int getCurrentIndex() {
        return mIndex;
    }

    // *************************************************************************
    public void reset() { 
        mIndex = getCnt() - 1;
    }

    // *************************************************************************
    public Uri getPrevSong() {
        if (!assertValid())
            return null; 
        if (getCnt() == 0)
            return null;
        // Wraps backwards: from index 0 with 20 entries this goes to 19.
        int nIdx = mIndex - 1;
        if (nIdx < 0)
            nIdx = getCnt() - 1;
        return getSong(nIdx);
    }

    // *************************************************************************
    public Uri getNextSong() {
        if (assertValid()) {
            int n = getCnt();
            // Example: with 20 entries and mIndex 19, the next index is (19 + 1) % 20 = 0.
            return n == 0 ? null : getSong((mIndex + 1) % n);
        }
        return null;
    }

    // *************************************************************************
    public Uri getSong(int index) {
        assertValid();
        assert(index < getCnt());
        // Set on every fetch, so it becomes true when the last entry is fetched and false again
        // with the next fetch.
        mHasPlaylistFinished = index == getCnt() - 1;
        mIndex = index;
        Uri u = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                              mListIndex[mIndex]);
        Log.i(getClass(), "getSong: " + index + " " + u.toString());
        return u;
    }

    // *************************************************************************
    public boolean hasPlaylistFinished() {
        return mHasPlaylistFinished;
    }

    // *************************************************************************
    private void getSongList(Cursor c, String colID) {
        mFullCntTracks = 0;
        if (c != null)
            mFullCntTracks = c.getCount();
        // Example: 35 matches keep 20 entries, and 7 matches keep 7.
        int listCnt = Math.min(mFullCntTracks, MAX_LIST);
        int colidx;
        Log.i(getClass(), "Media.Playlist: getSongList: " + mFullCntTracks + " songs found");
        mListIndex = new int[listCnt];
        // A null or empty cursor leaves an empty list and is never read.
        if (listCnt != 0) {
            try {
                colidx = c.getColumnIndexOrThrow(colID);
            } catch (IllegalArgumentException ex) {
                Log.e(getClass(), "getSongList: couldn't find column " + colID, ex);
                // Falls back to the _ID column; if that is also missing, the exception propagates.
                colidx = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            }
            if (mShuffle) {
                Random rnd = new Random();
                for (int i = 0; i < listCnt; i++) {
                    // Linear probing from a random start skips taken positions and wraps at
                    // mFullCntTracks. Since listCnt is at most mFullCntTracks, a free slot always
                    // exists. For example, with 3 tracks where 0 and 1 are taken, a draw of 0
                    // moves to 1 and then 2.
                    int nIdx = rnd.nextInt(mFullCntTracks);
                    while (isInList(nIdx, i))
                        nIdx = (nIdx + 1) % mFullCntTracks;
                    mListIndex[i] = nIdx;
                }
            } else {
                for (int i = 0; i < listCnt; i++) {
                    mListIndex[i] = i;
                }
            }
            // A second pass turns each chosen cursor position into the audio ID at that row,
            // overwriting the positions in place.
            for (int i = 0; i < listCnt; i++) {
                c.moveToPosition(mListIndex[i]);
                mListIndex[i] = c.getInt(colidx);
            }
        }
    }

    // *************************************************************************
    private boolean isInList(int index, int len) {
        // Only the first len slots are filled during shuffling, so the search stops there.
        for (int i = 0; i < len; i++) {
            if (mListIndex[i] == index)
                return true;
        }
        return false;
    }
}
//#############################################################################
