/*
 * Full-screen dialog activity that lets the user pick the time color for the current display. It
 * reads the stored color, splits it into hue, saturation and value, and seeds a color wheel and
 * two seek bars with them. The wheel reports hue through hsvChanged, and the seek bars drive
 * saturation and brightness through update, which pushes them back into the wheel. mHSV is the
 * shared integer state that the three text labels show. OK stores the wheel's color and hands it
 * to App.mDisplay, while Back leaves settings mode without storing anything.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class Activity_DialogColorPicker extends Activity implements  SeekBar.OnSeekBarChangeListener, View_ColorPickerWheel.OnColorChangedListener {

    public interface OnClickListener {
        public void onClick(int color);
    }

    public static final String EXTRA_SCREEN = "screen";

    private View_ColorPickerWheel mwWheel;
    private SeekBar mSaturation;
    private SeekBar mValue;
    private TextView mH;
    private TextView mS;
    private TextView mV;

    /**
     * Hue in whole degrees, and saturation and value as whole percentages from 0 to 100, kept as
     * ints only for display.
     */
    private int [] mHSV; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                             WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        mwWheel = (View_ColorPickerWheel) findViewById(R.id.wheel);
        mwWheel.setOnColorChangedListener(this);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the wheel's own color, not mHSV, so the stored value is exactly what
                    // the wheel currently shows.
                    Preferences.setPrefTimeColor(Activity_DialogColorPicker.this, App.mDisplay.getDisplayID(), mwWheel.getColor());
                    App.mDisplay.onColorChanged(mwWheel.getColor());
                    finish();
                }
            });

        mSaturation = (SeekBar) findViewById(R.id.saturation);
        mValue = (SeekBar) findViewById(R.id.value);
        mH = (TextView) findViewById(R.id.h);
	    mS = (TextView) findViewById(R.id.s);
	    mV = (TextView) findViewById(R.id.v);
 
        float [] hsv = new float[3];
        // colorToHSV yields hue in degrees and saturation and value in the range 0 to 1.
        Color.colorToHSV(Preferences.getPrefTimeColor(Activity_DialogColorPicker.this, App.mDisplay.getDisplayID()), hsv);
        // For example, hsv {0, 1, 0.5} becomes mHSV {0, 100, 50}.
        mHSV = new int[] {Math.round(hsv[0]),
                      Math.round(hsv[1] * 100),
                      Math.round(hsv[2] * 100)};


        // Progress is scaled to the bar's own max, not to percent; with a max of 255 and
        // saturation 0.5, the progress is round(127.5) = 128.
        setupSeekBar(mSaturation, R.string.text_saturation, 
                     Math.round(hsv[1] * mSaturation.getMax()), getResources());
        setupSeekBar(mValue, R.string.text_brightness, 
                     Math.round(hsv[2] * mValue.getMax()), getResources());

        // The wheel is seeded with the full HSV once, and later seek bar changes update only S and
        // V.
        mwWheel.setColorHSV(mHSV[0], mHSV[1], mHSV[2]);
        displayHSV();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            App.mDisplay.setSettingsMode(false, true);
            finish();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void setupSeekBar(final SeekBar seekBar, final int id, final int value, final Resources res) {
        // The label starts on the right when the thumb sits in the left half, so the text does not
        // sit under the thumb.
        seekBar.setProgressDrawable(new TextSeekBarDrawable(res, id, value < (seekBar.getMax() / 2)));
        seekBar.setProgress(value);
        // The listener is attached after setProgress, so seeding the initial value does not run
        // update().
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void displayHSV() {
        // The "%3d" format pads to three characters so the labels keep a fixed width; 7 shows as "
        // 7".
        mH.setText(String.format(Locale.ENGLISH, "%3d", mHSV[0]));
        mS.setText(String.format(Locale.ENGLISH, "%3d", mHSV[1]));
        mV.setText(String.format(Locale.ENGLISH, "%3d", mHSV[2]));
    }

    private void update() {
        // Converts progress back to percent; 128 of 255 gives 12800/255 = 50.2, which rounds to
        // 50.
        mHSV[1] = Math.round(((float) (100 * mSaturation.getProgress())) / mSaturation.getMax());
        mHSV[2] = Math.round(((float) (100 * mValue.getProgress()))      / mValue.getMax());
        // Only saturation and value are pushed; the hue stays whatever the wheel already holds.
        mwWheel.setColorSV(mHSV[1], mHSV[2]);
        displayHSV();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Runs for user drags and for programmatic progress changes alike.
        update();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    /**
     * State sets that TextSeekBarDrawable matches to decide when its label is drawn at full
     * opacity.
     */
    final static int [] STATE_FOCUSED = new int[] { android.R.attr.state_focused };
    final static int [] STATE_PRESSED = new int[] { android.R.attr.state_pressed };

    @Override
    public void colorChanged(final int value) {
    }

    @Override
    public void hsvChanged(final int[] newHSV) {
        // Only the hue is copied; the seek bars own saturation and value, so those entries of
        // newHSV are ignored.
        mHSV[0] = newHSV[0];
        displayHSV();
    }

    /**
     * Animation used only as a timed value source: it is never attached to a view, so the caller
     * must call getTransformation to advance it and then read getCurrent. It runs for 750 ms and
     * slows toward the end.
     */
    static class ScrollAnimation extends Animation {
        private static final long DURATION = 750;

        private float mFrom;
        private float mTo;

        private float mCurrent;

        public ScrollAnimation() {
            setDuration(DURATION);
            setInterpolator(new DecelerateInterpolator());
        }

        public void startScrolling(final float from, final float to) {
            mFrom = from;
            mTo = to;
            startNow();
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            // Linear blend of the endpoints; for example, going from 0.2 to 1 at interpolated time
            // 0.5 gives 0.6.
            mCurrent = mFrom + (mTo - mFrom) * interpolatedTime;
        }
  
        public float getCurrent() {
            return mCurrent;
        }
    }

    /**
     * Progress drawable that wraps the platform horizontal bar and draws a text label over it.
     * mTextXScale places the label, with 0 at the left and 1 at the right. As a Runnable, it
     * reschedules itself every 50 ms while the slide animation runs.
     */
    static class TextSeekBarDrawable extends Drawable implements Runnable {
        private static final long DELAY = 50;
        private Drawable mProgress;
        private String mText;
        private Paint mPaint;
        private Paint mOutlinePaint;
        private float mTextXScale;
        private float mTextWidth;
   
        /**
         * Direction of the last slide: 1 toward the right, -1 toward the left, 0 before any slide.
         * It stops the same slide from restarting on every level change.
         */
        private int mDelta;
        private ScrollAnimation mAnimation;

        private boolean mActive;

        public TextSeekBarDrawable(final Resources res, final int id, final boolean labelOnRight) {
            mText = res.getString(id);
            mProgress = res.getDrawable(android.R.drawable.progress_horizontal);
     
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setTextSize(16);
            mPaint.setColor(Color.BLACK);
   
            mOutlinePaint = new Paint(mPaint);
            mOutlinePaint.setStyle(Paint.Style.STROKE);
            mOutlinePaint.setStrokeWidth(3);
            mOutlinePaint.setColor(0xbbffc300);
            mOutlinePaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
     
            // Width is measured with the stroked outline paint, so the positioning math accounts
            // for the wider outline.
            mTextWidth = mOutlinePaint.measureText(mText);
            mTextXScale = labelOnRight ? 1 : 0;
            mAnimation = new ScrollAnimation();
        }
   
        @Override
        protected void onBoundsChange(final Rect bounds) {
            mProgress.setBounds(bounds);
        }
   
        @Override
        protected boolean onStateChange(final int[] state) {
            // The label counts as active when the bar is focused or pressed; the redraw is
            // requested directly with invalidateSelf, so it returns false.
            mActive = StateSet.stateSetMatches(STATE_FOCUSED, state) | StateSet.stateSetMatches(STATE_PRESSED, state);
            invalidateSelf();
            return false;
        }
   
        @Override
        public boolean isStateful() {
            return true;
        }
   
        @Override
        protected boolean onLevelChange(final int level) {
            // SeekBar levels run from 0 to 10000. Below 40% the label slides right, and above 60%
            // it slides left. The 4000–6000 gap keeps the label from flipping back and forth near
            // the middle.
            if (level < 4000 && mDelta <= 0) {
                mDelta = 1;
                // Starts from the current position, so reversing mid-slide continues smoothly
                // instead of jumping.
                mAnimation.startScrolling(mTextXScale, 1);
                scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
            } 
            else if (level > 6000 && mDelta >= 0) {
                mDelta = -1;
                mAnimation.startScrolling(mTextXScale, 0);
                scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
            }
        
            // Returns whether the wrapped bar changed, which tells the view whether to redraw.
            return mProgress.setLevel(level);
        }
   
        @Override
        public void draw(final Canvas canvas) {
            final int PADDING = 6; 
            mProgress.draw(canvas);
   
            // Drawing also advances the animation, so frames drawn between run() ticks show the
            // current position.
            if (mAnimation.hasStarted() && !mAnimation.hasEnded()) {
                mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
                mTextXScale = mAnimation.getCurrent();
            }
   
            final Rect bounds = getBounds();
            // For example, with a width of 200 and a text width of 60, scale 1 gives x = 6 + 128 =
            // 134, and scale 0 gives x = 6.
            final float x = PADDING + mTextXScale * (bounds.width() - mTextWidth - PADDING - PADDING);
            // Puts the baseline roughly at vertical center; a height of 40 with a size of 16 gives
            // y = 28.
            final float y = (bounds.height() + mPaint.getTextSize()) / 2;
   
            // Both paints are drawn at half alpha when the bar is neither focused nor pressed.
            mOutlinePaint.setAlpha(mActive ? 255 : 127);    
            mPaint.setAlpha(mActive ? 255 : 127);    
            // The outline is drawn first so the black fill sits on top of it.
            canvas.drawText(mText, x, y, mOutlinePaint);
            canvas.drawText(mText, x, y, mPaint);
        }
   
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
   
        @Override
        public void setAlpha(final int alpha) {
        }
   
        @Override
        public void setColorFilter(final ColorFilter cf) {
        }
   
        @Override
        public void run() {
            mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), null);
            mTextXScale = mAnimation.getCurrent();

            // Stops rescheduling once the animation ends, leaving mTextXScale at its target.
            if (!mAnimation.hasEnded()) {
                scheduleSelf(this, SystemClock.uptimeMillis() + DELAY);
            }
            invalidateSelf();
        }
    }
}
