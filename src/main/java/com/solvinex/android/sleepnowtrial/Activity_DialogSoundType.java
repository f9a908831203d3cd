/*
 * Lets the user pick a sound type for one phase, starting from the selection the caller passed in
 * as extras "phase", "id", "volume" and "type". The phase decides which option groups are hidden.
 * Silence and vibration-only answer the caller at once. Every other type opens a picker activity
 * through callActivity. A picker's RESULT_OK intent is handed back unchanged through
 * returnSelection, while a cancel keeps this dialog open and restores focus. The fields read in
 * onCreate are shared with callActivity and setDefaultFocus, so onCreate must fill them first.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class Activity_DialogSoundType extends Activity {
	
	
	
	/**
	 * Variables
	 */	
	long mId;
	/**
	 * mId, mVolume and mType are the current selection from the caller; callActivity reuses mId
	 * only when the picked type equals mType.
	 */
	int mVolume;
	Media.SoundType mType;
		
	/**
	 * Built only by the silence and vibration-only buttons; picker results return their own intent
	 * instead.
	 */
	Intent mReturn;
	
	
	
	/**
	 * Events methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		setContentView( R.layout.dialog_sound_type );
        
        // enable dithering
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_DITHER, WindowManager.LayoutParams.FLAG_DITHER );
        
        // custom title
        setTitle( R.string.title_select_sound_type );
        // Restyles the window's standard title view after setTitle has filled in the text.
        TextView wTitle = (TextView)findViewById( android.R.id.title );
        
        wTitle.setTextColor( getResources().getColor( R.color.h1 ) );
        wTitle.setTextSize( 25 );
        wTitle.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
        
        // get origin of call
        Intent i = getIntent();
        // Each enum is rebuilt by indexing values() with an ordinal, so a missing extra gives the
        // first constant and an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        DbAdapter.Phase phase = DbAdapter.Phase.values()[ i.getIntExtra( "phase", 0 ) ];
        mId = i.getLongExtra( "id", 0 );
        mVolume = i.getIntExtra( "volume", 0 );
        mType = Media.SoundType.values()[ i.getIntExtra( "type", 0 ) ];
        
        // set views visibility depending on phase
        View wSilence = findViewById( R.id.group_silence );
        View wRingtone = findViewById( R.id.group_ringtone );
        View wVibration = findViewById( R.id.group_vibration );
        
        // PHASE_1 hides all three groups, PHASE_2 keeps only silence, and PHASE_3 hides only
        // silence; any other phase shows every group.
        switch( phase ) {
        case PHASE_1:
        	wSilence.setVisibility( View.GONE );
        	wRingtone.setVisibility( View.GONE );
        	wVibration.setVisibility( View.GONE );
        	break;
        	
        case PHASE_2:
        	wRingtone.setVisibility( View.GONE );
        	wVibration.setVisibility( View.GONE );
        	break;
        	
        case PHASE_3:
        	wSilence.setVisibility( View.GONE );
        	break;       	
        }
        
        // set buttons callbacks
        findViewById( R.id.silence ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mReturn = new Intent();
                // These types carry no media, so the result holds id 0 and the type ordinal, with
                // no volume or uri extra.
                mReturn.putExtra( "id", 0L );
                mReturn.putExtra( "type", Media.SoundType.SILENCE.ordinal() );
                    
				returnSelection( mReturn );
				}
			});
        
        findViewById( R.id.vibration_only ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				mReturn = new Intent();
                mReturn.putExtra( "id", 0L );
                mReturn.putExtra( "type", Media.SoundType.VIBRATION_ONLY.ordinal() );
                    
				returnSelection( mReturn );
				}
			});
        
        findViewById( R.id.internal ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Internal sounds use their own picker, and the list screens are told which type
				// to show through the "type" extra.
				callActivity( Media.SoundType.INTERNAL, 
						new Intent( Activity_DialogSoundType.this, Activity_DialogSoundPicker.class ) );
				}
			});
        
        findViewById( R.id.ringtone ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Ringtone, playlist, artist and genre all open Activity_ListMedia, which tells
				// them apart only by the "type" extra.
				callActivity( Media.SoundType.RINGTONE, 
						new Intent( Activity_DialogSoundType.this, Activity_ListMedia.class ) );
				}
			});
        
        findViewById( R.id.music ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				callActivity( Media.SoundType.MUSIC, 
						new Intent( Activity_DialogSoundType.this, Activity_ListMediaMusic.class ) );
				}
			});
        
        findViewById( R.id.album ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				callActivity( Media.SoundType.ALBUM, 
						new Intent( Activity_DialogSoundType.this, Activity_ListMediaAlbum.class ) );
				}
			});
        
        findViewById( R.id.playlist ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				callActivity( Media.SoundType.PLAYLIST, 
						new Intent( Activity_DialogSoundType.this, Activity_ListMedia.class ) );
				}
			});
        
        findViewById( R.id.artist ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				callActivity( Media.SoundType.ARTIST, 
						new Intent( Activity_DialogSoundType.this, Activity_ListMedia.class ) );
				}
			});
        
        findViewById( R.id.genre ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				callActivity( Media.SoundType.GENRE, 
						new Intent( Activity_DialogSoundType.this, Activity_ListMedia.class ) );
				}
			});
        
        // Runs after every listener is set, so the button for the current type starts focused.
        setDefaultFocus();
	}
	
	    
	/**
	 * Maps mType to its button and focuses it; a type with no case here leaves btn null, and
	 * nothing is focused.
	 */
	private void setDefaultFocus(){
		View btn = null;
		
		switch( mType ) {
        case RINGTONE:
        	btn = findViewById( R.id.ringtone );
        	break;
        	
        case MUSIC:
        	btn = findViewById( R.id.music );
        	break;
        	
        case ALBUM:
        	btn = findViewById( R.id.album );
        	break;
        	
        case PLAYLIST:
        	btn = findViewById( R.id.playlist );
        	break;
        	
        case VIBRATION_ONLY:
        	btn = findViewById( R.id.vibration_only );
        	break;
        	
        case INTERNAL:
        	btn = findViewById( R.id.internal );
        	break;
        	
        case SILENCE:
        	btn = findViewById( R.id.silence );
        	break;
        	
        case ARTIST:
        	btn = findViewById( R.id.artist );
        	break;
        	
        case GENRE:
        	btn = findViewById( R.id.genre );
        	break;
        }

		if( btn != null ) {
			// Without focusable-in-touch-mode, requestFocus would do nothing while the device is
			// in touch mode.
			btn.setFocusableInTouchMode( true );
			btn.requestFocus();
		}
	}
	
	
	
	/**
	 * Private methods
	 */
	private void callActivity( Media.SoundType type, Intent i ) {
		// Example: editing MUSIC with id 42, the Music button sends id 42 and init true, while
		// Album sends id -1 and init false, so a picker only preselects an item of its own type.
		i.putExtra( "id", (type == mType ? mId : -1) );
		i.putExtra( "init", type == mType );
		i.putExtra( "type", type.ordinal() );
		i.putExtra( "volume", mVolume );
		
		// Request code 0 is never checked; onActivityResult acts on resultCode alone.
		startActivityForResult( i, 0 );
	}
	
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {		
		super.onActivityResult( requestCode, resultCode, data );
		
		// A cancelled picker leaves this dialog open and puts focus back on the current type's
		// button.
		if( resultCode == Activity.RESULT_CANCELED )
			setDefaultFocus();
		else {
            // print debug info
			if( Log._VERBOSE ) {
            	// Reads the extras a picker is expected to set, using defaults 0, -1, 0 and null
            	// when they are absent.
            	Log.v( getClass(), 
            			"returning " + 
            			Media.SoundType.values()[ data.getIntExtra( "type", 0 ) ].toString() + " " + 
            			data.getLongExtra( "id", -1 ) + 
            			", vol " + data.getIntExtra( "volume", 0 ) + 
            			", uri " + data.getStringExtra( "uri" ) );
			}
			
            // return result
			if( resultCode == Activity.RESULT_OK )
				returnSelection( data );
		}
	}
	 
	
	private void returnSelection( Intent i ) {
		// The intent passes to the caller as is, so every extra the picker set reaches it.
		setResult( Activity.RESULT_OK, i );
		finish();
	}
}// Activity_DialogSoundType
