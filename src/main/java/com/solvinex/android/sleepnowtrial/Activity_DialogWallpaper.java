/*
 * Edits the background of the display that App.mDisplay currently selects: wallpaper, internal,
 * solid or a custom image from the media store, plus an intensity level. Every background choice
 * is written to Preferences as soon as it is clicked, keyed by that display's ID, and
 * updateDisplay then shows or hides the intensity controls. A custom image is stored as its file
 * path, read from the picker result's DATA column. OK saves the intensity, notifies the display
 * and finishes. Back finishes through setSettingsMode without saving the intensity, though the
 * background choice has already been stored.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.SeekBar;

public class Activity_DialogWallpaper extends Activity {
	
	
	
	/**
	 * Constants
	 */
	private final int DIALOG_NO_IMG_PICKER = 0;
	private final int DIALOG_IMG_NOT_FOUND = 1;
	
	
	
	/**
	 * Views
	 */
	private SeekBar mwIntensity;
	private View mwTextIntensity;
	
	
	
	/**
	 * Event methods
	 */
	@Override
    protected Dialog onCreateDialog( int id ) {
    	// An id that matches no case makes this return null.
    	Dialog dlg = null;
    	
    	switch( id ) {
	    	case DIALOG_NO_IMG_PICKER:
	    		dlg = new Dialog_Info( this, R.style.dialogError )
					.setMsg( 
						R.string.info_title_no_img_picker, 
						R.string.info_msg_no_img_picker );
	    		// Both dialogs get the dismiss listener, so each one is built fresh the next time
	    		// it is shown.
	    		dlg = createDialog( dlg, id );
	    		break;
	    		
	    	case DIALOG_IMG_NOT_FOUND:
	    		dlg = new AlertDialog.Builder( this )
				    .setTitle( R.string.error_title )
				    .setMessage( R.string.msg_image_not_found )
				    .setCancelable( true )
				    .setPositiveButton( R.string.button_ok, null )
				    .create();
	    		dlg = createDialog( dlg, id );
	    		break;
    	}
    	
    	return dlg;
    }
    
    
    // remove the dialog once it is dismissed so it is created anew next time
    private Dialog createDialog( Dialog dlg, final int id ) {
    	dlg.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {		
				removeDialog( id );
			}        	
        });
    	
    	return dlg;
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView( R.layout.dialog_wallpaper );
		
		// intensity bar
		mwTextIntensity = findViewById( R.id.text_intensity );
		mwIntensity = (SeekBar)findViewById( R.id.intensity );
		// The bar starts at the intensity stored for the current display.
		mwIntensity.setProgress( Preferences.getPrefBgIntensity( this, App.mDisplay.getDisplayID() ) );
		        
        // hide wallpaper option below API 5
        if( Util.getSDKVersion() < 5 )
        	findViewById( R.id.transparent ).setVisibility( View.GONE );
        
        // set background button
        findViewById( R.id.transparent ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The choice is saved before OK is pressed, so it stays even if the user leaves
				// with Back.
				Preferences.setPrefBg( Activity_DialogWallpaper.this, App.mDisplay.getDisplayID(), Background.WALLPAPER );
	            updateDisplay( Background.WALLPAPER );
				}
			});
        
        findViewById( R.id.internal ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Preferences.setPrefBg( Activity_DialogWallpaper.this, App.mDisplay.getDisplayID(), Background.INTERNAL );
	            updateDisplay( Background.INTERNAL );
				}
			});
                
        findViewById( R.id.solid ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Preferences.setPrefBg( Activity_DialogWallpaper.this, App.mDisplay.getDisplayID(), Background.SOLID );
	            updateDisplay( Background.SOLID );
				}
			});
        
        // call system pick intent to get image URI
        findViewById( R.id.custom ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Request code 999 is what onActivityResult checks to recognise this pick.
					startActivityForResult(
						new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI ), 999 );
				}
				catch( Exception e ) {
					// Any exception while starting the picker, such as no app handling
					// ACTION_PICK, stores internal instead of leaving a custom choice with no
					// image.
					showDialog( DIALOG_NO_IMG_PICKER );
					
					Preferences.setPrefBg( Activity_DialogWallpaper.this, App.mDisplay.getDisplayID(), Background.INTERNAL );
		            updateDisplay( Background.INTERNAL );
				}
			}
		});
                
        // set OK button 
        findViewById( R.id.btn_ok ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Intensity is saved only here, never by the background buttons.
				Preferences.setPrefBgIntensity( Activity_DialogWallpaper.this, App.mDisplay.getDisplayID(), mwIntensity.getProgress() );
	            App.mDisplay.onBackgroundChanged( 0 );
	            finish();
				}
			});
       
        // check default background option
        String bg = Preferences.getPrefBg( this, App.mDisplay.getDisplayID() );
        
        // Any stored value other than the three constants is taken as a custom image path and
        // checks the custom button.
        if( Background.SOLID.equals( bg ) )
        	((RadioButton)findViewById( R.id.solid )).setChecked( true );
        else if( Background.WALLPAPER.equals( bg ) )
        	((RadioButton)findViewById( R.id.transparent )).setChecked( true );
        else if( Background.INTERNAL.equals( bg ) )
        	((RadioButton)findViewById( R.id.internal )).setChecked( true );
        else
        	((RadioButton)findViewById( R.id.custom )).setChecked( true );
        
        // Syncs the intensity controls with the stored background before the first click.
        updateDisplay( bg );
	}
	
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back is consumed here; every other key goes to the default handling.
		boolean result = true;
		
		if( keyCode == KeyEvent.KEYCODE_BACK ) {			
	    	App.mDisplay.setSettingsMode( false, true );
	    	finish();
		}
		else
			result = super.onKeyDown( keyCode, event );
		
		return result;
	}
	
	
	@Override
	protected final void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		
		// data is null when the picker returns without an intent, and the stored background is
		// then left as it was.
		if( requestCode == 999 && data != null ) {
			Uri uri = data.getData();
			
			if( uri != null && resultCode == RESULT_OK ) {
				// retrieve the path to the image
				Cursor c = getContentResolver().query(
					uri, 
					new String[]{ MediaStore.Images.Media.DATA },
					null, null, null );
				
				// moveToFirst is false when the query finds no row, so the cursor is closed on
				// both paths before the error dialog or the save.
				if( c == null || !c.moveToFirst() ) {
					if( c != null ) c.close();
					showDialog( DIALOG_IMG_NOT_FOUND );
				}
				else {
					// Column 0 is the DATA path, and it takes the place of any background constant
					// stored before.
					Preferences.setPrefBg( this, App.mDisplay.getDisplayID(), c.getString( 0 ) );
					c.close();
					
					updateDisplay( "" );	
				}
			}
		}
	}
	
	
	
	/**
	 * Private methods
	 */
	private void updateDisplay( String bg ) {
		// Only SOLID hides the intensity bar and its label, since a plain colour has nothing to
		// dim.
		if( Background.SOLID.equals( bg ) ) {
			mwIntensity.setVisibility( View.GONE );
			mwTextIntensity.setVisibility( View.GONE );
		}
		else {
			mwIntensity.setVisibility( View.VISIBLE );
			mwTextIntensity.setVisibility( View.VISIBLE );
		}
	}
}// Activity_DialogWallpaper
