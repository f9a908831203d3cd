/*
 * Robolectric tests of the first start of Activity_Main and of the startup checks it drives: the
 * EULA alert, the trial dialog, the refusal of the main actions when the trial has expired, the
 * licence prompt, the online version check and the offer to restore a backup on a new install.
 * Tests that use the network start TestSupport.server over a fresh temporary folder, and first
 * write the files the app should find under status/ and downloads/. stop() shuts the server down
 * after each test. Dialogs and toasts are read back through Robolectric's shadows.
 * TestSupport.waitFor holds a test until a result that comes later, such as one from the update
 * and licence checks, is there.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in tests that never start the server, which is why stop() checks it first.
     */
    private StandInServer mServer;

    @After
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Resolves a string resource through the application, so assertions compare against the same
     * text the screens show.
     */
    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startShowsUnlicensedMainScreenThenEulaThenTrial() throws Exception {
        mServer = TestSupport.server(tmp.getRoot());
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        // The version line is the app name followed by the not-licensed text in parentheses while
        // the install is unlicensed.
        assertEquals(text(R.string.app_name) + " (" + text(R.string.text_not_licensed) + ")",
                ((TextView) main.findViewById(R.id.version)).getText().toString());
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        // A date of 0 means the EULA has not been accepted yet; accepting stores a positive date,
        // which is checked after the click.
        assertEquals(0, Eula.getDate(main));

        TestSupport.click(eula.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Eula.getDate(main) > 0);
        // the update and licence checks run, then the trial dialog shows
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog_Info && ShadowDialog.getLatestDialog().isShowing());
        Dialog trial = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.info_title_trial), ((TextView) trial.findViewById(R.id.title)).getText().toString());
        // Reaching the trial dialog leaves the licence off.
        assertFalse(App.mEncryption.isLicensed());
    }

    @Test
    public void refusingTheEulaClosesTheApp() {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // The negative button finishes the main activity rather than leaving it on screen with the
        // EULA refused.
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainActionsAnswerThatTheExpiredTrialNeedsAnUpdate() {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        // No server runs in this test; it relies on the trial's death value not being positive,
        // and under that value both actions refuse.
        assertTrue(App.mEncryption.getDeath() <= 0);
        main.findViewById(R.id.menuSleepNow).performClick();
        assertEquals(text(R.string.error_update_required), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.menuPrograms).performClick();
        assertEquals(text(R.string.error_update_required), ShadowToast.getTextOfLatestToast());
        // Neither click may start another activity; the toast is the only answer.
        assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unlockWhileThePoolIsRefusedStaysUnlicensed() throws Exception {
        mServer = TestSupport.server(tmp.getRoot());
        // The pool file is written before startup so that the licence request finds it; the test
        // expects the licence-server error in the end.
        TestSupport.write(tmp.getRoot(), "downloads/pool_sn.txt", "00000000".getBytes(StandardCharsets.UTF_8));
        ActivityController<Activity_Main> c = Robolectric.buildActivity(Activity_Main.class).setup();
        Activity_Main main = c.get();
        // Dismisses the EULA alert without accepting it, so the next alert read is the prompt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Menu item 9998 opens the prompt with a text box, which the following lines fill and
        // confirm.
        main.onOptionsItemSelected(new RoboMenuItem(9998));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.textbox)).setText("Buyer@Mail.example ");
        TestSupport.click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitFor(() -> text(R.string.error_license_server).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("buyer@mail.example", Preferences.getEmail(main));
        assertFalse(App.mEncryption.isLicensed());
        // No permissions are stored, and the version line still carries the not-licensed text.
        assertEquals("", Preferences.getPermissions(main));
        assertTrue(((TextView) main.findViewById(R.id.version)).getText().toString().contains(text(R.string.text_not_licensed)));
    }

    @Test
    public void updateCheckStoresTheServersVersionAndIgnoresAMalformedOne() throws Exception {
        mServer = TestSupport.server(tmp.getRoot());
        TestSupport.write(tmp.getRoot(), "status/ver_sn.txt", "150".getBytes(StandardCharsets.UTF_8));
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // checkOnlineVersion returns the number read from status/ver_sn.txt and also stores it,
        // together with the time of the check.
        assertEquals(150, Util.checkOnlineVersion(ctx));
        assertEquals(150, Preferences.getOnlineVersion(ctx));
        assertTrue(Preferences.getLastVersionCheck(ctx) > 0);

        // A non-numeric body such as "v1.5" makes the check return 0 and leaves the stored 150
        // unchanged.
        TestSupport.write(tmp.getRoot(), "status/ver_sn.txt", "v1.5".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, Util.checkOnlineVersion(ctx));
        assertEquals(150, Preferences.getOnlineVersion(ctx));

        // With the file gone, the check again returns 0.
        new File(tmp.getRoot(), "status/ver_sn.txt").delete();
        assertEquals(0, Util.checkOnlineVersion(ctx));
    }

    @Test
    public void aNewInstallOffersTheBackupAndRestoresIt() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        DbAdapter.ProgramCursor c = App.mDb.getPrograms();
        // Renames the first seeded program to "Saved", then copies the database file with that
        // name in it as backup.db.
        App.mDb.updateName(c.getColId(), "Saved");
        c.close();
        assertTrue(FileData.copyFile(ctx.getDatabasePath(DbAdapter.DATABASE_NAME), FileData.appFile("backup.db"), true));
        // After reloadDb, the renamed program is read at position 1. Deleting it leaves 2
        // programs, so a restore has to bring the count back to 3.
        App.reloadDb(ctx);
        c = App.mDb.getPrograms();
        c.moveToPosition(1);
        assertEquals("Saved", c.getColName());
        App.mDb.deleteProgram(c.getColId());
        c.close();
        assertEquals(2, App.mDb.getProgramCount());
        assertTrue(App.mIsNewInstall);
        // With the EULA marked as accepted, the test waits for an info dialog rather than the EULA
        // alert.
        Preferences.setPrefBool(ctx, "eula_accepted", true);

        Robolectric.buildActivity(Activity_Main.class).setup();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog_Info);
        // The first info dialog's right button leads to the install dialog, and that dialog's left
        // button opens the restore alert.
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonRight));
        assertEquals(text(R.string.info_title_install), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonLeft));
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.pref_db_restore_title), org.robolectric.Shadows.shadowOf(restore).getTitle().toString());
        TestSupport.click(restore.getButton(DialogInterface.BUTTON_POSITIVE));
        // The restore ends in an alert with the success message; waiting for it means the database
        // has been replaced before the programs are counted.
        TestSupport.waitFor(() -> text(R.string.msg_restore_success).equals(
                String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(3, App.mDb.getProgramCount());
        c = App.mDb.getPrograms();
        boolean saved = false;
        // Scans every row, because the position of the restored program is not asserted.
        for (; !c.isAfterLast(); c.moveToNext()) {
            saved |= "Saved".equals(c.getColName());
        }
        c.close();
        assertTrue(saved);
    }
}
