/*
 * Shows the sound images in a horizontal gallery and turns each selection into a sound change
 * through a MediaSwitcher. Construction only sets the adapter; initGallery must run next to supply
 * the switcher, the caption TextView and the starting position, and it replaces the click
 * listener. The flag mInitializing stays true until the first selection event, so the selection
 * made by initGallery itself shows its caption but restarts no sound that is already playing.
 * Positions from 3 upward are locked unless all sounds are available, in which case a download
 * message is shown instead of playing.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class Gallery_Sound extends Gallery {

	private MediaSwitcher mMediaSwitcher;
	/**
	 * True from construction until the first onItemSelected call has finished.
	 */
	private boolean mInitializing;

	private CharSequence[] mImageDesc;

	private Context mContext;
	private boolean mShowSwipeHint;
	private boolean mAllSoundsAvailable;
	/**
	 * Set on the first item click after initialisation so the swipe hint shows at most once per
	 * gallery.
	 */
	private boolean mHintSwitchTrackDisplayed;
	private TextView mwText;

	
    public Gallery_Sound(Context context) {
        super(context);
        init(context);
    }

    public Gallery_Sound(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Gallery_Sound(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context) {
    	mContext = context;
        // Captions are indexed by gallery position, so this array needs an entry for every image
        // the adapter shows.
        mImageDesc = getResources().getTextArray(R.array.sounds);
        mInitializing = true;
        setFocusableInTouchMode(true);
        setAdapter(new ImageAdapter(context));
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
        	
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		if (isEnabled()) {
        			view.requestFocus();
        		}
            }
        });
    }

    /**
     * A non-null soundId overrides the switcher's current sound; either way the gallery is moved
     * to that sound's position, which fires onItemSelected with mInitializing still true.
     */
    public void initGallery(MediaSwitcher mediaSwitcher, TextView wText, Long soundId, boolean allSound, boolean showSwipeHint) {
		if (Log._DEBUG) Log.d(getClass(), "initGallery id="+((soundId==null?"null":soundId.intValue())));
		mShowSwipeHint = showSwipeHint;
		mAllSoundsAvailable = allSound;
		mMediaSwitcher = mediaSwitcher;
		if (soundId != null) {
			mMediaSwitcher.setCurrentSound(soundId.intValue());
		}
		setSelection((int)mediaSwitcher.getCurrentSound());
		mwText = wText;

		// Replaces the listener set in init, since an AdapterView holds a single click listener.
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				if (!mInitializing && !mHintSwitchTrackDisplayed) {
					if (mShowSwipeHint) {
						ToastManager.displayHint(mContext, ToastManager.Hint.H_SWITCH_GALLERY);
					}
					mHintSwitchTrackDisplayed = true;
				}
			}
		});
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (Log._DEBUG) Log.d(Gallery_Sound.class, "onImageSelected "+position);
				if (isEnabled()) {
					// Items 0 to 2 are always playable; e.g. position 5 without allSound only
					// shows the download message and leaves the sound unchanged.
					if (position>=3 && !mAllSoundsAvailable) {
						mwText.setText(R.string.msg_available_download);
					}
					else {
						mwText.setText(mImageDesc[position]);
						// During the first selection the sound starts only if nothing is playing;
						// afterwards every selection switches sound.
						if (!mInitializing || !mMediaSwitcher.isPlaying()) {
							mMediaSwitcher.newSound(position);
						}
					}
				}
				// Cleared after every selection, including disabled or locked ones, so later
				// selections are no longer treated as the initial one.
				mInitializing = false;
			}
		    public void onNothingSelected(AdapterView<?> parent) {}
		});
    }
    
    /**
     * Wraps around: with 12 items, position 0 goes to 11.
     */
    public void selectPrev() {
    	int pos = getSelectedItemPosition();
    	setSelection(pos==0?getAdapter().getCount()-1:pos-1);
    }

    /**
     * Wraps around: with 12 items, position 11 goes back to 0.
     */
    public void selectNext() {
    	int pos = getSelectedItemPosition();
    	setSelection(pos==getAdapter().getCount()-1?0:pos+1);
    }


	/**
	 * Supplies one image per sound; item and id are both the position, which matches the sound id
	 * passed to the switcher.
	 */
	private class ImageAdapter extends BaseAdapter {
	    int mGalleryItemBackground;
	    private Context mContext;

	    private Integer[] mImageIds = {
	            R.drawable.snd_0,
	            R.drawable.snd_1,
	            R.drawable.snd_2,
	            R.drawable.snd_3,
	            R.drawable.snd_4,
	            R.drawable.snd_5,
	            R.drawable.snd_6,
	            R.drawable.snd_7,
	            R.drawable.snd_8,
	            R.drawable.snd_9,
	            R.drawable.snd_10,
	            R.drawable.snd_11
	    };

	    public ImageAdapter(Context context) {
	        mContext = context;

	        TypedArray a = context.obtainStyledAttributes(R.styleable.SoundGallery);
	        // Background taken from the first attribute of the SoundGallery styleable, defaulting
	        // to 0 when unset.
	        mGalleryItemBackground = a.getResourceId(0, 0);
	        a.recycle();
	    }

	    public int getCount() {
	        return mImageIds.length;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new ImageView is built on each call; convertView is not reused.
	        ImageView i = new ImageView(mContext);
	        if (position >= 0 && position < mImageIds.length) {
		        i.setImageResource(mImageIds[position]);
		        // Each tile is 80 by 66 units multiplied by App.mDensity and truncated to int.
		        i.setLayoutParams(new Gallery.LayoutParams((int)(80*App.mDensity), (int)(66*App.mDensity)));
		        i.setScaleType(ImageView.ScaleType.FIT_XY);
		        i.setBackgroundResource(mGalleryItemBackground);
	        }
	        else {
	            if (Log._WARN) Log.w(this.getClass(), "getView position="+position);	        	
	        }
	        return i;
	    }
	}
}
