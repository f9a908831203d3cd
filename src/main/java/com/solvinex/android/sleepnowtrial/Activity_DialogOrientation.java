/*
 * Lets the user pick a screen orientation from radio buttons, saves the choice and passes it to
 * the display, and maps stored preference codes to platform orientation constants. Codes 0 to 4
 * tie each radio id in onCreate to its case in checkChoice and in getOrientation, so all three
 * must change together.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

public class Activity_DialogOrientation extends Activity {

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.dialog_orientation);

		initChoice( R.id.val_0, 0 );
		initChoice( R.id.val_1, 1 );
		initChoice( R.id.val_2, 2 );
		initChoice( R.id.val_1ud, 3 );
		initChoice( R.id.val_2ud, 4 );
		
		// The reverse orientations exist only from SDK 9 onward, so their choices are hidden on
		// older systems.
		if( Util.getSDKVersion() < 9 ) {
			findViewById( R.id.val_1ud ).setVisibility( View.GONE );
			findViewById( R.id.val_2ud ).setVisibility( View.GONE );
		}

		checkChoice( Preferences.getPrefOrientation( this ) );
	}

	private void initChoice( final int id, final int value ) {
		findViewById( id ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
			onSelected( value );
		}});
	}


	/**
	 * Saves the choice and applies it through the display, then the window closes 500 ms later
	 * through a handler on this thread.
	 */
	private void onSelected( final int orientation ) {
		Preferences.setPrefOrientation( this, orientation );
		App.mDisplay.onOrientationChanged( orientation );
		// close after a short delay
	  final Handler h = new Handler();
		final Runnable task = new Runnable() {
			public void run() {
				Activity_DialogOrientation.this.finish();
			}
		};
		h.postDelayed( task, 500 );
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back turns settings mode off on the display before finishing, and the key is consumed;
		// other keys get the default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			App.mDisplay.setSettingsMode( false, true );
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	
	private void checkChoice( final int orientation ) {
		switch( orientation ) {
		case 0: ((RadioButton)findViewById( R.id.val_0 )).setChecked( true ); break;
		case 1: ((RadioButton)findViewById( R.id.val_1 )).setChecked( true ); break;
		case 2: ((RadioButton)findViewById( R.id.val_2 )).setChecked( true ); break;
		case 3: ((RadioButton)findViewById( R.id.val_1ud )).setChecked( true ); break;
		case 4: ((RadioButton)findViewById( R.id.val_2ud )).setChecked( true ); break;
		}
	}


	/**
	 * Maps a stored code to a platform constant: 1 gives portrait and 4 reverse landscape, while 0
	 * or any unknown code leaves the orientation unspecified.
	 */
	public static int getOrientation( final int preference ) {
		int ret = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		switch( preference ) {
		case 1: ret = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
		case 2: ret = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
		case 3: ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
		case 4: ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
		}
		return ret;
	}
}
