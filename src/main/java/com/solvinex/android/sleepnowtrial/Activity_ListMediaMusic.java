/*
 * Lets the user preview music tracks from the media store and hands the chosen one back to the
 * calling screen. A click on a row highlights it, raises the music stream to its maximum and plays
 * the track through a Media instance at the caller's volume, and the volume keys then change that
 * Media volume. finishUp builds the result from mId and the Media state, so the preview must still
 * be playing when Confirm is pressed. On every way out the preview stops and the stream volume
 * backed up in onCreate is restored.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the music tracks of the media store; the picked track is previewed and returned as a MUSIC
 * sound with its uri and length.
 */
public class Activity_ListMediaMusic extends ListActivity
{
	private final int DIALOG_INFO = 0;

	private VolumePanel mVolumePanel;
	private Media mMedia;
	private int mDefaultColor;
	/**
	 * Adapter position of the red row; -1 means no row is highlighted.
	 */
	private int mSelectedPos = -1;
	/**
	 * Media store id of the previewed track, or -1 when Confirm should cancel.
	 */
	private long mId;
	private int mVolume;
	private Cursor mCursor;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		if (Log._DEBUG) Log.d(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_media);

		mVolumePanel = new VolumePanel(this, new Handler(), true);
		mMedia = new Media(this, 0);
		// Taken before any click raises the stream, so onPause and finishUp can put the user's
		// volume back.
		mMedia.backupStreamVolume();
		mId = getIntent().getLongExtra("id", -1L);
		mVolume = getIntent().getIntExtra("volume", 0);

		TextView wInfo = (TextView) findViewById(R.id.info);
		wInfo.setText(R.string.msg_music);
		// Kept so that recycled rows which were red go back to the normal color.
		mDefaultColor = wInfo.getTextColors().getDefaultColor();
		findViewById(R.id.cntTracks).setVisibility(View.GONE);

		// Column 0 must stay _ID: the init search reads it with getLong(0), and the adapter's row
		// ids passed to onListItemClick come from it. Rows are sorted by title.
		mCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		if (mCursor != null) {
			setListAdapter(new SimpleCursorAdapter(this, R.layout.list_media_music_row, mCursor,
					new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
					new int[] { R.id.title, R.id.artist }) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Every row is recolored, since a recycled view may still carry the red of
					// another row.
					View v = super.getView(position, convertView, parent);
					((TextView) v.findViewById(R.id.title)).setTextColor((position == mSelectedPos) ? Color.RED : mDefaultColor);
					return v;
				}
			});
			// highlight the track the phase has
			if (getIntent().getBooleanExtra("init", false)) {
				// Walks the cursor until the caller's track id matches; with no match nothing is
				// highlighted.
				for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
					if (mCursor.getLong(0) == mId) {
						mSelectedPos = mCursor.getPosition();
						setSelection(mSelectedPos);
						break;
					}
				}
			}
		}
		// The highlighted track is not playing yet, so Confirm without a new click returns a
		// cancel.
		mId = -1L;

		findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishUp();
			}
		});
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mId = -1L;
				finishUp();
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// No delay and no fade, so Media stops at once.
		mMedia.stop(0, 0, false, false);
		mMedia.restoreStreamVolumeDelayed();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mId = -1L;
			finishUp();
			return true;
		}
		// Only while a preview plays; otherwise the keys fall through to the system, which changes
		// the stream volume.
		if (mMedia.isPlaying() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Media steps its 0..100 volume by 5 and clamps it, e.g. 95 plus one press gives 100.
			mMedia.adjustVolumeFromKeys(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
			mVolumePanel.setVolume(mMedia.getVolume());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	{
		super.onListItemClick(listView, v, position, id);
		// notifyDataSetChanged below redraws the rows with the new highlight.
		mSelectedPos = position;
		((SimpleCursorAdapter) getListAdapter()).notifyDataSetChanged();
		mId = id;

		// With the stream at maximum, Media's own 0..100 volume alone sets the loudness.
		Media.setStreamVolume(this, Media.getStreamMaxVolume(this));
		// Repeat true makes Media loop the single track, so it keeps playing until stopped; the
		// previous preview ends without a report. Each new pick starts at the caller's volume, not
		// at a key-adjusted one.
		mMedia.setSoundDetail(-1L, DbAdapter.Phase.PHASE_1, id, Media.SoundType.MUSIC, "", false, mVolume, true);
		// No delay and no fade: Media jumps straight to the volume, e.g. 40 with five-percent
		// steps sets 35 and then takes one step of 5.
		mMedia.start(0, 0, true);

		if (Dialog_Info.willBeShown(this, Dialog_Info.Info.music)) showDialog(DIALOG_INFO);
		mVolumePanel.setVolume(mVolume);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Returns null when the music info has been turned off.
		if (id != DIALOG_INFO || !Dialog_Info.willBeShown(this, Dialog_Info.Info.music)) {
			return null;
		}
		Dialog dialog = new Dialog_Info(this, R.style.dialogInfo).setMsg(R.string.info_title_music, R.string.info_msg_music)
				.setSection(Dialog_Info.Info.music);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// Dropping the dialog makes the next showDialog build it anew and recheck
				// willBeShown.
				removeDialog(id);
			}
		});
		return dialog;
	}

	private void finishUp()
	{
		// The result is built before the preview stops: a track counts only while it plays.
		Intent intent = new Intent();
		// onPause already stopped the preview, so after leaving and returning, Confirm cancels
		// until a track is picked again.
		if (mId == -1L || !mMedia.isPlaying()) {
			setResult(RESULT_CANCELED, intent);
		} else {
			intent.putExtra("id", mId);
			intent.putExtra("type", Media.SoundType.MUSIC.ordinal());
			intent.putExtra("uri", ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mId).toString());
			intent.putExtra("volume", mMedia.getVolume());
			// Track length in whole seconds from the player, 0 when unknown.
			intent.putExtra("length", mMedia.getLength());
			setResult(RESULT_OK, intent);
		}
		mMedia.stop(0, 0, false, false);
		mMedia.restoreStreamVolumeDelayed();
		finish();
	}
}
