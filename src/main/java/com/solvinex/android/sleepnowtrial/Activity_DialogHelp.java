/*
 * Shows a help screen whose buttons lead to web pages, email, log sending, an about box and an
 * online update check, and hosts the activity-managed dialogs those buttons open. start() builds
 * the screen and wires its listeners, and runs again on configuration changes. onCreateDialog
 * builds each dialog by id, and createDialog makes each one be removed on dismiss so it is rebuilt
 * the next time. The update check runs in two background steps: the server version goes into
 * mVersion, and if it is newer the release notes go into mVersionInfo, which the version-info
 * dialog then formats.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class Activity_DialogHelp extends Activity {

    /**
     * Ids passed to showDialog and matched in onCreateDialog; each must stay distinct.
     */
    private final int	DIALOG_VERSION_INFO	= 0;
    private final int	DIALOG_DEATH		= 1;
    private final int	DIALOG_UPDATE		= 3;
    private final int	DIALOG_ABOUT		= 4;

    // ++++++++++++++   F I E L D S   ++++++++++++++

    private int			mVersion;
    /**
     * Release notes read from the server: null after a failed read, an empty string when the read
     * gave nothing, and otherwise the text placed into the version-info dialog.
     */
    private String		mVersionInfo;


    // ++++++++++++++   M E T H O D S   ++++++++++++++

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Used by the death dialog's update button: one distribution opens a store search page,
        // the other downloads and installs in the background, and any other distribution does
        // nothing.
        final Runnable updateNow = new Runnable() {
            public void run() {
                switch( App.DISTRO ) {
                case GOOGLE:
                    startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://market.android.com/search?q=pub:examplepub" ) ) );
                    break;
                case PAYPAL:
                    Util.downloadAndInstallInBackground( Activity_DialogHelp.this );
                    break;
                }
            }
        };

        // Stays null, and is returned as null, for an id that matches none of the cases below.
        Dialog dialog = null;
        switch( id ) {
        case DIALOG_VERSION_INFO: {				
            final Resources res = getResources();
            // Formats msg_version_info with the installed version name and mVersionInfo, so it
            // must only be shown after getVersionInfoInBackground has filled that field; removal
            // on dismiss lets a later show pick up fresh notes.
            dialog = createDialog( new Dialog_Info( this, R.style.dialogInfo )
                    .setMsg( res.getString( R.string.title_version_history ), 
                            String.format( Locale.ENGLISH, res.getString( R.string.msg_version_info ), Util.getVersionName( this ), mVersionInfo ) )
                            .setButtons( R.string.button_update, R.string.button_not_now, new Runnable() {
                                public void run() {
                                    Util.downloadAndInstallInBackground( Activity_DialogHelp.this );
                                }
                            }, null )
                            , id );
            break; }
        case DIALOG_DEATH: {
            // For the two distributions that can update, the dialog gets update and not-now
            // buttons that run updateNow; for any other, the same message is shown with no buttons
            // set.
            dialog = App.DISTRO == App.Distribution.GOOGLE || App.DISTRO == App.Distribution.PAYPAL ?
                    createDialog( new Dialog_Info( this, R.style.dialogError )
                                  .setMsg( getString( R.string.info_title_death ), String.format( getString( R.string.info_msg_death ), Util.getUpdateInfo(this) ) )
                                  .setButtons( R.string.button_update, R.string.button_not_now, updateNow, null )
                                  , id )
                    : createDialog( new Dialog_Info( this, R.style.dialogError )
                                    .setMsg( getString( R.string.info_title_death ), String.format( getString( R.string.info_msg_death ), Util.getUpdateInfo(this) ) )
                                    , id );
            break; }
        case DIALOG_UPDATE: {				
            // Offers a direct download and install, with no version check first.
            dialog = createDialog(
                    new Dialog_Info( this, R.style.dialogImportant )
                    .setMsg( R.string.info_title_update, R.string.info_msg_update_only )
                    .setButtons( R.string.button_update, R.string.button_not_now, new Runnable() {
                        public void run() {
                            Util.downloadAndInstallInBackground( Activity_DialogHelp.this );
                        }
                    }, null )
                    , id );
            break; }
        case DIALOG_ABOUT: {				
            // Built as a plain Dialog with its own layout, so its title view is looked up and
            // restyled by hand below.
            final Dialog aboutDialog = new Dialog( this );
            aboutDialog.setTitle( R.string.app_name );
            aboutDialog.setContentView( R.layout.dialog_about );

            ((TextView)aboutDialog.findViewById( android.R.id.title )).setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
            ((TextView)aboutDialog.findViewById( android.R.id.title )).setTextColor( getResources().getColor( R.color.color4 ) );
            ((TextView)aboutDialog.findViewById( android.R.id.title )).setTextSize( 25.0f );

            // When the key server is in use, a second line is added: for a licensed copy that is
            // the licensed label, a space and the stored email, and otherwise the not-licensed
            // label.
            final StringBuilder version = new StringBuilder( Util.getVersion( this, false ) );
            if( App.USE_PAYPAL_KEY_SERVER ) {
                version.append('\n');
                if( App.mEncryption.isLicensed() ) {
                    version.append( getString( R.string.text_licensed ) );
                    version.append(' ');
                    version.append( Preferences.getEmail( this ) );
                } else {
                    version.append( getString( R.string.text_not_licensed ) );
                }
            }
            ((TextView)aboutDialog.findViewById( R.id.version )).setText( version );

            aboutDialog.findViewById( R.id.email ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
                Util.sendEmail( Activity_DialogHelp.this );
            }});

            dialog = createDialog( aboutDialog, id ); 
            break; }
        }
        return dialog;
    }

    /**
     * Attaches a dismiss listener that calls removeDialog(id) and drops the activity's cached
     * copy. Without it, showDialog would reuse the first dialog built and keep stale text such as
     * old version notes.
     */
    private Dialog createDialog( final Dialog dlg, final int id ) {
        dlg.setOnDismissListener( new DialogInterface.OnDismissListener() {
            public void onDismiss( DialogInterface dialog ) {
                removeDialog( id );
            }
        } );
        return dlg;
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        if( Log._DEBUG ) Log.d( getClass(), "onCreate" );
        super.onCreate(savedInstanceState);

        start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if( Log._DEBUG ) Log.d( getClass(), "onConfigurationChanged" );
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout and all listeners, because the views are inflated again; this runs
        // only when the platform delivers the change here instead of recreating the activity.
        start();
    }

    private void start() {
        setContentView(R.layout.dialog_help);
        setTitle(R.string.dialog_help);

        // prepare title bar
        ((TextView)findViewById( android.R.id.title )).setTextColor( getResources().getColor( R.color.h1 ) );
        ((TextView)findViewById( android.R.id.title )).setTextSize( 25.0f );
        ((TextView)findViewById( android.R.id.title )).setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

        // A launch intent with the boolean extra death set to true opens the death dialog over the
        // help screen; a missing bundle or extra shows nothing.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final boolean death = extras.getBoolean( "death", false );
            if( death ) showDialog( DIALOG_DEATH );
        }

        // Without the update server the whole update group is hidden. Otherwise a tap checks the
        // server version first, and a long press skips the check and downloads at once.
        if( !App.USE_PAYPAL_UPDATE_SERVER ) {
            findViewById( R.id.group_update ).setVisibility( View.GONE );
        } else {
            findViewById( R.id.update ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
                checkVersionInBackground();
            }});
            findViewById( R.id.update ).setOnLongClickListener( new View.OnLongClickListener() {
                public boolean onLongClick( View v ) {
                    Util.downloadAndInstallInBackground( Activity_DialogHelp.this );
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        findViewById( R.id.sendLog ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            startActivity( new Intent( Activity_DialogHelp.this, Activity_SendLog.class ) );
        }});

        findViewById( R.id.log ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            showDialog( DIALOG_UPDATE );
        }});

        // Each optional group is hidden by its App flag, but its button listener is still attached
        // below; a gone view gets no taps, so the listener only matters while the group is shown.
        if( !App.SHOW_PAYPAL_ADS ) {
            findViewById( R.id.group_paypal ).setVisibility( View.GONE );
        }

        findViewById( R.id.paypal ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.paypal ) ) ) );
        }});

        if( !App.SHOW_GOOGLE_ADS ) {
            findViewById( R.id.group_androidmarket ).setVisibility( View.GONE );
        } 

        findViewById( R.id.androidmarket ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://market.android.com/search?q=pub:examplepub" ) ) );
        }});

        findViewById( R.id.amazon ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.amazon.com/gp/mas/dl/android?s=examplepub" ) ) );
        }});

        if( !App.SHOW_FORUM ) {
            findViewById( R.id.group_forum ).setVisibility( View.GONE );
        } 
        findViewById( R.id.forum ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://m.examplepub.example/phpBB3/index.php" ) ) );
        }});

        findViewById( R.id.email ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            Util.sendEmail( Activity_DialogHelp.this );
        }});

        findViewById( R.id.about ).setOnClickListener( new View.OnClickListener() { public void onClick(View v) {
            showDialog( DIALOG_ABOUT );
        }});
    }

    /**
     * Resets mVersion to 0, shows a toast and stops when offline, and otherwise fetches the server
     * version code on a worker thread behind a progress dialog. In the done callback, a server
     * version of 42 against an installed 40 moves on to the release notes; 40 against 40, or
     * against 42, shows the already-current toast.
     */
    private void checkVersionInBackground() {
        if( App.USE_PAYPAL_UPDATE_SERVER ) {
            mVersion  = 0;
            if( !DownloadManager.isOnline( this ) ) {
                ToastManager.displayToastLong( this, R.string.error_update_network, true );
            } else {
                new ThreadHandler( 
                        new Runnable() {                // task
                            public void run() {
                                mVersion = Util.checkOnlineVersion( Activity_DialogHelp.this );
                            }
                        } ).setOnDone( new Runnable() {
                            public void run() {
                                if( mVersion != 0 ) { // no notification popup for this
                                    final int version = Util.getVersionCode( Activity_DialogHelp.this );
                                    if( Log._INFO ) Log.i( Activity_DialogHelp.class, "VersionCheck " + mVersion + " " + version );
                                    if( mVersion > version ) {
                                        getVersionInfoInBackground();
                                    } else {
                                        ToastManager.displayToastLong( Activity_DialogHelp.this, R.string.msg_version_current, true );
                                    }
                                }
                            } } ) 
                            .showProgressDialog( this, getString( R.string.text_checking_update ), true )
                            .start();
            }
        }
    }


    /**
     * Clears mVersionInfo and then reads the notes on a worker thread. An IOException returns
     * early and leaves null, so the done callback shows the failure toast; any other outcome
     * leaves a non-null string (a null read becomes empty), and the done callback opens the
     * version-info dialog.
     */
    private void getVersionInfoInBackground() {
        if( App.USE_PAYPAL_UPDATE_SERVER ) {
            mVersionInfo = null;
            new ThreadHandler( 
                    new Runnable() {                // task
                        public void run() {
                            try { 
                                mVersionInfo = App.mDlMgr.readTextFromServer( new URL( "http://examplepub.example/status/verInfo_sn.txt" ) );
                            } catch( MalformedURLException e ) { 
                            } catch( IOException e ) {
                                return;                 // unreachable server: the done callback shows the failure
                            }
                            if( mVersionInfo == null ) {
                                mVersionInfo = "";
                            }
                        }
                    } ).setOnDone( new Runnable() {
                        public void run() {
                            if( mVersionInfo == null ) {
                                ToastManager.displayToastLong( Activity_DialogHelp.this, R.string.msg_update_failed, true );
                            } else {
                                showDialog( DIALOG_VERSION_INFO );
                            }
                        } } ) 
                        .showProgressDialog( this, getString( R.string.text_checking_update ), true )
                        .start();
        }
    }
}
