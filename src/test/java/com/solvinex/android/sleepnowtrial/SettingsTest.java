/*
 * Tests drive Activity_Preferences and the volume calibration screen, checking that what they
 * store is what the Preferences getters and the database return. setUp marks external storage as
 * mounted and builds a new preference screen for each test. The message helper reads the latest
 * alert dialog's text. Restore finishes after the click, so restore tests poll that message with
 * TestSupport.waitFor.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context mContext;
    private Activity_Preferences mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mPrefs = Robolectric.buildActivity(Activity_Preferences.class).setup().get();
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aChangedSettingIsReadBackAndSummarized() {
        ((ListPreference) mPrefs.findPreference("captcha_show_speed")).setValue("400");
        // Setting a ListPreference value is read back at once through Preferences. The summary is
        // reformatted with the entry label, "Fast" for the value 400, or with the number itself
        // for path length 6.
        assertEquals(400, Preferences.getPrefCaptchaShowSpeed(mContext));
        assertEquals(String.format(mContext.getString(R.string.pref_captcha_show_speed_summary), "Fast"),
                mPrefs.findPreference("captcha_show_speed").getSummary().toString());
        ((ListPreference) mPrefs.findPreference("captcha_path_length")).setValue("6");
        assertEquals(6, Preferences.getPrefCaptchaPathLength(mContext));
        assertEquals(String.format(mContext.getString(R.string.pref_captcha_path_length_summary), 6),
                mPrefs.findPreference("captcha_path_length").getSummary().toString());
    }

    @Test
    public void aBackupBringsProgramsAndSettingsBack() throws Exception {
        // Backup reports success in a dialog right away. That dialog is dismissed so the restore
        // dialogs are the latest ones found later.
        mPrefs.onPreferenceClick(mPrefs.findPreference("db_backup"));
        assertEquals(mContext.getString(R.string.msg_backup_success), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        DbAdapter.ProgramCursor c = App.mDb.getPrograms();
        // Deleting one program and setting the font to 1 leaves two programs. The restore must
        // bring back both the three programs and the font id 3 held in the backup.
        App.mDb.deleteProgram(c.getColId());
        c.close();
        Preferences.setPrefFontId(mContext, 1);
        assertEquals(2, App.mDb.getProgramCount());

        mPrefs.onPreferenceClick(mPrefs.findPreference("db_restore"));
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitFor(() -> mContext.getString(R.string.msg_restore_success).equals(message()));
        assertEquals(3, App.mDb.getProgramCount());
        assertEquals(3, Preferences.getPrefFontId(mContext));
    }

    @Test
    public void aRestoreThatCannotReadTheBackupSaysItFailed() throws Exception {
        // Creating a directory inside the backup.db path makes that path a directory, so restore
        // cannot read it as a file and reports failure.
        File backup = FileData.appFile("backup.db");
        new File(backup, "unreadable").mkdirs();
        mPrefs.onPreferenceClick(mPrefs.findPreference("db_restore"));
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitFor(() -> mContext.getString(R.string.msg_restore_failure).equals(message()));
    }

    @Test
    public void restoreWithoutBackupSaysSo() {
        // With no backup file, restore shows an error straight away, without a confirmation step.
        mPrefs.onPreferenceClick(mPrefs.findPreference("db_restore"));
        assertEquals(mContext.getString(R.string.error_no_backup), message());
    }

    @Test
    public void theAboutEntryShowsTheVersion() {
        Preference about = mPrefs.findPreference("about");
        // onClick is called by reflection to open the preference's dialog. The version text shown
        // there must match Util.getVersion.
        ReflectionHelpers.callInstanceMethod(about, "onClick");
        android.app.Dialog d = ((android.preference.DialogPreference) about).getDialog();
        assertEquals(Util.getVersion(mContext, false), ((TextView) d.findViewById(R.id.version)).getText().toString());
        assertTrue(Util.getVersion(mContext, false).contains("1.2.0"));
    }

    @Test
    public void resettingTheHintsShowsTheInfosAgain() {
        Preferences.setStrgInfoRetained(mContext, Dialog_Info.Info.music, false);
        Preference hints = mPrefs.findPreference("hints");
        // onDialogClosed(true) acts as a confirmed reset. The music info, turned off just before,
        // must be shown again.
        ReflectionHelpers.callInstanceMethod(hints, "onDialogClosed", ClassParameter.from(boolean.class, true));
        assertTrue(Dialog_Info.willBeShown(mContext, Dialog_Info.Info.music));
        assertEquals(mContext.getString(R.string.pref_hints_active_summary), hints.getSummary().toString());

        Preference download = mPrefs.findPreference("force_download");
        // Confirming force download sets App.mForceDownload and starts Activity_Download from the
        // application context.
        ReflectionHelpers.callInstanceMethod(download, "onDialogClosed", ClassParameter.from(boolean.class, true));
        assertEquals(mContext.getString(R.string.pref_force_download_summary), download.getSummary().toString());
        assertTrue(App.mForceDownload);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_Download.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void calibrationStoresItsMinimumAndMaximum() {
        Activity_VolumeCalibration calib = Robolectric.buildActivity(Activity_VolumeCalibration.class).setup().get();
        ((SeekBar) calib.findViewById(R.id.max)).setProgress(500);
        ((SeekBar) calib.findViewById(R.id.min)).setProgress(10);
        assertEquals(0.01f, Preferences.getPrefMinVol(mContext), 1e-6);
        assertEquals(0.5f, Preferences.getPrefMaxVol(mContext), 1e-6);
        ((SeekBar) calib.findViewById(R.id.min)).setProgress(800);
        assertTrue(Preferences.getPrefMinVol(mContext) < Preferences.getPrefMaxVol(mContext));
        assertFalse(((TextView) calib.findViewById(R.id.textMax)).getText().toString().isEmpty());
    }
}
