/*
 * Lets the user email the device log after confirming in a dialog. onCreate builds an ACTION_SEND
 * intent whose text is a device-info header: app version, model, OS release, a kernel version
 * parsed from /proc/version, and build display. Confirming runs CollectLogTask, which shows a
 * progress dialog and reads the output of `logcat -d -v time` off the main thread. On success the
 * header and log go into a full file and a short file, and a chooser is started with the short
 * file attached. On failure an error dialog is shown. onPause cancels the task and dismisses both
 * dialogs.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Activity_SendLog extends Activity {

	/**
	 * Each logcat line and the device-info header end with this, so the written files use the
	 * platform's line ending.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	// don't send more than this number of characters in the short log
	final int MAX_LOG_SHORT_MESSAGE_LENGTH = 500000;

	/**
	 * Kept so the progress-dialog cancel and onPause can stop the running task; cancelCollectTask
	 * clears it.
	 */
	private CollectLogTask mCollectLogTask;

	private Intent mSendIntent;
	private String mAdditionalInfo;
	/**
	 * Passed to logcat after "-v"; a null value leaves the option out and logcat uses its default
	 * format.
	 */
	private String mFormat = "time";

	/**
	 * Ids shared by showDialog, onCreateDialog and the dismiss helpers, so each must map to the
	 * same dialog everywhere.
	 */
	private final int DIALOG_SEND = 0;
	private final int DIALOG_PROGRESS = 1;
	private final int DIALOG_ERROR = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		// An id not in the switch falls through and returns null.
		AlertDialog dialog = null;
		switch (id) {
		// Main dialog
		case DIALOG_SEND:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.main_dialog_text))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int buttonId) {
							// The main dialog is not closed here; onPostExecute dismisses it after
							// the chooser is started.
							collectAndSendLog();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int buttonId) {
							finish();
						}
					}).create();
			break;

		// Progress dialog
		case DIALOG_PROGRESS:
			dialog = new ProgressDialog(this);
			ProgressDialog pDialog = (ProgressDialog) dialog;
			pDialog.setIndeterminate(true);
			pDialog.setMessage(getString(R.string.acquiring_log_progress_dialog_message));
			// Being cancelable lets the back key reach onCancel, which stops the task and closes
			// the activity.
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelCollectTask();
					finish();
				}
			});
			break;
		case DIALOG_ERROR:
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.failed_to_get_log_message))
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int buttonId) {
							finish();
						}
					}).create();
			break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSendIntent = new Intent(Intent.ACTION_SEND);
		mSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
		mSendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));
		mSendIntent.setType("text/xml");

		// The kernel string is built synchronously here, so /proc/version is read on the main
		// thread before any dialog appears.
		mAdditionalInfo = getString(R.string.device_info_fmt, Util.getVersion(this, true), Build.MODEL, Build.VERSION.RELEASE,
				getFormattedKernelVersion(), Build.DISPLAY);

		// The activity shows no layout of its own, so this dialog drives the whole flow.
		showDialog(DIALOG_SEND);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (Log._VERBOSE) {
			Log.d(getClass(), "onConfigurationChanged");
		}
		super.onConfigurationChanged(newConfig);
	}// onConfigurationChanged

	void collectAndSendLog() {
		ArrayList<String> commandLine = new ArrayList<String>();

		// Set log format only if valid tag is provided.
		if (mFormat != null) {
			commandLine.add("-v");
			commandLine.add(mFormat);
		}
		// The list reaches doInBackground as params[0]; the cast is needed because execute returns
		// the base AsyncTask type.
		mCollectLogTask = (CollectLogTask) new CollectLogTask().execute(commandLine);
	}

	void dismissMainDialog() {
		// dismissDialog throws if the dialog was never shown, so swallowing lets callers run this
		// in any state. removeDialog makes the next showDialog build a fresh dialog.
		try {
			dismissDialog(DIALOG_SEND);
			removeDialog(DIALOG_SEND);
		} catch (Exception ignore) {
		}
	}

	private void dismissProgressDialog() {
		try {
			dismissDialog(DIALOG_PROGRESS);
			removeDialog(DIALOG_PROGRESS);
		} catch (Exception ignore) {
		}
	}

	void cancelCollectTask() {
		// Only a running task is cancelled. cancel(true) makes AsyncTask skip onPostExecute, so no
		// files are written and no chooser starts.
		if ((mCollectLogTask != null) && (mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mCollectLogTask.cancel(true);
			mCollectLogTask = null;
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen abandons collection; the task is stopped before the dialogs go so its
		// cancel path does not race them.
		cancelCollectTask();
		dismissProgressDialog();
		dismissMainDialog();
		super.onPause();
	}

	/**
	 * Retrieves the far-too-fancy-looking kernel version from /proc/version and deconstructs it for
	 * plain consumption.
	 * 
	 * @return a formatted string containing the simple kernel version
	 */
	private String getFormattedKernelVersion() {
		String procVersionStr;
		try {
			// Only the first line of /proc/version is read and parsed.
			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				procVersionStr = reader.readLine();
			} finally {
				reader.close();
			}
			final String PROC_VERSION_REGEX = "\\w+\\s+" + /* ignore: Linux */
			"\\w+\\s+" + /* ignore: version */
			"([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
			"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
			"\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
			"([^\\s]+)\\s+" + /* group 3: #26 */
			"(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
			"(.+)"; /* group 4: date */

			Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			Matcher m = p.matcher(procVersionStr);

			if (!m.matches()) {
				Log.w(getClass(), "Regex did not match on /proc/version: " + procVersionStr);
				return "Unavailable";
			} else if (m.groupCount() < 4) {
				Log.w(getClass(), "Regex match on /proc/version only returned " + m.groupCount() + " groups");
				return "Unavailable";
			} else {
				// The result has three lines: the release, then "builder@host #26", then the date
				// text.
				return (new StringBuilder(m.group(1)).append("\n").append(m.group(2)).append(" ").append(m.group(3)).append("\n").append(m.group(4))).toString();
			}
		} catch (IOException e) {
			// Any read error gives "Unavailable" instead of failing onCreate.
			Log.e(getClass(), "IO Exception when getting kernel version for Device Info screen", e);

			return "Unavailable";
		}
	}

	/**
	 * Takes the extra logcat arguments, reports no progress, and returns the collected log, or
	 * null on failure.
	 */
	private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
		}

		@Override
		protected StringBuilder doInBackground(ArrayList<String>... params) {
			StringBuilder log = new StringBuilder();
			Process process = null;
			try {
				ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				commandLine.add("-d");

				// Without arguments this runs plain "logcat -d".
				ArrayList<String> arguments = (params != null && params.length > 0) ? params[0] : null;
				if (null != arguments) {
					commandLine.addAll(arguments);
				}

				// "-d" makes logcat dump the buffer and exit, so the read loop ends at end of
				// stream. Passing an array means no shell parses the arguments.
				process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line;
				// readLine strips line terminators, so each line gets LINE_SEPARATOR added back.
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line);
					log.append(LINE_SEPARATOR);
				}
			} catch (IOException e) {
				Log.e(getClass(), "doInBackground failed", e);
				// null makes onPostExecute show the error dialog instead of sharing a partial log.
				return null;
			} finally {
				// Destroying the process also closes its streams.
				if (process != null) process.destroy();
			}
			return log;
		}

		@Override
		protected void onPostExecute(StringBuilder log) {
			// A null log means collection failed with an IOException.
			if (log != null) {
				// device info is put in front of both log files and into the mail text
				if (mAdditionalInfo == null) {
					mAdditionalInfo = "";
				}
				mAdditionalInfo += LINE_SEPARATOR;

				// store to file
				File shortLog = FileData.appFile("debug_short.log");
				File fullLog = FileData.appFile("debug_full.log");

				// Each file is written first with false, then with true, so each ends up as the
				// header followed by the log.
				FileData.writeToFile(shortLog, mAdditionalInfo, false);
				FileData.writeToFile(fullLog, mAdditionalInfo, false);

				// store now complete log to file
				FileData.writeToFile(fullLog, log.toString(), true);

				// remove some part of the beginning of the log, if too long
				int start = Math.max(log.length() - MAX_LOG_SHORT_MESSAGE_LENGTH, 0);
				if (start > 0) {
					log.delete(0, start);
				}

				// store the reduced log to file
				FileData.writeToFile(shortLog, log.toString(), true);

				// fill the intent with infos
				mSendIntent.putExtra(Intent.EXTRA_TEXT, mAdditionalInfo); // device info
				mSendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shortLog.getAbsolutePath())); // reduced log

				// The chooser lets the user pick which app sends the message.
				startActivity(Intent.createChooser(mSendIntent, getString(R.string.chooser_title)));

				dismissProgressDialog();
				dismissMainDialog();
				finish();
			} else {
				dismissProgressDialog();
				// The error dialog's OK button finishes the activity.
				showDialog(DIALOG_ERROR);
			}
		}
	}

}
