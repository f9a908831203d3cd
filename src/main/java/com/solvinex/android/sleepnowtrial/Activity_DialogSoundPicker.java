/*
 * Shows a sound gallery in a dialog-style activity where the user previews sounds and sets a
 * volume. It then returns the chosen sound id, an internal-sound type, the volume and a length of
 * zero to the caller. While it is in front, the system stream volume is raised to the maximum; the
 * earlier level is saved in mStreamVolBackup and restored on pause and on end. The volume keys
 * change only the MediaSwitcher's own preview volume.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class Activity_DialogSoundPicker extends Activity {

	private MediaSwitcher					mMediaSwitcher;
	private TextView							mwVolumeText;
	private int										mVolume;
	private int										mStreamVolBackup;
	/**
	 * Sound id from the intent, 0 by default; it preselects a gallery entry only when the init
	 * extra is true.
	 */
	private Long  								mId;


	private boolean								mDoInit;
	private boolean								mWasPlaying;

	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		if( Log._DEBUG ) Log.d( getClass(), "onCreate" );
		super.onCreate(savedInstanceState);

		mStreamVolBackup = Media.getStreamVolume( this );
		Media.setStreamVolume( this, Media.getStreamMaxVolume( this ) );
		mMediaSwitcher = new MediaSwitcher( this, getApplication(), true );

		// load parameters from intent
		mVolume = getIntent().getIntExtra( "volume", 0 );
		mId = getIntent().getLongExtra("id" , 0);
		mDoInit = getIntent().getBooleanExtra( "init", false );

		mMediaSwitcher.setVolume( mVolume );

		if( Log._DEBUG ) Log.d( getClass(), "onCreate received " + mId + " vol " + mVolume );

		start();
	}

	private void start() {
		setContentView(R.layout.dialog_sound_picker);
		setTitle(R.string.text_sleepnow_sounds);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// Hook volume controller
		mwVolumeText = ((TextView)findViewById( R.id.volumeText ));
		updateVolumeText();

		final Gallery_Sound gallery = (Gallery_Sound)findViewById( R.id.gallery );
		gallery.initGallery( 
				mMediaSwitcher, 
				(TextView)findViewById( R.id.text ), 
				mDoInit ? mId : 0L,
				App.mDlMgr.hasDownloadCompleted(),
				false );

		// OK returns RESULT_OK with the current sound id and volume. Back in onKeyDown returns
		// RESULT_CANCELED with an empty intent. Both leave through end().
		findViewById( R.id.ok ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
			// transmit to caller
			if( Log._INFO ) Log.i( Activity_DialogSoundPicker.class, "Activity_SoundPicker: selected " + mMediaSwitcher.getCurrentSound() );
			final Intent intent = new Intent();
			intent.putExtra( "id", mMediaSwitcher.getCurrentSound() );
			intent.putExtra( "type", Media.SoundType.INTERNAL.ordinal() );
			intent.putExtra( "volume", mMediaSwitcher.getVolume() );
			intent.putExtra( "length", 0 );
			setResult( RESULT_OK, intent );
			end();
		}});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if( Log._DEBUG ) Log.d( getClass(), "onConfigurationChanged" );
		super.onConfigurationChanged(newConfig);

		start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// The volume keys step the player's own volume by 1 or -1 and refresh the label, leaving
		// the system stream at its raised level; the event is consumed.
		case KeyEvent.KEYCODE_VOLUME_UP: {
			mMediaSwitcher.changeVolume( 1 ); 
			updateVolumeText();
			break; }
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			mMediaSwitcher.changeVolume( -1 );
			updateVolumeText();
			break; }
		case KeyEvent.KEYCODE_BACK: {
			final Intent intent = new Intent();
			setResult( RESULT_CANCELED, intent );
			end();
			break; }
		default:
			ret = super.onKeyDown( keyCode, event );
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen (Home included) stops the preview and puts the stream volume back;
		// onResume raises the volume and starts the preview again.
		mWasPlaying = mMediaSwitcher.isPlaying();
		mMediaSwitcher.release();
		if ( mStreamVolBackup >= 0 ) { Media.setStreamVolumeDelayed( this, mStreamVolBackup ) ; }
	}

	@Override
	protected void onResume() {
		super.onResume();
		Media.setStreamVolume( this, Media.getStreamMaxVolume( this ) );
		// Restarts the current sound only if it was playing at pause, because onPause released the
		// player.
		if ( mWasPlaying ) mMediaSwitcher.newSound( mMediaSwitcher.getCurrentSound() );
	}

	private void updateVolumeText() {
		// With a volume of 40, the label reads the localized volume word followed by ": 40%".
		mwVolumeText.setText( new StringBuilder( getString( R.string.text_volume ) ).append( ": " ).append( mMediaSwitcher.getVolume() ).append( "%" ) );
	}

	/**
	 * Releases the player and restores the saved stream level before finishing, so the raised
	 * volume does not outlast the picker.
	 */
	private void end() {
		mMediaSwitcher.release();
		if ( mStreamVolBackup >= 0 ) { Media.setStreamVolumeDelayed( this, mStreamVolBackup ) ; }
		finish();
	}
}
