/*
 * A dialog preference that, when the user confirms, runs an action chosen by its preference key:
 * it resets hints and info dialogs, starts the download activity with a force flag, or opens
 * volume calibration. For the "about" key it also fills the dialog view with the app version and
 * makes the email entry send mail. The Context passed to the constructor is kept for starting
 * activities and for those calls.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class Preferences_ActionDialog extends DialogPreference {
    
    Context mContext;
    
    public Preferences_ActionDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }
    public Preferences_ActionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A negative or cancelled close does nothing beyond the superclass handling.
        if (positiveResult) {
        	String key= getKey();
        	if (key != null) {
        		// Only "hints", "force_download" and "volume_calib" trigger an action.
        		if ("hints".equals(key))
        		{
        			setSummary(R.string.pref_hints_active_summary);
        			ToastManager.hintReset(mContext);
        			Dialog_Info.infoReset(mContext);
        		}
        		else if ("force_download".equals(key))
        		{
        			// Set before the activity starts, so the flag is already in place when
        			// Activity_Download runs.
        			App.mForceDownload= true;
					mContext.startActivity(new Intent().setClass(mContext, Activity_Download.class));
        		}
        		else if ("volume_calib".equals(key))
        		{
					mContext.startActivity(new Intent().setClass(mContext, Activity_VolumeCalibration.class));
        		}
        	}
        }
    }


    @Override
    protected View onCreateDialogView() {
        View v;
    	// Both branches build the same default view; only for "about" must it contain R.id.version
    	// and R.id.email, since findViewById returning null would throw here.
    	if ("about".equals(getKey()))
    	{
    		v= super.onCreateDialogView();
    		((TextView)v.findViewById(R.id.version)).setText(Util.getVersion(mContext, false));
    		v.findViewById(R.id.email).setOnClickListener(new View.OnClickListener()
                                								{ public void onClick(View v) { Util.sendEmail(mContext); } });
    	}
    	else
    		v= super.onCreateDialogView();
        return v;
    }
}
