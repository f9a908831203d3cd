/*
 * Shows the app's preference screen and adds database backup and restore to it. Clicking the
 * backup or restore entry calls showDialog, and onCreateDialog builds each dialog on demand after
 * checking the storage directory, the database file and the backup file. Backup copies the file on
 * the calling thread. Restore copies on a ThreadHandler worker behind a progress dialog, then
 * reloads preferences and the database. mFileDatabase and mFileBackup are set in onCreateDialog
 * and then read by backupDb and the restore thread, so the dialog must be built before either of
 * them runs.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.io.File;

public class Activity_Preferences extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * These keys are compared with the key of each clicked preference in onPreferenceClick.
     */
    public static final String DB_BACKUP   = "db_backup";
    public static final String DB_RESTORE  = "db_restore";

    /**
     * These are the ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_BACKUP          = 0;
    private static final int DIALOG_RESTORE         = 1;
    private static final int DIALOG_BACKUP_SUCCESS  = 2;
    private static final int DIALOG_RESTORE_SUCCESS = 3;
    private static final int DIALOG_RESTORE_FAILURE = 4;
    
    /**
     * These are parallel arrays of display labels and their numeric values stored as strings;
     * getPrefKey relies on matching indexes.
     */
    private CharSequence[] mCaptchaSpeed;
    private CharSequence[] mCaptchaSpeedValues;
    
    private File mFileDatabase;
    private File mFileBackup;
    /**
     * Written on the restore worker thread and read later in the onDone callback to pick the
     * result dialog.
     */
    private boolean mRestored;
    
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Stays null when a backup runs directly with no earlier backup file, so no dialog is
        // shown for that id.
        Dialog dialog = null;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        switch(id) {
            case DIALOG_BACKUP:
                dlg.setTitle(R.string.pref_db_backup_title);
                dlg.setCancelable(true);
                if (FileData.ensureAppDataDir() == null) {
                    dlg.setMessage(R.string.error_no_writable_sdcard);
                    dlg.setPositiveButton(R.string.button_ok, null);
                    // Wrapping with createDialog removes the dialog on dismiss, so the next click
                    // rebuilds it and re-checks the files.
                    dialog = createDialog(dlg.create(),id);
                    break;
                }
                mFileDatabase = getDatabasePath(DbAdapter.DATABASE_NAME);
                mFileBackup = FileData.appFile("backup.db");        
                if (!mFileDatabase.exists()) {
                    dlg.setMessage(R.string.error_no_database);
                    dlg.setPositiveButton(R.string.button_ok, null);
                    dialog = createDialog(dlg.create(),id);
                    break;
                }
                // An existing backup is overwritten only after the user confirms; the message
                // shows that file's last-modified time.
                if (mFileBackup.exists()) {
                    dlg.setMessage(String.format(
                            getString(R.string.warning_backup_exists),
                            Util.getLogTimeStr(mFileBackup.lastModified())));
                    dlg.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            backupDb();
                        }
                    });
                    dlg.setNegativeButton(R.string.button_no, null);
                    dialog = createDialog(dlg.create(),id);
                } else {
                    // With no earlier backup, the copy runs at once without asking.
                    backupDb();
                }                    
                break;

            case DIALOG_RESTORE:
                dlg.setTitle(R.string.pref_db_restore_title);
                dlg.setCancelable(true);
                mFileDatabase = getDatabasePath(DbAdapter.DATABASE_NAME);
                mFileBackup = FileData.appFile("backup.db");        
                // A zero-length backup file counts as no backup, just like a missing file or an
                // unavailable data directory.
                if (FileData.ensureAppDataDir() == null || !mFileBackup.exists() || mFileBackup.length() == 0) {
                    dlg.setMessage(R.string.error_no_backup);
                    dlg.setPositiveButton(R.string.button_ok, null);
                    dialog = createDialog(dlg.create(),id);
                    break;
                }
                dlg.setMessage(String.format(
                        getString(R.string.msg_restore),
                        Util.getLogTimeStr(mFileBackup.lastModified())));
                dlg.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        new ThreadHandler(new Runnable(){
                            public void run() {
                                // Preferences and the database are reloaded only when the copy
                                // succeeded; a failed copy shows the failure dialog.
                                mRestored = FileData.copyFile(mFileBackup, mFileDatabase, true);
                                if (mRestored) {
                                    Preferences.loadPreferences(Activity_Preferences.this);
                                    App.reloadDb(Activity_Preferences.this);
                                }
                            }
                        })
                        .setOnDone(new Runnable() {
                            public void run() {
                                // Runs after the worker finishes; mRestored decides between the
                                // success and failure messages.
                                showDialog(mRestored ? DIALOG_RESTORE_SUCCESS : DIALOG_RESTORE_FAILURE);
                            }
                        })
                        .setOnAbort(new Runnable() {
                            public void run() {
                                // An aborted worker always reports failure, whatever mRestored
                                // holds.
                                showDialog(DIALOG_RESTORE_FAILURE);
                            }
                        })
                        .showProgressDialog(Activity_Preferences.this, getString(R.string.text_wait), true)
                        .start();
                    }
                });
                dlg.setNegativeButton(R.string.button_no, null);
                dialog = createDialog(dlg.create(),id);
                break;

            case DIALOG_BACKUP_SUCCESS:
                dlg.setCancelable(true)
                    .setMessage(R.string.msg_backup_success)
                    .setPositiveButton(R.string.button_ok, null);
                // This dialog is not wrapped by createDialog, so the same instance is reused on
                // later showDialog calls.
                dialog = dlg.create();
                break;
                
            case DIALOG_RESTORE_SUCCESS:
                dlg.setCancelable(true)
                    .setMessage(R.string.msg_restore_success)
                    .setPositiveButton(R.string.button_ok, null);
                dialog = createDialog(dlg.create(),id);
                break;

            case DIALOG_RESTORE_FAILURE:
                dlg.setCancelable(true)
                    .setMessage(R.string.msg_restore_failure)
                    .setPositiveButton(R.string.button_ok, null);
                dialog = dlg.create();
                break;
        }
        return dialog;
    }

    /**
     * Attaches a dismiss listener that calls removeDialog for this id. Without it the activity
     * would reuse the cached dialog, along with its old message and file checks.
     */
    private Dialog createDialog(Dialog dlg, final int id)
    {
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                removeDialog(id);
            }
        });
        return dlg;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        
        Resources res = getResources();
        // The labels and values are loaded once here and used by getPrefKey each time the speed
        // summary is refreshed.
        mCaptchaSpeed = res.getTextArray(R.array.captcha_speed);
        mCaptchaSpeedValues = res.getTextArray(R.array.captcha_speed_values);
        
        ((DialogPreference)findPreference("eula")).setDialogMessage(Eula.readEula(this));
        // This activity handles clicks on both the backup and the restore entries.
        findPreference(DB_BACKUP).setOnPreferenceClickListener(this);
        findPreference(DB_RESTORE).setOnPreferenceClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Summaries are refreshed on every resume because changes made while paused are not seen
        // by the listener.
        setSummaryCaptchaShowSpeed();
        setSummaryCaptchaPathLength();
        // The listener is registered only while the activity is resumed; onPause removes it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        final String key = preference.getKey();
        if (Log._DEBUG) {
            Log.d(getClass(), "onPreferenceClick "+key);
        }
        if (DB_BACKUP.equals(key)) {
            // When no media card is mounted, the click is consumed and no dialog appears.
            if (FileData.isMediaCardMounted()) {
                showDialog(DIALOG_BACKUP);
            }
        } else if (DB_RESTORE.equals(key)) {
            if (FileData.isMediaCardMounted()) {
                showDialog(DIALOG_RESTORE);
            }
        }
        // Returning true marks every click as handled, including ones that show nothing.
        return true;
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (Preferences.XML_STR_CAPTCHA_SHOW_SPEED.equals(key)) {
            setSummaryCaptchaShowSpeed();
        } else if (Preferences.XML_STR_CAPTCHA_PATH_LENGTH.equals(key)) {
            setSummaryCaptchaPathLength();
        } else if (Preferences.XML_STR_VERBOSITY.equals(key)){
            // A verbosity change re-initialises Log from this context, so the new level takes
            // effect at once.
            Log.init(this);
        }
    }
    
    private void setSummaryCaptchaShowSpeed()
    {
        // The summary template is filled with the label that matches the stored speed value, or
        // "-" when none matches.
        findPreference(Preferences.XML_STR_CAPTCHA_SHOW_SPEED)
            .setSummary(
                String.format(
                    getString(R.string.pref_captcha_show_speed_summary),
                    getPrefKey(mCaptchaSpeed, mCaptchaSpeedValues,Preferences.getPrefCaptchaShowSpeed(this))
                ));
    }

    private void setSummaryCaptchaPathLength()
    {
        // The stored path length is inserted into the summary template as it is.
        findPreference(Preferences.XML_STR_CAPTCHA_PATH_LENGTH)
            .setSummary(
                String.format(
                    getString(R.string.pref_captcha_path_length_summary),
                    Preferences.getPrefCaptchaPathLength(this)
                ));
    }
    
    /**
     * Searches values for the given number and returns the label at the same index. For example,
     * with values {"1","2"} and labels {"Slow","Fast"}, a value of 2 returns "Fast". A value that
     * matches nothing returns "-". Each entry must parse as an int, or parseInt throws
     * NumberFormatException.
     */
    private String getPrefKey(CharSequence[] keys, CharSequence[] values, int value)
    {
        for (int i = 0; i < keys.length; i++) {
            if (value == Integer.parseInt((String)values[i])) {
                return (String)keys[i]; 
            }
        }
        return "-";
    }

    private void backupDb()
    {
        // The database file is copied over the backup file; preferences are saved and the success
        // dialog shown only when the copy returns true, and a failed copy shows nothing.
        if (FileData.copyFile(mFileDatabase, mFileBackup, true)) {
            Preferences.savePreferences(this);
            showDialog(DIALOG_BACKUP_SUCCESS);
        }
    }
}
