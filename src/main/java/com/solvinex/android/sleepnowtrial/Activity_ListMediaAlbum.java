/*
 * Shows a list of artists from the device media store, each expanding into its albums, so the user
 * can pick one album as a sound. Tapping an album stores its id in mId, recolours that row, raises
 * the stream to maximum and asks mMedia to preview it. Confirm, Cancel and Back all go through
 * finishUp, which builds the activity result, stops the preview and restores the stream volume.
 * While scrolling, a floating window shows the current artist's first letter and hides 1.5 s after
 * the last scroll update. mReady gates those scroll updates and is set only after onCreate's
 * posted runnable runs.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.solvinex.android.sleepnowtrial.Dialog_Info.Info;
import com.solvinex.android.sleepnowtrial.Media.SoundType;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Activity to select an album media from list
 *
 */
public class Activity_ListMediaAlbum extends ExpandableListActivity implements AbsListView.OnScrollListener {

    /** Artwork uri for albums */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    /** Handler for UI thread */
    private Handler mHandler;

    /** Our adapter */
    private SongExpandableListAdapter mAdapter;

    /** Music resources */
    private Media mMedia;

    /** Flag to indicate we are ready to draw stuff */
    private boolean mReady = false;

    /** Currently selected music */
    private long mId;

    /** Current volume */
    private int mVolume;

    /** default text color */
    private int mDefaultColor;

    /** Button to confirm change of music */
    private Button mwConfirm;

    /** Button to cancel change of music */
    private Button mwCancel;

    /** Initial artist */
    private String mInitialArtist;

    /**
     * mDialogText is the floating letter overlay hosted by this window manager, and mShowing
     * records whether that overlay is currently visible.
     */
    private WindowManager mWindowManager;
    private TextView mDialogText;
    private boolean mShowing;
    /**
     * Hides the letter overlay. onScroll reposts this runnable 1500 ms after each update, so the
     * letter vanishes 1.5 s after scrolling stops, and clearing mShowing lets the next scroll show
     * it again.
     */
    private final Runnable mRemoveWindow = new Runnable() {
        public void run() {
            if (mShowing) {
                mShowing = false;
                mDialogText.setVisibility(View.INVISIBLE);
            }
        }
    };

    /** Index of group column */
    private int mIdxGroupArtist;

    /**
     * Volume display refreshed by updateVolume after a preview starts and on each volume key press
     * while the preview plays.
     */
    private VolumePanel mVolumePanel;

    /** Dialogs id */
    private final int DIALOG_MUSIC = 0;

    /**
     * Gets the album art for the specified album ID
     */
    private static Bitmap getArtworkFromFile(Context context, long albumid) {
        // Appends the album id to the album-art base uri, so album 12 gives .../albumart/12, and
        // decodes that file. Any IOException, including a missing artwork file, leaves bm null,
        // and callers then hide the image.
        Bitmap bm = null;
        try {
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumid);
            ParcelFileDescriptor pfd = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (IOException ex) {
        }
        return bm;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_MUSIC:
            // Dialog_Info.willBeShown decides whether the music hint is still wanted; when it
            // isn't, createDialog returns null and no dialog appears.
            dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo)
                                    .setMsg(R.string.info_title_music, R.string.info_msg_music)
                                    .setSection(Info.music), id, Info.music);
            break;
        default:
            dialog = null;
        }
        return dialog;
    }

    private Dialog createDialog(Dialog dlg, final int id, Info section) {
        // A null section skips the check and keeps the dialog. Removing the dialog on dismiss
        // discards the instance, so the next showDialog builds it afresh and checks willBeShown
        // again.
        if (section != null && !Dialog_Info.willBeShown(this, section)) {
            dlg = null;
        } else {
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    removeDialog(id);
                }
            });
        }
        return dlg;
    }

    @Override
    public void onCreate(Bundle icicle) {
        try {
            if (Log._DEBUG) Log.d(getClass(), "onCreate");

            super.onCreate(icicle);

            setContentView(R.layout.list_media_music);

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // The volume backup taken here pairs with restoreStreamVolumeDelayed in finishUp and
            // onPause, after onChildClick has raised the stream to maximum.
            mMedia = new Media(this, 0);
            mMedia.backupStreamVolume();
            mHandler = new Handler();

            mVolumePanel = new VolumePanel(this, mHandler, true);

            // An id of -1 means no album is selected, which setReturnInfo treats as a cancel;
            // mVolume is the caller's volume, used for the preview.
            mId = getIntent().getLongExtra("id", -1L);
            mVolume = getIntent().getIntExtra("volume", 0);

            // Remembers the theme's text colour so bindChildView can reset rows that are not the
            // selected album.
            mDefaultColor = ((TextView) findViewById(R.id.volumeText)).getTextColors().getDefaultColor();
            mwConfirm = (Button) findViewById(R.id.buttonConfirm);
            mwCancel = (Button) findViewById(R.id.buttonCancel);

            // Fill list
            ExpandableListView lv = getExpandableListView();
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            lv.setOnScrollListener(this);

            LayoutInflater inflate = (LayoutInflater) getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
            // The overlay is inflated without a parent and kept invisible; it is added as its own
            // window later, not placed in this layout.
            mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
            mDialogText.setVisibility(View.INVISIBLE);

            Cursor groupCursor = getArtistCursor();

            if (groupCursor != null) {
                startManagingCursor(groupCursor);
                // The column index is cached once and reused by onScroll, bindGroupView and
                // getChildrenCursor, which all read the artist name from group cursors.
                mIdxGroupArtist = groupCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                // Empty from and to arrays mean the base class binds no columns itself;
                // bindGroupView and bindChildView fill every view by hand.
                mAdapter = new SongExpandableListAdapter(
                    groupCursor,
                    this,
                    R.layout.list_artists_row,
                    new String[] { },
                    new int[] {},
                    R.layout.list_media_album_row,
                    new String[] { },
                    new int[] {});
                setListAdapter(mAdapter);
            }

            mInitialArtist = "-";
            // With init set, the album passed in id is looked up so that bindGroupView can expand
            // its artist's group; otherwise the placeholder "-" is what artist names are compared
            // with.
            if (getIntent().getBooleanExtra("init", false)) {
                String    [] cols = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST };
                Cursor    cursor = managedQuery(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                                        cols,
                                                        MediaStore.Audio.Albums._ID + "=?",
                                                        new String[] { Long.toString(mId) },
                                                        null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    mInitialArtist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                }
            }
            // Posting runs this after onCreate finishes; until then mReady stays false and
            // onScroll ignores callbacks from the first layout.
            mHandler.post(new Runnable() {
                public void run() {
                    mReady = true;
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
                    mWindowManager.addView(mDialogText, lp);
                }
            });
        } catch (NullPointerException e) {
            Log.e(getClass(), "onCreate", e);
        }

        // Confirm returns the current selection, but setReturnInfo still reports a cancel unless a
        // preview is playing.
        mwConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishUp();
            }
        });

        mwCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing mId forces a cancelled result even when an album is playing.
                mId = -1;
                finishUp();
            }
        });

    }

    /**
     * @return a cursor for the artists
     */
    private Cursor getArtistCursor() {
        // Artists with an empty name are left out, and the rest come in the provider's default
        // artist order, which the scroll letter overlay follows.
        String [] cols = new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST };
        return Util.mediaQuery(this,
                            MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                            cols,
                            MediaStore.Audio.Artists.ARTIST + " != ''",
                            null,
                            MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);

    }

    @Override
    protected void onPause() {
        if (Log._DEBUG) Log.d(getClass(), "onPause");
        super.onPause();
        // Clearing mReady stops scroll updates to the overlay. Leaving the screen also stops the
        // preview and puts the stream volume back.
        mReady = false;
        mMedia.stop(0,0, false, false);
        mMedia.restoreStreamVolumeDelayed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReady = true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // removeView throws IllegalArgumentException when the overlay was never added, for
            // example if the activity ends before the posted runnable ran; that case is ignored.
            mWindowManager.removeView(mDialogText);
        } catch (IllegalArgumentException e) {
            // NOP
        }
        mReady = false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
        super.onChildClick(parent, v, groupPosition, childPosition, id);

        // The child id is the album _ID from the children cursor; refreshing the adapter redraws
        // rows so the chosen one turns red.
        mId = id;
        mAdapter.notifyDataSetChanged();

        // The stream is raised to its maximum for the preview. finishUp and onPause restore it
        // through restoreStreamVolumeDelayed.
        Media.setStreamVolume(this, Media.getStreamMaxVolume(this)); // Set to max
        // Sets the chosen album as the sound to preview at mVolume, then starts playback.
        mMedia.setSoundDetail(-1,
                DbAdapter.Phase.PHASE_1,
                id,
                SoundType.ALBUM,
                null,
                false,
                mVolume,
                true);
        mMedia.start(0,0, true);

        if (Dialog_Info.willBeShown(this, Info.music)) {
            showDialog(DIALOG_MUSIC);
        }

        // Shows mVolume on the panel, the level the preview was configured with.
        updateVolume(mVolume);

        return true;
    }

    private void finishUp() {
        // The result must be built before stop, because setReturnInfo reports OK only while mMedia
        // is still playing and reads its volume and length.
        setReturnInfo();
        mMedia.stop(0,0, false, false);
        mMedia.restoreStreamVolumeDelayed();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back acts like Cancel. Volume keys adjust the preview only while it plays; otherwise
        // they, like every other key, fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mId = -1;
            finishUp();
        } else {
            if (mMedia != null && mMedia.isPlaying()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    mMedia.adjustVolumeFromKeys(-1);
                    updateVolume();
                    return ret;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    mMedia.adjustVolumeFromKeys(1);
                    updateVolume();
                    return ret;
                }
            }
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void updateVolume(int volume) {
        mVolumePanel.setVolume(volume);
    }

    private void updateVolume() {
        updateVolume(mMedia.getVolume());
    }

    private void setReturnInfo() {
        Intent intent = new Intent();
        // An OK result carries the album id, the ALBUM type ordinal, an empty uri and the
        // preview's volume and length; a cancel returns an intent with no extras.
        if (mId != -1 && mMedia.isPlaying()) {
            intent.putExtra("id", mId);
            intent.putExtra("type", SoundType.ALBUM.ordinal());
            intent.putExtra("uri", "");
            intent.putExtra("volume", mMedia.getVolume());
            intent.putExtra("length", mMedia.getLength());
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
    }

    /**
     * Letter shown on the last scroll update; it starts at MIN_VALUE so the first artist letter
     * always differs from it.
     */
    private char mPrevLetter = Character.MIN_VALUE;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Maps the flat first visible position to its group and shows that artist's first letter.
        // A hidden overlay reappears only when the letter changed, so scrolling from A to B shows
        // B, while a small scroll within B stays quiet; each call restarts the 1.5 s hide timer.
        // Any exception here is swallowed so scrolling carries on.
        try {
            if (mReady) {
                Cursor c = (Cursor) mAdapter.getGroup(ExpandableListView.getPackedPositionGroup(
                        getExpandableListView().getExpandableListPosition(firstVisibleItem)));
                char firstLetter = c.getString(mIdxGroupArtist).charAt(0);
                if (!mShowing && firstLetter != mPrevLetter) {
                    mShowing = true;
                    mDialogText.setVisibility(View.VISIBLE);
                }
                mDialogText.setText(String.valueOf(firstLetter));
                mHandler.removeCallbacks(mRemoveWindow);
                mHandler.postDelayed(mRemoveWindow, 1500);
                mPrevLetter = firstLetter;
            }
        } catch (Throwable th) {
            //NOP
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    public class SongExpandableListAdapter extends SimpleCursorTreeAdapter {

        public SongExpandableListAdapter(Cursor cursor, Context context,
                int groupLayout, String[] groupFrom, int[] groupTo,
                int childLayout, String[] childrenFrom, int[] childrenTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
                    childrenFrom, childrenTo);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            super.bindGroupView(view, context, cursor, isExpanded);
            TextView wArtist = (TextView) view.findViewById(R.id.artist);
            // Unknown artists get the localized label, but the expansion check below compares the
            // raw stored name with mInitialArtist.
            String artist = cursor.getString(mIdxGroupArtist);
            if (MediaStore.UNKNOWN_STRING.equals(artist)) {
                artist = context.getResources().getString(R.string.text_unknown_artist);
            }
            wArtist.setText(artist);

            if (mInitialArtist != null &&
                    mInitialArtist.equals(cursor.getString(mIdxGroupArtist))) {
                // Expansion happens during binding, so the initial artist's group opens when its
                // row is first drawn.
                getExpandableListView().expandGroup(cursor.getPosition());
            }
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
            // Null or unknown album names get a localized label and never show artwork.
            boolean unknown = (album == null || MediaStore.UNKNOWN_STRING.equals(album));
            if (unknown) {
                album = context.getResources().getString(R.string.text_unknown_album);
            }

            ImageView wAlbum = (ImageView) view.findViewById(R.id.album);
            TextView wTitle = (TextView) view.findViewById(R.id.title);

            if (wTitle != null) {
                int idxAlbum = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                // The row whose album id equals mId is drawn red; every other row is set back to
                // mDefaultColor because row views are reused.
                wTitle.setTextColor(
                        mId == cursor.getLong(idxAlbum) ? Color.RED : mDefaultColor);
                wTitle.setText(album);
            }
            if (wAlbum != null) {
                String art = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Audio.Albums.ALBUM_ART));
                // Artwork is loaded only when the album has an ALBUM_ART value, and a failed
                // decode also hides the image.
                if (unknown || art == null || art.length() == 0) {
                    wAlbum.setVisibility(View.GONE);
                } else {
                    final Bitmap bm = getArtworkFromFile(context,
                            cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
                    if (bm == null) {
                        wAlbum.setVisibility(View.GONE);
                    } else {
                        wAlbum.setVisibility(View.VISIBLE);
                        wAlbum.setImageBitmap(bm);
                    }
                }
            }
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Children are the albums whose artist exactly equals the group's artist name, in the
            // default album order.
            String [] cols = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART };
            return Util.mediaQuery(Activity_ListMediaAlbum.this,
                                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                    cols,
                                    MediaStore.Audio.Artists.ARTIST + "=?",
                                    new String[] {groupCursor.getString(mIdxGroupArtist)},
                                    MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every album row is selectable, which onChildClick needs in order to receive the tap.
            return true;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            // An artist with no albums shows a short toast instead of an empty group.
            if (getChildrenCount(groupPosition) == 0) {
                ToastManager.displayToastShort(Activity_ListMediaAlbum.this, R.string.msg_no_albums, true);
            }
        }

    }

}
