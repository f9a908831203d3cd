/*
 * A memory challenge: a random path of distinct cells on a 4x4 grid of dots is flashed one dot at
 * a time, and the user must then tap the same cells in the same order. The constructor picks the
 * path, wires the dots and starts playback. One Handler runs the playback steps, the expiry
 * timeouts and the delayed dismissal on success. mUserActive gates taps, so clicks during playback
 * or while a tap is being handled are ignored. A wrong tap replays the path after 3 seconds, a
 * correct full path calls the listener and dismisses, and an expiry cancels the dialog through
 * onKill.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Random;

public class Dialog_Captcha extends Dialog implements Util.KillableDialog
{
	/**
	 * Interface for our captcha dismiss listener
	 * 
	 */
	public interface CaptchaListener
	{
		public void onCaptchaSolved();
	}
	
	private CaptchaListener mCaptchaListener;
	private Handler mHandler;
	private ImageView mDots[]; // 4x4 images
	private static final int SIZE = 4;
	private final Random mRandom = new Random();
	private Context mContext;
	private int mDelay;
	private Runnable mShowPathTask;
	private Vibrator mVibrator;
	private int [] mPath;
	private int mPathLen;
	private int mShowIndex;
	private Runnable mDismissTask;
	private boolean mUserActive;
	private int mUserIndex;
	private int mCorrect;
	private int mError;
	
	/**
	 * Single shared timeout; each place that posts it removes any pending copy first, so at most
	 * one expiry is queued.
	 */
	private final Runnable mExpire = new Runnable()
	{
		public void run()
		{
			onKill();
		}
	};


	

	public Dialog_Captcha(Context context, int title, int error, int correct, CaptchaListener captchaListener)
	{
		super(context);
		setTitle(title);
		setContentView(R.layout.captcha);
		mCaptchaListener = captchaListener;
		mError = error;
		mCorrect = correct;
		mContext = context;
		mUserActive = false;
		// retrieve captcha path length from preferences
		mPathLen = Preferences.getPrefCaptchaPathLength(context);
		// retrieve captcha delay from preferences
		mDelay = Preferences.getPrefCaptchaShowSpeed(context);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// handler for the path display and expiration tasks
		mHandler = new Handler();
		mDots = new ImageView[SIZE * SIZE];

		// randomly select path
		mPath = new int[mPathLen];
		// Rejection sampling keeps the path's cells distinct: if the path so far is [5, 9] and 9
		// is drawn, next becomes -1 and a new draw is made. This loop can only finish when
		// mPathLen is at most 16.
		for (int i = 0; i < mPathLen; i++)
		{
			while (true)
			{
				int next = mRandom.nextInt(SIZE * SIZE);
				int j;
				for (j = 0; j < i; j++)
				{
					if (next == mPath[j])
					{
						next = -1;
						break;
					}
				}
				if (next != -1)
				{
					mPath[i] = next;
					break;
				}
			}
		}
		setCancelable(true);
		// showView must run before showPath, because the playback task writes through the mDots
		// entries it fills in.
		showView();
		showPath(0);
	}

	public void onKill()
	{
		if (Log._INFO) Log.i(Dialog_Captcha.class, "onKill");
		try
		{
			mHandler.removeCallbacks(mExpire);
			mHandler.removeCallbacks(mShowPathTask);
			this.cancel();
		}
		catch (Throwable t){}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// cancel pending expiration
		mHandler.removeCallbacks(mExpire);
	}
	
	private void showView()
	{
		// Expects captcha_dots to hold rows as ViewGroups of ImageViews; at most 4 rows of 4 dots
		// are used, numbered row by row.
		ViewGroup row, dots = (ViewGroup) findViewById(R.id.captcha_dots);
		int i, j, dotIndex, rowNums, dotNums;

		rowNums = dots.getChildCount();
		dotIndex = 0;
		for (i = 0; i < SIZE && i < rowNums; i++)
		{
			View v = dots.getChildAt(i);
			if (v instanceof ViewGroup)
			{
				row = (ViewGroup) v;
				dotNums = row.getChildCount();
				for (j = 0; j < SIZE && j < dotNums; j++)
				{
					v = row.getChildAt(j);
					if (v instanceof ImageView)
					{
						mDots[dotIndex] = (ImageView) v;
						mDots[dotIndex].setVisibility(View.VISIBLE);
						mDots[dotIndex].setSelected(false);
						mDots[dotIndex].setOnClickListener(mImageClicker);
						// Each dot's view id is replaced by its grid index, so the click handler
						// can compare v.getId() directly with the path entries.
						mDots[dotIndex].setId(dotIndex++);
					}
				}
			}
		}
	}
	
	private final View.OnClickListener mImageClicker = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			if (! mUserActive)
				return;

			if (v instanceof ImageView)
			{
				// remove any pending try expiration handler
				mHandler.removeCallbacks(mExpire);
				// setup defensive 3 sec. try expiration while processing what may have been an
				// unintended click
				mHandler.postDelayed(mExpire, 3000);
				mUserActive = false;
				ImageView dot = (ImageView) v;
				// mUserIndex advances on every tap, right or wrong; after a wrong tap, the replay
				// sets it back to 0 when it finishes.
				if (v.getId() == mPath[mUserIndex++])
				{
					mVibrator.vibrate(20);
					// correct press
					dot.setImageResource(R.drawable.dot_correct);
					// With mPathLen 4, the fourth correct tap leaves mUserIndex at 4, so the path
					// is complete.
					if (mUserIndex < mPathLen)
					{
						mUserActive = true;
					}
					else
					{
						// path done
						ToastManager.displayToastShort(mContext, mCorrect, true);
						// notify listener and close the dialog
						mDismissTask = new Runnable()
							{
								public void run()
								{
									mCaptchaListener.onCaptchaSolved();
									dismiss();
								}
							};
						// remove expiration task
						mHandler.removeCallbacks(mExpire);
						// dismiss after a short delay
						mHandler.postDelayed(mDismissTask, 500);
					}
				}
				else
				{
					// wrong press
					mVibrator.vibrate(50);
					dot.setImageResource(R.drawable.dot_wrong);
					ToastManager.displayToastShort(mContext, mError, true);
					// Input stays disabled; showPath also removes the 3-second expiry posted above
					// before the replay starts.
					showPath(3000);
				}
			}
		}
	};

	/**
	 * Playback steps: with mShowIndex at -1, all dots are turned off; each later step turns off
	 * the previous dot and lights the next one; the final step turns off the last dot, resets
	 * mUserIndex, enables input and posts a 5-second expiry. Steps are mDelay ms apart, so input
	 * opens userDelay + (mPathLen + 1) * mDelay ms after the call, e.g. 3000 + 5 * mDelay for a
	 * path of 4.
	 */
	private void showPath(int userDelay)
	{
		mHandler.removeCallbacks(mExpire);
		
		mUserActive = false;
		mShowIndex = -1;
		mShowPathTask = new Runnable()
			{
				public void run()
				{
					if (mShowIndex == -1)
					{
						// reset all dots
						for (int i = 0; i < SIZE * SIZE; i++)
							mDots[i].setImageResource(R.drawable.dot_off);
						mHandler.postDelayed(mShowPathTask, mDelay);
						mShowIndex = 0;
					}
					else
					{
						if (mShowIndex < mPathLen)
						{
							if (mShowIndex > 0)
								mDots[mPath[mShowIndex - 1]].setImageResource(R.drawable.dot_off);
							mDots[mPath[mShowIndex++]].setImageResource(R.drawable.dot_on);
							mHandler.postDelayed(mShowPathTask, mDelay);
						}
						else
						{
							// done with pathtask, set user event timeout handler
							mDots[mPath[mPathLen - 1]].setImageResource(R.drawable.dot_off);
							mUserIndex = 0;
							mUserActive =true;
							mShowPathTask = null;
							mHandler.postDelayed(mExpire, 5000);
						}
					}
				}
			};
			mHandler.postDelayed(mShowPathTask, userDelay);
	}
}
