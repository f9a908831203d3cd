/*
 * Static helpers used across the app: log-time and duration formatting, version lookup from the
 * package manager, values in the PREFS preferences file, flight mode and screen brightness, fonts
 * and their offsets, media queries, an online version check, an ongoing notification and an
 * error-reporting wrapper. Most methods keep no state of their own and take a Context; isUpdate
 * and the sensitivity helpers read and write PREFS. canRunToday limits trial use by day count from
 * the EULA date. Lookup failures are mostly swallowed and replaced by defaults such as an empty
 * string, 0 or null.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.acra.ErrorReporter;

public class Util {

  /**
   * Name of the preferences file read and written here and cleared by ToastManager.hintReset.
   */
  static final String PREFS = "sleepnow";

  /**
   * Uses the default time zone; a new formatter per call means no formatter is shared between
   * threads.
   */
  public static String getLogTimeStr(long time) {
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(time);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss");
    return sdf.format(calendar.getTime());
  }

  /**
   * 'SSSS' pads the millisecond count to four digits, so 5 ms prints as 0005.
   */
  public static String getLogMilliTimeStr(long time) {
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(time);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss.SSSS");
    return sdf.format(calendar.getTime());
  }

  public static void storeSensitivity(Context context, int sensitivity) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    prefs.edit().putInt("sensitivity", sensitivity).commit();
  }

  public static int retrieveSensitivity(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    // 5 when storeSensitivity was never called.
    int sensitivity = prefs.getInt("sensitivity", 5);
    return sensitivity;
  }

  // start intent to sendmail with device configuration
  public static void sendEmail(Context context) {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);

    sendIntent.putExtra(Intent.EXTRA_EMAIL,
        new String[] { context.getString(R.string.email_android) });
    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "hello acmeapps,");

    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)
        + " (" + getVersion(context, true) + ")");
    // The message/rfc822 type makes the chooser offer mail apps.
    sendIntent.setType("message/rfc822");
    context.startActivity(Intent.createChooser(sendIntent, "Send Email"));
  }

  // create version string -> return version
  // ends with the first two letters of the distribution name
  public static String getVersion(Context context, boolean pure) {
    String version = "";
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi;
      pi = pm.getPackageInfo(context.getPackageName(), 0);
      if (pure) {
        // Version text, versionName, " rt" and the first two characters of the DISTRO name;
        // substring(0, 2) needs a name at least two characters long.
        version = context.getString(R.string.text_version) + pi.versionName + " rt"
            + App.DISTRO.toString().substring(0, 2);
      } else {
        // Without pure, the trial text sits between versionName and the two distribution letters.
        version = context.getString(R.string.text_version)
            + pi.versionName
            + " "
            + context.getString(R.string.text_trial) + App.DISTRO.toString().substring(0, 2);
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    // Empty when the package lookup fails.
    return version;
  }

  public static String getVersionName(Context context) {
    String version = "";
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi;
      pi = pm.getPackageInfo(context.getPackageName(), 0);
      version = pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return version;
  }

  public static int getVersionCode(Context context) {
    int version = 0;
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi;
      pi = pm.getPackageInfo(context.getPackageName(), 0);
      // 0 stays the result when the lookup fails.
      version = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return version;
  }

  // format seconds as [-]h:mm:ss or [-]m:ss
  public static String timeToString(int timeInSec) {
    int h, m, rest;
    String sign = "";

    if (timeInSec < 0) {
      sign = "-";
    }

    timeInSec = Math.abs(timeInSec);

    // Example: 3725 s gives h=1, rest=125, m=2, rest=5, so "1:02:05"; -65 gives "-1:05" because
    // the sign was taken before abs.
    h = timeInSec / 3600;
    rest = timeInSec - h * 3600;
    m = rest / 60;
    rest = rest % 60;

    if (h > 0) {
      return sign + h + ":" + String.format(Locale.ENGLISH, "%02d:%02d", m, rest);
    } else {
      return sign + m + ":" + String.format(Locale.ENGLISH, "%02d", rest);
    }
  }

  public static String timeToString(int timeInSec, String strHours, String strMinutes) {
    // Zero prints "-"; with hours only h:mm is shown, seconds dropped (3725 gives "1:02" plus
    // strHours); under an hour 120 gives "2" plus strMinutes and 125 gives "2:05" plus strMinutes.
    if (timeInSec == 0) {
      return "-";
    } else {
      int h = timeInSec / 3600;
      int rest = timeInSec - h * 3600;
      int m = rest / 60;
      rest = rest % 60;

      if (h == 0) {
        if (rest == 0) {
          return m + strMinutes;
        } else {
          return String.format(Locale.ENGLISH, "%d:%02d", m, rest) + strMinutes;
        }
      } else {
        return String.format(Locale.ENGLISH, "%d:%02d", h, m) + strHours;
      }
    }
  }

  public static String timeToStringMinSec(int timeInSec, String none, String strMinutes,
      String strSeconds) {
    // Zero returns the caller's placeholder; under a minute only seconds show (45 gives "45" plus
    // strSeconds).
    if (timeInSec == 0) {
      return none;
    } else {
      String strTime = "";
      int m = timeInSec / 60;
      int s = timeInSec % 60;

      if (m == 0) {
        strTime += s + strSeconds;
      } else {
        strTime += m;
        // Seconds are kept below ten minutes or when non-zero: 300 gives "5:00", 615 gives
        // "10:15", but 600 gives just "10".
        if ((timeInSec < 10 * 60) || (s != 0)) {
          strTime += String.format(Locale.ENGLISH, ":%02d", s);
        }
        strTime += strMinutes;
      }
      return strTime;
    }
  }

  public static int getSoundTypeColor(Context context, Media.SoundType soundType) {
    // NONE is shown in red, every other sound type in the app's color2.
    return soundType == Media.SoundType.NONE ? Color.RED : context.getResources()
        .getColor(R.color.color2);
  }

  public static String volumeToString(int volume) {
    if (volume == 0) {
      return "-";
    } else {
      return volume + "%";
    }
  }

  public static String left(String aString, int aLength) {
    // Truncates to at most aLength characters; shorter strings come back unchanged.
    if (aString.length() > aLength)
      return aString.substring(0, aLength);

    return aString;
  }

  public interface KillableDialog {
    public void onKill();
  }

  public static int getSDKVersion() {
    return Build.VERSION.SDK_INT;
  }

  public static boolean isUpdate(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    int oldversion = prefs.getInt("version", 0);
    int newversion = getVersionCode(context);

    if (Log._INFO) {
      Log.i(Util.class, "isupdate " + oldversion + " " + newversion);
    }

    // The current code is stored on every call, so only the first call after a version change
    // returns true and later calls in the same run return false.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("version", newversion);
    editor.commit();

    // A stored 0 means no earlier run was recorded, so a first install is not reported as an
    // update.
    return (oldversion != 0) && (oldversion != newversion);
  }

  public static boolean isInstalledPackage(Context context, String packageName) {
    try {
      return (context.getPackageManager().getPackageInfo(packageName, 0) != null);
    } catch (PackageManager.NameNotFoundException e) {
      // Not installed.
      return false;
    }
  }

  /**
   * Midnight of the same local day in ms, so two times on the same calendar day compare equal;
   * e.g. 14:30 maps to that day's 00:00:00.000.
   */
  public static long dateValue(long timeInMs) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMs);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  public static void setFlightmode(Context context, boolean status) {
    if (Log._INFO) {
      Log.i(Util.class, "setFlightmode=" + String.valueOf(status));
    }
    // Stores 1 for on and 0 for off; the broadcast carries the new state under "state".
    Settings.System.putInt(context.getContentResolver(),
        Settings.System.AIRPLANE_MODE_ON, status ? 1 : 0);
    // Post an intent to reload
    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    intent.putExtra("state", status);
    context.sendBroadcast(intent);
  }

  public static boolean isFlightmode(Context context) {
    try {
      boolean isFlightMode = Settings.System.getInt(context.getContentResolver(),
          Settings.System.AIRPLANE_MODE_ON) == 1;
      if (Log._INFO) {
        Log.i(Util.class, "isFlightmode=" + isFlightMode);
      }
      return isFlightMode;
    } catch (Settings.SettingNotFoundException ex) {
      Log.e(Util.class, "isFlightmode", ex);
      return false;
    }
  }

  public static int range(int val, int min, int max) {
    // Clamps val into [min, max]: range(12, 0, 10) is 10 and range(-3, 0, 10) is 0; if min exceeds
    // max, min wins.
    return Math.max(min, Math.min(max, val));
  }

  public static boolean canRunToday(Context context) {
    // trial: runs only after the EULA was accepted, and not on every fourth day
    long eulaTime = dateValue(Eula.getDate(context));
    long now = dateValue(System.currentTimeMillis());

    if (Log._WARN) {
      Log.w(Util.class, "DAY CONTROL: " + ((now - eulaTime) / (1000 * 60 * 60 * 24)) % 4 + " "
          + getLogTimeStr(eulaTime));
    }

    // False when eulaTime is 0; otherwise whole days since the EULA date modulo 4, and day index 3
    // blocks, so with the date as day 0, days 3, 7 and 11 are blocked.
    return ((eulaTime != 0) && (((now - eulaTime) / (1000 * 60 * 60 * 24)) % 4 != 3));
  }

  public static void setDisplayBrightness(int brightness, Window win, View black, View white) {
    if (Log._INFO) {
      Log.i(Util.class, "setBrightness " + brightness);
    }
    WindowManager.LayoutParams lp = win.getAttributes();
    // brightness 20 gives screenBrightness 1.0 and 10 gives 0.5.
    lp.screenBrightness = (5f * (float) brightness / 100f);
    win.setAttributes(lp);
    // Overlay alpha 100 - 5*brightness in integer math: 0 gives 100, 10 gives 50, 20 gives 0
    // (transparent); both views get the same color.
    int col = Color.argb(100 - 100 * brightness / 20, 0, 0, 0);
    black.setBackgroundColor(col);
    white.setBackgroundColor(col);
  }

  public static Typeface getFont(Context context, int type) {
    String fontfile = Preferences.getPrefFont(type);
    // A null font file from Preferences falls back to the default typeface; otherwise the asset is
    // loaded on every call.
    return (fontfile == null) ? Typeface.DEFAULT : Typeface.createFromAsset(context.getAssets(),
        fontfile);
  }

  public static int getFontTopOffset(int type, float fontSize) {
    // Top offset as a fraction of font size per font type; the cast truncates toward zero, so 30f
    // * -0.04 = -1.2 becomes -1.
    switch (type) {
    case 1:
      return (int) (fontSize * -0.04);
    case 2:
      return (int) (fontSize * 0.08);
    case 3:
      return 0;
    default:
      return (int) (fontSize * 0.2);
    }
  }

  public static int getFontBottomOffset(int type, float fontSize) {
    switch (type) {
    case 1:
      return (int) (fontSize * 0.19);
    case 2:
      return (int) (fontSize * 0.07);
    case 3:
      return 0;
    default:
      return (int) (fontSize * 0.19);
    }
  }

  public static Calendar dateStrToCalendar(String date) {
    // Expects eight digits as yyyyMMdd; Calendar months are 0-based, hence the -1, and non-digit
    // text throws NumberFormatException.
    if ((date == null) || (date.length() != 8)) {
      return new GregorianCalendar(2000, 1, 1);
    } else {
      return new GregorianCalendar(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date
          .substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
    }
  }

  public static String toString(boolean b) {
    return b ? "true" : "false";
  }

  public static String getUpdateInfo(Context context) {
    String text = "";
    // Text depends on the DISTRO value the build was made with; any value without a case gives an
    // empty string.
    switch (App.DISTRO) {
    case GOOGLE:
      text = context.getResources().getString(R.string.info_msg_update_google);
      break;
    case PAYPAL:
      text = context.getResources().getString(R.string.info_msg_update_paypal);
      break;
    case AMAZON:
      text = context.getResources().getString(R.string.info_msg_update_amazon);
      break;
    case VODAFONE:
      text = context.getResources().getString(R.string.info_msg_update_vodafone);
      break;
    case FOXMOBILE:
      text = context.getResources().getString(R.string.info_msg_update_foxmobile);
      break;
    }
    return text;
  }

  public static Cursor mediaQuery(Context context, Uri uri, String[] projection, String where,
      String[] params, String sort) {
    try {
      ContentResolver cr = context.getContentResolver();
      // Both a null resolver and UnsupportedOperationException yield null, so callers must check
      // the cursor.
      if (cr == null) {
        if (Log._WARN) {
          Log.w(Util.class, "no content resolver");
        }
        return null;
      } else {
        return cr.query(uri, projection, where, params, sort);
      }
    } catch (UnsupportedOperationException ex) {
      Log.e(Util.class, "unsupported " + where, ex);
    }
    return null;
  }

  public static int checkOnlineVersion(Context context) {
    int onlineVersion = 0;

    try {
      // The response must be a plain integer; network and parse errors are swallowed and 0 is
      // returned.
      String str = App.mDlMgr.readTextFromServer(new URL(
          "http://acmeapps.example/status/ver_sn.txt"));
      if (str != null) {
        onlineVersion = Integer.parseInt(str);
        if (Log._INFO) {
          Log.i(Util.class, "checkVersionInBackground v" + onlineVersion);
        }

        // Out-of-range values are stored as 0 and leave the last-check time alone; in-range values
        // record it. The stored online version is written in both cases.
        if ((onlineVersion < 0) || (onlineVersion > 1000)) {
          onlineVersion = 0;
        } else {
          Preferences.setPrefLastVersionCheck(context, System.currentTimeMillis());
        }
        Preferences.setPrefOnlineVersion(context, onlineVersion);
      } else if (Log._INFO) {
        Log.i(Util.class, "checkOnlineVersion download corrupt");
      }
    } catch (MalformedURLException e) {
    } catch (IOException e) {
    } catch (NumberFormatException e) {
    }
    return onlineVersion;
  }

  // show ongoing notification with the program name
  public static void setNotification(Activity activity, String prgName) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager notificationManager = (NotificationManager) activity
        .getSystemService(ns);

    // Id 1 is cancelled first so the new notification replaces it; cancelNotification uses the
    // same id.
    notificationManager.cancel(1);

    Notification notification = new Notification(R.drawable.stat_notify_program, null, 0);
    // NO_CLEAR and ONGOING_EVENT keep it in the status bar until cancelNotification removes it.
    notification.flags |= Notification.FLAG_NO_CLEAR;
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    notification.ledARGB = 0;
    notification.ledOnMS = 0;
    notification.ledOffMS = 0;

    // bring the activity forward when the notification is touched
    Intent notificationIntent = new Intent(activity, activity.getClass());
    // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new one.
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);

    notification.setLatestEventInfo(activity, activity.getString(R.string.app_name), prgName,
        contentIntent);

    notificationManager.notify(1, notification);
  }

  // cancel a notification
  public static void cancelNotification(Context context) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
    notificationManager.cancel(1);
  }

  public static void downloadAndInstallInBackground(final Context context) {
    // The download runs on a worker thread and writes App.mDownloadResult, which the done callback
    // then reads.
    if (App.USE_PAYPAL_UPDATE_SERVER) {
      new ThreadHandler(new Runnable() {
        @Override
        public void run() {
          try {
            App.mDownloadResult = App.mDlMgr.downloadFileFromServer(new URL(
                "https://www.acmeapps.example/downloads/SleepNow_PP.apk"), "update.apk");
          } catch (MalformedURLException e) {
            // A malformed URL is reported with the same result as an SD card error.
            App.mDownloadResult = DownloadManager.Result.ERROR_SDCARD;
          }
        }
      }).setOnDone(new Runnable() {
        @Override
        public void run() {
          if (App.mDownloadResult == DownloadManager.Result.OK) {
            // Clears the stored permissions before the update is installed.
            Preferences.setPermissions(context, "");
            App.mDlMgr.updateApp(context);
          } else {
            ToastManager.displayToastLong(context, R.string.msg_update_failed, true);
            // On failure a toast is shown and a silent report is sent with a null exception.
            Util.reportError("update failed", Preferences.getEmail(context), null, true);
          }
        }
      })
          .showProgressDialog(context,
              context.getResources().getString(R.string.text_downloading_update), true).start();
    }
  }

  public static String getId(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String imei = tm.getDeviceId();
    // A missing device id becomes empty, so the result keeps three colon-separated parts, e.g.
    // "androidId::package".
    if (imei == null) {
      imei = "";
    }
    String android_id = android.provider.Settings.Secure.getString(context.getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID);
    return android_id + ":" + imei + ":" + context.getPackageName();
  }

  public static void reportError(String error, String email, Exception ex, boolean warning) {
    // Custom fields are attached for this one report and removed afterwards so later reports don't
    // carry them; warning sends it silently.
    ErrorReporter.getInstance().putCustomData("error", error);
    if (email != null) {
      ErrorReporter.getInstance().putCustomData("email", email);
    }
    if (warning) {
      ErrorReporter.getInstance().handleSilentException(ex);
    } else {
      ErrorReporter.getInstance().handleException(ex);
    }
    ErrorReporter.getInstance().removeCustomData("error");
    if (email != null) {
      ErrorReporter.getInstance().removeCustomData("email");
    }
  }

  public static int getWallpaperTheme() {
    // SDK 11 or later gets the Holo wallpaper theme.
    return (Util.getSDKVersion() >= 11) ? android.R.style.Theme_Holo_Wallpaper
        : android.R.style.Theme_Wallpaper;
  }
}
