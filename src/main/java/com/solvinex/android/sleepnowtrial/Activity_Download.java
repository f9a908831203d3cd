/*
 * A screen with a single button that downloads the internal sound files. The button moves the
 * download through READY, DOWNLOADING and DONE. Starting a download runs a new AppTask with
 * DOWNLOAD_SOUNDS and this activity in its payload, and the public reportProgress and reportResult
 * update the screen only while the phase is DOWNLOADING. A full wake lock is held from onCreate
 * until onDestroy. onPause cancels any running task, and onResume puts the screen back to READY.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Activity_Download extends Activity {
	
	
	
	/**
	 * Variables
	 */
	private enum Phase { READY, DOWNLOADING, DONE };
	
	/**
	 * Decides what the single button does and whether progress and result reports are shown.
	 */
	private Phase mPhase;
	/**
	 * Handle from acquireWakeLock; onDestroy needs it to release the same lock.
	 */
	private int mWakeLockId;
	/**
	 * Null until the first download starts and again after DONE.
	 */
	private AppTask mTask;
	
	private TextView mwStatusText;
	private Button mwButton;
	private ProgressBar mwProgress;
	
	
	
	/**
	 * Event methods
	 */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
             
        if( Log._DEBUG )
    		Log.d( getClass(), "onCreate" );
               
        setContentView( R.layout.download );
        
        // acquire full wake lock
        mWakeLockId = App.mWakeLock.acquireWakeLock( this, PowerManager.FULL_WAKE_LOCK );
        
        // get views ID
        mwStatusText = (TextView)findViewById( R.id.status );
        mwButton = (Button)findViewById( R.id.button );
        mwProgress = (ProgressBar)findViewById( R.id.progress );
        	
        // init ui
        mwProgress.setMax( Media.NUM_INTERNAL_FILES );
        
        setPhase( Phase.READY );
        
        // set buttons callbacks
        mwButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
            	switch( mPhase ) {
            	case READY:
            		setPhase( Phase.DOWNLOADING );
            		break;
            		
            	case DOWNLOADING:
            		// The task is cancelled and the phase goes to DONE at once, so a later result
            		// report is ignored and the cancelled message stays.
            		mTask.cancel( true );
                    mwStatusText.setText( R.string.download_cancelled );
            		setPhase( Phase.DONE );
            		break;
            		
            	case DONE:
            		finish();
            		break;
            	}
            }
        });
    }
    
    
    @Override
    protected void onResume() {
    	if( Log._DEBUG )
    		Log.d( getClass(), "onResume" );
    	
    	super.onResume();
    	
    	// Also runs right after onCreate; after a pause it clears the status text, but the
    	// progress bar keeps its last value.
    	setPhase( Phase.READY );
    }
    
    
    @Override
    protected void onPause() {
    	if( Log._DEBUG )
    		Log.d( getClass(), "onPause" );
    	
    	super.onPause();
    	
    	if( mTask != null )
    		mTask.cancel( true );
    }
    
    
    @Override
    protected void onDestroy() {
    	if( Log._DEBUG )
    		Log.d( getClass(), "onDestroy" );
    	
    	super.onDestroy();
    	
    	// release wake lock
    	App.mWakeLock.releaseWakeLock( mWakeLockId );
    }
    
    
    
    /**
     * Private methods
     */
    private void setPhase( Phase phase ) {
    	if( Log._DEBUG )
    		Log.d( getClass(), "setPhase " + phase.toString() );
    	
    	// Set before the switch so that reportProgress(0) below passes its DOWNLOADING check.
    	mPhase = phase;
    	
    	switch( mPhase ) {
    	case READY:
    		mwStatusText.setText( "" );
    		mwButton.setText( R.string.button_download );
    		break;
    		
    	case DOWNLOADING:
    		// A new task is made for each download, because a task instance is executed only once
    		// here.
    		mTask = new AppTask();
    		mTask.execute( new AppTask.Payload( AppTask.DOWNLOAD_SOUNDS, new Object[]{ this, null } ) );
    		// Shows "0 / N" at once, where N is the internal file count.
    		reportProgress( 0 );
    		mwButton.setText( R.string.button_stop_download );
    		break;
    		
    	case DONE:
    		mTask = null;
    		mwButton.setText( R.string.button_ok );
    		break;
    	}
    }
    
    
    
    /**
     * Public methods
     */
    public void reportProgress( int progress ) {
    	// Example: progress 3 sets the bar to 3 and the text to "3 / N"; calls outside DOWNLOADING
    	// change nothing.
    	if( mPhase == Phase.DOWNLOADING ) {
    		mwProgress.setProgress( progress );
    		mwStatusText.setText( progress + " / " + Media.NUM_INTERNAL_FILES );
    	}
    }
    
    
    public void reportResult( DownloadManager.Result result ) {
    	// Ignored after a cancel, because the phase is then already DONE.
    	if( mPhase == Phase.DOWNLOADING ) {
	    	switch( result ) {
	    	case OK:
	    		mwStatusText.setText( R.string.download_done );
	    		break;
	    		
	    	case ERROR_NETWORK:
	    		mwStatusText.setText( R.string.download_error_network );
	    		break;
	    		
	    	case ERROR_SDCARD:
	    		mwStatusText.setText( R.string.download_error_sdcard );
	    		break;
	    	}
	    	
	    	// Every result, including one no case matches, ends in DONE with the button reading
	    	// OK.
	    	setPhase( Phase.DONE );
	    }
    }
}// Activity_Download
