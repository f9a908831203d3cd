/*
 * Tests run Activity_QuickProgram and the display pickers under Robolectric, advancing the paused
 * main looper so timers and posted work can run. setUp makes media playable via
 * TestSupport.playableMedia. The quick program's status text, timer text and time color are read
 * back after gestures, the duration dialog and picker confirmations. Picker settings are stored
 * per display id, taken from App.mDisplay.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepNowTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.playableMedia(3600000);
    }

    /**
     * Advances the main looper clock by whole seconds, running every task due within that time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Sends a horizontal swipe at y 300 as down, one move and up over 40 ms. For example, 50 to
     * 450 moves through 250 and ends at 450.
     */
    private static void fling(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    private String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status1)).getText().toString();
    }

    @Test
    public void playsTheGallerysSoundAndChangesItOnAFling() {
        Activity_QuickProgram a = Robolectric.buildActivity(Activity_QuickProgram.class).setup().get();
        idle(1);
        String[] names = mContext.getResources().getStringArray(R.array.sounds);
        // After a second the first sound's name shows. A left-to-right fling moves to the second
        // name, and the reverse fling goes back to the first.
        assertEquals(names[0], status(a));
        fling(a.findViewById(R.id.bg), 50, 450);
        idle(1);
        assertEquals(names[1], status(a));
        fling(a.findViewById(R.id.bg), 450, 50);
        idle(1);
        assertEquals(names[0], status(a));
    }

    @Test
    public void timerRingsTheAlarmAndBackTwiceEnds() {
        Activity_QuickProgram a = Robolectric.buildActivity(Activity_QuickProgram.class).setup().get();
        TestSupport.click(a.findViewById(R.id.timer));
        Dialog_DurationPicker picker = (Dialog_DurationPicker) ShadowDialog.getLatestDialog();
        // A five-second timer: after 2 seconds the text counts down, and after 5 more (7 in all)
        // the alarm is ringing.
        picker.setDuration(5);
        TestSupport.click(picker.findViewById(R.id.ok));
        idle(2);
        assertTrue(((TextView) a.findViewById(R.id.timerText)).getText().toString().startsWith(mContext.getString(R.string.text_alarm_in)));
        idle(5);
        assertEquals(mContext.getString(R.string.text_alarm_ringing), ((TextView) a.findViewById(R.id.timerText)).getText().toString());
        // While ringing, the first back press does not finish the activity; the second does. A
        // newly built activity afterwards must not start out finishing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertFalse(Robolectric.buildActivity(Activity_QuickProgram.class).setup().get().isFinishing());
    }

    @Test
    public void timerOfZeroClearsIt() {
        Activity_QuickProgram a = Robolectric.buildActivity(Activity_QuickProgram.class).setup().get();
        TestSupport.click(a.findViewById(R.id.timer));
        Dialog_DurationPicker picker = (Dialog_DurationPicker) ShadowDialog.getLatestDialog();
        // A zero duration clears the timer. Idling 4000 seconds shows no alarm fires later and the
        // activity stays open.
        picker.setDuration(0);
        TestSupport.click(picker.findViewById(R.id.ok));
        idle(4000);
        assertEquals(mContext.getString(R.string.text_no_timer), ((TextView) a.findViewById(R.id.timerText)).getText().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickersStoreTheirChoiceAndTheRunningScreenShowsIt() {
        Activity_QuickProgram screen = Robolectric.buildActivity(Activity_QuickProgram.class).setup().get();
        Display.DisplayID id = App.mDisplay.getDisplayID();

        Activity_DialogColorPicker color = Robolectric.buildActivity(Activity_DialogColorPicker.class).setup().get();
        ((SeekBar) color.findViewById(R.id.value)).setProgress(0);
        TestSupport.click(color.findViewById(R.id.ok));
        int stored = Preferences.getPrefTimeColor(mContext, id);
        assertEquals(Color.BLACK, stored | 0xff000000);
        assertEquals(stored, ((TextView) screen.findViewById(R.id.time)).getCurrentTextColor());

        Activity_DialogFontPicker font = Robolectric.buildActivity(Activity_DialogFontPicker.class).setup().get();
        // Choosing font2 stores 2 and closes the picker.
        TestSupport.click(font.findViewById(R.id.font2));
        assertEquals(2, Preferences.getPrefFontId(mContext));
        assertTrue(font.isFinishing());

        Activity_DialogOrientation orientation = Robolectric.buildActivity(Activity_DialogOrientation.class).setup().get();
        TestSupport.click(orientation.findViewById(R.id.val_2));
        assertEquals(2, Preferences.getPrefOrientation(mContext));

        Activity_DialogWallpaper wallpaper = Robolectric.buildActivity(Activity_DialogWallpaper.class).setup().get();
        // Solid hides the intensity bar, and custom asks for an image from the external MediaStore
        // images. Internal with intensity 3 is then stored as "internal" and 3.
        TestSupport.click(wallpaper.findViewById(R.id.solid));
        assertEquals(View.GONE, wallpaper.findViewById(R.id.intensity).getVisibility());
        TestSupport.click(wallpaper.findViewById(R.id.custom));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(wallpaper).getNextStartedActivityForResult().intent.getData());
        TestSupport.click(wallpaper.findViewById(R.id.internal));
        ((SeekBar) wallpaper.findViewById(R.id.intensity)).setProgress(3);
        TestSupport.click(wallpaper.findViewById(R.id.btn_ok));
        assertEquals("internal", Preferences.getPrefBg(mContext, id));
        assertEquals(3, Preferences.getPrefBgIntensity(mContext, id));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOwnPictureThatCantBeReadFallsBack() {
        // Native graphics mode makes image decoding really run. A background path to a missing
        // file then makes startDisplay store the solid background instead.
        Robolectric.buildActivity(Activity_QuickProgram.class).setup();
        Display.DisplayID id = App.mDisplay.getDisplayID();
        Preferences.setPrefBg(mContext, id, "/sdcard/missing.jpg");
        App.mDisplay.startDisplay(id);
        assertEquals(Background.SOLID, Preferences.getPrefBg(mContext, id));
    }
}
