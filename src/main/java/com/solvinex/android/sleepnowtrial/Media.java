package com.solvinex.android.sleepnowtrial;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import java.io.File;

/**
 * Plays the sound of one phase: schedules its start and stop, fades its volume in and out, walks
 * through playlists and reports the end of the sound.
 */
public class Media {

	/** Ordinals are stored in the database and sent in intents: the order must stay. */
	public enum SoundType {
		NONE,
		INTERNAL,
		VIBRATION_ONLY,
		SILENCE,
		RINGTONE,
		MUSIC,
		PLAYLIST,
		ARTIST,
		GENRE,
		ALBUM
	}

	public interface EndOfMediaInterface {
		void onMediaEnded(int mediaId);
	}

	public interface StartOfMediaInterface {
		void onMediaStarted();
	}

	public interface MemoryCallback {
		void savePos(int index, int pos);
	}

	/** Sounds of the gallery; the first three are in the app, the others are downloaded. */
	public static final int NUM_INTERNAL_FILES = 12;
	private static final int[] RAW = { R.raw.snd_0, R.raw.snd_1, R.raw.snd_2 };
	private static final long DELAY_RESTORE_VOLUME = 1000;
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static Runnable sPendingVolume;

	private final Context mContext;
	private final int mMediaId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Vibrator mVibrator;

	private long mSoundId;
	private SoundType mType = SoundType.NONE;
	private String mUri;
	private boolean mRepeat;
	private Playlist mPlaylist;
	private MediaPlayer mPlayer;
	private boolean mPlaying;
	private boolean mStepFivePerc;

	private int mVolume;
	private float mCurVol;
	private float mFadeTarget;
	private float mFadeDelta;
	private long mFadeInterval;
	private boolean mStopping;
	private boolean mSaveMemory;
	private int mStreamVolBackup = -1;

	private int mMemIndex = -1;
	private int mMemPos;
	private MemoryCallback mMemoryCallback;
	private EndOfMediaInterface mEndCallback;
	private StartOfMediaInterface mStartCallback;

	private final Runnable mStartRunnable = new Runnable() {
		public void run() {
			play();
			fadeTo(mVolume, mStartFade);
			if (mStartCallback != null) {
				mStartCallback.onMediaStarted();
			}
		}
	};
	private int mStartFade;

	private final Runnable mStopRunnable = new Runnable() {
		public void run() {
			mStopping = true;
			fadeTo(0, mStopFade);
		}
	};
	private int mStopFade;

	private final Runnable mFadeStep = new Runnable() {
		public void run() {
			mCurVol += mFadeDelta;
			boolean done = (mFadeDelta >= 0) ? mCurVol >= mFadeTarget : mCurVol <= mFadeTarget;
			if (done) {
				mCurVol = mFadeTarget;
			}
			applyVolume();
			if (!done) {
				mHandler.postDelayed(this, mFadeInterval);
			} else if (mStopping) {
				end(mSaveMemory, true);
			}
		}
	};

	public Media(Context context, int mediaId) {
		mContext = context;
		mMediaId = mediaId;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void setSoundDetail(long programId, DbAdapter.Phase phase, long soundId, SoundType type, String uri, boolean shuffle, int volume, boolean repeat) {
		if (Log._INFO) Log.i(getClass(), "setSoundDetail " + programId + " " + phase + " " + soundId + " " + type + " " + uri + " vol=" + volume);
		// The sound before ends without reporting, so that the next start plays this one.
		removeScheduled();
		end(false, false);
		releasePlayer();
		mSoundId = soundId;
		mType = type;
		mUri = uri;
		mVolume = volume;
		mRepeat = repeat;
		mPlaylist = isPlaylist(type) ? new Playlist(type, soundId, shuffle, mContext.getContentResolver()) : null;
	}

	public void setEndOfMediaCallback(EndOfMediaInterface callback) {
		mEndCallback = callback;
	}

	public void setStartOfMediaCallback(StartOfMediaInterface callback) {
		mStartCallback = callback;
	}

	/** Where a playlist goes on: the track index and the position in it, in ms. */
	public void setMemory(int index, int pos, MemoryCallback callback) {
		mMemIndex = index;
		mMemPos = pos;
		mMemoryCallback = callback;
	}

	/** Starts the sound after delaySec and fades it in over fadeSec. */
	public void start(int delaySec, int fadeSec, boolean stepFivePerc) {
		mStepFivePerc = stepFivePerc;
		mStartFade = fadeSec;
		mHandler.removeCallbacks(mStartRunnable);
		if (delaySec <= 0) {
			mStartRunnable.run();
		} else {
			mHandler.postDelayed(mStartRunnable, delaySec * 1000L);
		}
	}

	/**
	 * Fades the sound out over fadeSec after delaySec, then stops it and reports its end. A stop
	 * now without fade happens at once. saveMemory hands the playlist position to the memory.
	 */
	public void stop(int delaySec, int fadeSec, boolean stepFivePerc, boolean saveMemory) {
		mStepFivePerc = stepFivePerc;
		mStopFade = fadeSec;
		mSaveMemory = saveMemory;
		mHandler.removeCallbacks(mStopRunnable);
		if (delaySec <= 0 && fadeSec <= 0) {
			mHandler.removeCallbacks(mStartRunnable);
			mHandler.removeCallbacks(mFadeStep);
			end(saveMemory, true);
		} else {
			mHandler.postDelayed(mStopRunnable, Math.max(0, delaySec) * 1000L);
		}
	}

	/** Stops at once and reports the end. */
	public void stopMedia() {
		removeScheduled();
		end(false, true);
	}

	/** Stops at once and frees the player, without reporting. */
	public void releaseMedia() {
		removeMediaCallbacks();
		end(false, false);
		releasePlayer();
	}

	/** The next start begins the sound from its start. */
	public void reset() {
		releasePlayer();
		mMemIndex = -1;
		mMemPos = 0;
		if (mPlaylist != null) {
			mPlaylist.reset();
		}
	}

	/** Drops the scheduled start, stop and fade, and the end and start callbacks. */
	public void removeMediaCallbacks() {
		removeScheduled();
		mEndCallback = null;
		mStartCallback = null;
	}

	public boolean changeTrack(int direction) {
		if (!isSwitchable() || !mPlaying) {
			return false;
		}
		playSong(direction > 0 ? mPlaylist.getNextSong() : mPlaylist.getPrevSong(), 0);
		return true;
	}

	public boolean isSwitchable() {
		return mPlaylist != null && mPlaylist.getCnt() > 1;
	}

	public void adjustVolumeFromKeys(int direction) {
		mVolume = Util.range(mVolume + 5 * direction, 0, 100);
		if (mPlaying && !mStopping) {
			mHandler.removeCallbacks(mFadeStep);
			mCurVol = mVolume;
			applyVolume();
		}
	}

	public int getVolume() {
		return mVolume;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public boolean isPlaylist() {
		return mPlaylist != null;
	}

	public int getCntTracks() {
		return mPlaylist == null ? 0 : mPlaylist.getFullCntTracks();
	}

	/** Length of the current sound in seconds, 0 when unknown. */
	public int getLength() {
		try {
			return (mPlayer == null) ? 0 : mPlayer.getDuration() / 1000;
		} catch (IllegalStateException ex) {
			return 0;
		}
	}

	public void backupStreamVolume() {
		mStreamVolBackup = getStreamVolume(mContext);
	}

	public void restoreStreamVolumeDelayed() {
		if (mStreamVolBackup >= 0) {
			setStreamVolumeDelayed(mContext, mStreamVolBackup);
		}
	}

	// ---------------------------------------------------------------------------------

	private void removeScheduled() {
		mHandler.removeCallbacks(mStartRunnable);
		mHandler.removeCallbacks(mStopRunnable);
		mHandler.removeCallbacks(mFadeStep);
	}

	private void play() {
		mStopping = false;
		if (mPlaying) {
			return;
		}
		mPlaying = true;
		mCurVol = 0;
		switch (mType) {
		case VIBRATION_ONLY:
			mVibrator.vibrate(new long[] { 1000, 10L * Math.max(1, mVolume) }, 0);
			return;
		case NONE:
		case SILENCE:
			return;
		default:
			break;
		}
		if (mPlayer != null) {
			mPlayer.start();
			applyVolume();
		} else if (mPlaylist != null) {
			if (mPlaylist.getCnt() == 0) {
				noMedia("empty playlist");
			} else if (mMemIndex >= 0 && mMemIndex < mPlaylist.getCnt()) {
				playSong(mPlaylist.getSong(mMemIndex), mMemPos);
			} else {
				playSong(mPlaylist.getNextSong(), 0);
			}
			mMemIndex = -1;
		} else {
			playSong(getUri(), mMemPos);
		}
	}

	private Uri getUri() {
		switch (mType) {
		case INTERNAL:
			if (mSoundId >= 0 && mSoundId < RAW.length) {
				return Uri.parse("android.resource://" + mContext.getPackageName() + "/" + RAW[(int) mSoundId]);
			}
			File f = downloadedFile(mSoundId);
			return (f != null) ? Uri.fromFile(f) : null;
		case RINGTONE:
			Uri u = ringtoneUri(mSoundId, mUri);
			return (u != null) ? u : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		case MUSIC:
			return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mSoundId);
		default:
			return null;
		}
	}

	private void playSong(Uri uri, int pos) {
		releasePlayer();
		if (uri == null) {
			noMedia("no sound " + mType + " " + mSoundId);
			return;
		}
		try {
			MediaPlayer mp = new MediaPlayer();
			mPlayer = mp;
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setDataSource(mContext, uri);
			mp.setLooping(mRepeat && mPlaylist == null);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					onSongEnded();
				}
			});
			mp.prepare();
			if (pos > 0) {
				mp.seekTo(pos);
			}
			applyVolume();
			mp.start();
		} catch (Exception ex) {
			Log.e(getClass(), "playSong " + uri, ex);
			releasePlayer();
			noMedia("can't play " + uri);
		}
	}

	private void onSongEnded() {
		if (mPlaylist != null && (mRepeat || !mPlaylist.hasPlaylistFinished())) {
			playSong(mPlaylist.getNextSong(), 0);
		} else {
			removeScheduled();
			end(false, true);
		}
	}

	/** A sound that can't be played leaves the phase silent; its timing goes on. */
	private void noMedia(String why) {
		if (Log._WARN) Log.w(getClass(), why);
		ToastManager.displayToastShort(mContext, R.string.text_no_media, true);
	}

	private void end(boolean saveMemory, boolean report) {
		boolean wasPlaying = mPlaying;
		mPlaying = false;
		mStopping = false;
		if (mType == SoundType.VIBRATION_ONLY && wasPlaying) {
			mVibrator.cancel();
		}
		if (mPlayer != null) {
			if (saveMemory && mMemoryCallback != null) {
				mMemoryCallback.savePos(mPlaylist == null ? 0 : mPlaylist.getCurrentIndex(), mPlayer.getCurrentPosition());
			}
			try {
				mPlayer.pause();
			} catch (IllegalStateException ex) {
				Log.e(getClass(), "end", ex);
			}
		}
		if (report && wasPlaying && mEndCallback != null) {
			mEndCallback.onMediaEnded(mMediaId);
		}
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void fadeTo(float target, int fadeSec) {
		mHandler.removeCallbacks(mFadeStep);
		mFadeTarget = target;
		int steps = (int) Math.max(1, Math.abs(target - mCurVol) / (mStepFivePerc ? 5 : 1));
		mFadeDelta = (target - mCurVol) / steps;
		mFadeInterval = Math.max(0, fadeSec) * 1000L / steps;
		if (fadeSec <= 0) {
			mCurVol = target - mFadeDelta;
		}
		mFadeStep.run();
	}

	/** The volume 0..100 maps to the calibrated range of the settings. */
	private void applyVolume() {
		if (mPlayer != null) {
			float min = Preferences.getPrefMinVol(mContext);
			float max = Preferences.getPrefMaxVol(mContext);
			float v = mCurVol <= 0 ? 0 : min + (max - min) * mCurVol / 100f;
			mPlayer.setVolume(v, v);
		}
	}

	// ---------------------------------------------------------------------------------

	public static int getStreamVolume(Context context) {
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int getStreamMaxVolume(Context context) {
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/** Sets the stream volume now; a pending delayed setting is dropped. */
	public static void setStreamVolume(Context context, int volume) {
		if (sPendingVolume != null) {
			sHandler.removeCallbacks(sPendingVolume);
			sPendingVolume = null;
		}
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/** Sets the stream volume after the sounds that are stopping now have faded. */
	public static void setStreamVolumeDelayed(final Context context, final int volume) {
		setStreamVolume(context, getStreamVolume(context));
		sPendingVolume = new Runnable() {
			public void run() {
				sPendingVolume = null;
				setStreamVolume(context, volume);
			}
		};
		sHandler.postDelayed(sPendingVolume, DELAY_RESTORE_VOLUME);
	}

	public static boolean isRepeatable(SoundType type) {
		return type == SoundType.RINGTONE || type == SoundType.MUSIC || isPlaylist(type);
	}

	public static boolean isPlaylist(SoundType type) {
		return type == SoundType.PLAYLIST || type == SoundType.ARTIST || type == SoundType.GENRE || type == SoundType.ALBUM;
	}

	/**
	 * The name of a sound, "" when it can no longer be found. With plain false a known length is
	 * added. The plain label is the checksum DbAdapter.validateMedia compares.
	 */
	public static String getSoundLabel(Context context, long id, SoundType type, String uri, int length, boolean plain) {
		String label = "";
		switch (type) {
		case SILENCE:
			label = context.getString(R.string.text_silence);
			break;
		case VIBRATION_ONLY:
			label = context.getString(R.string.text_vibration_only);
			break;
		case INTERNAL:
			String[] names = context.getResources().getStringArray(R.array.sounds);
			if (id >= 0 && id < names.length && (id < RAW.length || downloadedFile(id) != null)) {
				label = names[(int) id];
			}
			break;
		case RINGTONE:
			Uri u = ringtoneUri(id, uri);
			label = (u == null) ? context.getString(R.string.text_ringtone) : query(context, u, MediaStore.Audio.Media.TITLE, -1);
			break;
		case MUSIC:
			label = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, id);
			break;
		case PLAYLIST:
			label = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME, id);
			break;
		case ARTIST:
			label = query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.ARTIST, id);
			break;
		case GENRE:
			label = query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.NAME, id);
			break;
		case ALBUM:
			label = query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM, id);
			break;
		default:
			break;
		}
		if (!plain && length > 0 && !"".equals(label)) {
			label += " (" + Util.timeToString(length) + ")";
		}
		return label;
	}

	/** The sound as the program editor shows it: its kind and its name. */
	public static String getSoundVisualDescription(Context context, long id, SoundType type, String uri, int length) {
		String label = getSoundLabel(context, id, type, uri, length, false);
		int kind;
		switch (type) {
		case NONE:
			return context.getString(R.string.text_none);
		case SILENCE:
		case VIBRATION_ONLY:
			return label;
		case INTERNAL: kind = R.string.text_sleepnow_sounds; break;
		case RINGTONE: kind = R.string.text_ringtone; break;
		case MUSIC: kind = R.string.text_music; break;
		case PLAYLIST: kind = R.string.text_playlist; break;
		case ARTIST: kind = R.string.text_artist; break;
		case GENRE: kind = R.string.text_genre; break;
		default: kind = R.string.text_album; break;
		}
		return context.getString(kind) + ": " + ("".equals(label) ? context.getString(R.string.text_no_media) : label);
	}

	/** A downloaded sound file, null when it is not there. */
	private static File downloadedFile(long id) {
		File f = FileData.appFile("snd_" + id + ".ogg");
		return (f != null && f.exists()) ? f : null;
	}

	/**
	 * A ringtone's uri with its id; null for the default alarm ringtone (id -2 or no uri). The
	 * ringtone list hands over its base uri and the id apart.
	 */
	private static Uri ringtoneUri(long id, String uri) {
		if (id == -2 || uri == null || "".equals(uri)) {
			return null;
		}
		Uri u = Uri.parse(uri);
		return (id >= 0 && !uri.endsWith("/" + id)) ? ContentUris.withAppendedId(u, id) : u;
	}

	/** One column of the row with this id (or of the uri's own row for id -1), "" if none. */
	private static String query(Context context, Uri uri, String column, long id) {
		String where = (id == -1) ? null : MediaStore.Audio.Media._ID + "=?";
		String[] params = (id == -1) ? null : new String[] { Long.toString(id) };
		Cursor c = Util.mediaQuery(context, uri, new String[] { column }, where, params, null);
		String label = "";
		if (c != null) {
			if (c.moveToFirst() && c.getString(0) != null) {
				label = c.getString(0);
			}
			c.close();
		}
		return label;
	}
}
