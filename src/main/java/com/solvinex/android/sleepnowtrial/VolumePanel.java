package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class VolumePanel {
	private static final int TIME_VISIBLE = 1500;
	View mPanel;
	ProgressBar mwProgressBar;
	Handler mHandler;
	TextView mwText;
	boolean mShowText;
	
	private final Runnable mHidePanel = new Runnable()
	{
		public void run()
		{
			hide();
		}
	};


	
	/**
	 * With a null activity or a missing panel, the fields stay null, and hide() and setVolume()
	 * then do nothing.
	 */
	VolumePanel(Activity activity, Handler handler, boolean showText) {
		
		// activity can be null
		if (activity == null)
			return;
		
		mHandler = handler;
		mShowText = showText;
		
		mPanel = activity.findViewById(R.id.volumePanel);
		if (mPanel == null) {
			// if we couldn't find the layout, get out
			return;
		}
		mwProgressBar =
				(ProgressBar) activity.findViewById(R.id.volumeProgress);
		mwText = 
				(TextView) activity.findViewById(R.id.volumeText);
		if (showText)
			mwText.setVisibility(View.VISIBLE);
		
	}
	
	
	public void hide() {
		// the layout may be missing, so this can be null
		if (mPanel != null) {
			mHandler.removeCallbacks(mHidePanel);
			mPanel.setVisibility(View.INVISIBLE);
		}
	}

	public void setVolume(int vol) {
		// Each call restarts the timer, so the panel hides 1500 ms after the last change.
		if (mPanel == null)
			return;
		mHandler.removeCallbacks(mHidePanel);
		mHandler.postDelayed(mHidePanel, TIME_VISIBLE);
		mwProgressBar.setProgress(vol);
		if (mShowText) 
			mwText.setText(vol + "%");
		mPanel.setVisibility(View.VISIBLE);
	}
	
}
