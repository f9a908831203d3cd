/*
 * Robolectric tests drive the program list, the program editor, a database upgrade and the
 * sleep-detection sensitivity through their real activities, then check what lands in the shared
 * database App.mDb. The helpers names, context and answer stand in for reading the list, picking a
 * context-menu entry at a list position and confirming the latest text-entry dialog. Editor tests
 * that start from a bundle first read a stored program with getPrograms and setBundleProgram.
 * After confirming, they read it back with getProgram. The list tests expect the database to start
 * with three programs.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * Application context, used for string resources, preferences and the database file.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects the name of each adapter row in adapter order, so indexOf on the result gives the
     * position to pass to context.
     */
    private static List<String> names(Activity_ListPrograms list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getListAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            names.add(((DbAdapter.ProgramCursor) a.getItem(i)).getColName());
        }
        return names;
    }

    /**
     * Calls onContextItemSelected directly instead of going through a long press. The menu info
     * carries only the list position, with a null view and an id of 0, so the activity must find
     * the program from the position alone.
     */
    private static void context(Activity_ListPrograms list, int position, int item) {
        list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    /**
     * Fills the textbox of the most recently shown AlertDialog and presses its positive button. It
     * must run after the action that opens the dialog, or it answers an older one.
     */
    private static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.textbox)).setText(text);
        TestSupport.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void aProgramMadeInTheEditorIsListedAndStored() {
        // Three rows is the starting program count that the other list tests also rely on.
        Activity_ListPrograms list = Robolectric.buildActivity(Activity_ListPrograms.class).setup().get();
        assertEquals(3, list.getListAdapter().getCount());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_program));
        // The intent the list started is checked here and then reused to build the editor, so the
        // editor sees exactly what the list sent.
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_ItemProgram.class.getName(), edit.getComponent().getClassName());

        // Clicking p1 and then confirm saves a new program under the default unnamed name checked
        // below.
        Activity_ItemProgram editor = Robolectric.buildActivity(Activity_ItemProgram.class, edit).setup().get();
        TestSupport.click(editor.findViewById(R.id.p1));
        TestSupport.click(editor.findViewById(R.id.buttonConfirm));
        // The result is delivered as cancelled with no data, yet the list is expected to show the
        // new row afterwards.
        shadowOf(list).receiveResult(edit, Activity.RESULT_CANCELED, null);

        String name = mContext.getString(R.string.text_unnamed_program);
        assertTrue(names(list).contains(name));
        DbAdapter.ProgramCursor c = (DbAdapter.ProgramCursor) list.getListAdapter().getItem(names(list).indexOf(name));
        // A program saved this way has all three phases on. Its phase-two sound is INTERNAL with a
        // duration of 1200, and phase three is vibration only.
        assertTrue(c.getColPhase(0) && c.getColPhase(1) && c.getColPhase(2));
        assertEquals(Media.SoundType.INTERNAL, c.getColSoundType(1));
        assertEquals(1200, c.getColDuration(1));
        assertEquals(Media.SoundType.VIBRATION_ONLY, c.getColSoundType(2));
    }

    @Test
    public void duplicateRenameAndDeleteChangeTheList() {
        Activity_ListPrograms list = Robolectric.buildActivity(Activity_ListPrograms.class).setup().get();
        String first = names(list).get(0);
        // Entry 3 on position 0 duplicates the first program. The copy is named through answer, so
        // the count goes from 3 to 4 and the original keeps its name.
        context(list, 0, 3);
        answer("Copy");
        assertEquals(4, list.getListAdapter().getCount());
        assertTrue(names(list).contains("Copy"));
        assertTrue(names(list).contains(first));

        // The copy's position is looked up by name because no order is assumed after inserting.
        // Entry 4 renames it.
        context(list, names(list).indexOf("Copy"), 4);
        answer("Zzz");
        assertTrue(names(list).contains("Zzz"));
        assertTrue(!names(list).contains("Copy"));

        // Entry 5 deletes at once: no dialog is answered, and the count drops straight back to 3.
        context(list, names(list).indexOf("Zzz"), 5);
        assertEquals(3, list.getListAdapter().getCount());
        assertTrue(!names(list).contains("Zzz"));
    }

    @Test
    public void runStartsTheProgramWithItsId() {
        Activity_ListPrograms list = Robolectric.buildActivity(Activity_ListPrograms.class).setup().get();
        long id = ((DbAdapter.ProgramCursor) list.getListAdapter().getItem(1)).getColId();
        // Entry 2 on position 1 starts Activity_Program with that row's id in the "id" extra. The
        // default of -1 makes a missing extra fail the check.
        context(list, 1, 2);
        Intent run = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_Program.class.getName(), run.getComponent().getClassName());
        assertEquals(id, run.getLongExtra("id", -1));
    }

    @Test
    public void aSoundPlayedOnceLimitsThePhaseToItsLength() {
        DbAdapter.ProgramCursor c = App.mDb.getPrograms();
        long id = c.getColId();
        Intent edit = new Intent(mContext, Activity_ItemProgram.class).putExtras(App.mDb.setBundleProgram(id, c));
        // The cursor is closed only after setBundleProgram has built the bundle from it.
        c.close();
        Activity_ItemProgram editor = Robolectric.buildActivity(Activity_ItemProgram.class, edit).setup().get();
        // Clicking p2_sound opens Activity_DialogSoundType. The result sent back imitates a music
        // track chosen there, with volume 40 and length 120.
        TestSupport.click(editor.findViewById(R.id.p2_sound));
        Intent picker = shadowOf((Activity) editor).getNextStartedActivity();
        assertEquals(Activity_DialogSoundType.class.getName(), picker.getComponent().getClassName());
        shadowOf((Activity) editor).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("id", 5L).putExtra("type", Media.SoundType.MUSIC.ordinal()).putExtra("uri", "content://media/external/audio/media/5")
                .putExtra("volume", 40).putExtra("length", 120));
        ((CheckBox) editor.findViewById(R.id.p2_repeat)).setChecked(false);
        // With repeat unchecked, confirming stores the track length 120 as the phase duration, and
        // the fade must not exceed it.
        TestSupport.click(editor.findViewById(R.id.buttonConfirm));

        c = App.mDb.getProgram(id);
        assertEquals(Media.SoundType.MUSIC, c.getColSoundType(1));
        assertEquals(40, c.getColVolume(1));
        assertEquals(120, c.getColDuration(1));
        assertTrue(c.getColDuration(1) >= c.getColFade(1));
        c.close();
    }

    @Test
    public void aReopenedProgramKeepsItsRepeatOff() {
        DbAdapter.ProgramCursor c = App.mDb.getPrograms();
        long id = c.getColId();
        Bundle b = App.mDb.setBundleProgram(id, c);
        c.close();
        // These keys use the same phase-prefixed names that setBundleProgram fills. Overriding
        // them gives phase two music with a length of 1200 and repeat off before the editor
        // starts.
        b.putInt("p2_soundtype", Media.SoundType.MUSIC.ordinal());
        b.putInt("p2_length", 1200);
        b.putBoolean("p2_repeat", false);
        Activity_ItemProgram editor = Robolectric.buildActivity(Activity_ItemProgram.class,
                new Intent(mContext, Activity_ItemProgram.class).putExtras(b)).setup().get();
        // The checkbox must show the bundle's unchecked state, and confirming must not turn repeat
        // back on in the database.
        assertFalse(((CheckBox) editor.findViewById(R.id.p2_repeat)).isChecked());
        TestSupport.click(editor.findViewById(R.id.buttonConfirm));
        c = App.mDb.getProgram(id);
        assertFalse(c.getColRepeat(1));
        c.close();
    }

    @Test
    public void aTurnedEditorKeepsThePlaylistsMemory() {
        DbAdapter.ProgramCursor c = App.mDb.getPrograms();
        long id = c.getColId();
        Bundle b = App.mDb.setBundleProgram(id, c);
        c.close();
        // Phase one is set to an album with shuffle off and a stored playlist memory id of 4.
        b.putBoolean("p1", true);
        b.putInt("p1_soundtype", Media.SoundType.ALBUM.ordinal());
        b.putBoolean("p1_shuffle", false);
        b.putInt("p1_memoryId", 4);
        ActivityController<Activity_ItemProgram> editor = Robolectric.buildActivity(Activity_ItemProgram.class,
                new Intent(mContext, Activity_ItemProgram.class).putExtras(b)).setup();
        // recreate runs the activity through a configuration change. The memory checkbox and its
        // id must therefore survive saved state, not only the first intent.
        editor.recreate();
        assertTrue(((CheckBox) editor.get().findViewById(R.id.p1_memory)).isChecked());
        TestSupport.click(editor.get().findViewById(R.id.buttonConfirm));
        c = App.mDb.getProgram(id);
        assertEquals(4, c.getColMemoryId());
        c.close();
    }

    @Test
    public void backOnADurationPickerKeepsTheOldValue() {
        // Built without extras, so the editor starts from its defaults.
        Activity_ItemProgram editor = Robolectric.buildActivity(Activity_ItemProgram.class).setup().get();
        Button_Duration fade = editor.findViewById(R.id.p2_fade);
        int before = fade.getDuration();
        TestSupport.click(fade);
        Dialog_DurationPicker picker = (Dialog_DurationPicker) ShadowDialog.getLatestDialog();
        picker.setDuration(before + 60);
        // The picker's value is changed and then cancelled. Idling the main looper runs whatever
        // the cancel posted before the button's duration is compared with the old value.
        picker.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, fade.getDuration());
    }

    @Test
    public void aVersion1DatabaseIsUpgraded() {
        // The shared database is closed and its file deleted, so a version-1 schema can be written
        // under the same name.
        App.mDb.close();
        mContext.deleteDatabase(DbAdapter.DATABASE_NAME);
        SQLiteDatabase db = mContext.openOrCreateDatabase(DbAdapter.DATABASE_NAME, 0, null);
        // Each phase p1 to p3 gets one integer column per suffix. For example, p = 2 adds p2,
        // p2_sound, p2_soundtype and so on up to p2_repeat.
        StringBuilder cols = new StringBuilder("_id integer primary key autoincrement, name text, flightmode integer, screen integer, lock integer");
        for (int p = 1; p <= 3; p++) {
            for (String col : new String[] { "", "_sound", "_soundtype", "_length", "_volume", "_fade", "_duration", "_repeat" }) {
                cols.append(", p").append(p).append(col).append(" integer");
            }
        }
        cols.append(", p2_crossfade integer, p2_askDuration integer, p2_detectSleep integer, p3_alarm integer, p3_snooze integer");
        db.execSQL("CREATE TABLE Programs (" + cols + ")");
        // One row named old. Its phase-one sound type 9 must read back as PLAYLIST after the
        // upgrade.
        db.execSQL("INSERT INTO Programs (name, p1, p1_soundtype, p2, p2_soundtype, p3, p3_soundtype, p1_duration, p2_duration, p3_duration) "
                + "VALUES ('old', 1, 9, 1, 1, 0, 2, 60, 60, 60)");
        // Marking the file as version 1 makes the next open run the upgrade.
        db.setVersion(1);
        db.close();

        // reloadDb reopens App.mDb on the old file. After that, the memory id and position read
        // back as -1 and the database reports version 4.
        App.reloadDb(mContext);
        DbAdapter.ProgramCursor c = App.mDb.getPrograms();
        assertEquals(1, c.getCount());
        assertEquals(Media.SoundType.PLAYLIST, c.getColSoundType(0));
        assertEquals(-1, c.getColMemoryId());
        assertEquals(-1, c.getColMemoryPos());
        assertEquals("", c.getColSoundChk(0));
        c.close();
        SQLiteDatabase upgraded = App.mDb.getReadableDatabase();
        assertEquals(4, upgraded.getVersion());
    }

    @Test
    public void sleepDetectionTestStoresTheSensitivity() {
        Activity_SleepDetection a = Robolectric.buildActivity(Activity_SleepDetection.class).setup().get();
        int before = Util.retrieveSensitivity(mContext);
        // One volume-up press raises the stored sensitivity by one. Twelve volume-down presses are
        // then expected to leave it at 1 rather than lower.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before + 1, Util.retrieveSensitivity(mContext));
        for (int i = 0; i < 12; i++) {
            a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        assertEquals(1, Util.retrieveSensitivity(mContext));
    }
}
