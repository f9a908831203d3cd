/*
 * Plays one sound at a time on a pair of Media players, switching to the other player for each new
 * sound. newSound stops the current player and starts the idle one, so the old and new sounds are
 * handled by different players. The volume is kept here and handed to each player it starts;
 * changeVolume reads it back from the player after the change.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Application;
import android.content.Context;

/**
 * Switches between sounds by alternating between two Media players
 */
public class MediaSwitcher {

	private boolean mStepFivePerc;
	private Media[] mMedia;
	private int mMediaId;
	private int mVolume;
	private long mCurrentSound;
	
	public MediaSwitcher(Context context, Application application, boolean stepFivePerc) {
		if (Log._DEBUG) Log.d(getClass(), "constructor");
		mStepFivePerc = stepFivePerc;
		mMedia = new Media[2];
		mMedia[0] = new Media(context, 0);
		mMedia[1] = new Media(context, 1);
		mMediaId = 0;
		mVolume = 65;
		mCurrentSound = 0;
	}

	public void newSound(long soundId) {
		if (Log._DEBUG) Log.d(getClass(), "newSound "+soundId);
		int oldMediaId = mMediaId;
		// Alternates between the two players: 0 becomes 1, then 1 becomes 0.
		mMediaId = (mMediaId+1)%2;
		// Passes 2 in the argument that fadeOut fills with its fade time, then starts the new
		// player with the same 0 and 2.
		mMedia[oldMediaId].stop(0, 2, false, false);
		mMedia[mMediaId].setSoundDetail(-1L, DbAdapter.Phase.PHASE_1, soundId, Media.SoundType.INTERNAL, null, false, mVolume, true);
		mMedia[mMediaId].start(0, 2, mStepFivePerc);
		mCurrentSound = soundId;
	}
	
	public void changeVolume(int change) {
		mMedia[mMediaId].adjustVolumeFromKeys(change);
		// Reads the volume back from the player so any limit it applies carries over to the next
		// sound.
		mVolume = mMedia[mMediaId].getVolume();
	}
	
	public void setCurrentSound(long sound) {
		mCurrentSound = sound;
	}
	
	public long getCurrentSound() {
		return mCurrentSound;
	}
	
	public void setVolume(int volume) {
		mVolume = volume;
	}
	
	public int getVolume() {
		return mVolume;
	}

	public boolean isPlaying() {
		// True while either player is playing, including the one being stopped.
		return mMedia[0].isPlaying() || mMedia[1].isPlaying();
	}
	
	public void release() {
		if (Log._DEBUG) Log.d(getClass(), "release");
		mMedia[0].stopMedia();
		mMedia[1].stopMedia();
	}

	public void fadeOut(int fadeTime) {
		mMedia[mMediaId].stop(0, fadeTime, false, false);		
	}
}
