/*
 * Turns orientation-sensor readings and touch counts into a motion level from 0 to 100 and drives
 * a sleep timer with it. start() registers for orientation events and resets the state. Each event
 * is unwrapped into three angles, differenced against the previous event into a three-slot ring
 * buffer, then averaged and scaled by the sensitivity. processMotion() reports every level through
 * MotionCallback.onSensor. A level of 100 counts as motion and restarts the timer, while
 * SLEEP_DELAY seconds without one start a reconsider phase, and RECONSIDER_PERIOD seconds more
 * stop the sensor and call onSleep.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

//#############################################################################
public class MotionSensor implements SensorEventListener,
                                     Gestures.OnTouchEvent
{
    // *************************************************************************
    public interface MotionCallback {
        /**
         * Receives every computed level from 0 to 100, including zero, before the motion and sleep
         * checks run.
         */
        public abstract void onSensor(int motion);

        /**
         * Called when a level reaches 100, right after a short vibration.
         */
        public abstract void onMotion();

        /**
         * Called once when SLEEP_DELAY seconds pass with no motion; a later motion ends that
         * phase.
         */
        public abstract void onReconsider();

        /**
         * Called after the sensor has already been stopped, RECONSIDER_PERIOD seconds into the
         * reconsider phase.
         */
        public abstract void onSleep();
    }

    // *************************************************************************
    private Context         mContext;
    private SensorManager   mSensorManager = null;
    /**
     * Angles of the previous event for each axis, used as the baseline for the next deltas.
     */
    private float[]         mSensorData;
    /**
     * Indexed [axis][slot]: three axes by NUM_DELTA ring-buffer slots of per-event angle changes.
     */
    private float[][]       mSensorDelta;

    private final int       NUM_DELTA = 3;  
    /**
     * Next ring-buffer slot to write; -1 means no baseline reading has been taken yet.
     */
    private int             mDataIndex;
    private boolean         mInitData;

    /**
     * Time in ms of the last motion, or of start(); it is the base for both the recovery window
     * and the sleep timer.
     */
    private long            mLastMotion;
    private Vibrator        mVibrator;

    private boolean         mReconsiderPhase;
    private static int      RECONSIDER_PERIOD = 10;     // in seconds

    /**
     * Used as an index into SENS_FAC, so sensor levels need 0 to 10; defaults to 5.
     */
    private int             mSensitivity;
    private MotionCallback  mCallback;

    private boolean         mActive = false;
    private static final int MOTION_RECOVERY = 2;       // wait this time (sec) after motion to calculate new motions

    public static final int SLEEP_DELAY      = 120;     // wait this time (sec) before sleep/off

    // *************************************************************************
    public MotionSensor(Context context, MotionCallback callback) {
        mContext = context;
        mCallback = callback;
        mSensorData = new float[NUM_DELTA];
        mSensorDelta = new float[NUM_DELTA][NUM_DELTA];
        mSensitivity = 5;
        mActive = false;
    }

    // *************************************************************************
    public void setSensitivity(int sens) {
        mSensitivity = sens;
    }

    // *************************************************************************
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // *************************************************************************
    private float getDelta(float newValue, float oldValue) {
        // Unwraps a jump across the 0/360 seam: going from 355 to 5 gives -350, which becomes +10.
        float diff = newValue - oldValue;
        if (diff > 300)
            diff -= 360;
        if (diff < -300)
            diff += 360;
        return diff;
    }

    // *************************************************************************
    public void onSensorChanged(SensorEvent event) {
        if (mActive == false)
            return;

        long ms = System.currentTimeMillis();
        // Drops events for MOTION_RECOVERY seconds after the last motion, or after start(), so no
        // level is computed or reported then.
        if (ms - mLastMotion < MOTION_RECOVERY*1000)
            return;

        // Multiplier per sensitivity; the level is this factor times the whole degrees of average
        // change above 5.
        int[] SENS_FAC = { 1, 1, 2, 3, 5, 9, 15, 25, 40, 70, 100 };
        float dat_c, dat_d, dat_e;

        // get data in [0..360]
        dat_c = event.values[0];
        // Pitch -180..180 is shifted to 0..360, and roll -90..90 is doubled and shifted likewise,
        // so all three axes fit getDelta's 360 wraparound.
        dat_d = event.values[1] + 180;
        dat_e = event.values[2] * 2 + 180;

        // The first event after start() only records a baseline.
        if (mDataIndex == -1) {
            mSensorData[0] = dat_c;
            mSensorData[1] = dat_d;
            mSensorData[2] = dat_e;
            mDataIndex = 0;
        } else {
            mSensorDelta[0][mDataIndex] = getDelta(dat_c, mSensorData[0]);
            mSensorDelta[1][mDataIndex] = getDelta(dat_d, mSensorData[1]);
            mSensorDelta[2][mDataIndex] = getDelta(dat_e, mSensorData[2]);

            mSensorData[0] = dat_c;
            mSensorData[1] = dat_d;
            mSensorData[2] = dat_e;

            mDataIndex = (mDataIndex + 1) % NUM_DELTA;
            if (!mInitData) {
                // The average divides by all NUM_DELTA slots, so it starts only once start() has
                // filled every slot with a delta of this run.
                dat_c = dat_d = dat_e = 0;
                for (int i = 0; i < NUM_DELTA; i++) {
                    dat_c += mSensorDelta[0][i];
                    dat_d += mSensorDelta[1][i];
                    dat_e += mSensorDelta[2][i];
                }

                // analyse sensor data
                float newMotion = Math.abs(dat_c / NUM_DELTA) +
                                         Math.abs(dat_d / NUM_DELTA) +
                                         Math.abs(dat_e / NUM_DELTA);
                // Example: average changes of 4, 3 and 0.5 give 7.5, and (int)(2.5) = 2; at
                // sensitivity 5 the factor 9 gives 18. Anything below 6 degrees yields 0.
                int nMotion = SENS_FAC[mSensitivity] * (int)(newMotion - 5);
                if (nMotion < 0)
                    nMotion = 0;
                if (nMotion > 100)
                    nMotion = 100;

                processMotion(nMotion);
            } else
            if (mDataIndex == 0) {
                // The third delta has been written and the index has wrapped, so the buffer is
                // full; analysis begins with the next event, and this one yields no level.
                mInitData = false;
            }
        }
    }

    // *************************************************************************
    private void processMotion(int nMotion) {
        if (mActive == false)
            return;

        // The sleep checks run only from here, so they advance only as sensor events or touches
        // arrive.
        long ms = System.currentTimeMillis();
        
        mCallback.onSensor(nMotion);
        // Only a clamped level of 100 counts as motion; it restarts the timer and leaves any
        // reconsider phase.
        if (nMotion == 100) {
            mVibrator.vibrate(50);
            mCallback.onMotion();

            mLastMotion = ms;
            mReconsiderPhase = false;
        } else // no motion and not yet ahead of sleep/off
        if (mReconsiderPhase == false && ms - mLastMotion > SLEEP_DELAY*1000) {
            mReconsiderPhase = true;
            // Per Vibrator.vibrate: wait 150 ms, 45 ms on, 150 ms off, 45 ms on; -1 means no
            // repeat.
            mVibrator.vibrate(new long[] { 150, 45, 150, 45 }, -1);
            mCallback.onReconsider();
        } else if (mReconsiderPhase == true && ms - mLastMotion > (SLEEP_DELAY+RECONSIDER_PERIOD)*1000) {
            // after delay still no motion
            stop();
            // stop() has cleared mActive at this point, so no further callbacks follow until
            // start() runs again.
            mCallback.onSleep();
        }
    }

    // *************************************************************************
    public void start() {
        if (Log._INFO)
            Log.i(getClass(), "start");
        // processMotion uses mVibrator, and it only runs once mActive is set below, after this
        // assignment.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mSensorManager.registerListener(
                    this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_NORMAL);
        // Resets the baseline and fill state so each run discards deltas from earlier runs;
        // setting mLastMotion to now starts the SLEEP_DELAY countdown.
        mDataIndex = -1;
        mInitData = true;
        mReconsiderPhase = false;
        mLastMotion = System.currentTimeMillis();
        mActive = true;
    }

    // *************************************************************************
    public void stop() {
        if (Log._INFO)
            Log.i(getClass(), "stop");
        mActive = false;
        // Null only if start() never ran; mActive is cleared first, so any event still delivered
        // returns early.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
        }
    }

    // *************************************************************************
    @Override
    public void onTouch(int count) {
        if (mActive == false)
            return;

        long ms = System.currentTimeMillis();
        if (ms - mLastMotion < MOTION_RECOVERY*1000)
            return;

        // Example: 4 touches at sensitivity 5 give 20; 20 touches at 5 reach the cap of 100 and
        // count as motion.
        int nMotion = count * mSensitivity;
        nMotion = Math.min(100, nMotion);
        processMotion(nMotion);
    }
}
//#############################################################################
