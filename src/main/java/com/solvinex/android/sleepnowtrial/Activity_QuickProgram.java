/*
 * Runs a full-screen sleep session: a clock, a sound picked from a swipeable gallery, and an
 * optional countdown that ends in a ringing alarm. Control moves through three phases held in
 * mPhase: NORMAL, then TIMER once the duration dialog posts mStartAlarm on the shared Handler,
 * then ALARM when that runnable fades the music and starts the ringtone. onCreate starts a session
 * only when a stored program-ended flag is set, and it clears that flag; only dismissProgram sets
 * it again. setLayout rebuilds the views on creation and on configuration or orientation changes.
 * dismissProgramInternal runs once and releases media, volume, keyguard and wake lock.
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
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lslk.sleepbot.extras.SleepBotConnect;

import java.util.Calendar;

public class Activity_QuickProgram extends Activity
{
  /**
   * Clock patterns for DateFormat.formatDate; setLayout picks one depending on is24Hour.
   */
  private static final String M12 = "h:mm";
  private static final String M24 = "H:mm";
  /**
   * Shared by the music fadeOut and the alarm start call in mStartAlarm.
   */
  private final int TIMER_FADE_OUT = 60;
  /**
   * Milliseconds before the back-key hint appears, and the retry interval while the display is in
   * setting mode.
   */
  private final int DELAY_HINT_BACK = 5000;
  
  /**
   * -1 means not held; dismissProgramInternal releases it only when it is not -1.
   */
  private int mWakelockId = -1;
  /**
   * -1 means the keyguard was not disabled; displayPhase(ALARM) disables it only while still -1,
   * so it is never disabled twice.
   */
  private int mKeylockId  = -1;
  private Handler mHandler;
  private DateFormat       mDateFormat;
  private TextView         mwTime;
  private TextView         mwAm;
  private TextView         mwPm;
  private TextView         mwStatus1;
  private TextView         mwStatus2;
  private TextView         mwTimerText;
  private View             mwTimerGroup;
  private Gallery_Sound  mwGallery;
  private String           mFormatTime;
  private Vibrator         mVibrator;
  /**
   * Wall-clock milliseconds at which the timer fires; mRunEverySec counts down to it.
   */
  private long             mTimerLaunchtime;
  /**
   * Wall-clock start of the session, set only on the normal onCreate path; the second status line
   * shows the time elapsed since then.
   */
  private long             mStartTime;
  /**
   * Restored by dismissProgramInternal, but only when it is zero or more.
   */
  private int              mStreamVolBackup;
  /**
   * Ensures the cleanup runs once, although both onDestroy and dismissProgram call it.
   */
  private boolean          mProgramDismissed;
  /**
   * Set by the phone listener so the mute is applied once per call; dismissProgram reads it to
   * unmute.
   */
  private boolean          mCallInProgress;
  /**
   * True for 2000 ms after a first back press; a second press inside that window ends the program.
   */
  private boolean          mBackKeyPressed;
  /**
   * Replaced on a timezone change so the new default zone is used.
   */
  private Calendar         mCalendar = Calendar.getInstance();
  private QuickPhase       mPhase;
  private MediaSwitcher    mMediaSwitcher;
  private Media            mMediaAlarm;
  private VolumePanel      mVolumePanel;
  private AdViewWrp        mAdViewWrp;
  
  /**
   * Dialog ids for showDialog and onCreateDialog; the captcha id follows the duration id.
   */
  private final int DIALOG_DURATION = 0;
  private final int DIALOG_CAPTCHA = DIALOG_DURATION + 1;
  
  public enum QuickPhase 
  {
    NORMAL,                   // time is displayed, user can choose sound and timer
    TIMER,                    // timer has been set and count down is going on
    ALARM,                    // alarm is ringing

  }
  
  
  /**
   * Gesture callbacks from the display; vertical moves are ignored.
   */
  private final Gestures.OnGestureEvent mGestureEventListener = new Gestures.OnGestureEvent()
  {
    public void onVerticalMove(int deltaY)
    {
    }
    
    // A fling to the right selects the next sound and a fling to the left the previous one, with a
    // 40 ms vibration as feedback.
    public void onHorizontalFling(boolean flingRight)
    {
      if (Log._DEBUG)Log.d(this.getClass(), "onHorizontalFling");
      mVibrator.vibrate(40);
      ToastManager.hintObserved(Activity_QuickProgram.this, ToastManager.Hint.H_SWITCH_GALLERY);
      
      if (flingRight)
      {
        mwGallery.selectNext();
        ToastManager.displayToastShort(Activity_QuickProgram.this, R.string.text_next_track, true);
      }
      else
      {
        mwGallery.selectPrev();
        ToastManager.displayToastShort(Activity_QuickProgram.this, R.string.text_prev_track, true);
      }
    }

  };


  /**
   * Reposts itself every second. onConfigurationChanged removes it before setLayout posts it
   * again, so one chain keeps running.
   */
  private final Runnable mRunEverySec = new Runnable()
  {
    // The status line shows the elapsed seconds; for example 3,725,000 ms since mStartTime gives
    // 3725 seconds for Util.timeToString.
    public void run()
    {
      //
      // update status line with running time counter
      //
      mwStatus2.setText(Util.timeToString((int)(System.currentTimeMillis() - mStartTime) / 1000));
      
      //
      // if timer is set update number
      //
      if (mPhase == QuickPhase.TIMER)
      {
        long now = System.currentTimeMillis();
        // Updated only until the launch time passes; after that the text stays as it is until
        // mStartAlarm switches the phase. Example: a launch 600,000 ms ahead shows 600 seconds.
        if (mTimerLaunchtime >= now)
        {
          // In landscape the countdown goes on a second line; in portrait it stays on the same
          // line.
          if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
          {
            mwTimerText.setText(getString(R.string.text_alarm_in) + "\n" +
                Util.timeToString((int)(mTimerLaunchtime - now) / 1000));
          }
          else
          {
            mwTimerText.setText(getString(R.string.text_alarm_in) + " " +
                Util.timeToString((int)(mTimerLaunchtime - now) / 1000));
          }
        }
      }
      
      mHandler.postDelayed(mRunEverySec, 1000);
    }
  };

  /**
   * Runs when the timer elapses. It locks the gallery and the timer button so sound and timer
   * can't change while the alarm rings, fades out the music and starts the ringtone.
   */
  private final Runnable mStartAlarm = new Runnable()
  {
    public void run()
    {
      if (Log._INFO) Log.i(Activity_QuickProgram.class, "mStartAlarm");
      
      mwGallery.setEnabled(false);
      mwTimerGroup.setOnClickListener(null);
      mMediaSwitcher.fadeOut(TIMER_FADE_OUT);
      
      mMediaAlarm.setSoundDetail(-1, DbAdapter.Phase.PHASE_1, -2, Media.SoundType.RINGTONE,
          null, false, 80, true);
      // When the alarm media ends, the whole program ends as if the user had dismissed it.
      mMediaAlarm.setEndOfMediaCallback(new Media.EndOfMediaInterface()
      {
        public void onMediaEnded(int mediaId)
        {
          dismissProgram();
        }
      });
      mMediaAlarm.start(0, TIMER_FADE_OUT, false);
      mMediaAlarm.stop(60 + 120, 0, false, false);
      
      displayPhase(QuickPhase.ALARM);
    }
  };

  /**
   * Mutes the music stream while the phone rings or is off hook, and unmutes it when the call
   * state returns to idle.
   */
  private final PhoneStateListener mPhoneStateListener = new PhoneStateListener()
  {
    public void onCallStateChanged(int state, String incomingNumber)
    {
      if (Log._INFO)Log.i(Activity_QuickProgram.class, "onCallStateChanged state=" + state);
      AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
      
      switch (state)
      {
      case TelephonyManager.CALL_STATE_RINGING:
      case TelephonyManager.CALL_STATE_OFFHOOK:
        // A ringing call that is answered reports both RINGING and OFFHOOK; the flag keeps the
        // mute to a single call.
        if (!mCallInProgress)
        {
          mCallInProgress = true;
          if (Log._INFO)Log.i(Activity_QuickProgram.class, "onCallStateChanged mute");
          am.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
        break;

      case TelephonyManager.CALL_STATE_IDLE:
        if (Log._INFO)Log.i(Activity_QuickProgram.class, "onCallStateChanged unmute");
        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        mCallInProgress = false;
        break;
      }
    }
  };


  /**
   * Registered in onResume for minute ticks and time or timezone changes; every event refreshes
   * the clock.
   */
  private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (Intent.ACTION_TIMEZONE_CHANGED.equals(action))
      {
        mCalendar = Calendar.getInstance();
      }
      updateTime();
    }
  };


  /**
   * Shows the back-key hint. While the display is in setting mode it tries again every
   * DELAY_HINT_BACK; the first back press cancels it.
   */
  private final Runnable mHintBack = new Runnable()
  {
    public void run()
    {
      if (App.mDisplay.isSettingMode())
      {
        // postpone, still in display setting mode
        mHandler.postDelayed(mHintBack, DELAY_HINT_BACK);
      }
      else
      {
        ToastManager.displayHint(Activity_QuickProgram.this, ToastManager.Hint.H_BACK_PROGRAM);
      }
    }
  };


  /**
   * The timer area opens the duration picker.
   */
  private final View.OnClickListener mTimerListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      if (Log._INFO)Log.i(Activity_QuickProgram.class, "timer button");
      showDialog(DIALOG_DURATION);
    }
  };


  /**
   * Formats the current time with mFormatTime. In 24-hour mode both AM/PM views are hidden;
   * otherwise exactly one of them is visible.
   */
  private void updateTime()
  {
    mCalendar.setTimeInMillis(System.currentTimeMillis());

    CharSequence newTime = DateFormat.formatDate(mFormatTime, mCalendar);
    mwTime.setText(newTime);

    if (mDateFormat.is24Hour())
    {
      mwAm.setVisibility(View.GONE);
      mwPm.setVisibility(View.GONE);
    }
    else
    {
      // In 12 hour mode INVISIBLE keeps the am/pm space reserved, while GONE in 24 hour mode
      // removes it.
      boolean am = mCalendar.get(Calendar.AM_PM) == Calendar.AM;
      mwAm.setVisibility(am ? View.VISIBLE : View.INVISIBLE);
      mwPm.setVisibility(!am ? View.VISIBLE : View.INVISIBLE);
    }
  }


  /**
   * Both dialogs remove themselves on dismiss, so each showDialog builds a fresh one; the duration
   * picker therefore always opens at 10 minutes.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog result = null;
    switch (id)
    {
    case DIALOG_DURATION:
      Dialog_DurationPicker dlg = new Dialog_DurationPicker(this);
      result = dlg;
      // 59*60 + 59 = 3599 seconds, which is 59:59.
      dlg.init("TIMER", 0, 59*60 + 59, null);
      // Preset to 600 seconds.
      dlg.setDuration(10*60);
      dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        public void onDismiss(DialogInterface dialog)
        {
          Dialog_DurationPicker dur = (Dialog_DurationPicker)dialog;
          // Seconds to milliseconds; for example 600 becomes 600,000.
          long timer = dur.getDuration() * 1000;
          // A canceled picker leaves any running timer unchanged.
          if (!dur.wasCanceled())
          {
            // Any pending alarm is cancelled first, so at most one mStartAlarm is pending.
            mHandler.removeCallbacks(mStartAlarm);
            // A zero duration turns the timer off and returns to the NORMAL phase.
            if (timer == 0)
            {
              mPhase = QuickPhase.NORMAL;
              mwTimerText.setText(R.string.text_no_timer);
            }
            else
            {
              mTimerLaunchtime = System.currentTimeMillis() + timer;
              displayPhase(QuickPhase.TIMER);
              // Math.max keeps the delay from going negative.
              mHandler.postDelayed(mStartAlarm, Math.max(0, timer));
            }
          }
          removeDialog(id);
        }
      });
      break;
      
      
      
    // Reached only from a second back press during ALARM when the captcha preference is on;
    // solving it ends the program.
    case DIALOG_CAPTCHA:
      Dialog_Captcha captchaDialog = new Dialog_Captcha(this, 
          R.string.title_captcha, 
          R.string.text_captcha_error, 
          R.string.text_captcha_correct, 
          new Dialog_Captcha.CaptchaListener()
      {
        public void onCaptchaSolved()
        {
          dismissProgram();
        }
      });
      result = createDialog(captchaDialog, id);
      break;
      
      
    }
    return result;
  }


  /**
   * Attaches a listener that removes the dialog when it is dismissed, so it is rebuilt on its next
   * use.
   */
  private Dialog createDialog(Dialog dlg, final int id)
  {
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        removeDialog(id);
      }
    });
    return dlg;
  }

  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  // onCreate
  //
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // set background
    if (Util.getSDKVersion() >= Build.VERSION_CODES.ECLAIR)
    {
      // Wallpaper background from Eclair on, set before super.onCreate and before any content
      // view.
      this.setTheme(android.R.style.Theme_Wallpaper);
    }

    //
    // start program
    //
    super.onCreate(savedInstanceState);
    if (Log._DEBUG)Log.d(getClass(), "onCreate");

    //
    // Sleepbot user?
    //
    if (Preferences.getPrefSleepbot(this))
    {
      // Tells SleepBot the session started; dismissProgram makes the same call with 1 instead of
      // 2.
      SleepBotConnect.PunchTrigger(this, 2, true, getPackageName(), "");
    }

    //
    // no title (= status bar) ?
    //
    final Window win = getWindow();
    // Must come before setContentView, which setLayout calls later.
    win.requestFeature(Window.FEATURE_NO_TITLE);
    if (!Preferences.getPrefShowStatus(this))
    {
      // Fullscreen is used only when the status bar preference is off.
      win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      win.addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
    }
    
    //
    // initialize vars
    //
    mHandler = new Handler();
    mDateFormat = new DateFormat(this);
    // mMediaSwitcher plays the gallery sounds; mMediaAlarm plays only the ringtone.
    mMediaSwitcher = new MediaSwitcher(this, getApplication(), false);
    mMediaAlarm = new Media(this, -1);
    mPhase = QuickPhase.NORMAL;
    // Captured before the volume is raised to maximum below, so cleanup can restore the user's
    // level.
    mStreamVolBackup = Media.getStreamVolume(this);
    mProgramDismissed = false;
    mBackKeyPressed = false;
    mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    mAdViewWrp = AdViewWrp.getInstance(this);
    
    // The flag is still false if the last session ended without dismissProgram, for example
    // through onDestroy alone. In that case the activity finishes without starting a session.
    if (Preferences.getProgramEnded(this))
    {
      Log.i(getClass(), "onCreate: normal");
      Preferences.setProgramEnded(this, false);
      // Raised to maximum only after mStreamVolBackup was captured.
      Media.setStreamVolume(this, Media.getStreamMaxVolume(this));
      
      // remember start time; add to status appropriately
      mStartTime = System.currentTimeMillis();

      // switch off screen cycling
      if (Preferences.getPrefScreen(this))
      {
        // The id is kept so dismissProgramInternal can release the lock.
        mWakelockId = App.mWakeLock.acquireWakeLock(this, PowerManager.SCREEN_DIM_WAKE_LOCK);
      }

      //
      // switch off keylock
      //
      if (Preferences.getPrefLock(this))
      {
        mKeylockId  = App.mWakeLock.disableKeyguard(this);
      }
      
      // display "back button" hint
      mHandler.postDelayed(mHintBack, DELAY_HINT_BACK);
      
      // Appends a start line to the session log; ALARM and dismissProgram append their own lines.
      FileData.writeToFile(FileData.appFile("sleepnow.log"),
          Util.getLogTimeStr(System.currentTimeMillis()) +
          ": SleepNow! start\n", true);

      // set layout and start media
      setLayout();

      // display sticky notification icon
      Util.setNotification(this, getString(R.string.menu_sleepnow));
      // dismissProgram stops this listener again.
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    else
    {
      Log.i(getClass(), "onCreate: abnormal end, finish");
      finish();
    }
  }
  
  
  /**
   * Rebuilds the layout in place. The tick runnable is removed first because setLayout posts it
   * again.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    if (Log._DEBUG)Log.d(getClass(), "onConfigurationChanged");
    
    super.onConfigurationChanged(newConfig);
    mHandler.removeCallbacks(mRunEverySec);
    setLayout();
  }
  
  

  /**
   * Inflates the layout and rewires every view field, display listener and the volume panel. It is
   * called from onCreate, onConfigurationChanged and the orientation listener. mPhase survives and
   * is applied again to the new views.
   */
  private void setLayout()
  {
    if (Log._INFO)Log.i(getClass(), "start " + Activity_DialogOrientation.getOrientation(
        Preferences.getPrefOrientation(this)));
    
    setContentView(R.layout.sleepnow);
    setRequestedOrientation(Activity_DialogOrientation.getOrientation(
        Preferences.getPrefOrientation(this)));
    
    // add display saver
    App.mDisplay.init(this, mGestureEventListener, null);
    App.mDisplay.startDisplay(Display.DisplayID.MAIN);
    App.mDisplay.setOnColorChangedListener(new Display.OnSettingChangedListener()
    {
      public void onSettingChanged(int newColor)
      {
        setColor();
      }
    });
    App.mDisplay.setOnFontChangedListener(new Display.OnSettingChangedListener()
    {
      public void onSettingChanged(int newFont)
      {
        setFont();
      }
    });
    App.mDisplay.setOnOrientationChangedListener(new Display.OnSettingChangedListener()
    {
      public void onSettingChanged(int newOrientation)
      {
        setLayout();
      }
    });

    // volume panel
    mVolumePanel = new VolumePanel(this, mHandler, false);

    // find textviews
    mwTime    = (TextView) findViewById(R.id.time);
    mwAm      = (TextView) findViewById(R.id.am);
    mwPm      = (TextView) findViewById(R.id.pm);
    // setFont and setColor need mwTime, mwAm and mwPm found first.
    setFont();
    setColor();    

    mwStatus1 = (TextView) findViewById(R.id.status1);
    mwStatus2 = (TextView) findViewById(R.id.status2);
    mwTimerText = (TextView) findViewById(R.id.timerText);

    // initialize timer button
    mwTimerGroup = findViewById(R.id.timer);
    mwTimerGroup.setOnClickListener(mTimerListener);
    
    // write date & time
    mFormatTime = mDateFormat.is24Hour() ? M24 : M12;
    updateTime();
    
    mHandler.postDelayed(mRunEverySec, 1000);

    // init sound gallery and start music
    mwGallery = (Gallery_Sound) findViewById(R.id.gallery);
    
    //
    // during timer phase or normal phase we can switch between sounds
    //
    if (mPhase == QuickPhase.NORMAL || mPhase == QuickPhase.TIMER)
    {
      // The new gallery is initialized only outside ALARM; in ALARM displayPhase disables it
      // instead.
      mwGallery.initGallery(mMediaSwitcher, mwStatus1, null, 
          App.mDlMgr.hasDownloadCompleted(), true);
    }
    
    // Applies the current phase to the fresh views; for example ALARM disables the new gallery and
    // timer button again.
    displayPhase(mPhase);
    
    mAdViewWrp.init(this, null);
  }


  // Creates the menu items
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.info, menu);
    return true;
  }


  // Handles item selections
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.menu_info:
      startActivity(new Intent(this, Activity_DialogHelp.class));
      return true;
      
    case R.id.menu_help:
      startActivity(new Intent(this, Activity_Userguide.class));
      return true;
    }
    return false;
  }


  /**
   * backkey: must do two times to quit program
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (Log._INFO)Log.i(getClass(), "onKeyDown");
    boolean retval = true;
    
    switch(keyCode)
    {
    case KeyEvent.KEYCODE_BACK:
      if (App.mDisplay.onBackKeyDown())
      {
        // display control requested the back key, no program dismiss
        break;
      }
      
      if (mBackKeyPressed)
      {
        ToastManager.hintObserved(this, ToastManager.Hint.H_BACK_QUICK);
        // The captcha is required only while the alarm rings and the preference is on.
        if (mPhase == QuickPhase.ALARM && Preferences.getPrefCaptchaOnDismiss(this))
        {
          showDialog(DIALOG_CAPTCHA);
        }
        else
        {
          dismissProgram();
        }
        mBackKeyPressed = false;
      }
      else
      {
        mBackKeyPressed = true;
        mHandler.removeCallbacks(mHintBack);
        // Forgets the first press after 2000 ms.
        mHandler.postDelayed(new Runnable()
            {
              public void run()
              {
                mBackKeyPressed = false;
              }
            }, 2000);
        ToastManager.displayToastLong(this, R.string.alert_end_program, true);
      }
      break;
      
    // Volume keys adjust the music in NORMAL and TIMER and the ringtone in ALARM. The panel shows
    // the new level, and returning true keeps the system from handling the key.
    case KeyEvent.KEYCODE_VOLUME_UP:
      {
        if (mPhase == QuickPhase.NORMAL || mPhase == QuickPhase.TIMER)
        {
          mMediaSwitcher.changeVolume(1);
          mVolumePanel.setVolume(mMediaSwitcher.getVolume());
        }
        else if (mPhase == QuickPhase.ALARM)
        {
          mMediaAlarm.adjustVolumeFromKeys(1);
          mVolumePanel.setVolume(mMediaAlarm.getVolume());
        }
      }
      break;
      
    case KeyEvent.KEYCODE_VOLUME_DOWN:
      {
        if (mPhase == QuickPhase.NORMAL || mPhase == QuickPhase.TIMER)
        {
          mMediaSwitcher.changeVolume(-1);
          mVolumePanel.setVolume(mMediaSwitcher.getVolume());
        }
        else if (mPhase == QuickPhase.ALARM)
        {
          mMediaAlarm.adjustVolumeFromKeys(-1);
          mVolumePanel.setVolume(mMediaAlarm.getVolume());
        }
      }
      break;
      
      // media keys are ignored
    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    case KeyEvent.KEYCODE_MEDIA_STOP:
    case KeyEvent.KEYCODE_MEDIA_NEXT:
    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    case KeyEvent.KEYCODE_MEDIA_REWIND:
    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
      break;
      
    default:
      // All other keys get default handling.
      retval = super.onKeyDown(keyCode, event);
    }
    return retval;
  }
  

  /**
   * sets current color.
   */
  private void setColor()
  {
    // Uses the color stored for the MAIN display and applies it to all three clock views.
    int color = Preferences.getPrefTimeColor(this, Display.DisplayID.MAIN);
    mwAm.setTextColor(color);
    mwPm.setTextColor(color);
    mwTime.setTextColor(color);
  }

  
  /**
   * sets current font
   */
  private void setFont()
  {
    int fontId = Preferences.getPrefFontId(this);
    Typeface tf = Util.getFont(this, fontId);
    
    mwTime.setTypeface(tf);
    mwAm.setTypeface(tf);
    mwPm.setTypeface(tf);
    
    //
    // align am/pm with the time text for this font
    //
    mwAm.setPadding(0, Util.getFontTopOffset(fontId, mwTime.getTextSize()), 0, 0);
    mwPm.setPadding(0, 0, 0, Util.getFontBottomOffset(fontId, mwTime.getTextSize()));
  }


  /**
   * Stores the phase and sets the timer label. ALARM also logs, disables the timer button and
   * gallery, and turns off the keyguard.
   */
  private void displayPhase(QuickPhase phase)
  {
    if (Log._INFO)Log.i(getClass(), "displayPhase " + phase.toString());
    
    mPhase = phase;

    switch(phase)
    {
    case NORMAL:
      mwTimerText.setText(R.string.text_no_timer);
      break;
      
    case TIMER:
      mwTimerText.setText(R.string.text_alarm_in);
      break;
      
    case ALARM:
      FileData.writeToFile(FileData.appFile("sleepnow.log"),
          Util.getLogTimeStr(System.currentTimeMillis()) +
          ": SleepNow! alarm\n", true);
      mwTimerGroup.setOnClickListener(null);
      mwGallery.setEnabled(false);
      if (mKeylockId == -1) mKeylockId  = App.mWakeLock.disableKeyguard(this);
      mwTimerText.setText(R.string.text_alarm_ringing);
      break;
    }
  }


  @Override
  protected void onResume()
  {
    if (Log._DEBUG)Log.d(getClass(), "onResume");
    
    // Updates the status right away on resume instead of waiting a second.
    mHandler.post(mRunEverySec);
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_TIME_TICK);
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    // Paired with unregisterReceiver in onPause.
    registerReceiver(mIntentReceiver, filter);
    
    super.onResume();
  }
  
  
  @Override
  protected void onPause()
  {
    if (Log._DEBUG)Log.d(getClass(), "onPause");
    
    mHandler.removeCallbacks(mRunEverySec);
    unregisterReceiver(mIntentReceiver);
    super.onPause();
  }
  
  
  @Override
  protected void onDestroy()
  {
    if (Log._DEBUG)Log.d(getClass(), "onDestroy");

    super.onDestroy();
    // Only releases resources; it neither logs an end nor sets the program-ended flag, so the next
    // onCreate finishes immediately.
    dismissProgramInternal();
  }
  
  
  /**
   * Full user-ended path: SleepBot punch, end log line, cleanup, listener removal, flag, finish.
   */
  private void dismissProgram()
  {
    //
    // Sleepbot user?
    //
    if (Preferences.getPrefSleepbot(this))
    {
      SleepBotConnect.PunchTrigger(this, 1, true, getPackageName(), "");
    }

    FileData.writeToFile(FileData.appFile("sleepnow.log"),
        Util.getLogTimeStr(System.currentTimeMillis()) +
        ": SleepNow! end\n\n", true);

    dismissProgramInternal();
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    // With the listener gone, a call in progress can no longer unmute the music stream.
    if (mCallInProgress) ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
    // Lets the next onCreate start a new session.
    Preferences.setProgramEnded(this, true);

    finish();
  }
  
  
  /**
   * Runs once; cancels the notification and timers, stops both media players and restores volume,
   * keyguard and wake lock.
   */
  private void dismissProgramInternal()
  {
    if (!mProgramDismissed)
    {
      if (Log._INFO)Log.i(getClass(), "dismissProgramInternal");
      mProgramDismissed = true;
      
      Util.cancelNotification(this);
      
      mHandler.removeCallbacks(mRunEverySec);
      mHandler.removeCallbacks(mStartAlarm);
      
      mMediaAlarm.setEndOfMediaCallback(null);
      mMediaAlarm.stopMedia();
      mMediaSwitcher.release();
      
      // The old volume is restored with a delay.
      if(mStreamVolBackup >= 0)  Media.setStreamVolumeDelayed(this, mStreamVolBackup);
      
      // switch off keylock
      if (mKeylockId != -1)  App.mWakeLock.enableKeyguard(mKeylockId);
      
      // switch off screen cycling
      if (mWakelockId != -1)  App.mWakeLock.releaseWakeLock(mWakelockId);
    }
  }
}
