/*
 * Shows live motion strength and a countdown toward sleep, driven by callbacks from MotionSensor,
 * which is fed touch events by Gestures. A dim-screen wake lock is held from onCreate to
 * onDestroy. A runnable posted on the main handler ticks once a second, counting seconds without
 * motion in mNoMotion. onMotion and onSleep restart that count. Volume keys change the
 * sensitivity, which is stored and passed to the sensor.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Activity_SleepDetection extends Activity {

	private ProgressBar mwSensor;
	private TextView mwText;
	private TextView mwStatusText1;
	private TextView mwStatusText2;
	private ImageView mwIcon;

	private Vibrator mVibrator;

	private Handler mHandler;
	private MotionSensor mMotionSensor;
	private Gestures mGestures;

	private int mNoMotion;
	private boolean mDetectedSleep;
	/**
	 * A peak-hold value for the progress bar that decays by 20 on every sensor reading.
	 */
	private int mStrengthMax;

	private Runnable mEverySecond;
	private int mSensitivity;
	private int mWakelockId;

	@Override
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		if (Log._DEBUG) {
			Log.d(getClass(), "onCreate");
		}

		mHandler = new Handler();
		mWakelockId = App.mWakeLock.acquireWakeLock(this, PowerManager.SCREEN_DIM_WAKE_LOCK);

		setContentView(R.layout.sleep_detection);

		mMotionSensor = new MotionSensor(this, new MotionSensor.MotionCallback() {
			public void onSensor(int value) {
				// With a max of 100, a reading of 30 lowers it to 80 and 80 is shown; a later
				// reading of 90 replaces it.
				mStrengthMax -= 20;
				if (value > mStrengthMax) {
					mStrengthMax = value;
				}
				mwSensor.setProgress(mStrengthMax);
			}

			public void onMotion() {
				if (Log._INFO) {
					Log.i(Activity_SleepDetection.class, "onMotion");
				}

				// Removing before posting keeps a single tick chain; otherwise each motion would
				// add another chain and the count would run faster.
				mHandler.removeCallbacks(mEverySecond);

				mwIcon.setImageResource(R.drawable.wake);
				mwText.setText(R.string.calibrate_text);
				mwStatusText2.setText("");

				mNoMotion = 0;
				// Posting with no delay restarts counting from zero at once.
				mHandler.post(mEverySecond);
			}

			public void onReconsider() {
				if (Log._INFO) {
					Log.i(Activity_SleepDetection.class, "onReconsider");
				}
				mwText.setText(R.string.calibrate_reconsider);
			}

			public void onSleep() {
				if (Log._INFO) {
					Log.i(Activity_SleepDetection.class, "onSleep");
				}

				// Once set, the tick stops showing the countdown; onResume clears it.
				mDetectedSleep = true;

				mHandler.removeCallbacks(mEverySecond);

				mwIcon.setImageResource(R.drawable.sleep);
				mwText.setText(getResources().getString(R.string.calibrate_reconsider) + "\n" + "\n" + getResources().getString(R.string.calibrate_sleep_detected));
				mwText.setTextColor(getResources().getColor(R.color.h2));

				mwStatusText2.setText("");

				mNoMotion = 0;
				mVibrator.vibrate(250);

				mHandler.post(mEverySecond);
			}
		});
		mSensitivity = Util.retrieveSensitivity(this);
		mMotionSensor.setSensitivity(mSensitivity);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mwSensor = (ProgressBar) findViewById(R.id.sensor);
		mwText = (TextView) findViewById(R.id.text);
		mwStatusText1 = (TextView) findViewById(R.id.status1);
		mwStatusText2 = (TextView) findViewById(R.id.status2);
		mwIcon = (ImageView) findViewById(R.id.icon);

		mGestures = new Gestures(this, findViewById(R.id.root));
		mGestures.setOnTouchEventListener(mMotionSensor);

		mEverySecond = new Runnable() {
			public void run() {
				// The countdown shows from the fourth tick: with mNoMotion at 3 it reads 117
				// seconds, then the count becomes 4.
				if (!mDetectedSleep && mNoMotion > 2) {
					mwIcon.setImageResource(R.drawable.fall);
					mwStatusText2.setText(getString(R.string.text_sleep_in) + " " + (120 - mNoMotion) + " " + getString(R.string.text_sec));
				}
				mNoMotion++;
				// The runnable reschedules itself, so only removeCallbacks stops it.
				mHandler.postDelayed(mEverySecond, 1000);
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed even at the limits, so they never change the system volume
		// here.
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// Sensitivity is kept in the range 1 to 10.
			if (mSensitivity > 1) {
				mSensitivity--;
				Util.storeSensitivity(this, mSensitivity);
				mMotionSensor.setSensitivity(mSensitivity);
				displaySensitivity();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (mSensitivity < 10) {
				mSensitivity++;
				Util.storeSensitivity(this, mSensitivity);
				mMotionSensor.setSensitivity(mSensitivity);
				displaySensitivity();
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	protected void onResume() {
		if (Log._DEBUG) {
			Log.d(getClass(), "onResume");
		}

		// Each resume resets the icon, peak value and sleep flag. mNoMotion is not reset, so the
		// count carries over from before the pause.
		mwIcon.setImageResource(R.drawable.fall);

		mMotionSensor.start();
		mStrengthMax = 0;
		mDetectedSleep = false;
		// The first tick comes one second after resume.
		mHandler.postDelayed(mEverySecond, 1000);
		displaySensitivity();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (Log._DEBUG) {
			Log.d(getClass(), "onPause");
		}

		// While paused, no ticks, vibration or sensor callbacks run.
		mHandler.removeCallbacks(mEverySecond);
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		mMotionSensor.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (Log._DEBUG) {
			Log.d(getClass(), "onDestroy");
		}
		// Releases the lock acquired in onCreate by the id stored there.
		App.mWakeLock.releaseWakeLock(mWakelockId);
		super.onDestroy();
	}

	private void displaySensitivity() {
		mwStatusText1.setText(getString(R.string.text_sensitivity) + " " + mSensitivity);
	}
}
