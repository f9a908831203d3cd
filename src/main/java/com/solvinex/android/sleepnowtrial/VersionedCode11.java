/*
 * Supplies the API 11 variants of the version-specific helpers on top of VersionedCode8: system UI
 * visibility, action bar display and vibrator detection. A single forwarding listener, mListener,
 * passes system UI visibility changes to whichever callback was registered last, so registering
 * again replaces the callback instead of adding a second one.
 */
package com.solvinex.android.sleepnowtrial;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Vibrator;
import android.view.View;

public class VersionedCode11 extends VersionedCode8 {

	private OnUiVisibilityChangeListener mCallback;
	
	private View.OnSystemUiVisibilityChangeListener mListener = new View.OnSystemUiVisibilityChangeListener(){
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
        	if (mCallback != null)
        		mCallback.onUiVisibilityChange(visibility);
        }
	};

	@Override
	@TargetApi(11)
	public void setUIVisibility(View v, int visibility) {
		if (v != null)
			v.setSystemUiVisibility (visibility);
	}

	@Override
	@TargetApi(11)
	public void setOnUiVisibilityChangeListener(View v, OnUiVisibilityChangeListener listener) {
		// The callback is stored even when v is null, so a view already wired to mListener keeps
		// reporting to it.
		mCallback = listener;
		if (v != null)
			v.setOnSystemUiVisibilityChangeListener(mListener);
	}
	
	
	@Override
	@TargetApi(11)
    public boolean showActionBar(Activity activity, boolean visible) {
		// Returns false only when the activity has no action bar; otherwise it shows or hides the
		// bar and returns true.
		boolean rc = true;
        ActionBar ab = activity.getActionBar();
        if (ab == null)
        	rc = false;
        else
        if (visible) {
            ab.show();
        } else {
            ab.hide();           
        }
        return rc;
	}
	@Override
	@TargetApi(11)
	public boolean hasVibrator (Vibrator vibrator) {
		return vibrator.hasVibrator();
	}
	
	
}
