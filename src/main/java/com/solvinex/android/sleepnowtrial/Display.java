package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Manages the current display. Defines behaviour on double tap, manages settings (tool buttons), manages background, brightness, filters.
 */

public class Display {
	public static enum DisplayID {MAIN, RELAX, SLEEP, WAKE};
	
	/** Toolbar Buttons which can be enabled or disabled. */
	public static enum ToolButton { FONT, COLOR, ORIENTATION, BACKGROUND, BRIGHTNESS; public View mwBtn = null;}

	/** The Handler to manage delays. */
	private Handler mHandler;								
	
	/** Activity holding the screen. */
	private Activity mActivity;									
	
	/** The ID of the displays currently shown. */
	private DisplayID mDisplayID;
	
	/** View Background. */
	private ImageView mwBg;									// View Background
	/** View Background filter. */
	private View mwFilterBg;									// View Background filter	
	
	/** View Foreground filter. */
	private View mwFilterFg;									// View Foreground filter
	
	/** Filter to make the window transparent or opaque, according to Setting mode. */
	private View mwTint;									// Filter to make the window transparent or opaque, according to Setting mode

	/** View holding Tools. */
	private View mwLayerSettings;							// View Tools
	/** Settings button view. */
	private View_HintButton mwBtnSettings;					// Button Settings
	
	/** Background .*/
	private Background mBg;									// Background
	
	
	/** Setting mode. */
	private boolean mSettingMode;  
	/**
	 * Milliseconds the Settings stay up without interaction before the mode is left.
	 */
	private final int DIM_DURATION = 3000;					// Duration of Setting mode until it dims
	/**
	 * Milliseconds for the fade in and out. The hide delay of 550 ms must stay longer than this.
	 */
	private final int ANIM_DURATION = 400;					// Duration of Fade in/out animation
	/** Fade-in animation */
	private Animation mAnimOn;								// Fade In animation 
	/** Fade-out animation */
	private Animation mAnimOff;
	/** Fade-in without animation */
	private Animation mAnimOnInstant;						// Alpha animation. Instant
	/** Fade-out without animation */
	private Animation mAnimOffInstant;						// Alpha animation. Instant
	
	
	/** Gestures manager. */
	private Gestures mGestures;								// Gestures manager

	/** Callbacks to Gestures events. */
	private Gestures.OnGestureEvent mGestureEventCallback;
	
	/** Observers self-defined changeable events. */
	public interface OnSettingChangedListener { void onSettingChanged (int value); }
	/** Font changed callback. */
	private OnSettingChangedListener mOnFontChangedListener;
	/** Orientation changed callback. */
	private OnSettingChangedListener mOnOrientationChangedListener;
	/** Color changed callback. */
	private OnSettingChangedListener mOnColorChangedListener;
	/** Background changed callback. */
	private OnSettingChangedListener mOnBackgroundChangedListener;
	
	
	
	
	
	/** Hides the settings view. */
	private final Runnable mHideSettings = new Runnable(){ public void run() {   
										        mwLayerSettings.clearAnimation();
										        mwLayerSettings.setVisibility(View.GONE);
	}};
	
	/** Leaves Setting mode.*/
	private final Runnable mUnDim = new Runnable(){ public void run() {   
												setSettingsMode (false, true);   	
	}};
		
		
	
    // ================================================================================
    // =                                     INIT                                     =
    // ================================================================================

	/** Initializes and adds callback to gesture events.
	 * @param activity The activity holding this screen.
	 * @param gestureEventCallback the callback to use all gesture events. Can be <code>null</code>.
	 * @param motionSensor the callback to use to all touches and releases events.
	 */
	public void init (Activity activity, Gestures.OnGestureEvent gestureEventCallback, Gestures.OnTouchEvent motionSensor) {
		if (Log._INFO) Log.i (getClass(), "init");
        
        mActivity = activity;
        mGestureEventCallback = gestureEventCallback;
        
        mHandler = new Handler();
        mSettingMode = false;
        
        // Get views
        mwBg = (ImageView) activity.findViewById(R.id.bg);
        mwFilterBg = activity.findViewById(R.id.filter_bg);
        mwFilterFg = activity.findViewById(R.id.filter_fg);
        mwLayerSettings = activity.findViewById(R.id.lay_settings);
        mwBtnSettings = (View_HintButton) activity.findViewById(R.id.btn_settings);
        mwTint = activity.findViewById(R.id.window_tint);   // Used to tint the window transparent or opaque according to setting mode
        
        // Background manager
        mBg = new Background();

        // Settings Button. Pressing the button puts the window in Settings mode
        mwBtnSettings.init(ToastManager.Hint.H_SETTINGS, View.INVISIBLE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setSettingsMode(true, true);  // Puts the window in Setting mode
            }
        });
        
        
        // Animations to show / hide settings
        mAnimOn = new AlphaAnimation(0f, 1f);
        mAnimOn.setDuration(ANIM_DURATION);	
        // Fill before and after keep the view at the animation's end alpha after it stops. Without
        // them the view would snap back to full opacity.
        mAnimOn.setFillBefore(true);
        mAnimOn.setFillAfter(true);
        mAnimOnInstant = new AlphaAnimation(0f, 1f);
        mAnimOnInstant.setDuration(0);
        mAnimOnInstant.setFillBefore(true);
        mAnimOnInstant.setFillAfter(true);
        
        
        mAnimOff = new AlphaAnimation(1f, 0f);
        mAnimOff.setDuration(ANIM_DURATION);
        mAnimOff.setFillBefore(true);
        mAnimOff.setFillAfter(true);
        mAnimOffInstant = new AlphaAnimation(1f, 0f);
        mAnimOffInstant.setDuration(0);
        mAnimOffInstant.setFillBefore(true);
        mAnimOffInstant.setFillAfter(true);

        // Gestures init
        mGestures = new Gestures(activity, mwBg); // Make Gestures report on touch events for background view
        mGestures.setOnGestureEventListener(mOnGestureEventListener);
        mGestures.setOnTouchEventListener(motionSensor);
        mGestures.setOnDoubleTapListener(mOnDoubleTapListener);
        
        // Listeners are cleared on every init. Setters must be called after init, or their
        // callbacks are lost.
        mOnFontChangedListener = null;
        mOnOrientationChangedListener = null;
        mOnColorChangedListener = null;
        mOnBackgroundChangedListener = null;
        
        // The button views are stored on the enum constants, so they are shared by every Display.
        // The most recent init decides which views they refer to. setEnabled needs init to have
        // run first.
        ToolButton.COLOR.mwBtn = mActivity.findViewById(R.id.btn_color);
        ToolButton.FONT.mwBtn = mActivity.findViewById(R.id.btn_font);
        ToolButton.ORIENTATION.mwBtn = mActivity.findViewById(R.id.btn_orientation);
        ToolButton.BACKGROUND.mwBtn = mActivity.findViewById(R.id.btn_background);
        ToolButton.BRIGHTNESS.mwBtn = mActivity.findViewById(R.id.btn_brightness);    
	}
	

	
	
    // ================================================================================
    // =                                 SET SETTINGS                                 =
    // ================================================================================

	/** Shows or hides a Toolbar button.
	 * @param button the ToolButton whose state is to be set.
	 * @param enabled <code>true</code> if it is to be shown, <code>false</code> etc.
	 */
	public void setEnabled (ToolButton button, boolean enabled) {
		// Uses GONE rather than INVISIBLE, so a hidden button also frees its layout space.
		button.mwBtn.setVisibility( enabled ? View.VISIBLE : View.GONE);
	}
	
	public void setOnFontChangedListener (OnSettingChangedListener callback) {
		mOnFontChangedListener = callback;
	}
	public void setOnOrientationChangedListener (OnSettingChangedListener callback) {
		mOnOrientationChangedListener = callback;
	}
	public void setOnColorChangedListener (OnSettingChangedListener callback) {
		mOnColorChangedListener = callback;
	}
	public void setOnBackgroundChangedListener (OnSettingChangedListener callback) {
		mOnBackgroundChangedListener = callback;
	}
	
	/** Called when the font changes from the font dialog window. 
	 * @param font the font ID.*/
	public void onFontChanged (int font) {
		// Acts on App.mDisplay, not necessarily on this instance.
		App.mDisplay.setSettingsMode(false, true);
		if (mOnFontChangedListener != null) mOnFontChangedListener.onSettingChanged(font);
	}
	
	/** Called when the orientation changes from the orientation dialog window. 
	 * @param orientation the orientation ID.*/
	public void onOrientationChanged (int orientation) {
		App.mDisplay.setSettingsMode(false, true);  
		if (mOnOrientationChangedListener != null) mOnOrientationChangedListener.onSettingChanged(orientation);
	}
	
	/** Called when the color changes from the color dialog window. 
	 * @param color the color ID.*/
	public void onColorChanged (int color) {
		App.mDisplay.setSettingsMode(false, true);
		if (mOnColorChangedListener != null) mOnColorChangedListener.onSettingChanged(color);
	}
	
	/** Called when the background changes from the background dialog window. 
	 * @param background the background ID.*/
	public void onBackgroundChanged (int background) {
		App.mDisplay.setSettingsMode(false, true);
		// The background is reloaded before the listener runs, so the callback sees the new image
		// already applied.
		updateBackground();
		if (mOnBackgroundChangedListener != null) mOnBackgroundChangedListener.onSettingChanged(background);
	}
	
	/** Enables or disables all Toolbar buttons.
	 * @param enable <code>true</code> if it is to be enabled, <code>false</code> etc.*/
	private void enableToolButtons(boolean enable) {
		if (enable) {
			for (ToolButton t : ToolButton.values()) { enableButton (t);  } 
		} else {
			for (ToolButton t : ToolButton.values()) {  disableButton (t.mwBtn); } 
		}
	}
	
	/** Enables a toolbar button.
	 * @param button the toolbar button to enable.
	 */
	private void enableButton (final ToolButton button) {
		if (button.mwBtn != null) {
			button.mwBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (button) {
					// Opening a dialog cancels the auto-exit, so Settings stay up while the dialog
					// is open. The onXxxChanged handlers leave the mode afterwards. BRIGHTNESS
					// only shows a hint, so the timer keeps running.
					case FONT: unscheduleUndim(); mActivity.startActivity(new Intent(mActivity, Activity_DialogFontPicker.class)); break;
					case COLOR: unscheduleUndim(); mActivity.startActivity(new Intent(mActivity, Activity_DialogColorPicker.class)); break;
					case ORIENTATION: unscheduleUndim(); mActivity.startActivity(new Intent(mActivity, Activity_DialogOrientation.class)); break;
					case BACKGROUND: unscheduleUndim(); mActivity.startActivity(new Intent(mActivity, Activity_DialogWallpaper.class)); break;
					case BRIGHTNESS: ToastManager.displayToastLong(mActivity, R.string.hint_brightness, true); break;
					default:
					}
				}
			});
		}
	}
	
	/** Disables a toolbar button.
	 * @param button the toolbar button to disable.
	 */
	private void disableButton (View button) {
		if (button != null) button.setOnClickListener(null);
	}
	
    // ================================================================================
    // =                                  DISPLAY MGR                                 =
    // ================================================================================
	
	/** Prepares the Window for use.
	 * @param displayId the ID of this screen.
	 */
	public void startDisplay (DisplayID displayId) {
		// Must be set first. updateBackground and the brightness restore in setSettingsMode(false,
		// ...) both read mDisplayID.
		mDisplayID = displayId;
        updateBackground();  
		// Runs without animation, so the screen starts with Settings already hidden and the stored
		// brightness applied.
		setSettingsMode(false, false); // Start with Settings hidden
	}
	
	/** @return The DisplayID of this screen. */
	public DisplayID getDisplayID() { return mDisplayID; }
	public ImageView getWBg() { return mwBg; }
	public Background getBg() { return mBg; }
	
	/** Shows or hides the Settings layer. Sets Display in Settings mode.
	 *  When in Setting mode, pressing back only hides Settings but does not return to previous screen.
	 *  When in Setting mode, pressing the Settings button does not have effect.
	 * @param mode If true, the layer is shown; if false, the layer is hidden.
	 * @param animate If true, the in/out animations are played.
	 */
   	public void setSettingsMode (boolean mode, boolean animate) {
   		if (Log._INFO) Log.i(getClass(), "mode " + Util.toString(mode));
   		if (mode) {
   			// - Settings ON -
   			mHandler.removeCallbacks(mHideSettings);
   			mSettingMode = true;

	        if (mwTint != null) {  
		        Animation anim = animate ? mAnimOn : mAnimOnInstant;
		        // Setting mode uses a fixed mid level of 10 instead of the stored preference. The
		        // stored value is restored when the mode is left.
		        setBrightness(10);
		        mwTint.startAnimation(mAnimOn);
		        // The Settings button is disabled while the mode is on, so pressing it again has
		        // no effect.
		        mwBtnSettings.setEnabled(false);
		        mwLayerSettings.startAnimation(anim);
	        	mwLayerSettings.setVisibility(View.VISIBLE);
			    // Buttons get click listeners only while the layer is shown. Leaving the mode sets
			    // them back to null, so hidden buttons do nothing.
			    enableToolButtons (true);
		        
			    scheduleUndim();
			    
	        }
   		} else {
   			// - Settings OFF -
	        Animation anim = animate ? mAnimOff : mAnimOffInstant;
	        
	        unscheduleUndim();
	        mSettingMode = false;
	        setBrightness(Preferences.getPrefBrightness(mActivity, mDisplayID));
	        // Re-enables the Settings button that was disabled when the mode was entered.
	        mwBtnSettings.setEnabled(true);
	        
	        mwLayerSettings.startAnimation(anim);
	        // The 550 ms delay is longer than ANIM_DURATION (400 ms), so the fade-out finishes
	        // before the layer is removed from layout.
	        mHandler.postDelayed(mHideSettings, 550); 
	        enableToolButtons(false);
	        mwTint.startAnimation(anim);
   		}
    }
   	
   	/** Manages auto-hide of Settings. */
   	private void scheduleUndim () {
		unscheduleUndim();
	    // Removing first guarantees at most one pending auto-exit. Each call restarts the full
	    // 3000 ms.
	    mHandler.postDelayed(mUnDim, DIM_DURATION);  // Hide Settings after 3 seconds inactivity
   	}
   	
   	/** Cancels the pending auto-hide of Settings. */
   	private void unscheduleUndim () {
	    mHandler.removeCallbacks(mUnDim);
   	}
	
    /** Sets the brightness of this screen. Adds opaque dark screen.
     * @param plevel Brightness from 1 to 20. */
    private void setBrightness (int plevel) {
    	// Maps level 1..20 onto window brightness and a black overlay. Level 20 gives
    	// screenBrightness 1.0 and overlay alpha 0; level 10 gives 0.5 and alpha 50; level 1 gives
    	// 0.05 and alpha 95 of 255. Integer division happens after multiplying by 100, so every
    	// level in range gives an exact step of 5.
    	if (Log._INFO) Log.i(getClass(), "setBrightness " + plevel);
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = (5 * plevel / 100f);   // screenBrightness (see parameters): 0 = black, 1 = white
            window.setAttributes(layoutParams);
            
            // Alpha falls by 5 per level. It stays between 0 and 95 for levels 1..20, so the
            // overlay never becomes fully opaque.
            int level = 100-(plevel*100/20);
            int col = Color.argb (level, 0x00, 0x00, 0x00);
            mwFilterBg.setBackgroundColor(col);
            mwFilterFg.setBackgroundColor(col);
    }
    
    
    private void updateBackground () {
        mBg.setBackground(mActivity, mwBg, mDisplayID);
    }
	
	
	/** Leaves Setting mode if it is active.
	 * @return <code>true</code> if back key must be swallowed,
	 * <code>false</code> otherwise.
	 */
	public boolean onBackKeyDown () {
		boolean swallowed = false;
		
		// The key is swallowed only when Settings were open. Otherwise the caller handles back as
		// usual.
		if (mSettingMode) { setSettingsMode(false, true); swallowed=true; } 
		return swallowed;
	}
    
    
    // ================================================================================
    // =                                    GESTURES                                  =
    // ================================================================================
	
    /** Manages window in Setting mode: double tap enters it, single tap leaves it. */
	private final GestureDetector.OnDoubleTapListener mOnDoubleTapListener = new GestureDetector.OnDoubleTapListener() { 
		@Override public boolean onSingleTapConfirmed (MotionEvent e) {
			if (Log._INFO) Log.i (getClass(), "onSingleTapConfirmed");
			// Returns true even outside Setting mode, so the tap is always consumed.
			if (mSettingMode) setSettingsMode(false, true);  // Set Settings OFF
			return true;
		}
		
		@Override public boolean onDoubleTapEvent (MotionEvent e) {
			if (Log._INFO) Log.i (getClass(), "onDoubleTapEvent");
			// Returning false leaves the events inside the double tap unhandled here. Only
			// onDoubleTap reacts.
			return false;
		}

		@Override public boolean onDoubleTap (MotionEvent e) {
			if (!mSettingMode) {  // Not already in Settings mode
				// Entering by double tap counts as having seen the Settings button hint.
				mwBtnSettings.hintObserved();
		    	setSettingsMode(true, true);  // Set Settings ON
			}
			return true;
		}
	};
	
	/** @return <code>true</code> if the Display is in Setting mode. */
    public boolean isSettingMode() {
		return mSettingMode;
	}
	
	/** Gestures callback to user's callback. */
	private final Gestures.OnGestureEvent mOnGestureEventListener = new Gestures.OnGestureEvent() {
		@Override public void onHorizontalFling (boolean flingRight) {
			if (Log._INFO) Log.i(getClass(), "onHorizontalFling");
			// Forwarded whether or not Setting mode is on, unlike vertical moves.
			if (mGestureEventCallback != null) mGestureEventCallback.onHorizontalFling(flingRight);
		}
		@Override public void onVerticalMove (int distance) {
			// Ignored in Setting mode so a drag cannot override the fixed dim level of 10, and
			// cannot store a new preference while Settings are shown.
			if (!mSettingMode) {
				if (Log._INFO) Log.i(getClass(), "onVerticalMove " + distance);
				// Example: stored 18 plus a move of 5 gives 23, which is clamped to 20. The
				// clamped value is stored, so the preference always stays within 1..20.
				int brightness = Preferences.getPrefBrightness(mActivity, mDisplayID) + distance;
				brightness = Math.max(1, Math.min (20, brightness));
				setBrightness (brightness); // number between 1 and 20 included
				
				Preferences.setPrefBrightness(mActivity, mDisplayID, brightness);
				
				if (mGestureEventCallback != null) mGestureEventCallback.onVerticalMove(distance);
			}
		}
	};
	
	
}
