/*
 * A button whose label shows a duration and which, once init has been called, opens a
 * Dialog_DurationPicker on each click, seeded with the current value and the min/max bounds. When
 * that dialog closes without being canceled, its value replaces mDuration, the label is redrawn
 * and the done listener is called with this button. Until init runs, no click listener is
 * installed and clicks do nothing.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class Button_Duration extends Button
{
	private Context mContext;
	private Dialog_DurationPicker mDialog;
	private int mDuration;
	private String mTitle;
	private int mMin;
	private int mMax;
	private String mBoundsExceeded;
	private View.OnClickListener mDoneListener;
	
	public Button_Duration(Context context)
	{
		super(context);
		mContext = context;
	}
	
	public Button_Duration(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}
	
	public Button_Duration(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public void init(String title, int min, int max, String boundsExceeded)
	{
		mMin = min;
		mMax = max;
		mTitle = title;
		mBoundsExceeded = boundsExceeded;
		setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				// A fresh dialog is built on every click, so it always starts from the current
				// mDuration rather than from a previous pick.
				mDialog = new Dialog_DurationPicker(mContext);
				mDialog.init(mTitle, mMin, mMax, mBoundsExceeded);
				mDialog.setDuration(mDuration);

				// To process result from dialog
				mDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					// A cancel keeps the old value; otherwise the dialog's duration is read back
					// and the done listener fires.
					public void onDismiss(DialogInterface dialog)
					{
						if (((Dialog_DurationPicker) dialog).wasCanceled()) return;
						mDuration = ((Dialog_DurationPicker) dialog).getDuration();
						displayDuration();
						onDone();
					}
				});
				
				// show dialog
				mDialog.show();
			}
		});
	}
	
	public void onDone()
	{
		// With no done listener set, onDone has no effect.
		if (mDoneListener != null)
		mDoneListener.onClick(this);
	}
	public void setOnDoneListener(View.OnClickListener onDone)
	{
		mDoneListener = onDone;
	}
	private void displayDuration()
	{
		Resources res = mContext.getResources();
		String min = res.getString(R.string.text_minutes);
		String hr = res.getString(R.string.text_hours);
		// The label is built by Util.timeToString from the stored value and the localized hour and
		// minute words, so setDuration and a completed pick both refresh the text.
		String t = Util.timeToString(getDuration(), hr, min);
		setText(t);
	}
	public void setDuration(int d)
	{
		mDuration = d;
		displayDuration();
	}
	
	public int getDuration()
	{
		return mDuration;
	}
}
