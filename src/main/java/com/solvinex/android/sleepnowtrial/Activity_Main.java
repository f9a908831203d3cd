/*
 * Main screen activity: it shows a clock in the chosen font, colour and background, and offers
 * buttons to start a quick program, list programs or run a stored program. Startup is driven by
 * doTask, a resumable step sequence kept in boolean flags: an optional update check, an optional
 * license check, then a chain of one-at-a-time dialogs. Every background job's done callback and
 * every chained dialog's closing button calls doTask again, so each call advances exactly one
 * pending step. Worker threads pass results back through mThreadResult, mOnlineVersion and
 * mDatabaseRestored, which the done callbacks read. onResume registers a time receiver and onPause
 * unregisters it, so those two calls must stay paired.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

/**
 * Also supplies image views to a ViewSwitcher and receives the EULA acceptance callback, which can
 * start the startup sequence.
 */
public class Activity_Main extends Activity implements ViewSwitcher.ViewFactory, Eula.OnEulaAgreedTo
{
	private TextView mwAm;
	private ImageView mwBg;
	private EditText mwEditKey;
	private TextView mwPm;
	private TextView mwTime;
	private TextView mwVersion;
	/**
	 * Set by a long press on the run button; it makes the options menu offer the unlock entry even
	 * when already licensed.
	 */
	private boolean mShowLicenseMenu;

	/**
	 * Clock patterns: leading hour without zero padding for 12-hour display, e.g. 9:05; 24-hour
	 * display gives 21:05.
	 */
	private static final String M12 = "h:mm";
	private static final String M24 = "H:mm";

	private AdViewWrp mAdViewWrp;
	private String mKey;
	private Handler mHandler;
	private LicenseChecker mMyChecker;
	private LicenseCheckerCallback mMyCallback;
	private Calendar mCalendar;
	private DateFormat mDateFormat;
	private String mFormatTime;
	private DbAdapter.ProgramCursor mPrograms;
	/**
	 * Written on a worker thread and read in the done callback; null means no error, otherwise it
	 * holds a string resource id shown as a toast.
	 */
	private Integer mThreadResult;
	private Typeface mFontTime;

	private static final int MENU_UNLOCK = 9998;
	private static final int MENU_DOWNLOAD_SOUNDS = 9999;
	/**
	 * Pending startup steps; doTask clears each flag before acting on it, so a step runs once per
	 * activity instance.
	 */
	private boolean mTaskInit;
	private boolean mTaskUpdate;
	private boolean mTaskLicense;
	private boolean mTaskStartUI;
	/**
	 * Pending startup dialogs, chosen together in the startUI step and shown one per doTask call.
	 */
	private boolean mDialogExpirationWarning;
	private boolean mDialogTrial;
	private boolean mDialogWelcome;
	private boolean mDialogSolvinexShop;
	private boolean mDialogRestoreBackup;
	private boolean mDialogInvalidMedia;
	/**
	 * Latest known server version code; 0 means none was obtained, which suppresses the update
	 * toast.
	 */
	private int mOnlineVersion;

	Background mBg;
	private String mBgType;
	private boolean mDatabaseRestored;

	/**
	 * Each call runs the first pending step and returns once something asynchronous starts.
	 * Example, fresh install with no expiration warning: call 1 shows the trial dialog; its "not
	 * now" calls doTask, which shows the install info dialog; that dialog's done action calls
	 * doTask, which then offers the backup restore if one exists. Removing a doTask call from any
	 * callback stalls the chain at that dialog.
	 */
	private void doTask()
	{
		if ( mTaskInit )
		{
			if ( Log._INFO ) Log.i(getClass(),"doTask init");

			mTaskStartUI = true;

			// Network steps are enabled only when the matching key or update server is configured.
			mTaskUpdate = App.USE_PAYPAL_UPDATE_SERVER;
			mTaskLicense = App.USE_PAYPAL_KEY_SERVER;

			// Leaves mTaskInit set and does nothing further while the activity is finishing.
			if ( isFinishing() )
			{
				return;
			}
			mTaskInit = false;
		}

		if ( mTaskUpdate && App.USE_PAYPAL_UPDATE_SERVER )
		{
			if ( Log._INFO ) Log.i(getClass(),"doTask update");
			mTaskUpdate = false;
			// A true result means a thread was started whose done callback calls doTask; returning
			// here keeps the next step waiting until then.
			if ( checkForUpdateInBackground() ) return;
		}

		if ( mTaskLicense && App.USE_PAYPAL_KEY_SERVER )
		{
			if ( Log._INFO ) Log.i(getClass(),"doTask license");
			mTaskLicense = false;
			if ( checkLicenseInBackground() ) return;
		}

		if ( mTaskStartUI )
		{
			if ( Log._INFO ) Log.i(getClass(),"doTask startUI");

			mTaskStartUI = false;
			mDialogTrial = true;
			// The shop dialog is a one-in-five random pick, and never on the first run after an
			// install or update.
			mDialogSolvinexShop = App.SHOW_SOLVINEX_ADS && !App.mIsNewInstall && !App.mIsUpdate && ( new Random().nextInt(5) == 0 );
			mDialogWelcome = true;
			// Warns only while getDeath is a positive value of at most 30; values of 0 or below
			// are handled just below.
			mDialogExpirationWarning = (App.mEncryption.getDeath() > 0) && (App.mEncryption.getDeath() <= 30);
			mDialogRestoreBackup = App.mIsNewInstall;
			mDialogInvalidMedia = Preferences.getInvalidMedia(this);
			App.resetWelcomeInfo();

			// When licensed, or when no key server is used, and getDeath has reached 0 or below,
			// the help screen opens in its "death" mode and this activity closes.
			if ( (!App.USE_PAYPAL_KEY_SERVER || App.mEncryption.isLicensed()) && (App.mEncryption.getDeath() <= 0) )
			{
				launchHelp(true);
				finish();
			}
		}

		// Priority order: expiration warning, trial, install/update info, invalid media, shop,
		// backup restore. Only one dialog is shown per call.
		if ( mDialogExpirationWarning )
		{
			if ( Log._INFO ) Log.i(getClass(),"expiration warning");
			mDialogExpirationWarning = false;
			showDialog(DIALOG_EXPIRATION_WARNING);
		}

		else if ( mDialogTrial )
		{
			if ( Log._INFO ) Log.i(getClass(),"trial");
			mDialogTrial = false;
			showDialog(DIALOG_TRIAL);
		}

		else
		{
			if ( mDialogWelcome )
			{
				if ( Log._INFO ) Log.i(getClass(),"welcome");
				mDialogWelcome = false;

				// The install and update info dialogs appear only if Dialog_Info says that section
				// will be shown; otherwise the chain moves on within this same call.
				if ( Dialog_Info.willBeShown(this,Dialog_Info.Info.install) )
				{
					showDialog(DIALOG_INSTALL);
					return;
				}

				if ( Dialog_Info.willBeShown(this,Dialog_Info.Info.update) )
				{
					showDialog(DIALOG_UPDATE);
					return;
				}
			}

			if ( mDialogInvalidMedia )
			{
				if ( Log._INFO ) Log.i(getClass(),"invalid media");
				mDialogInvalidMedia = false;
				showDialog(DIALOG_INVALID_MEDIA);
			}

			else
			{
				if ( mDialogSolvinexShop )
				{
					if ( Log._INFO ) Log.i(getClass(),"examplesoft");
					mDialogSolvinexShop = false;
					if ( Dialog_Info.willBeShown(this,Dialog_Info.Info.solvinex) )
					{
						showDialog(DIALOG_SOLVINEX);
						return;
					}
				}

				// The restore flag is cleared only when media is mounted, so an unmounted card
				// leaves the offer pending for a later doTask call.
				if ( mDialogRestoreBackup && FileData.isMediaCardMounted() )
				{
					if ( Log._INFO ) Log.i(getClass(),"restore backup");
					mDialogRestoreBackup = false;
					File backup = FileData.appFile("backup.db");

					// Offers a restore only if the app data directory can be made and backup.db
					// exists and is non-empty.
					if ( FileData.ensureAppDataDir() != null && backup.exists() && backup.length() > 0 )
					{
						showDialog(DIALOG_RESTORE);
					}
				}
			}
		}
	}

	/**
	 * Dialog ids for showDialog; onCreateDialog switches on them, and the dismiss listener removes
	 * them again by the same id.
	 */
	private static final int DIALOG_CANT_RUN = -1;
	private static final int DIALOG_EXPIRATION_WARNING = 0;
	private static final int DIALOG_TRIAL = 1;
	private static final int DIALOG_INSTALL = 2;
	private static final int DIALOG_UPDATE = 3;
	private static final int DIALOG_SOLVINEX = 4;
	private static final int DIALOG_INVALID_MEDIA = 5;
	private static final int DIALOG_RESTORE = 6;
	private static final int DIALOG_RESTORE_SUCCESS = 7;
	private static final int DIALOG_RESTORE_FAILURE = 8;
	private static final int DIALOG_SELECT_PROGRAM = 9;
	private static final int DIALOG_PROMPT_KEY = 10;
	private static final int DIALOG_KEY_WRONG = 11;

	/**
	 * Copies backup.db over the live database on a worker thread, reloads the database only if the
	 * copy worked, and always reloads preferences. The done callback refreshes the view before the
	 * success dialog; both result dialogs call doTask on OK, so the startup chain resumes
	 * afterwards.
	 */
	private void restoreDatabase()
	{
		mDatabaseRestored = false;
		new ThreadHandler(new Runnable()
		{
			public void run()
			{
				// The final true argument is passed to FileData.copyFile along with the source and
				// target paths.
				mDatabaseRestored = FileData.copyFile(FileData.appFile("backup.db"),getDatabasePath(DbAdapter.DATABASE_NAME),true);
				if ( mDatabaseRestored ) App.reloadDb(Activity_Main.this);
				Preferences.loadPreferences(Activity_Main.this);
			}
		}).setOnDone(new Runnable()
		{
			public void run()
			{
				if ( mDatabaseRestored )
				{
					updateView();
					showDialog(DIALOG_RESTORE_SUCCESS);
				}
				else showDialog(DIALOG_RESTORE_FAILURE);
			}
		}).setOnAbort(new Runnable()
		{
			public void run()
			{
				showDialog(DIALOG_RESTORE_FAILURE);
			}
		})
		.showProgressDialog(this,getString(R.string.text_wait),false)
		.start();
	}

	/**
	 * Views for the ViewSwitcher: transparent, filling the frame, with images scaled to fit while
	 * keeping their aspect.
	 */
	public View makeView()
	{
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	/**
	 * Starts the startup sequence once the EULA is accepted; onCreate starts it directly when
	 * Eula.show returns true.
	 */
	public void onEulaAgreedTo()
	{
		if ( Log._DEBUG ) Log.i(getClass(),"onEulaAgreedTo");
		doTask();
	}

	private void my()
	{
		setProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Builds a dialog for a showDialog id. nextTask resumes the startup chain, so dialogs wired to
	 * it continue startup when closed. Ids without a case, and the key prompt when no key server
	 * is used, return null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		Runnable nextTask = new Runnable()
		{
			public void run()
			{
				doTask();
			}
		};

		// Opens the purchase page for the current distribution channel; any unlisted channel gets
		// the help activity instead.
		Runnable purchaseNow = new Runnable()
		{
			public void run()
			{
				switch ( App.DISTRO )
				{
					case GOOGLE:
					{
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/search?q=pub:examplesoft")));
						break;
					}
					case PAYPAL:
					{
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.paypal))));
						break;
					}
					case AMAZON:
					{
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=examplesoft")));
						break;
					}
					default:
					{
						startActivity(new Intent(Activity_Main.this,Activity_DialogHelp.class));
						break;
					}
				}
			}
		};

		// Only two channels can update: one through a store search, the other by downloading and
		// installing in the background; the rest do nothing.
		Runnable updateNow = new Runnable()
		{
			public void run()
			{
				switch ( App.DISTRO )
				{
					case GOOGLE:
					{
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/search?q=pub:examplesoft")));
						break;
					}
					case PAYPAL:
					{
						Util.downloadAndInstallInBackground(Activity_Main.this);
						break;
					}
					default:
					{
						break;
					}
				}
			}
		};

		switch ( id )
		{
			case DIALOG_KEY_WRONG:
			{
				// The wrong-key dialog has no continuation, because setNewKeyInBackground's done
				// callback has already called doTask.
				dialog = createDialog(new Dialog_Info(this,R.style.dialogError).setMsg(R.string.info_title_wrong_key,R.string.info_msg_wrong_key),id,null);
				break;
			}

			case DIALOG_RESTORE_SUCCESS:
			{
				dialog = createDialog(new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.msg_restore_success).setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						doTask();
					}
				}).create(),id,null);

				break;
			}

			case DIALOG_RESTORE_FAILURE:
			{
				dialog = createDialog(new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.msg_restore_failure).setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						doTask();
					}
				}).create(),id,null);

				break;
			}

			case DIALOG_INVALID_MEDIA:
			{
				dialog = createDialog(new Dialog_Info(this,R.style.dialogError).setMsg(R.string.info_title_invalid_media,R.string.info_msg_invalid_media).setOnDone(new Runnable()
				{
					public void run()
					{
						startActivity(new Intent(Activity_Main.this,Activity_ListPrograms.class));
					}
				}),id,null);
				break;
			}

			case DIALOG_RESTORE:
			{
				final File backup = FileData.appFile("backup.db");
				// The prompt shows when the backup file was last modified; "yes" restores, and
				// "no" continues the startup chain.
				dialog = createDialog(new AlertDialog.Builder(this).setTitle(R.string.pref_db_restore_title).setCancelable(true).setMessage(String.format(getString(R.string.msg_restore),Util.getLogTimeStr(backup.lastModified()))).setPositiveButton(R.string.button_yes,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						restoreDatabase();
					}
				}).setNegativeButton(R.string.button_no,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						doTask();
					}
				}).create(),id,null);

				break;
			}

			case DIALOG_SOLVINEX:
			{
				// Passing the section lets createDialog return null when Dialog_Info says this
				// section will not be shown.
				dialog =
				createDialog(new Dialog_Info(this,R.style.dialogInfo)
					.setMsg(R.string.info_title_solvinex,R.string.info_msg_solvinex)
					.setMsgImg(0,R.drawable.gentlealarm)
					.setSection(Dialog_Info.Info.solvinex)
					.setOnDone(nextTask),
					id,Dialog_Info.Info.solvinex);
				break;
			}

			case DIALOG_INSTALL:
			{
				dialog =
				createDialog(new Dialog_Info(this,R.style.dialogImportant)
					.setMsg(getString(R.string.info_title_install),getString(R.string.info_msg_common1)+getString(R.string.info_msg_install_only)+getString(R.string.info_msg_common2))
					.setSection(Dialog_Info.Info.install)
					.setOnDone(new Runnable()
				{
					public void run()
					{
						Intent i = new Intent(Activity_Main.this,Activity_Userguide.class);
						// Opens the user guide at page 1, then continues the chain, so the next
						// startup dialog appears beneath the guide.
						i.putExtra("page",1);
						startActivity(i);
						doTask();
					}
				}),id,Dialog_Info.Info.install);
				break;
			}

			case DIALOG_UPDATE:
			{
				dialog =
				createDialog(new Dialog_Info(this,R.style.dialogImportant)
					.setMsg(getString(R.string.info_title_update),getString(R.string.info_msg_common1)+getString(R.string.info_msg_update_only)+getString(R.string.info_msg_common2))
					.setSection(Dialog_Info.Info.update)
					.setOnDone(nextTask),
					id,Dialog_Info.Info.update);
				break;
			}

			case DIALOG_TRIAL:
			{
				dialog =
				createDialog(new Dialog_Info(this,R.style.dialogError)
					.setMsg(R.string.info_title_trial,R.string.info_msg_limitations)
					.setOnCancel(nextTask)
					.setButtons(R.string.button_purchase,R.string.button_not_now,purchaseNow,nextTask),
					id,null);
				break;
			}

			case DIALOG_EXPIRATION_WARNING:
			{
				// Only the two channels with an update path get an update button; the others get a
				// single done action that continues the chain.
				switch ( App.DISTRO )
				{
					case GOOGLE:
					case PAYPAL:
					{
						dialog =
						createDialog(new Dialog_Info(this,R.style.dialogError)
							.setMsg(String.format(getString(R.string.info_title_deathwarning),App.mEncryption.getDeath()),String.format(getString(R.string.info_msg_deathwarning),App.mEncryption.getDeath(),Util.getUpdateInfo(this)))
							.setOnCancel(nextTask)
							.setButtons(R.string.button_update,R.string.button_not_now,updateNow,nextTask),
							id,null);
						break;
					}

					default:
					{
						dialog =
						createDialog(new Dialog_Info(this,R.style.dialogError)
							.setMsg(String.format(getString(R.string.info_title_deathwarning),App.mEncryption.getDeath()),String.format(getString(R.string.info_msg_deathwarning),App.mEncryption.getDeath(),Util.getUpdateInfo(this)))
							.setOnDone(nextTask),
							id,null);
					}
				}
				break;
			}

			// Reached from the run buttons, not from startup, so "not now" passes null and nothing
			// resumes afterwards.
			case DIALOG_CANT_RUN:
			{
				dialog =
				createDialog(new Dialog_Info(this,R.style.dialogError)
					.setMsg(R.string.info_title_trial,R.string.info_msg_not_today)
					.setButtons(R.string.button_purchase,R.string.button_not_now,purchaseNow,null),
					id,null);
				break;
			}

			case DIALOG_PROMPT_KEY:
			{
				// With no key server the case builds nothing, and onCreateDialog returns null.
				if ( !App.USE_PAYPAL_KEY_SERVER )
				{
					break;
				}

				LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View textEntryView = factory.inflate(R.layout.dialog_textbox,null);
				((TextView)textEntryView.findViewById(R.id.msg)).setText(R.string.msg_enter_key);
				((TextView)textEntryView.findViewById(R.id.msg2)).setText(R.string.msg_enter_key2);
				textEntryView.findViewById(R.id.msg2).setVisibility(View.VISIBLE);
				// Kept in a field so the OK handler can read the text; since the dialog is removed
				// on dismiss, each prompt inflates and stores a fresh box.
				mwEditKey = (EditText)textEntryView.findViewById(R.id.textbox);
				// Email-style keyboard, prefilled with the last stored email.
				mwEditKey.setInputType(EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|EditorInfo.TYPE_CLASS_TEXT);
				mwEditKey.setText(Preferences.getEmail(this));

				dialog =
				createDialog(
					new AlertDialog.Builder(this)
					.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int id)
						{
							// The entered text is trimmed, lower-cased and saved as the email
							// before it is checked. If no check is started (offline or no key
							// server), doTask runs here so startup does not stall.
							mKey = mwEditKey.getText().toString().trim().toLowerCase();
							Preferences.setEmail(Activity_Main.this,mKey);
							if ( !setNewKeyInBackground(mKey) )
							{
								doTask();
							}
						}
					})
					.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int id)
						{
							doTask();
						}
					})
					.setCancelable(false)
					.setView(textEntryView)
					.create(),
					id,null);
				break;
			}

			case DIALOG_SELECT_PROGRAM:
			{
				dialog =
				createDialog(
					new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_select_program)
					.setSingleChoiceItems(mPrograms,-1,DbAdapter.ProgramCursor.NAME,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int item)
						{
							dialog.dismiss();
							runProgram(item);
						}
					})
					.create(),
					id,null);

				break;
			}
		}
		return dialog;
	}

	/**
	 * Returns null when a section is given and Dialog_Info says it will not be shown. Otherwise
	 * removeDialog on dismiss discards the cached dialog, so the next showDialog rebuilds it with
	 * current text, cursor and state.
	 */
	private Dialog createDialog(Dialog dlg,final int id,Dialog_Info.Info section)
	{
		if ( (section != null) && !Dialog_Info.willBeShown(this,section) )
		{
			dlg = null;
		}
		else
		{
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(id);
				}
			});
		}
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Theme must be set before super.onCreate, and the no-title request must come before any
		// content view is set in setLayout.
		if ( Util.getSDKVersion() >= 5 ) setTheme(Util.getWallpaperTheme());
		super.onCreate(savedInstanceState);
		if ( Log._DEBUG ) Log.d(getClass(),"onCreate");
		if ( Util.getSDKVersion() < 11 ) getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Arms the startup sequence; doTask runs it now or after EULA acceptance.
		mTaskInit = true;
		mShowLicenseMenu = false;
		App.mDlMgr.checkDownloadCompleted();
		App.mDb.validateMedia();

		mHandler = new Handler();
		// The background type at creation time; onResume compares it with the current setting to
		// decide whether to relaunch.
		mBgType = Preferences.getPrefBg(this,Display.DisplayID.MAIN);
		// Reuses a Background carried over from the previous instance when there is one.
		mBg = Background.getBackgroundFromInstance(getLastNonConfigurationInstance());
		mDateFormat = new DateFormat(this);
		mAdViewWrp = AdViewWrp.getInstance(this);
		mCalendar = Calendar.getInstance();
		mFormatTime = mDateFormat.is24Hour() ? M24 : M12;
		setLayout();

		if ( Eula.show(this) )
		{
			doTask();
		}
	}

	/**
	 * Returns true only when a check thread was started; its done callback calls doTask, so the
	 * caller must return without running further steps. Offline or without an update server it
	 * returns false, and doTask carries on at once.
	 */
	private boolean checkForUpdateInBackground()
	{
		boolean bg = false;

		if ( App.USE_PAYPAL_UPDATE_SERVER && DownloadManager.isOnline(this) )
		{
			bg = true;
			new ThreadHandler(new Runnable()
			{
				public void run()
				{
					checkVersion();
				}
			}).setOnDone(new Runnable()
			{
				public void run()
				{
					if ( mOnlineVersion != 0 )
					{
						int v = Util.getVersionCode(Activity_Main.this);
						if ( Log._INFO ) Log.i(Activity_Main.class,"VersionCheck "+mOnlineVersion+" "+v);

						// A toast appears only when the server version code is higher than the
						// installed one, e.g. server 42 against installed 40.
						if ( mOnlineVersion > v )
						{
							ToastManager.displayToastLong(Activity_Main.this,R.string.msg_version,false);
						}
					}
					doTask();
				}
			}).showProgressDialog(this,getString(R.string.text_checking_update),true)
			.start();
		}
		return bg;
	}

	/**
	 * Returns true only when a license refresh thread was started. An already licensed app, or an
	 * offline device, returns false so doTask continues directly.
	 */
	private boolean checkLicenseInBackground()
	{
		boolean bg = false;

		if ( App.mEncryption.isLicensed() )
		{
			if ( Log._INFO ) Log.i(getClass(),"licensed to "+Preferences.getEmail(this));
		}
		else
		{
			if ( Log._INFO ) Log.i(getClass(),"checkLicense rekeying...");

			if ( DownloadManager.isOnline(this) )
			{
				bg = true;
				new ThreadHandler(new Runnable()
				{
					public void run()
					{
						// A null key asks setPermissions to check again without a new key; the
						// result goes through mThreadResult to the done callback.
						mThreadResult = App.mEncryption.setPermissions(Activity_Main.this,null);
					}
				}).setOnDone(new Runnable()
				{
					public void run()
					{
						displayLicenseResult(mThreadResult,false);
						doTask();
					}
				}).showProgressDialog(this,getString(R.string.text_checking_license),true)
				.start();
			}
		}
		return bg;
	}

	/**
	 * Returns false when no key server is used or the device is offline (showing a network toast
	 * in that case), and the caller then calls doTask itself.
	 */
	private boolean setNewKeyInBackground(final String key)
	{
		boolean bg = false;

		if ( App.USE_PAYPAL_KEY_SERVER )
		{
			if ( Log._INFO ) Log.i(getClass(),"setNewKey");

			if ( !DownloadManager.isOnline(this) )
			{
				ToastManager.displayToastLong(this,R.string.error_license_network,true);
			}
			else
			{
				bg = true;
				new ThreadHandler(new Runnable()
				{
					public void run()
					{
						mThreadResult = App.mEncryption.setPermissions(Activity_Main.this,key);
					}
				}).setOnDone(new Runnable()
				{
					public void run()
					{
						displayLicenseResult(mThreadResult,true);
						doTask();
						// Reports the entered key after an unsuccessful attempt.
						if ( !App.mEncryption.isLicensed() )
						{
							Util.reportError("wrong key",key,null,true);
						}
					}
				}).showProgressDialog(this,getString(R.string.text_checking_license),true)
				.start();
			}
		}
		return bg;
	}

	/**
	 * A null result means the call itself worked: a licensed state shows a success toast,
	 * otherwise the wrong-key dialog only for user-entered keys. A non-null result is a string
	 * resource id shown as a toast. Either way the view and ad wrapper refresh to match the new
	 * license state.
	 */
	private void displayLicenseResult(Integer result,boolean showInvalidKeyMessage)
	{
		if ( result == null ) // no error
		{
			if ( App.mEncryption.isLicensed() )
			{
				ToastManager.displayToastLong(this,R.string.msg_key_ok,true);
			}
			else
			if ( showInvalidKeyMessage )
			{
				showDialog(DIALOG_KEY_WRONG);
			}
		}
		else
		{
			ToastManager.displayToastLong(this,mThreadResult.intValue(),true);
		}
		updateView();
		mAdViewWrp.init(this,null);
	}

	/**
	 * Runs on a worker thread and leaves its answer in mOnlineVersion for the done callback.
	 */
	private void checkVersion()
	{
		long last = Preferences.getLastVersionCheck(this);
		long now = System.currentTimeMillis();
		mOnlineVersion = Preferences.getOnlineVersion(this);

		// skip if a version was fetched within the last four days
		if ( ((mOnlineVersion > 0) && (last > now - 345600000L) && (last < now)) || !DownloadManager.isOnline(this) )
		{
			if ( Log._INFO ) Log.i(getClass(),"checkVersion skip");
		}
		else
		{
			mOnlineVersion = Util.checkOnlineVersion(this);
		}
	}

	/**
	 * Re-inflates the layout so configuration-specific resources apply, and rebinds all widget
	 * fields.
	 */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		if ( Log._DEBUG ) Log.d(getClass(),"onConfigurationChanged");
		super.onConfigurationChanged(config);
		setLayout();
	}

	/**
	 * Blocks the main buttons once getDeath is 0 or below, showing an update-required toast.
	 */
	private boolean checkAction()
	{
		boolean ok = true;

		if ( App.mEncryption.getDeath() <= 0)
		{
			ToastManager.displayToastLong(this,R.string.error_update_required,true);
			ok = false;
		}
		return ok;
	}

	/**
	 * Inflates the layout and rebinds every widget field, so after a configuration change the
	 * fields refer to the new views. It ends with updateView, which needs these fields set.
	 */
	private void setLayout()
	{
		if ( Log._DEBUG ) Log.d(getClass(),"setLayout");
		setContentView(R.layout.main);
		if ( Util.getSDKVersion() >= 11 ) App.mVersionedCode.showActionBar(this,false);
		mwVersion = (TextView)findViewById(R.id.version);
		mwBg = (ImageView)findViewById(R.id.bg);
		mwTime = (TextView)findViewById(R.id.time);
		mwAm = (TextView)findViewById(R.id.am);
		mwPm = (TextView)findViewById(R.id.pm);

		mAdViewWrp.init(this,null);

		findViewById(R.id.menuSleepNow).setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View v)
			{ 
				if ( checkAction() )
				{
					// Outside the days the trial allows, both run buttons show the can't-run
					// purchase dialog instead.
					if ( Util.canRunToday(Activity_Main.this) )
					{
						startActivity(new Intent(Activity_Main.this,Activity_QuickProgram.class));
					}
					else
					{
						showDialog(DIALOG_CANT_RUN);
					}
				}
			}
		});

		findViewById(R.id.menuPrograms).setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View v)
			{ 
				if ( checkAction() )
				{
					startActivity(new Intent(Activity_Main.this,Activity_ListPrograms.class));
				}
			}
		});

		findViewById(R.id.menuRun).setOnClickListener(new View.OnClickListener()
		{ 
			public void onClick(View v)
			{ 
				if ( checkAction() )
				{
					if ( Util.canRunToday(Activity_Main.this) )
					{
						selectProgram();
					}
					else
					{
						showDialog(DIALOG_CANT_RUN);
					}
				}
			}
		});

		findViewById(R.id.menuRun).setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				if ( Log._INFO ) Log.i(Activity_Main.class,"toolbox state ");
				mShowLicenseMenu = true;
				return true;
			}
		});

		// Below API 11 the run button takes the right-edge background and the dots button is
		// hidden; from API 11 the dots button opens the options menu.
		if ( Util.getSDKVersion() < 11 )
		{
			findViewById(R.id.menuRun).setBackgroundResource(R.drawable.btn_menu_right);
			findViewById(R.id.menuDots).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.menuDots).setOnClickListener(new View.OnClickListener()
			{ 
				public void onClick(View v)
				{ 
					if ( checkAction() )
					{
						openOptionsMenu();
					}
				}
			});
		}

		updateView();
	}

	/**
	 * An invalid database counts as zero programs. Zero shows a toast, exactly one runs at
	 * position 0 with no dialog, and more show a choice dialog backed by mPrograms.
	 */
	private void selectProgram()
	{
		int cnt = App.mDb.isValid() ? App.mDb.getProgramCount() : 0;

		if ( cnt == 0 )
		{
			ToastManager.displayToastShort(this,R.string.error_no_program,true);
		}
		else
		if ( cnt == 1 )
		{
			runProgram(0);
		}
		else
		{
			mPrograms = App.mDb.getPrograms();
			// Ties the cursor to the activity lifecycle, since the choice dialog reads from it
			// after this method returns.
			startManagingCursor(mPrograms);
			showDialog(DIALOG_SELECT_PROGRAM);
		}
	}

	/**
	 * Takes a list position, not a database id. It opens its own cursor, moves to the position,
	 * passes that row's id to the program activity, and closes the cursor.
	 */
	private void runProgram(int program)
	{
		if ( App.mDb.isValid() )
		{
			DbAdapter.ProgramCursor programs = App.mDb.getPrograms();

			programs.moveToPosition(program);
			Intent i = new Intent(this,Activity_Program.class);
			i.putExtra("id",programs.getColId());
			startActivityForResult(i,0);
			programs.close();
		}
	}

	/**
	 * Unregisters the receiver registered in onResume.
	 */
	@Override
	public void onPause()
	{
		if ( Log._DEBUG ) Log.d(getClass(),"onPause");
		super.onPause();
		unregisterReceiver(mIntentReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if ( Log._DEBUG ) Log.d(getClass(),"onResume");
		// Coming back to this screen marks any running program as ended and clears its
		// notification.
		Preferences.setProgramEnded(this,true);
		Util.cancelNotification(this);

		DisplayMetrics d = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(d);
		App.setDisplayMetrics(d);

		String bgType = Preferences.getPrefBg(this,Display.DisplayID.MAIN);
		// If the setting switched to or from wallpaper, the activity restarts itself so onCreate
		// reads the new setting. Changes between other background types are applied in place
		// below.
		if ( Background.WALLPAPER.equals(bgType) != Background.WALLPAPER.equals(mBgType) )
		{
			startActivity(new Intent(this,Activity_Main.class));
			finish();
		}
		mBg.setBackground(this,mwBg,Display.DisplayID.MAIN);

		updateView();

		// Minute ticks keep the clock current; time and time zone changes refresh it at once.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mIntentReceiver,filter);
	}

	@Override
	public void onDestroy()
	{
		if ( Log._DEBUG ) Log.d(getClass(),"onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// A program returning RESULT_OK closes this screen as well.
		if ( resultCode == RESULT_OK ) // one of the programs finished
		{
			finish();
		}
	}

	/**
	 * Reapplies font, colour, background and the licensed or unlicensed app name, then redraws the
	 * clock. It reads the font preference each time, so settings changes show on resume.
	 */
	private void updateView()
	{
		int f = Preferences.getPrefFontId(this);

		// Temporarily use the time font to set the top/bottom padding right
		mFontTime = Util.getFont(this,f);
		mwTime.setTypeface(mFontTime);
		mwAm.setTypeface(mFontTime);
		mwPm.setTypeface(mFontTime);
		// The AM marker is pushed down and PM up by font-specific offsets derived from the time
		// text size, so they line up with the digits.
		mwAm.setPadding(0,Util.getFontTopOffset(f,mwTime.getTextSize()),0,0);
		mwPm.setPadding(0,0,0,Util.getFontBottomOffset(f,mwTime.getTextSize()));
		mFontTime = Util.getFont(this,Preferences.getPrefFontId(this));
		mwTime.setTypeface(mFontTime);
		mwAm.setTypeface(mFontTime);
		mwPm.setTypeface(mFontTime);

		int timeColor = Preferences.getPrefTimeColor(this,Display.DisplayID.MAIN);
		mwAm.setTextColor(timeColor);
		mwPm.setTextColor(timeColor);
		mwTime.setTextColor(timeColor);

		mBg.setBackground(this,mwBg,Display.DisplayID.MAIN);

		mwVersion.setVisibility(View.VISIBLE);

		if ( App.mEncryption.isLicensed() )
		{
			mwVersion.setText(R.string.app_name);
		}
		else
		{
			mwVersion.setText(getString(R.string.app_name)+" ("+getString(R.string.text_not_licensed)+")");
		}

		updateTime();
	}

	/**
	 * Skips while the calendar or clock view is not yet set. In 24-hour mode both markers are
	 * GONE. In 12-hour mode the unused one is INVISIBLE, so it keeps its space, e.g. 14:05 shows
	 * "2:05" with PM visible.
	 */
	private void updateTime()
	{
		if ( (mCalendar != null) && (mwTime != null) )
		{
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			CharSequence newTime = DateFormat.formatDate(mFormatTime,mCalendar);
			mwTime.setText(newTime);
			if ( mDateFormat.is24Hour() )
			{
				mwAm.setVisibility(View.GONE);
				mwPm.setVisibility(View.GONE);
			}
			else
			{
				boolean am = mCalendar.get(Calendar.AM_PM) == Calendar.AM;
				mwAm.setVisibility(am ? View.VISIBLE : View.INVISIBLE);
				mwPm.setVisibility(!am ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * Rebuilds the menu each time it is prepared, so the unlock and download entries follow the
	 * current license, long-press and download state without duplicates.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		if ( App.USE_PAYPAL_KEY_SERVER && (!App.mEncryption.isLicensed() || mShowLicenseMenu) ) menu.add(0,MENU_UNLOCK,0,R.string.menu_unlock).setIcon(R.drawable.ic_menu_login);
		if ( !App.mDlMgr.hasDownloadCompleted() ) menu.add(0,MENU_DOWNLOAD_SOUNDS,0,R.string.menu_download).setIcon(R.drawable.ic_menu_music);
		getMenuInflater().inflate(R.menu.main,menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch ( item.getItemId() )
		{
			case R.id.menu_settings:
			{
				startActivity(new Intent(this,Activity_Preferences.class));
				return true;
			}
			case R.id.menu_info:
			{
				launchHelp(false);
				return true;
			}
			case R.id.menu_help:
			{
				startActivity(new Intent(this,Activity_Userguide.class));
				return true;
			}
			case MENU_DOWNLOAD_SOUNDS:
			{
				startActivity(new Intent(this,Activity_Download.class));
				return true;
			}
			case MENU_UNLOCK:
			{
				showDialog(DIALOG_PROMPT_KEY);
				return true;
			}
		}
		return false;
	}

	/**
	 * The "death" extra tells the help activity whether it was opened because the app can no
	 * longer run.
	 */
	private void launchHelp(boolean death)
	{
		Intent i = new Intent(this,Activity_DialogHelp.class);
		i.putExtra("death",death);
		startActivity(i);
	}

	/**
	 * License check callback: both responses post a toast through mHandler, which was created on
	 * the UI thread in onCreate, and stop the progress spinner. They are skipped once the activity
	 * is finishing.
	 */
	private class MyCallback implements LicenseCheckerCallback
	{
		public void resp1()
		{
			if ( !isFinishing() ) displayResult("LICENSE OK");
		}

		public void resp2()
		{
			if ( !isFinishing() ) displayResult("LICENSE FAILED");
		}

		/**
		 * Any application error is treated the same as a failed response.
		 */
		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
		{
			resp2();
		}

		private void displayResult(final String result)
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					ToastManager.displayToastShort(Activity_Main.this,result,false);
					setProgressBarIndeterminateVisibility(false);
				}
			});
		}
	}

	/**
	 * Keeps the clock current while registered. On a time zone change the calendar is recreated,
	 * because Calendar.getInstance picks up the default time zone only when it is created.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context,Intent intent)
		{
			if ( Log._INFO ) Log.i(Activity_Main.class,"mIntentReceiver.onReceive");
			if ( Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()) ) mCalendar = Calendar.getInstance();
			updateTime();
		}
	};
}
