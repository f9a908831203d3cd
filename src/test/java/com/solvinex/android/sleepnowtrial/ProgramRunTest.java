/*
 * Robolectric tests that run whole programs in Activity_Program on the main looper. createProgram
 * stores a program in App.mDb, run starts the activity with that program's id, and idle moves the
 * clock forward so that phase changes, the alarm and the ways it ends can be checked through the
 * status1 text, the vibrator and the result code. The durations given to createProgram behave as
 * seconds, as the idle steps show. The alarm tests reach phase 4 after 25 seconds, running a
 * 10-second silence followed by a 10-second alarm phase, and then end it by snooze, by back keys
 * or through the captcha.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramRunTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.playableMedia(3600000);
    }

    /** A program made from the first seeded one, with the given phases; returns its id. */
    static long createProgram(String name, Media.SoundType p1, int p1Duration, Media.SoundType p2, int p2Duration,
            Media.SoundType p3, int p3Duration, boolean alarm) {
        // The cursor's first row supplies every other setting of the new program through
        // setBundleProgram.
        DbAdapter.ProgramCursor c = App.mDb.getPrograms();
        Bundle b = App.mDb.setBundleProgram(null, c);
        c.close();
        b.putString("name", name);
        Media.SoundType[] types = { p1, p2, p3 };
        int[] durations = { p1Duration, p2Duration, p3Duration };
        for (int p = 0; p < 3; p++) {
            String key = "p" + (p + 1);
            // A phase is switched on only when its type is not NONE. Every phase repeats, and only
            // phase 1 gets a fade of 5.
            b.putBoolean(key, types[p] != Media.SoundType.NONE);
            b.putInt(key + "_soundtype", types[p].ordinal());
            b.putLong(key + "_sound", 0);
            b.putInt(key + "_duration", durations[p]);
            b.putInt(key + "_fade", p == 0 ? 5 : 0);
            b.putBoolean(key + "_repeat", true);
        }
        b.putBoolean("p2_crossfade", false);
        b.putBoolean("p2_askDuration", false);
        b.putBoolean("p2_detectSleep", false);
        b.putBoolean("p3_alarm", alarm);
        App.mDb.createProgram(b);
        c = App.mDb.getPrograms();
        long id = -1;
        // The id is found by name after the insert. With duplicate names the last matching row
        // wins, and -1 is returned when no row matches.
        for (; !c.isAfterLast(); c.moveToNext()) {
            if (name.equals(c.getColName())) {
                id = c.getColId();
            }
        }
        c.close();
        return id;
    }

    private Activity_Program run(long id) {
        return Robolectric.buildActivity(Activity_Program.class, new Intent().putExtra("id", id)).setup().get();
    }

    private static void idle(int seconds) {
        // Runs every main-looper task that falls due within the given seconds; the program's phase
        // timers fire this way in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status1)).getText().toString();
    }

    @Test
    public void programRunsThroughItsPhasesToTheEnd() {
        long id = createProgram("short", Media.SoundType.INTERNAL, 20, Media.SoundType.SILENCE, 20, Media.SoundType.NONE, 0, false);
        Activity_Program a = run(id);
        assertEquals(mContext.getString(R.string.text_phase1), status(a));
        // With phases of 20 s and 20 s, the program is still in phase 1 at 10 s, in phase 2 at 25
        // s and has ended by 50 s.
        idle(10);
        assertFalse(a.isFinishing());
        idle(15);
        assertEquals(mContext.getString(R.string.text_phase2), status(a));
        idle(25);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The ended flag is stored, yet a new run of the same program starts normally.
        assertTrue(Preferences.getProgramEnded(mContext));
        assertFalse(run(id).isFinishing());
    }

    @Test
    public void alarmEndsTheProgramWhenItStopsRinging() {
        // Phase 1 is off, so the 10 s silence leads on to the alarm phase; at 25 s the status
        // shows phase 4 and the vibrator is running.
        long id = createProgram("alarm", Media.SoundType.NONE, 0, Media.SoundType.SILENCE, 10, Media.SoundType.INTERNAL, 10, true);
        Activity_Program a = run(id);
        idle(25);
        assertEquals(mContext.getString(R.string.text_phase4), status(a));
        assertTrue(shadowOf((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // If the alarm is left ringing, the program ends with RESULT_OK within 200 s.
        idle(200);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void snoozeSilencesTheAlarmUntilItRingsAgain() throws Exception {
        long id = createProgram("snooze", Media.SoundType.NONE, 0, Media.SoundType.SILENCE, 10, Media.SoundType.INTERNAL, 10, true);
        Activity_Program a = run(id);
        idle(25);
        // Reads the private mMedia array through reflection; slot 3 holds the alarm's Media.
        java.lang.reflect.Field media = Activity_Program.class.getDeclaredField("mMedia");
        media.setAccessible(true);
        Media alarm = ((Media[]) media.get(a))[3];
        assertTrue(alarm.isPlaying());
        // The media-next key leaves the alarm ringing in phase 4.
        a.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        idle(6);
        assertEquals(mContext.getString(R.string.text_phase4), status(a));
        assertTrue(alarm.isPlaying());
        // Snooze returns to phase 2 and silences the alarm; 30 s later the alarm rings again in
        // phase 4.
        TestSupport.click(a.findViewById(R.id.snooze));
        idle(6);
        assertEquals(mContext.getString(R.string.text_phase2), status(a));
        assertFalse(alarm.isPlaying());
        idle(30);
        assertEquals(mContext.getString(R.string.text_phase4), status(a));
        assertTrue(alarm.isPlaying());
    }

    @Test
    public void choosingAnOrientationKeepsThePhaseShown() {
        long id = createProgram("turn", Media.SoundType.INTERNAL, 60, Media.SoundType.SILENCE, 20, Media.SoundType.NONE, 0, false);
        Activity_Program a = run(id);
        Activity_DialogOrientation choice = Robolectric.buildActivity(Activity_DialogOrientation.class).setup().get();
        // Picking the first orientation must not reset the status of the running program.
        TestSupport.click(choice.findViewById(R.id.val_0));
        assertEquals(mContext.getString(R.string.text_phase1), status(a));
    }

    @Test
    public void captchaMustBeSolvedToStopTheAlarm() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("captcha_on_dismiss", true).putString("captcha_path_length", "3").commit();
        long id = createProgram("captcha", Media.SoundType.NONE, 0, Media.SoundType.SILENCE, 10, Media.SoundType.INTERNAL, 10, true);
        Activity_Program a = run(id);
        idle(25);
        // Two back presses stop a ringing alarm when no captcha is set, as the last test shows;
        // here they open Dialog_Captcha and keep the activity running.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog captcha = ShadowDialog.getLatestDialog();
        assertTrue(captcha instanceof Dialog_Captcha);
        assertFalse(a.isFinishing());

        // watch the path as it is shown, then tap it
        ViewGroup dots = (ViewGroup) captcha.findViewById(R.id.captcha_dots);
        List<ImageView> path = new ArrayList<>();
        // Six steps of 800 ms watch the 4 x 4 grid. Each dot is appended when it is first seen lit
        // with dot_on, so path keeps the order in which the dots were shown.
        for (int step = 0; step < 6; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            for (int r = 0; r < 4; r++) {
                for (int d = 0; d < 4; d++) {
                    ImageView dot = (ImageView) ((ViewGroup) dots.getChildAt(r)).getChildAt(d);
                    if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.dot_on && !path.contains(dot)) {
                        path.add(dot);
                    }
                }
            }
        }
        assertEquals(3, path.size());
        // Tapping the dots in that order solves the captcha; a second later the program has
        // finished with RESULT_CANCELED.
        for (ImageView dot : path) {
            TestSupport.click(dot);
        }
        idle(1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void backTwiceStopsTheRingingAlarm() {
        long id = createProgram("early", Media.SoundType.NONE, 0, Media.SoundType.SILENCE, 10, Media.SoundType.INTERNAL, 10, true);
        Activity_Program a = run(id);
        idle(25);
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The first back press does not finish the activity; the second does, with
        // RESULT_CANCELED, and the vibrator stops.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
