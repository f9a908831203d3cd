/*
 * Lets the user pick a ringtone, playlist, artist or genre from the device media store, previews
 * the picked entry through Media, and hands the choice back to the calling activity as a result.
 * onCreate reads the id, type and volume extras, builds a cursor for the chosen type and wraps it
 * in SelectableAdapter, which paints the selected row red. Clicking a row starts a preview, after
 * which the volume keys adjust Media and the VolumePanel. Confirm, Cancel and Back all end in
 * finishUp, which sets the result, stops playback and restores the stream volume.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class Activity_ListMedia extends ListActivity
{
	/**
	 * Draws each row's title itself from the mColTitle column rather than through the from/to
	 * mapping, colouring the row at mSelectedPos red and every other row in mDefaultColor.
	 */
	public class SelectableAdapter extends SimpleCursorAdapter
	{
		/**
		 * -1 matches no list position, so no row is highlighted until setSelectedPosition is
		 * called.
		 */
		private int mSelectedPos = -1;

		private int mColTitle;

		public void setSelectedPosition(int pos)
		{
			mSelectedPos = pos;
			// Makes the visible rows redraw, so the old highlight returns to the default colour
			// and the new one turns red.
			notifyDataSetChanged();
		}

		public SelectableAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
			// mColumnTitle must already be set by onCreate, because the column index is looked up
			// once here and then reused for every row.
			mColTitle = c.getColumnIndex(mColumnTitle);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A recycled row from the list is reused; only brand-new rows are inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_media_row, null);
			}
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setTextColor((mSelectedPos == position) ? Color.RED : mDefaultColor);
			Cursor c = (Cursor) getItem(position);
			title.setText(c.getString(mColTitle));
			return v;
		}
	}

	/**
	 * Id handed to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_INFO = 0;

	private TextView mwCntTracks;

	private Button mwConfirm;
	private Button mwCancel;

	private VolumePanel mVolumePanel;
	private Media mMedia;
	private Handler mHandler;
	private int mDefaultColor;
	private SelectableAdapter mAdapter;
	/**
	 * Selected row id; -1 means nothing is picked, which makes setReturnInfo cancel and
	 * updateVolume do nothing.
	 */
	private long mId;
	private Media.SoundType mType;
	private int mVolume;
	private String mColumnTitle;
	private String mColumnId;
	/**
	 * Filled only for ringtones and left empty for the other types.
	 */
	private String mUri;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		if (Log._DEBUG) Log.d(getClass(), "onCreate");
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.list_media);

			mHandler = new Handler();

			mVolumePanel = new VolumePanel(this, mHandler, true);
			mMedia = new Media(this, 0);
			// Backed up before any preview in onListItemClick changes the stream volume.
			mMedia.backupStreamVolume(); // backup original stream volume
			mId = getIntent().getLongExtra("id", -1L);
			// The "type" extra is an ordinal of Media.SoundType, the same form setReturnInfo sends
			// back; a missing extra selects the first constant.
			mType = Media.SoundType.values()[getIntent().getIntExtra("type", 0)];
			mVolume = getIntent().getIntExtra("volume", 0);

			mwCntTracks = (TextView) findViewById(R.id.cntTracks);
			mwConfirm = (Button)findViewById(R.id.buttonConfirm);
			mwCancel = (Button)findViewById(R.id.buttonCancel);

			Cursor cursor = null;
			mColumnTitle = "";
			mColumnId = "";
			// Taken before cntTracks is recoloured, so unselected rows keep the view's original
			// theme colour.
			mDefaultColor = mwCntTracks.getTextColors().getDefaultColor();
			mwCntTracks.setTextColor(getResources().getColor(R.color.color2));

			// Each branch sets the cursor, the title and id column names, and the info text; any
			// other type ends the activity without a result.
			switch (mType) {
				case RINGTONE:
					{
						RingtoneManager rm = new RingtoneManager(this);
						// TYPE_ALL lists ringtone, notification and alarm sounds together.
						rm.setType(RingtoneManager.TYPE_ALL);
						cursor = rm.getCursor();
						startManagingCursor(cursor);
						mColumnTitle = MediaStore.Audio.AudioColumns.TITLE;
						mColumnId = BaseColumns._ID;
						TextView wInfo = (TextView) findViewById(R.id.info);
						wInfo.setText(R.string.info_ringtone);
						break;
					}
				case PLAYLIST:
					{
						final Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
						mColumnTitle = MediaStore.Audio.PlaylistsColumns.NAME;
						mColumnId = BaseColumns._ID;
						String[] playlistColumns = new String[] { mColumnId, mColumnTitle };
						// The activity manages this cursor, as startManagingCursor does for
						// ringtones, and rows are sorted by their title column.
						cursor = managedQuery(playlistUri, playlistColumns, null, null, mColumnTitle);
						TextView wInfo = (TextView) findViewById(R.id.info);
						wInfo.setText(R.string.info_playlist);
						break;
					}
				case ARTIST:
					{
						final Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
						mColumnTitle = MediaStore.Audio.ArtistColumns.ARTIST;
						mColumnId = BaseColumns._ID;
						String[] columns = new String[] { mColumnId, mColumnTitle };
						cursor = managedQuery(uri, columns, null, null, mColumnTitle);
						TextView wInfo = (TextView) findViewById(R.id.info);
						wInfo.setText(R.string.info_artist);
						break;
					}
				case GENRE:
					{
						final Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
						mColumnTitle = MediaStore.Audio.GenresColumns.NAME;
						mColumnId = BaseColumns._ID;
						String[] columns = new String[] { mColumnId, mColumnTitle };
						cursor = managedQuery(uri, columns, null, null, mColumnTitle);
						TextView wInfo = (TextView) findViewById(R.id.info);
						wInfo.setText(R.string.info_genre);
						break;
					}
				default:
					finish();
					return;
			}

			mAdapter = new SelectableAdapter(
					this,
					R.layout.list_media_row,
					cursor,
					new String[] { mColumnTitle },
					new int[] { R.id.title});

			setListAdapter(mAdapter);
			// Scans rows until the id column equals mId; if mId is 42 and that row is at position
			// 3, row 3 turns red. With no match nothing is highlighted.
			if (mId != -1L) {
				// highlight the previously selected entry
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (cursor.getLong(cursor.getColumnIndex(mColumnId)) == mId) {
						mAdapter.setSelectedPosition(cursor.getPosition());
						break;
					}
					cursor.moveToNext();
				}
			}

			// catch OK button and send info to previous activity
			mwConfirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishUp();
				}
			});

			mwCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clearing mId makes setReturnInfo report RESULT_CANCELED.
					mId = -1L;
					finishUp();
				}
			});

		} catch (NullPointerException e) {
			Log.e(getClass(), "onCreate", e);
		}
	}

	@Override
	protected void onPause()
	{
		if (Log._DEBUG) Log.d(getClass(), "onPause");
		super.onPause();

		// Any move away from the foreground stops the preview and restores the stream volume.
		mMedia.stop(0, 0, false, false);
		mMedia.restoreStreamVolumeDelayed();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean processed = false;
		// Back behaves like Cancel and returns RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mId = -1L;
			finishUp();
			processed = true;

		} else if (mMedia != null && mMedia.isPlaying()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mMedia.adjustVolumeFromKeys(-1);
				updateVolume();
				processed = true;

			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				mMedia.adjustVolumeFromKeys(1);
				updateVolume();
				processed = true;
			}
		}
		if (!processed) processed = super.onKeyDown(keyCode, event);
		return processed;
	}

	private void updateVolume(final int volume)
	{
		// Does nothing until a row has been picked; for playlists it also refreshes the track
		// count.
		if (mId != -1L) {
			if (mMedia.isPlaylist()) {
				mwCntTracks.setText(getString(R.string.info_songs_found) + ": " + mMedia.getCntTracks());
			}
			mVolumePanel.setVolume(volume);
		}
	}
	private void updateVolume()
	{
		// Reads the level Media holds after a key adjustment.
		updateVolume(mMedia.getVolume());
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id) {
			case DIALOG_INFO:
				{
					Dialog_Info alert = new Dialog_Info(this, R.style.dialogInfo).setMsg(R.string.info_title_music, R.string.info_msg_music).
					setSection(Dialog_Info.Info.music);
					dialog = createDialog(alert, id, Dialog_Info.Info.music);
					break;
				}
		}
		return dialog;
	}

	private Dialog createDialog(Dialog dlg, final int id, final Dialog_Info.Info section)
	{
		// Returns null when the info section will not be shown; otherwise the dialog is removed on
		// dismiss, so the next showDialog builds it again.
		if (section != null && !Dialog_Info.willBeShown(this, section)) {
			dlg = null;
		} else {
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dlgToDismiss)
				{
					removeDialog(id);
				}
			});
		}
		return dlg;
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	{
		if (Log._INFO) Log.i(getClass(), "onListItemClick " + id);
		super.onListItemClick(listView, v, position, id);
		mAdapter.setSelectedPosition(position);
		// get ringtone uri
		mUri = "";
		// Only ringtone rows carry a URI column; for the other types the row id alone identifies
		// the playlist, artist or genre.
		if (mType == Media.SoundType.RINGTONE) {
			Cursor cursor = (Cursor) getListAdapter().getItem(position);
			// The row id is kept apart, in mId.
			mUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
		}
		mId = id;

		mMedia.restoreStreamVolumeDelayed();
		// The stream goes to its maximum for the preview, while mVolume is passed to
		// setSoundDetail as the song's start volume.
		Media.setStreamVolume(this, Media.getStreamMaxVolume(this));
		mMedia.setSoundDetail(	-1L, // don't care
										DbAdapter.Phase.PHASE_1, // don't care
										id, // id of sound, playlist, ...
										mType,
										mUri,
										false, // don't care
										mVolume, // set start volume of demo song
										true);

		mMedia.start(0, 0, true);
		// The track count is shown only when Media treats the source as a playlist.
		mwCntTracks.setVisibility(mMedia.isPlaylist() ? View.VISIBLE : View.GONE);

		if (Dialog_Info.willBeShown(this, Dialog_Info.Info.music)) showDialog(DIALOG_INFO);
		// Uses the caller's start volume, since the preview has only just begun.
		updateVolume(mVolume);
	}

	private void finishUp()
	{
		// setReturnInfo reads isPlaying and getVolume, so it runs before stop changes the player's
		// state.
		setReturnInfo();
		mMedia.stop(0, 0, false, false);
		mMedia.restoreStreamVolumeDelayed();
		finish();
	}

	private void setReturnInfo()
	{
		Intent intent = new Intent();
		// Cancels when nothing is picked or no preview is playing, so a result needs a sound that
		// is currently playing.
		if (mId == -1L || !mMedia.isPlaying()) {
			setResult(RESULT_CANCELED, intent);

		} else {  // send info
			intent.putExtra("id", mId);
			intent.putExtra("type", mType.ordinal());
			intent.putExtra("uri", mUri);
			intent.putExtra("volume", mMedia.getVolume());
			// get length of sound
			int duration = Media.isPlaylist(mType) ? 0 : mMedia.getLength();  // 0 for playlists
			intent.putExtra("length", duration);
			setResult(RESULT_OK, intent);
		}
	}
}
