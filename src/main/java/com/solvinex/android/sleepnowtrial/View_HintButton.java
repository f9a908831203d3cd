/*
 * An image button that shows a hint toast when tapped and then forwards the click to a listener
 * supplied by the caller. init must run first: it decides from preferences and the hint's state
 * whether the icon shows, and otherwise applies the passive visibility mode. setEnabled and
 * hintObserved switch only between VISIBLE and that passive mode.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class View_HintButton extends ImageButton {
	View.OnClickListener mOnClickCallback;
	Context mContext;
	ToastManager.Hint mHint;
	int mPassiveMode;
	boolean mShowIcon;
	int mHintMsg;
	
	public View_HintButton(Context context) {
		super(context);
		mContext = context;
	}
	public View_HintButton(Context context, AttributeSet ats) {
		super(context, ats);
		mContext = context;
	}
	public View_HintButton(Context context, AttributeSet ats, int defaultStyle) {
		super(context, ats, defaultStyle);
		mContext = context;
	}
	
	public void init(ToastManager.Hint hint, int passiveMode, View.OnClickListener onClickCallback) {
		mHint = hint;
		mPassiveMode = passiveMode;
		mOnClickCallback = onClickCallback;

		// The icon shows unless this is the settings hint with the hide-settings-icon preference
		// on; even then it still shows while the hint is needed.
		mShowIcon = !(mHint == ToastManager.Hint.H_SETTINGS && Preferences.getPrefHideSettingsIcon(mContext)) ||
				ToastManager.isHintNeeded(mContext, mHint);
		if (mShowIcon) {
			setVisibility(VISIBLE);
			super.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					ToastManager.displayHint(mContext, mHint);
					if (mOnClickCallback != null)
						mOnClickCallback.onClick(v);
				}
			});
		}
		else {
			setVisibility(passiveMode);
		}
	}
	
	public void hintObserved () {
		if (ToastManager.hintObserved(mContext, mHint))
			mShowIcon = !(mHint == ToastManager.Hint.H_SETTINGS && Preferences.getPrefHideSettingsIcon(mContext));
		if (!mShowIcon)
			setVisibility(mPassiveMode);
	}
	
	@Override
	public void setEnabled (boolean enabled) {
		if (enabled && mShowIcon)
			setVisibility(VISIBLE);
		else
			setVisibility(mPassiveMode);
	}
}
