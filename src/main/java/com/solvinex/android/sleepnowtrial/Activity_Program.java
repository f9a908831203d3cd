/*
 * Runs a sleep program screen: it loads the program row from App.mDb, prepares one Media player
 * per audible phase and steps through the relax, sleep, wake and alarm phases with startPhase.
 * Media end callbacks, keys, buttons, gestures, a flip sensor and the motion sensor all move the
 * program between phases. On creation, mNextDialog runs a chain of optional info dialogs and a
 * duration picker, and startProgram runs either at once or only after the picker is confirmed.
 * startProgram takes wake and keyguard locks, may switch flight mode on and raises the stream
 * volume; endProgram gives these back, releases the players and finishes with a result. A
 * persisted program-ended flag is cleared at start and set again by endProgram or a cancelled
 * picker, so an onCreate that finds it cleared finishes without playing.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lslk.sleepbot.extras.SleepBotConnect;

import java.util.Calendar;
import java.util.Locale;

/********************************************************************************
 * run program screen, play media and vibration alarm
 *********************************************************************************/
public class Activity_Program extends Activity {
	
	/**
	 * Time patterns used by updateTime; setLayout picks one from the 24-hour setting, so 13:05
	 * shows as 1:05 with M12 plus a PM marker, or as 13:05 with M24.
	 */
	private final static String M12 = "h:mm";
	private final static String M24 = "H:mm";
	
	/**
	 * Milliseconds before the back-key hint appears once the startup dialogs are done; mHintBack
	 * also reuses it to retry while the display is in setting mode.
	 */
	private final int DELAY_HINT_BACK = 8000;

	/**
	 * True from the moment the sleep media really starts during a relax-phase crossfade until
	 * startPhase(SLEEP) runs; while set, phase switching is disabled and startPhase(SLEEP) does
	 * not restart the already playing sleep media.
	 */
	private boolean mCrossfading;
	/**
	 * Whether the program has a snooze time above zero; decides if the snooze button is shown in
	 * the wake and alarm phases.
	 */
	private boolean mSnooze;
	/**
	 * True while the accelerometer waits for the user to fall asleep in the sleep phase; it
	 * changes what the next and previous phase actions do and turns on the countdown status line.
	 */
	private boolean mSleepDetection;
	private long mProgramId;
	/**
	 * Wall-clock time of the last motion reported by the motion sensor, the base of the 120-second
	 * countdown in updateStatus.
	 */
	private long mLastMotion;
	/**
	 * Wall-clock start of the current phase for the elapsed-time line; zero means no phase has
	 * started and the line stays empty.
	 */
	private long mPhaseStartTime;
	/**
	 * Set by the first back press and cleared 2000 ms later, so only a second press within that
	 * window ends the program.
	 */
	private boolean mBackKeyPressed;
	/**
	 * One player per phase, indexed by ProgramPhase ordinal 0 to 3; getMedia maps SNOOZE and END
	 * onto the alarm entry.
	 */
	private Media mMedia[];
	private Vibrator mVibrator;
	private AdViewWrp mAdViewWrp;
	/**
	 * Recreated on a time zone change because a Calendar keeps the zone it was created with.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private DateFormat mDateFormat;
	private String mFormatTime;
	private VolumePanel mVolumePanel;
	
	// widgets;
	private TextView mwTime;
	private TextView mwAm;
	private TextView mwPm;
	private ImageView mwIcon;
	private Button mwSnoozeButton;
	private TextView mwStatus1;
	private TextView mwStatus2;
	private TextView mwStatus3;
	private ProgramPhase mPhase;    // current phase
	private ProgramPhase mPhaseLast;     // last phase to execute
	/**
	 * All four handles hold -1 when nothing is held; the alarm pair is taken in the wake phase
	 * only while still -1 and handed back when the sleep phase starts again or in endProgram.
	 */
	private int mWakelockId;      // handle to dim screen and stay ON
	private int mKeylockId;	  // handle to disable key guard
	private int mAlarmWakelockId;      // handle to dim screen and stay ON
	private int mAlarmKeylockId;	  // handle to disable key guard
	/**
	 * Created in onCreate on the UI thread and shared by the second tick, the back-key timers and
	 * the volume panel, so every runnable posted here runs on the UI thread.
	 */
	private Handler mHandler;
	private boolean mSleepDetected;   // sleep detected by accelerometer
	private boolean mSleepDetectionInfoShown;  // info about sleep detection shown
	/**
	 * Set while the phone rings or a call is off hook, so the music stream is muted once per call
	 * and endProgram knows it must unmute it.
	 */
	private boolean mCallInProgress;
	/**
	 * True only when startProgram switched flight mode on, so endProgram switches it off again and
	 * leaves a flight mode it did not set unchanged.
	 */
	private boolean mNoFlightmodeOnExit;
	/**
	 * Stream volume saved by startProgram before raising it to the maximum; -1 means nothing was
	 * saved and endProgram restores no volume.
	 */
	private int mStreamVolBackup = -1;
	/**
	 * Non-null only while the flip detector is registered from the wake phase; actionSnooze clears
	 * it so the listener is not unregistered a second time there.
	 */
	private SensorManager mSensorManager = null;
	private final FlipDetector mFlipDetector = new FlipDetector();
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each dialog removes itself on
	 * dismissal so the next showDialog with the same id builds it afresh.
	 */
	private final int DIALOG_RUN_PROGRAM = 0;
	private final int DIALOG_RUN_SLEEPDETECTION = 1;
	private final int DIALOG_ASK_DURATION_PANEL = 2;
	private final int DIALOG_ASK_DURATION_INFO = 3;
	private final int DIALOG_CAPTCHA = 4;
	/**
	 * Set by the duration picker's cancel listener and read by its dismiss listener, which then
	 * ends the activity instead of starting the program.
	 */
	private boolean mDialogGetDurationCanceled;
	private View_HintButton mwBtnNextPhase;
	private View_HintButton mwBtnPrevPhase;
	private View_HintButton mwBtnNextTrack;
	private View_HintButton mwBtnPrevTrack;
	
	/**
	 * Declaration order matters: ordinals index mMedia and the per-phase database columns, serve
	 * as media ids in mMediaEndListener, and are compared or incremented in phaseChanged,
	 * isSwitchPhaseEnabled and actionNextPhase.
	 */
	public enum ProgramPhase {
		RELAX,
		SLEEP,
		WAKE,
		ALARM,
		SNOOZE,
		END
	}
	
	/**
	 * Shows the back-key hint, but while the display is in setting mode it re-posts itself every
	 * DELAY_HINT_BACK ms until that mode has ended.
	 */
	private final Runnable mHintBack = new Runnable() {
		@Override
		public void run() {
			if (App.mDisplay.isSettingMode()){
				mHandler.postDelayed(mHintBack, DELAY_HINT_BACK);
			}
			else ToastManager.displayHint(Activity_Program.this, ToastManager.Hint.H_BACK_PROGRAM, Toast.LENGTH_SHORT, Gravity.BOTTOM);
		}
	};
	
	/**
	 * Calling in progress?
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
	    // Mutes the music stream on ringing or off hook and unmutes it on idle; the
	    // mCallInProgress check keeps a change from ringing to off hook from muting again.
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	    	if (Log._INFO) Log.i(Activity_Program.class, "onCallStateChanged state=" + state);
	    	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// unmute again
				if (Log._INFO) Log.i(Activity_Program.class, "onCallStateChanged unmute");
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				mCallInProgress = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				if (mCallInProgress == false) {
					mCallInProgress = true;
					// mute
					if (Log._INFO) Log.i(Activity_Program.class, "onCallStateChanged mute");
					am.setStreamMute(AudioManager.STREAM_MUSIC, true);
					}
				break;
			} 
		}
	};


	/**
	 * Media End-Of-Track Listener; 
	 * i.e. switch to next phase
	 */
	private final Media.EndOfMediaInterface mMediaEndListener = new Media.EndOfMediaInterface () {
		// Maps the id of the ended player, which is the phase ordinal it was created with, to the
		// following phase: relax to sleep, sleep or snooze to wake, wake to alarm, and anything
		// else to the end of the program.
		@Override
		public void onMediaEnded(int mediaId) {
			if (Log._INFO) Log.i(Activity_Program.class, "onMediaEnded mediaId=" + mediaId);
			switch (ProgramPhase.values()[mediaId]) {
			case RELAX:
				startPhase(ProgramPhase.SLEEP);
				break;
			case SLEEP:
			case SNOOZE:
				startPhase(ProgramPhase.WAKE);
				break;
			case WAKE: // end of phase 3
				// A wake player that ends while the current phase is no longer WAKE ends the
				// program instead of starting the alarm.
				if (mPhase == ProgramPhase.WAKE)
					startPhase(ProgramPhase.ALARM);
				else
					startPhase(ProgramPhase.END);
				break;
			default:
				startPhase(ProgramPhase.END);
				break;
			}
		}
	};
	
	/**
	 * Persists a position a player reports for this program; startPhase later reads the stored
	 * memory id and position back and hands them to the relax player together with this callback.
	 */
	private final Media.MemoryCallback mMemoryCallback = new Media.MemoryCallback() {
		@Override
		public void savePos(int index, int pos) {
			App.mDb.updatePhasePos(mProgramId, index, pos);
		}
	};
		
	/**
	 * Refreshes the status lines once per second by re-posting itself; onStart posts it and onStop
	 * removes it, so it runs only while the screen is visible.
	 */
	private Runnable mRunSecondTick = new Runnable() {
		@Override
		public void run() {
			updateStatus();
	       	mHandler.postDelayed(mRunSecondTick, 1000);      // 1 sec
		}
    };
    
    private final Gestures.OnGestureEvent mGestureEventListener = new Gestures.OnGestureEvent() {
		@Override
		public void onHorizontalFling(final boolean direction) {
			if (Log._DEBUG) Log.d(getClass(),"onHorizontalFling");
			ToastManager.hintObserved(Activity_Program.this, ToastManager.Hint.H_SWITCH_GALLERY);
			if (direction) actionNextTrack();
			else actionPrevTrack();
		}
		
		@Override
	    public void onVerticalMove(final int dist){
	    }
	};
    
	/**
	 * Only onMotion and onSleep act: the first resets the base of the sleep countdown, the second
	 * switches from detection to the sleep phase proper.
	 */
	private MotionSensor mMotionSensor = new MotionSensor(this, new MotionSensor.MotionCallback() {

		@Override
		public void onSensor(int value) {
		}

		@Override
		public void onMotion() {
			if (Log._DEBUG) Log.d(getClass(), "onMotion");
			mLastMotion = System.currentTimeMillis();
		}

		@Override
		public void onReconsider() {
			if (Log._DEBUG) Log.d(getClass(), "onReconsider");			
		}

		@Override
		public void onSleep() {
			onMotionSleep();			
		}} );
		
		
	/**
	 * Broadcast message receiver
	 * - listen to time update message to update time display
	 */
	private final BroadcastReceiver mMinuteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
       		// Every tick, time change or zone change refreshes the clock; only a zone change also
       		// replaces the calendar.
       		if ( intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) ) {
        		mCalendar = Calendar.getInstance();
        	}
       		updateTime();
        }
	};
	
	/**
	 * Update time display; highlight AM or PM
	 */
	private void updateTime() {
		// Returns early until setLayout has found the views.
		if ((mCalendar == null ) || (mwTime == null) || (mDateFormat == null) || (mwAm == null)) return;
        mCalendar.setTimeInMillis(System.currentTimeMillis());
	    CharSequence newTime = DateFormat.formatDate(mFormatTime, mCalendar);
	    mwTime.setText(newTime);
        if (mDateFormat.is24Hour()) {
        	// The 24-hour format hides both markers; otherwise only the current one is visible.
        	mwAm.setVisibility(View.GONE);
        	mwPm.setVisibility(View.GONE);
        }
        else {
            // Example: at 14:30 in 12-hour mode AM_PM is PM, so the AM marker becomes INVISIBLE,
            // still keeping its space, and the PM marker VISIBLE.
            boolean isAm = (mCalendar.get(Calendar.AM_PM) == Calendar.AM);
            mwAm.setVisibility(isAm ? View.VISIBLE : View.INVISIBLE);
            mwPm.setVisibility(isAm ? View.INVISIBLE : View.VISIBLE);
        }
	}
	
	/**
	 * Update permanent status line(s)
	 */
	private void updateStatus() {
		if ((mwStatus1 == null) || (mwStatus2 == null) || (mwStatus3 == null)) return;
		// The second line shows the time since the phase start in seconds, for example 3725000 ms
		// elapsed passes 3725 to Util.timeToString; the third line is shown only during sleep
		// detection.
		if (mPhaseStartTime == 0) {
			mwStatus2.setText("");
			mwStatus3.setVisibility(View.INVISIBLE);
		} else {
			mwStatus2.setText(Util.timeToString( (int)(System.currentTimeMillis() - mPhaseStartTime) / 1000 ));
			if (mSleepDetection == true) {
				mwStatus3.setVisibility(View.VISIBLE);
				// Counts down 120 seconds from the last motion: a motion 45 seconds ago shows 75.
				int duration = (int)(2 * 60 - (System.currentTimeMillis() - mLastMotion) / 1000);
				mwStatus3.setText(getString(R.string.text_sleep_in) + " " 
						+ Util.timeToString(duration));
			}
		}
				
	}
	/***************************************************************************
	 * onCreateDialog is called by showDialog from
	 * - mNextDialog (info dialogs and duration picker on creation of this panel)
	 * - startPhase (sleep detection info)
	 * - dismissProgram (captcha dialog)
	 **************************************************************************/
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog newDialog;
		switch (id) 
		{
		// Each info dialog hands control back to mNextDialog when done, which then shows the next
		// pending dialog.
		case DIALOG_RUN_PROGRAM:
			newDialog = new Dialog_Info(this, R.style.dialogInfo)
			.setMsg(R.string.info_title_run_program, R.string.info_msg_run_program)
			.setSection(Dialog_Info.Info.run_program)
			.setOnDone(mNextDialog);
			// createDialog returns null when Dialog_Info.willBeShown rejects this section.
			newDialog = createDialog(newDialog, id, Dialog_Info.Info.run_program);
			break;
		case DIALOG_RUN_SLEEPDETECTION:
			newDialog = new Dialog_Info(this, R.style.dialogInfo)
			.setMsg(R.string.info_title_run_sleepdetection, R.string.info_msg_run_sleepdetection)
			.setSection(Dialog_Info.Info.run_sleepdetection)
			.setOnDone(mNextDialog);
			newDialog = createDialog(newDialog, id, Dialog_Info.Info.run_sleepdetection);
			break;
		case DIALOG_ASK_DURATION_INFO:
			newDialog = new Dialog_Info(this, R.style.dialogInfo)
			.setMsg(R.string.info_title_ask_duration, R.string.info_msg_ask_duration)
			.setSection(Dialog_Info.Info.ask_duration)
			.setOnDone(mNextDialog);
			newDialog = createDialog(newDialog, id, Dialog_Info.Info.ask_duration);
			break;
		case DIALOG_ASK_DURATION_PANEL:
			// The picker is filled from the sleep phase's fade time and duration in the program
			// row; if the row is missing, the chain moves on and no dialog is created.
			final Dialog_DurationPicker dpDialog = new Dialog_DurationPicker(this);
			newDialog = dpDialog;
			DbAdapter.ProgramCursor cursor = App.mDb.getProgram(mProgramId);
			if (cursor.isAfterLast()) {
				cursor.close();				
				mNextDialog.run();
				return null;
			}
			// The maximum passed is 10*60*60-1 = 35999.
			dpDialog.init(getString(R.string.text_program_duration), 
					cursor.getColFade(ProgramPhase.SLEEP.ordinal()), 
					10 * 60 * 60 - 1, 
					getString(R.string.msg_mismatch) );
			dpDialog.setDuration(cursor.getColDuration(ProgramPhase.SLEEP.ordinal()));
			cursor.close();
			// Reset before each showing so a cancel from an earlier picker does not carry over.
			mDialogGetDurationCanceled = false;
			// Cancel is reported before dismiss: it marks the cancel and lets mNextDialog schedule
			// the back hint, then the dismiss listener below ends the activity.
			dpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mDialogGetDurationCanceled = true;
					mNextDialog.run();
				}
			});
			dpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog makes a later showDialog call onCreateDialog again and
					// re-read the program row.
					removeDialog(id);
					if (mDialogGetDurationCanceled) {
						((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
						Preferences.setProgramEnded(Activity_Program.this, true);
						finish();
					}
					else {
						// On confirm the chosen duration is saved before starting, because
						// startPhase reads the sleep duration from the database.
						App.mDb.updateSleepDuration(mProgramId,
								dpDialog.getDuration());
						startProgram();
						mNextDialog.run();
					}
				}
			});
			break;
			case DIALOG_CAPTCHA:
				// Solving the captcha is the only way this dialog stops the program.
				final Dialog_Captcha captcha = new Dialog_Captcha(Activity_Program.this, R.string.title_captcha,
						 R.string.text_captcha_error, R.string.text_captcha_correct,
						 new Dialog_Captcha.CaptchaListener() {
								
									@Override
									public void onCaptchaSolved() {
										actionStop();
									}
						});
				// A null section makes createDialog return the dialog unconditionally.
				newDialog = createDialog(captcha, id, null);
				break;
		default: newDialog = null;
		}
		return newDialog;
	}

	/**
	 * Adds a dismiss listener that removes the dialog by id; for info dialogs it first returns
	 * null when Dialog_Info.willBeShown is false for the section, and onCreateDialog passes that
	 * null on.
	 */
	private Dialog createDialog(Dialog dlg, final int id, Dialog_Info.Info section) { 
		if (section != null) {
		if (Dialog_Info.willBeShown(this, section) == false) {
			return null;
		}
		}
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				removeDialog(id);
			}
		});
		return dlg;
	}
	
	/**
	 * Dialogs still to be shown by mNextDialog
	 */
	private boolean mShowDialogRunProgram;
	/**
	 * Each flag is cleared by mNextDialog before its dialog is shown, so each dialog appears at
	 * most once per creation of this activity.
	 */
	private boolean mShowDialogGetDurationInfo;
	private boolean mShowDialogGetDurationPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The theme must be set before super.onCreate to apply to the window.
    	if (Util.getSDKVersion() >= 5) setTheme(android.R.style.Theme_Wallpaper);
		super.onCreate(savedInstanceState);
		
		mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		mCallInProgress = false;
		if (Log._INFO) Log.i(getClass(), "onCreate programId = " + mProgramId);
		// Without a program id in the intent there is nothing to run and the activity finishes.
		mProgramId = getIntent().getLongExtra("id", -1);
		if (mProgramId == -1)
			finish();
		else                         // program correctly specified
		{
			mPhase = null;
	        Window win = getWindow();
	        // Window features must be requested before setLayout sets the content view.
	        win.requestFeature(Window.FEATURE_NO_TITLE);
	        if ( Preferences.getPrefShowStatus(this) == false) {
	        	win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            win.addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
	        }

	        mHandler = new Handler();
	        mDateFormat = new DateFormat(this);
	        // -1 marks each lock handle as not held, which the wake phase and endProgram rely on.
	        mAlarmWakelockId = -1;
	        mAlarmKeylockId = -1;
	        mWakelockId = -1;
	        mKeylockId = -1;
	        mSleepDetection = false;
	        mSleepDetected = false;
	        mSleepDetectionInfoShown = false;
			mPhaseStartTime = 0;
			mBackKeyPressed = false;
			mAdViewWrp = AdViewWrp.getInstance(this);
			// One player per audible phase, created with the phase ordinal as media id so
			// mMediaEndListener can tell which one ended.
			mMedia = new Media[4];
			mMedia[0] = new Media(this, ProgramPhase.RELAX.ordinal());       // index 0: relax media
			mMedia[1] = new Media(this, ProgramPhase.SLEEP.ordinal());       // index 1: sleep media
			mMedia[2] = new Media(this, ProgramPhase.WAKE.ordinal());        // index 2: wake media phase 3
			mMedia[3] = new Media(this, ProgramPhase.ALARM.ordinal());       // index 3: alarm media
			// Players are configured here, before any phase can start them.
			prepareMedia();
			
			// check for previous abnormal exit; if abnormal exit - don't start media
			if (Preferences.getProgramEnded(this)) {
				Log.i(getClass(), "onCreate: normal");
				Preferences.setProgramEnded(this, false);
			      DbAdapter.ProgramCursor cursor = App.mDb.getProgram(mProgramId);
			      if (cursor.isAfterLast() == true) {
			    	  cursor.close();
			      }
			      else {
			    	  mShowDialogRunProgram = true;
					  // The duration info and picker are queued only when the sleep phase is
					  // enabled and the program asks for its duration.
					  mShowDialogGetDurationInfo = cursor.getColPhase(ProgramPhase.SLEEP.ordinal()) && cursor.getColAskDuration();
					  mShowDialogGetDurationPanel = mShowDialogGetDurationInfo;
					  
					  // check which last program to execute
					  mPhaseLast = ProgramPhase.RELAX;
					  if (cursor.getColPhase(ProgramPhase.SLEEP.ordinal())) mPhaseLast = ProgramPhase.SLEEP;
					  if (cursor.getColPhase(ProgramPhase.WAKE.ordinal()))  mPhaseLast = ProgramPhase.WAKE;
					  
					  cursor.close();
					  
					  // get Sensitivity from SharedPreferences
					  mMotionSensor.setSensitivity(Util.retrieveSensitivity(this));
						
					  // check for incoming calls with telephone manager;
					  TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					  // Registered before the program starts so calls mute the music for the whole
					  // run; endProgram and the cancelled picker remove it again.
					  tm.listen(mPhoneStateListener, 
						  PhoneStateListener.LISTEN_CALL_STATE);
					  setLayout();
					  // With a duration picker pending, starting waits until it is confirmed; in
					  // either case mNextDialog then begins the dialog chain.
					  if (mShowDialogGetDurationPanel == false) startProgram();
					  mNextDialog.run();
			      }
			}
			else {
				Log.i(getClass(), "onCreate: abnormal end, finish");
				finish();			// abnormal end: finish program & go back
			}
		}
	}

	/**
	 * Start program after possibly asking for sleep phase duration
	 */
	private void startProgram() {
		if (Log._DEBUG) Log.d(getClass(), "startProgram");
	  	// Sets up run-wide state from the program row, then starts with the relax phase, which
	  	// itself falls through to later phases when relax is not enabled.
	  	DbAdapter.ProgramCursor cursor = App.mDb.getProgram(mProgramId);
	  	if (cursor.isAfterLast() == true) {
	  		cursor.close();
	  	}
	  	else {
	  		// A program with the screen option keeps the screen dim but on; otherwise only the CPU
	  		// is kept awake.
	  		mWakelockId = App.mWakeLock.acquireWakeLock(this, cursor.getColScreen() ? 
	  					PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK);
	  		if (cursor.getColLock() == true) mKeylockId = App.mWakeLock.disableKeyguard(this);
	  		mNoFlightmodeOnExit = false;
	  		if (cursor.getColFlightmode()) {
	  			mNoFlightmodeOnExit = true;
	  			Util.setFlightmode(this, true);
	  		}
	  		mSnooze  = (cursor.getColSnooze() > 0);
	  		// save volume & set max. volume
	  		mStreamVolBackup = Media.getStreamVolume(this);
	  		Media.setStreamVolume(this, Media.getStreamMaxVolume(this));
	  		mCrossfading = false;
	  		startPhase(ProgramPhase.RELAX);
	  		Util.setNotification(this, cursor.getColName());
	  		cursor.close();
	  	}
	}
	
	@Override
	public void onStart() {
		super.onStart();						
		// The receiver is registered here and unregistered in onStop, keeping the pair balanced
		// across visibility changes.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mMinuteReceiver, filter);
		mHandler.post(mRunSecondTick);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mHandler != null) mHandler.removeCallbacks(mRunSecondTick);
		unregisterReceiver(mMinuteReceiver);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		if (Log._DEBUG) Log.d(getClass(), "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
		// The layout is rebuilt for the new configuration and the current phase drawn again on the
		// new views.
		setLayout();
		displayPhase();
		findViewById(R.id.statusGroup).setVisibility(View.VISIBLE);
    }
	
	/**
	 * Set overall layout (contentView).
	 * If restart, re-do layout because if orientation and/or density has changed, must re-load resources
	 */
	private void setLayout() {
		if (Log._INFO) Log.i(getClass(), "setLayout");
		// Each call replaces all views, so every widget field, listener and the volume panel is
		// re-created here; the other callers follow with displayPhase to restore the
		// phase-specific state.
		setContentView(R.layout.run_program);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this)));
		App.mDisplay.init(this, mGestureEventListener, null);
		App.mDisplay.startDisplay(Display.DisplayID.MAIN);
		// Color and font changes only touch the time views; an orientation change rebuilds
		// everything like a configuration change.
		App.mDisplay.setOnColorChangedListener(new Display.OnSettingChangedListener() {
			@Override
			public void onSettingChanged(int item) {
				setColor();
			}});
		App.mDisplay.setOnFontChangedListener(new Display.OnSettingChangedListener() {
			@Override
			public void onSettingChanged(int item) {
				setFont();
			}});
		App.mDisplay.setOnOrientationChangedListener(new Display.OnSettingChangedListener() {
			@Override
			public void onSettingChanged(int setting) {
				setLayout();
				displayPhase();
				findViewById(R.id.statusGroup).setVisibility(View.VISIBLE);
			}});
		
		mVolumePanel = new VolumePanel(this, mHandler, false);

		mwTime = (TextView) findViewById(R.id.time);
		mwAm = (TextView) findViewById(R.id.am);
		mwPm = (TextView) findViewById(R.id.pm);
		mwBtnNextTrack = (View_HintButton) findViewById(R.id.btn_next);
		mwBtnNextPhase = (View_HintButton) findViewById(R.id.btn_nextPhase);
		mwBtnPrevTrack = (View_HintButton) findViewById(R.id.btn_prev);
		mwBtnPrevPhase = (View_HintButton) findViewById(R.id.btn_prevPhase);
		mwIcon = (ImageView) findViewById(R.id.icon);
		if (Preferences.getPrefHideSleepNowIcon(this)) mwIcon.setVisibility(View.GONE);
		mwStatus1 = (TextView) findViewById(R.id.status1);
		mwStatus2 = (TextView) findViewById(R.id.status2);
		mwStatus3 = (TextView) findViewById(R.id.status3);
		// Status, font, color and clock are applied at once so the new views are not blank until
		// the next tick.
		updateStatus();
		setFont();
		setColor();
		mFormatTime = mDateFormat.is24Hour() ?  M24 : M12;
		updateTime();
		mwSnoozeButton = (Button) findViewById(R.id.snooze);
		// The snooze button starts hidden; displayPhase shows it in the wake and alarm phases when
		// the program has a snooze time.
		mwSnoozeButton.setVisibility(View.GONE);
		mwSnoozeButton.setText(R.string.button_snooze);
		mwSnoozeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log._INFO) Log.i(Activity_Program.class, "snooze button clicked");
				actionSnooze();
			}
		});
		// The four buttons get View.INVISIBLE, a hint and a click action here; displayPhase later
		// decides whether each is enabled.
		mwBtnNextTrack.init(ToastManager.Hint.H_SWITCH_MUSIC, View.INVISIBLE, new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				actionNextTrack();
			}
		});
		mwBtnPrevTrack.init(ToastManager.Hint.H_SWITCH_MUSIC, View.INVISIBLE, new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				actionPrevTrack();
			}
		});
		mwBtnPrevPhase.init(ToastManager.Hint.H_SWITCH_PHASE, View.INVISIBLE, new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// The previous-phase button repeats the current phase rather than going back to an
				// earlier one.
				actionRepeatPhase();
			}
		});
		mwBtnNextPhase.init(ToastManager.Hint.H_SWITCH_PHASE, View.INVISIBLE, new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				actionNextPhase();
			}
		});

		mAdViewWrp.init(this, null);
	}
	
	private void setColor() {
		int color = Preferences.getPrefTimeColor(this, App.mDisplay.getDisplayID());
		mwAm.setTextColor(color);
		mwPm.setTextColor(color);
		mwTime.setTextColor(color);
	}
	
	// set font & padding; take care of font decreasing and increasing on top and below time
	private void setFont() {
		int fontId = Preferences.getPrefFontId(this);
		Typeface font = Util.getFont(this, fontId); 
		mwTime.setTypeface(font);
		mwAm.setTypeface(font);
		mwPm.setTypeface(font);
		// The AM marker gets top padding and the PM marker bottom padding, both derived from the
		// font id and the time's text size.
		mwAm.setPadding(0, Util.getFontTopOffset (fontId, mwTime.getTextSize()), 0, 0);
		mwPm.setPadding(0, 0, 0, Util.getFontBottomOffset (fontId, mwTime.getTextSize()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	 MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.info, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_info:
	        startActivity(new Intent(this, Activity_DialogHelp.class));
	        return true;
	    case R.id.menu_help:
	        startActivity(new Intent(this, Activity_Userguide.class));
	        return true;
	    default:
	        return false;
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Log._DEBUG) Log.d(getClass(), "onKeyDown");
		// Keys not handled below go to the default handling; handled keys report true even when
		// nothing happened because no phase has started yet.
		boolean usedByPanel = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (mPhase != null) {
				// Volume keys change the current phase player's volume and show the new value on
				// the panel.
				getMedia(mPhase).adjustVolumeFromKeys(1);
				mVolumePanel.setVolume(getMedia(mPhase).getVolume());
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (mPhase != null) {
				getMedia(mPhase).adjustVolumeFromKeys(-1);
				mVolumePanel.setVolume(getMedia(mPhase).getVolume());
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			// The display gets the back key first; if it does not consume it, a first press opens
			// a 2000 ms window and warns, and a second press within it dismisses the program.
			if (App.mDisplay.onBackKeyDown() == false) {
				if (mBackKeyPressed == false) {
					mBackKeyPressed = true;
					// The pending back-key hint is cancelled because the user has already found
					// the key.
					mHandler.removeCallbacks(mHintBack);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBackKeyPressed = false;
						}
					}, 2000);
		    		ToastManager.displayToastLong(this, R.string.alert_end_program, true);
				}
				else {
					ToastManager.hintObserved(this, ToastManager.Hint.H_BACK_PROGRAM);
					dismissProgram();
					mBackKeyPressed = false;
				}
			}
			break; 
		case KeyEvent.KEYCODE_DPAD_CENTER : 
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE :
			if (mPhase != null) actionPause(); 
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD :
			if (mPhase != null) actionNextTrack();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: 
		case KeyEvent.KEYCODE_MEDIA_NEXT :
			// Next-phase keys follow the same rule as the button: no running crossfade and a later
			// enabled phase.
			if (mPhase != null && isSwitchPhaseEnabled()) {
				ToastManager.hintObserved(this, ToastManager.Hint.H_SWITCH_PHASE);
				actionNextPhase(); 
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND: 
			if (mPhase != null){
				actionPrevTrack(); 
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
			// Left and previous keys repeat the current phase.
			if (mPhase != null) {
				ToastManager.hintObserved(this, ToastManager.Hint.H_SWITCH_PHASE);
				actionRepeatPhase(); 
				}
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP : 
			if (mPhase != null) dismissProgram();
			break;
			default: usedByPanel = super.onKeyDown(keyCode, event); break;
		}
		return usedByPanel;	
	}	
	
	/**
	 * RELAX to ALARM index mMedia by ordinal; SNOOZE and END fall back to the alarm player, so
	 * every phase maps to a player.
	 */
	private Media getMedia(ProgramPhase phase) {
		switch (phase) {
		case RELAX:
		case SLEEP:
		case WAKE:
		case ALARM:
			return mMedia[phase.ordinal()];
		}
		return mMedia[ProgramPhase.ALARM.ordinal()];		
	}
	
	/**
	 * Dismiss program - check if captcha is necessary
	 */
	private void dismissProgram() {
		// A captcha guards only the wake and alarm phases; after a snooze the phase is SLEEP
		// again, so stopping then asks no captcha.
		if ((mPhase == ProgramPhase.WAKE) || (mPhase == ProgramPhase.ALARM)) {
			if (Preferences.getPrefCaptchaOnDismiss(this))
				showDialog(DIALOG_CAPTCHA);
 			else actionStop();
		}
		else actionStop();
	}
	
	/**
	 * Motion sensor detected sleep
	 */
	private void onMotionSleep() {
		if (Log._INFO) Log.i(getClass(), "onMotionSleep");
		// SleepBot gets a sleep punch at the moment sleep is detected.
		if (Preferences.getPrefSleepbot(this)) {
			SleepBotConnect.PunchTrigger(this, 2, true, this.getPackageName(), "");
		}
		// end sleep detection mode
		mSleepDetection = false;
		mSleepDetected = true;
		// The sleep phase timer restarts at the moment of detection.
		mPhaseStartTime = System.currentTimeMillis();
		mwStatus1.setText(getString(R.string.text_phase2));
		mwStatus3.setText("");
		mwIcon.setImageResource(R.drawable.sleep);
	    DbAdapter.ProgramCursor cursor = App.mDb.getProgram(mProgramId);
	  	if (cursor.isAfterLast() == true) {
	  		cursor.close();
	  	}
	  	else {
	  	// The sleep player stops its full configured duration after detection: a duration of 1800
	  	// and a fade of 60 start the fade-out after 1740, lasting 60.
	  	int fadeTime = cursor.getColFade(ProgramPhase.SLEEP.ordinal());
	  	getMedia(ProgramPhase.SLEEP).stop(cursor.getColDuration(ProgramPhase.SLEEP.ordinal()) - fadeTime, fadeTime, true, false);
	  	cursor.close();
	  }
	}
	
	/**
	 * Display the new phase
	 */
	public void displayPhase() {
		// Applies the current phase to the views (display mode, time color, snooze button, phase
		// text and icon), clears the status lines and enables the track and phase buttons; before
		// the first phase it does nothing.
		if (Log._INFO) Log.i(getClass(), "displayPhase=" + mPhase);
		if (mPhase != null) {
			switch (mPhase) {
				case RELAX:
					App.mDisplay.startDisplay(Display.DisplayID.RELAX);
					setColor();
					mwSnoozeButton.setVisibility(View.GONE);
					mwStatus1.setText(getString(R.string.text_phase1));
					mwIcon.setImageResource(R.drawable.fall);
					break;
				case SLEEP:
					App.mDisplay.startDisplay(Display.DisplayID.SLEEP);
					setColor();
					mwSnoozeButton.setVisibility(View.GONE);
					// Until sleep is detected the sleep phase still shows the falling-asleep icon
					// and the detecting text.
					if (mSleepDetection == true) {
						mwIcon.setImageResource(R.drawable.fall);
						mwStatus1.setText(getString(R.string.text_detecting_sleep));
					}
					else { 
						mwStatus1.setText(getString(R.string.text_phase2));
						mwIcon.setImageResource(R.drawable.sleep);
					}
					break;
				case WAKE:
					App.mDisplay.startDisplay(Display.DisplayID.WAKE);
					setColor();
					if (mSnooze == true) mwSnoozeButton.setVisibility(View.VISIBLE);
					mwStatus1.setText(getString(R.string.text_phase3));
					mwIcon.setImageResource(R.drawable.wake);
					break;
				case ALARM:
					App.mDisplay.startDisplay(Display.DisplayID.WAKE);
					setColor();
					if (mSnooze == true) mwSnoozeButton.setVisibility(View.VISIBLE);
					mwStatus1.setText(getString(R.string.text_phase4));
					mwIcon.setImageResource(R.drawable.wake);
					break;
			}
			mwStatus2.setText("");
			mwStatus3.setText("");
			mwStatus3.setVisibility(View.INVISIBLE);

			// Track buttons are enabled only when the current player can switch tracks.
			mwBtnNextTrack.setEnabled(getMedia(mPhase).isSwitchable());
			mwBtnPrevTrack.setEnabled(getMedia(mPhase).isSwitchable());
			setSwitchPhaseButtons();
		}
	}
	/**
	 * Both phase buttons share one rule, re-evaluated when a crossfade starts and whenever a phase
	 * is displayed.
	 */
	private void setSwitchPhaseButtons() {
		mwBtnNextPhase.setEnabled(isSwitchPhaseEnabled());
		mwBtnPrevPhase.setEnabled(isSwitchPhaseEnabled());
	}
	
	@Override
	protected void onResume() {
		if (Log._DEBUG) Log.d(getClass(), "onResume");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (Log._DEBUG) Log.d(getClass(), "onPause");
		super.onPause();
	}

	/**
	 * exit program and set result
	 * @param finishApp  finish Sleepnow 
	 */
	private void endProgram(final boolean finishApp) {
		if (Log._INFO) Log.i(getClass(), "endProgram");
		// Appends the END marker to the same log file startPhase writes each phase to, with a
		// blank line closing the run.
		FileData.writeToFile(FileData.appFile("sleepnow.log"), 
				Util.getLogTimeStr(System.currentTimeMillis()) + ": " + ProgramPhase.END.toString() + "\n\n",
				true);
		

		// All four players are released, including those never configured.
		getMedia(ProgramPhase.RELAX).releaseMedia();
		getMedia(ProgramPhase.SLEEP).releaseMedia();
		getMedia(ProgramPhase.WAKE).releaseMedia();
		getMedia(ProgramPhase.ALARM).releaseMedia();
		// The saved volume is restored through Media.setStreamVolumeDelayed.
		if (mStreamVolBackup >= 0) {
			Media.setStreamVolumeDelayed(this, mStreamVolBackup);
		}
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// With the listener gone, a call in progress can no longer unmute the music stream.
		if (mCallInProgress) ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
		// Marks a normal end so the next onCreate runs the program.
		Preferences.setProgramEnded(this, true);
		
		// A flip listener still registered from the wake phase is removed; an exception here is
		// swallowed so the remaining clean-up still runs.
		try {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(mFlipDetector, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
			}
			} 
			catch (Exception e) {}
			// SleepBot gets an end punch when the program ends.
			if (Preferences.getPrefSleepbot(this)) {
				SleepBotConnect.PunchTrigger(this, 1, true, this.getPackageName(), "");
			}

		ToastManager.displayToastShort(this, R.string.text_program_ended, true);
		// Stops a repeating alarm vibration, then hands back both keyguard and wake lock handles,
		// any of which may still be -1.
		mVibrator.cancel();
       	App.mWakeLock.enableKeyguard(mAlarmKeylockId);
       	App.mWakeLock.enableKeyguard(mKeylockId);
       	App.mWakeLock.releaseWakeLock(mAlarmWakelockId);
       	App.mWakeLock.releaseWakeLock(mWakelockId);
       	// Flight mode is switched off only if startProgram switched it on.
       	if (mNoFlightmodeOnExit) Util.setFlightmode(this, false);
       	mMotionSensor.stop();
		Util.cancelNotification(this);
		// RESULT_OK reports that the program ran to its end, RESULT_CANCELED that the user stopped
		// it; both carry an empty intent.
		setResult(finishApp ? RESULT_OK : RESULT_CANCELED, new Intent());
    	finish();
	}

/*************************************************************
 * Actions: Stop/Pause/Snooze/Phases 
 *************************************************************/
	
	// not implemented: only logs
	private void actionPause() {
		if (mPhase != null) {
	    	if (Log._INFO) Log.i(getClass(), "actionPause, phase " + mPhase.toString());
		}
	}

	/**
	 * Stop requests before the first phase has started are ignored.
	 */
	private void actionStop() {
		if (mPhase != null) {
	    	if (Log._INFO) Log.i(getClass(),"actionStop, phase " + mPhase.toString());
			endProgram(false);
		}
	}

	private void actionSnooze() {
		if (mPhase != null) {
			if (Log._INFO) Log.i(getClass(),"actionSnooze, phase " + mPhase.toString());
			// The flip listener is removed before snoozing; a new one is registered when the wake
			// phase starts again.
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(mFlipDetector, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
				mSensorManager = null;
			}
			mVibrator.vibrate(60);
			// Clearing mCrossfading keeps phase switching available during the snooze.
			mCrossfading = false;
			startPhase(ProgramPhase.SNOOZE);
		}
	}

	/**
	 * Switch directly immediately to next phase
	 */
	private void actionNextPhase() {
		// In detection mode the sensor is stopped and sleep is treated as detected; otherwise the
		// current player fades out over 5 and the next phase by ordinal starts, for example SLEEP
		// moves to WAKE.
		if (mPhase != null) {
			if (Log._INFO) Log.i(getClass(),"actionNextPhase, phase " + mPhase.toString());
			// in sleep detection mode: treat as sleep detected
			if (mSleepDetection) {
				mMotionSensor.stop();
				mVibrator.vibrate(120);
				onMotionSleep();
			}
			else {
				ToastManager.displayToastShort(this, R.string.text_next_phase, true);
				mVibrator.vibrate(120);
				// Callbacks are removed before stopping so the fading player's end does not
				// advance the phase a second time through mMediaEndListener.
				getMedia(mPhase).removeMediaCallbacks();
				getMedia(mPhase).stop(0, 5, false, true);
				// The next player's callbacks are cleared too, dropping a start scheduled by a
				// crossfade before startPhase sets them up again.
				getMedia(ProgramPhase.values()[mPhase.ordinal() + 1]).removeMediaCallbacks();
				startPhase(ProgramPhase.values()[mPhase.ordinal() + 1]);
			}
		}
	}
	
	private void actionRepeatPhase() {
		if (mPhase != null) {
			if (Log._INFO) Log.i(getClass(), "actionRepeatPhase, phase " + mPhase.toString());
			// in sleep detection mode: prevent detection of sleep
			if (mSleepDetection) {
				// During detection a touch value of 100 goes to the motion sensor instead of
				// restarting the phase.
				mMotionSensor.onTouch(100);
				ToastManager.displayToastShort(this, R.string.text_repeat_phase, true);
			}
			else {
				// in relax phase without running crossfade: stop the scheduled sleep media
				if ((mCrossfading == false) && (mPhase == ProgramPhase.RELAX)) {
					// Without a running crossfade, the sleep player may still hold a crossfade
					// start scheduled by the relax phase; it is cancelled and stopped so the
					// restart schedules a new one.
					getMedia(ProgramPhase.SLEEP).removeMediaCallbacks();
					getMedia(ProgramPhase.SLEEP).stop(0, 0, false, false);
				}
				getMedia(mPhase).removeMediaCallbacks();
				getMedia(mPhase).stop(0, 0, false, true);
				ToastManager.displayToastShort(this, R.string.text_repeat_phase, true);
				// startPhase finds the same phase as mPhase and takes its repeat path, resetting
				// the player.
				startPhase(mPhase);
				mVibrator.vibrate(120);
			}
		}
	}
	
	private void actionNextTrack() {
		if (mPhase != null) {
			mVibrator.vibrate(40);
			// The toast shows only when changeTrack reports that it switched.
			if (getMedia(mPhase).changeTrack(1)) ToastManager.displayToastShort(this, R.string.text_next_track, true);
		}
	}

	private void actionPrevTrack() {
		if (mPhase != null) {
			mVibrator.vibrate(40);
			if (getMedia(mPhase).changeTrack(-1)) ToastManager.displayToastShort(this, R.string.text_prev_track, true);
		}
	}

/**************************************************************************************
 * private methods to manage media & start phase 
 *************************************************************************************/

	/**
	 * Get program settings from DB and pass to the Media class; alarm media uses the default ringtone
	 */
	private void prepareMedia() {
		// Only phases that are enabled and have a sound type other than NONE get sound details;
		// startPhase applies the same test and skips the others.
		if (Log._DEBUG) Log.d(getClass(), "prepareMedia");

		DbAdapter.ProgramCursor cursor = App.mDb.getProgram(mProgramId);
	    if (cursor.isAfterLast() == true) {
	      	cursor.close();
	    }
	    else {
		    // prepare media for each phase (1,2,3)
		    if (cursor.getColPhase(ProgramPhase.RELAX.ordinal()) && 
		    	(cursor.getColSoundType(ProgramPhase.RELAX.ordinal()) != Media.SoundType.NONE)) {
		    	getMedia(ProgramPhase.RELAX).setSoundDetail(mProgramId, DbAdapter.Phase.PHASE_1, 
		    		cursor.getColSound(ProgramPhase.RELAX.ordinal()), 
		    		cursor.getColSoundType(ProgramPhase.RELAX.ordinal()), 
		    		cursor.getColSoundURI(ProgramPhase.RELAX.ordinal()),
		    		cursor.getColShuffle(ProgramPhase.RELAX.ordinal()),
		    		cursor.getColVolume(ProgramPhase.RELAX.ordinal()),
		    		cursor.getColRepeat(ProgramPhase.RELAX.ordinal()) );
		    }
		    if (cursor.getColPhase(ProgramPhase.SLEEP.ordinal()) && 
		    	(cursor.getColSoundType(ProgramPhase.SLEEP.ordinal()) != Media.SoundType.NONE)) {
		    	getMedia(ProgramPhase.SLEEP).setSoundDetail(mProgramId, DbAdapter.Phase.PHASE_2, 
			    	cursor.getColSound(ProgramPhase.SLEEP.ordinal()), 
			    	cursor.getColSoundType(ProgramPhase.SLEEP.ordinal()), 
			    	cursor.getColSoundURI(ProgramPhase.SLEEP.ordinal()),
			    	cursor.getColShuffle(ProgramPhase.SLEEP.ordinal()),
			    	cursor.getColVolume(ProgramPhase.SLEEP.ordinal()),
			    	cursor.getColRepeat(ProgramPhase.SLEEP.ordinal()) );
			}
		    if (cursor.getColPhase(ProgramPhase.WAKE.ordinal()) && 
			    (cursor.getColSoundType(ProgramPhase.WAKE.ordinal()) != Media.SoundType.NONE)) {
			    getMedia(ProgramPhase.WAKE).setSoundDetail(mProgramId, DbAdapter.Phase.PHASE_3, 
			    	cursor.getColSound(ProgramPhase.WAKE.ordinal()), 
			    	cursor.getColSoundType(ProgramPhase.WAKE.ordinal()), 
			    	cursor.getColSoundURI(ProgramPhase.WAKE.ordinal()),
			    	cursor.getColShuffle(ProgramPhase.WAKE.ordinal()),
			    	cursor.getColVolume(ProgramPhase.WAKE.ordinal()),
			    	cursor.getColRepeat(ProgramPhase.WAKE.ordinal()) );
			}
			cursor.close();
			// Alarm media is a fix assigned media = default ringtone
			getMedia(ProgramPhase.ALARM).setSoundDetail(-1, DbAdapter.Phase.PHASE_3, -2, 
				Media.SoundType.RINGTONE, null, false, 100, true);
	    }
	}
	

	/**
	 * Records the new phase, stops any alarm vibration and restarts the phase timer for RELAX,
	 * SLEEP and WAKE only, so the alarm and end keep counting from the wake start; then redraws
	 * the phase.
	 */
	private void phaseChanged(ProgramPhase phase) {
		if (Log._INFO) Log.i(getClass(), "phaseChanged " + phase );
		mPhase = phase;
		mVibrator.cancel();
		if (mPhase.ordinal() <= ProgramPhase.WAKE.ordinal()) mPhaseStartTime = System.currentTimeMillis();
    	findViewById(R.id.statusGroup).setVisibility(View.VISIBLE);
		displayPhase();		
	}
	

	/**
	 * Start next Phase; a phase that is not to be played falls through to the next one
	 * @param phase phase to start
	 */
	private void startPhase(ProgramPhase phase) {
		if (Log._INFO) Log.i(getClass(), "startPhase " + phase.toString());
		// A request for the phase already current is a repeat, which resets and restarts its
		// player; on the first call mPhase is null, so it is not a repeat.
		boolean repeat = (phase == mPhase);
		
		// Appends the time and phase name to the run log before the phase is started.
		FileData.writeToFile(FileData.appFile("sleepnow.log"), 
			Util.getLogTimeStr(System.currentTimeMillis()) + ": " + phase.toString() + "\n",
			true);
		
	    DbAdapter.ProgramCursor cursor = App.mDb.getProgram(mProgramId);
	    if (cursor.isAfterLast()) {
	      cursor.close();
	    }
	    else {
	      // Cases fall through on purpose: an enabled phase with sound breaks out, a disabled or
	      // silent one drops into the next case, and without an alarm the phase becomes END. A
	      // direct END request matches no case and also ends the program below.
	      switch (phase) {
	        case RELAX:
		      if (cursor.getColPhase(ProgramPhase.RELAX.ordinal()) && 
			      	(cursor.getColSoundType(ProgramPhase.RELAX.ordinal()) != Media.SoundType.NONE)) {
		    	  if (Log._INFO) Log.i(getClass(), "starting " + phase);
		    	  // A stored memory id of -1 or less means no position is to be resumed.
		    	  if (cursor.getColMemoryId() > -1) getMedia(ProgramPhase.RELAX).setMemory(
		    			  cursor.getColMemoryId(), cursor.getColMemoryPos(), mMemoryCallback);
		    	  if (repeat) getMedia(ProgramPhase.RELAX).reset();
				  phaseChanged(ProgramPhase.RELAX);
				  getMedia(ProgramPhase.RELAX).setEndOfMediaCallback(mMediaEndListener);
				  // Relax fades in over 5 and starts fading out at its duration minus its fade, so
				  // it is silent at its duration: duration 900 and fade 60 start the fade at 840.
				  getMedia(ProgramPhase.RELAX).start(0, 5, false);
		          int fadeTime = cursor.getColFade(ProgramPhase.RELAX.ordinal());
		          getMedia(ProgramPhase.RELAX).stop(
		          		cursor.getColDuration(ProgramPhase.RELAX.ordinal()) - fadeTime,fadeTime, false, true);
		          
			      // Crossfade
		          if ((cursor.getColPhase(ProgramPhase.SLEEP.ordinal())) && (cursor.getColCrossfade()) &&
			              (cursor.getColSoundType(ProgramPhase.SLEEP.ordinal()) != Media.SoundType.NONE) &&
			              (cursor.getColSoundType(ProgramPhase.SLEEP.ordinal()) != Media.SoundType.SILENCE)){
				    getMedia(ProgramPhase.SLEEP).setEndOfMediaCallback(mMediaEndListener);
				    getMedia(ProgramPhase.SLEEP).setStartOfMediaCallback(new Media.StartOfMediaInterface() {
						@Override
						public void onMediaStarted() {
							// Marks the crossfade as running once sleep actually plays, which
							// disables phase switching and makes the later SLEEP start keep the
							// playing media.
							mCrossfading = true;
							setSwitchPhaseButtons();
						}});
					getMedia(ProgramPhase.SLEEP).start(cursor.getColDuration(ProgramPhase.RELAX.ordinal()) - fadeTime, 
							cursor.getColFade(ProgramPhase.RELAX.ordinal()), false);
		          }
		          break;
	          }
		      // skip phase if not to be played: fall through to phase 2
	        case SLEEP:
		      if (cursor.getColPhase(ProgramPhase.SLEEP.ordinal()) && 
			      	(cursor.getColSoundType(ProgramPhase.SLEEP.ordinal()) != Media.SoundType.NONE)) {
		    	  if (Log._INFO) Log.i(getClass(), "starting " + phase);
		    	  // SleepBot gets a sleep punch on the first sleep start only when detection is
		    	  // off; with detection, onMotionSleep sends it instead.
		    	  if (repeat == false)
		    		 if (cursor.getColDetectSleep() == false) 
		    			 if (Preferences.getPrefSleepbot(this)) 
		    				 SleepBotConnect.PunchTrigger(this, 2, true, this.getPackageName(), "");
		    	  if (repeat) getMedia(ProgramPhase.SLEEP).reset();
		    	  // During a crossfade the sleep player already plays with its callback set, so
		    	  // only a repeat or a start without crossfade starts it here; a repeat starts
		    	  // without fade-in.
		    	  if ((repeat) || (mCrossfading == false)){
		    		  getMedia(ProgramPhase.SLEEP).setEndOfMediaCallback(mMediaEndListener);
					  getMedia(ProgramPhase.SLEEP).start(0, repeat?0:5, false);
		    	  }
				  mCrossfading = false;

			      phaseChanged(ProgramPhase.SLEEP);

		          int fadeTime = cursor.getColFade(ProgramPhase.SLEEP.ordinal());
		          // With sleep detection the stop is scheduled by onMotionSleep once sleep is
		          // detected; a repeat always schedules it from now.
		          if (repeat || (cursor.getColDetectSleep() == false)) 
		        	  getMedia(ProgramPhase.SLEEP).stop(
		        			cursor.getColDuration(ProgramPhase.SLEEP.ordinal()) - fadeTime, fadeTime, false, false);
			      // release Wakelock for service and keylock
			      mAlarmWakelockId = App.mWakeLock.releaseWakeLock(mAlarmWakelockId);
			      mAlarmKeylockId = App.mWakeLock.enableKeyguard(mAlarmKeylockId);
				  // start detection of sleep by accelerationmeter
				  if ((mSleepDetected == false) && (cursor.getColDetectSleep())) 
				  {
				    // Detection runs only until sleep has been detected once, and its info dialog
				    // is offered once per activity.
				    if (mSleepDetectionInfoShown == false)
				    {
				    	if (Dialog_Info.willBeShown(this, Dialog_Info.Info.run_sleepdetection)) 
				    		showDialog(DIALOG_RUN_SLEEPDETECTION);
				    	mSleepDetectionInfoShown = true;
				    }
				    mSleepDetection = true;
				    // The countdown base starts now, so the status line begins at 120 seconds.
				    mLastMotion = System.currentTimeMillis();
				    mMotionSensor.start();
				  }
				  break;
		      }
		      // skip phase if not to be played: fall through to phase 3
	        case WAKE:
		      if (cursor.getColPhase(ProgramPhase.WAKE.ordinal()) && 
		          (cursor.getColSoundType(ProgramPhase.WAKE.ordinal()) != Media.SoundType.NONE)) {
		    	  if (Log._INFO) Log.i(getClass(), "starting " + phase);
		    	  if (repeat) getMedia(ProgramPhase.WAKE).reset();
			  
			      phaseChanged(ProgramPhase.WAKE);

		          getMedia(ProgramPhase.WAKE).setEndOfMediaCallback(mMediaEndListener);
			      // Wake fades in over its configured fade and is stopped without fade after its
			      // full duration.
			      getMedia(ProgramPhase.WAKE).start(0, cursor.getColFade(ProgramPhase.WAKE.ordinal()), false);
		          getMedia(ProgramPhase.WAKE).stop(cursor.getColDuration(ProgramPhase.WAKE.ordinal()), 0, false, false);
			    
		          // init and register SensorListener for Snooze by flipping
		          if ((cursor.getColSnooze() > 0) && (Preferences.getPrefFlipSnooze(this))) {
			          mFlipDetector.init();
					  mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
					  mSensorManager.registerListener(mFlipDetector, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					    		SensorManager.SENSOR_DELAY_UI);
				  }
		         	// The alarm locks are taken once and kept through later wake starts until the
		         	// sleep phase or endProgram releases them.
		         	if (mAlarmWakelockId == -1) mAlarmWakelockId = App.mWakeLock.acquireWakeLock(this, 
		         			PowerManager.SCREEN_DIM_WAKE_LOCK);
		       		if (mAlarmKeylockId == -1) mAlarmKeylockId = App.mWakeLock.disableKeyguard(this);
		       		break;
		      }
		      // skip phase 3, but maybe use alarm
	        case ALARM:    
		      // The alarm needs the wake phase enabled as well as the alarm setting, even when the
		      // wake phase was skipped for having no sound.
		      if (cursor.getColPhase(ProgramPhase.WAKE.ordinal()) && cursor.getColAlarm()) {
		    	  if (Log._INFO) Log.i(getClass(), "starting " + phase);
				  phaseChanged(ProgramPhase.ALARM);
		          getMedia(ProgramPhase.ALARM).setEndOfMediaCallback(mMediaEndListener);
				  // The ringtone fades in over 10 and is stopped after 180 without fade.
				  getMedia(ProgramPhase.ALARM).start(0, 10, false);
			      getMedia(ProgramPhase.ALARM).stop(180, 0, false, false);
			      // maybe use vibrator for Alarm
			      if (Preferences.getPrefVibrateWithAlarm(this))
			    	  mVibrator.vibrate(new long[] { 500, 500 }, 0);
		      } else {
		    	  phase = ProgramPhase.END;         // skip alarm
		      }
		      break;
	        case SNOOZE:     // snooze by snooze button or by flipping the phone
			    if (Log._INFO) Log.i(getClass(), "starting " +  phase);
			    // Snooze is shown and timed as the sleep phase; the wake and alarm players fade
			    // out over 5 with their callbacks removed so their stop does not advance the
			    // phase.
			    phaseChanged(ProgramPhase.SLEEP);
			    getMedia(ProgramPhase.WAKE).removeMediaCallbacks();
			    getMedia(ProgramPhase.WAKE).stop(0, 5, false, false);
			    getMedia(ProgramPhase.ALARM).removeMediaCallbacks();
			    getMedia(ProgramPhase.ALARM).stop(0, 5, false, false);
			    getMedia(ProgramPhase.SLEEP).setEndOfMediaCallback(mMediaEndListener);
			    getMedia(ProgramPhase.SLEEP).start(0, 5, false);
			    // Snooze lasts the snooze time but no longer than the sleep duration, so snooze
			    // 600 and sleep 1800 give 600; its end reaches mMediaEndListener as the sleep
			    // player ending, which starts the wake phase again.
			    int snoozeDuration = Math.min(cursor.getColSnooze(), cursor.getColDuration(ProgramPhase.SLEEP.ordinal()));
			    getMedia(ProgramPhase.SLEEP).stop(snoozeDuration, 10, false, false);
   		        break;
	      }
	      cursor.close();
	      // END arrives here from a direct request or a skipped alarm; the program then ends with
	      // RESULT_OK.
	      if (phase == ProgramPhase.END) {
	    	  phaseChanged(ProgramPhase.END);
	    	  endProgram(true);
	      }
		}
	}
	
	/**
	 * Switching is allowed only with no running crossfade and a later enabled phase: with
	 * mPhaseLast WAKE it is on in RELAX and SLEEP and off in WAKE and ALARM. Callers ensure mPhase
	 * is set.
	 */
	private boolean isSwitchPhaseEnabled() {
		return ((mCrossfading == false) && (mPhase.ordinal() < mPhaseLast.ordinal()));
	}
	/**
	 * Sensor to detect phone Flip
	 */
	class FlipDetector implements SensorEventListener {
		/**
		 * Number of samples used to learn the resting position; one less, 4, is the number of
		 * consecutive flipped samples that triggers a snooze.
		 */
		private final int mNumInit = 5;
		private boolean mInitialized;
		private int mCount;
		/**
		 * Resting pitch and roll class, set once the first samples have been counted.
		 */
		private int mRestingY;      // 0 or 180
		private int mRestingZ;      // 0 or 90
		
		FlipDetector () {
			mInitialized = false;
			mCount = 0;
			mRestingY = 0;
			mRestingZ = 0;
		}
		
		/**
		 * Called each time the wake phase registers the detector, so calibration starts over from
		 * the phone's current position.
		 */
		public void init() {
			if (Log._INFO) Log.i(getClass(), "init");
			mInitialized = false;
			mCount = 0;
			mRestingY = 0;
			mRestingZ = 0;
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		
		/**
		 * Values are orientation-sensor angles in degrees, index 1 pitch and index 2 roll. The
		 * first five samples learn the resting position; after that, four consecutive samples that
		 * are flat and turned away from rest call actionSnooze.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) { 
			if (mInitialized == false) {
				// count first samples to determine the resting position
				if (Math.abs((int)(event.values[1])) > 90) mRestingY++;
				if (Math.abs((int)(event.values[2])) > 75) mRestingZ++;
				mCount++;
				if (mCount >= mNumInit) {
					mInitialized = true;
					mCount = 0;
					if (Log._INFO) Log.i(getClass(), String.format(Locale.ENGLISH, "YZ %5d %5d", mRestingY, mRestingZ));
					mRestingY = (mRestingY >= 2) ? 180 : 0;
					mRestingZ = (mRestingZ >= 2) ? 90 : 0;
				}
			} else {
				// Once mCount reaches 4 further samples are ignored until init runs again, so one
				// flip snoozes only once.
				if (mCount < mNumInit - 1) {
					boolean possibleFlipped = false;
					// A flip needs a roll within 10 degrees of flat. Example: resting pitch 0, a
					// sample with pitch 175 and roll 3 is a possible flip; with a resting roll of
					// 90, any pitch near 0 or 180 counts.
					if (Math.abs(event.values[2]) < 10) {
						if (mRestingZ == 90) {
							if ((Math.abs(event.values[1]) < 20) || (Math.abs(event.values[1]) > 160)) 
								possibleFlipped = true;
						}
						else {
							if ((mRestingY == 0) && (Math.abs(event.values[1]) > 160)) 
								possibleFlipped = true;
							else
							if ((mRestingY == 180) && (Math.abs(event.values[1]) < 20)) 
								possibleFlipped = true;
						}
					}
					if (possibleFlipped) { 
						if (Log._INFO) Log.i(getClass(), 
								String.format(Locale.ENGLISH, "possible flip YZ %5d %5d  XYZ %5d %5d %5d", 
										mRestingY, mRestingZ,
										(int)event.values[0], (int)event.values[1], (int)event.values[2]));
						mCount++;
						if (mCount >= mNumInit - 1) { 
							if (Log._INFO) Log.i(getClass(), "flip executed => snooze");
							actionSnooze();
						}
					}
					else {
						// Any sample that is not flipped restarts the count, so the four samples
						// must be consecutive.
						mCount = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Show next pending dialog
	 */
	private final Runnable mNextDialog = new Runnable (){
			// Shows the first pending dialog in the order run-program info, duration info,
			// duration picker, then returns; each dialog calls back here when done, so the chain
			// advances one step per dialog. Info dialogs rejected by willBeShown are skipped in
			// place, and with no picker pending the back-key hint is scheduled.
			@Override
			public void run() {
				if (mShowDialogRunProgram) {
					mShowDialogRunProgram = false;
					if (Dialog_Info.willBeShown(Activity_Program.this, Dialog_Info.Info.run_program)) {
						showDialog(DIALOG_RUN_PROGRAM);
						return;
					}					
				}
				
				if (mShowDialogGetDurationInfo) {
					mShowDialogGetDurationInfo = false;
					if (Dialog_Info.willBeShown(Activity_Program.this, Dialog_Info.Info.ask_duration)){
						showDialog(DIALOG_ASK_DURATION_INFO);
						return;
					}
				}
				if (mShowDialogGetDurationPanel) {
					mShowDialogGetDurationPanel = false;
					// The picker is shown without a willBeShown check; its dismiss listener either
					// starts the program and continues the chain or ends the activity.
					showDialog(DIALOG_ASK_DURATION_PANEL);
				}
				else {
					mHandler.postDelayed(mHintBack, DELAY_HINT_BACK);
				}
			}
		};
}
