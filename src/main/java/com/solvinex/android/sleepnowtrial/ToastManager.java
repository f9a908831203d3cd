/*
 * Shows toasts through one shared static Toast that callers can reuse or replace, and limits usage
 * hints per Hint value with three counters kept in preferences. displayHint shows a hint at most
 * twice within a ten-minute period while the hint still needs observing. hintObserved counts the
 * required observations down, but only once the last period start is over an hour old, and
 * isHintNeeded reports whether any remain. hintReset clears every hint's keys so all hints start
 * over.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManager {

  /**
   * Order matters: each constant's ordinal selects its text in sHintMsg, and its name, after a
   * one-letter prefix, forms its preference keys.
   */
  public enum Hint {
    H_BRIGHTNESS, H_BACK_QUICK, H_BACK_PROGRAM, H_SETTINGS, H_SWITCH_GALLERY, H_SWITCH_MUSIC,
    H_SWITCH_PHASE
  };

  /**
   * One message per Hint in declaration order, and the two back hints share one message; a Hint
   * added without an entry here makes displayHint index past the end.
   */
  public static int[] sHintMsg = new int[] { R.string.hint_brightness, R.string.hint_back,
      R.string.hint_back, R.string.hint_settings, R.string.hint_switch_gallery,
      R.string.hint_switch_music, R.string.hint_switch_phase };

  /**
   * Replaced by every call with reuse=false, so a later reusing call updates whichever toast was
   * created last.
   */
  private static Toast sToast = null;

  /**
   * Most showings of one hint within one ten-minute observation period.
   */
  private static final int HINT_SHOW_MAX = 2;
  /**
   * Default of the 'o' counter until it is first written, so a new hint needs this many
   * observations.
   */
  private static final int HINT_REQ_OBSERVED = 2;

  // display short toast
  public static void displayToastShort(Context context, int resource, boolean reuse) {
    displayToast(context, context.getResources().getString(resource), reuse,
        Toast.LENGTH_SHORT, Gravity.CENTER);
  }

  // display short toast
  public static void displayToastShort(Context context, String msg, boolean reuse) {
    displayToast(context, msg, reuse, Toast.LENGTH_SHORT, Gravity.CENTER);
  }

  // display long toast
  public static void displayToastLong(Context context, int resource, boolean reuse) {
    displayToast(context, context.getResources().getString(resource), reuse, Toast.LENGTH_LONG,
        Gravity.CENTER);
  }

  // display long toast
  public static void displayToastLong(Context context, String msg, boolean reuse) {
    displayToast(context, msg, reuse, Toast.LENGTH_LONG, Gravity.CENTER);
  }

  // display toast with parameters
  // reuse: if false, always a new popup is displayed, otherwise always the same popup
  public static void displayToast(Context context, int resource, boolean reuse, int duration,
      int gravity) {
    displayToast(context, context.getResources().getString(resource), reuse, duration, gravity);
  }

  // display toast with parameters
  // reuse: if false, always a new popup is displayed, otherwise always the same popup
  public static void displayToast(Context context, String msg, boolean reuse, int duration,
      int gravity) {
    if (Log._INFO) {
      Log.i(ToastManager.class, "displayToast '" + msg + "' " + (reuse ? "replace, " : "add, ")
          + duration);
    }
    // A new Toast is made when none exists yet or the caller wants a separate popup; otherwise the
    // existing one gets the new text and duration instead of a second popup being added.
    if (sToast == null || !reuse) {
      sToast = Toast.makeText(context, msg, duration);
    } else {
      sToast.setText(msg);
      sToast.setDuration(duration);
    }
    // Set on both paths, because a reused toast would otherwise keep the gravity of the earlier
    // call.
    sToast.setGravity(gravity, 0, 0);
    sToast.show();
  }

  /**
   * Start of the current observation period in ms; 0 when never written, which is older than any
   * window.
   */
  private static long getHintTime(Context context, Hint hint) {
    return Preferences.getPrefLong(context, "t" + hint.toString(), 0);
  }

  private static void setHintTime(Context context, Hint hint, long time) {
    Preferences.setPrefLong(context, "t" + hint.toString(), time);
  }

  private static int getHintCntShown(Context context, Hint hint) {
    return Preferences.getPrefInt(context, "s" + hint.toString(), 0);
  }

  private static void setHintCntShown(Context context, Hint hint, int cnt) {
    Preferences.setPrefInt(context, "s" + hint.toString(), cnt);
  }

  /**
   * Observations still required before the hint stops appearing.
   */
  private static int getHintReqObserveLeft(Context context, Hint hint) {
    return Preferences.getPrefInt(context, "o" + hint.toString(), HINT_REQ_OBSERVED);
  }

  private static void setHintReqObserve(Context context, Hint hint, int cnt) {
    Preferences.setPrefInt(context, "o" + hint.toString(), cnt);
  }

  public static boolean isHintNeeded(Context context, Hint hint) {
    return (getHintReqObserveLeft(context, hint) > 0);
  }

  public static void displayHint(Context context, Hint hint) {
    displayHint(context, hint, Toast.LENGTH_LONG, Gravity.BOTTOM);
  }

  public static void displayHint(Context context, Hint hint, int duration, int gravity) {
    long now = System.currentTimeMillis();
    boolean showHint = false;
    int cnt;

    // Once this counter reaches 0 the hint never shows again until hintReset.
    if (getHintReqObserveLeft(context, hint) > 0) {
      // A period start more than 600000 ms old opens a new period: with the last start 11 minutes
      // ago, the hint shows, the start moves to now and the count restarts at 1.
      if (getHintTime(context, hint) < (now - 10 * 60 * 1000)) { // new observation period
        showHint = true;
        setHintTime(context, hint, now);
        setHintCntShown(context, hint, 1);
      } else { // in current observation period
        cnt = getHintCntShown(context, hint);
        // With HINT_SHOW_MAX 2, the second call in a period raises the count to 2 and shows; later
        // calls stay silent until the period expires.
        if (cnt < HINT_SHOW_MAX) {
          showHint = true;
          setHintCntShown(context, hint, ++cnt);
        }
      }
    }

    if (showHint) {
      // reuse=false, so each hint gets its own popup.
      displayToast(context, sHintMsg[hint.ordinal()], false, duration, gravity);
    }
  }

  public static boolean hintObserved(Context context, Hint hint) {
    int nLeft = getHintReqObserveLeft(context, hint);
    // The time is not updated here, so every call made while the period start is over an hour old
    // (or 0) takes one off; with the default 2, two such calls bring it to 0.
    if ((nLeft > 0) && (getHintTime(context, hint) < (System.currentTimeMillis() - (60 * 60 * 1000)))) {
      nLeft = Math.max(0, nLeft - 1);
      setHintReqObserve(context, hint, nLeft);
    }
    return (nLeft == 0);
  }

  public static void hintReset(Context context) {
    SharedPreferences pref = context.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = pref.edit();
    for (Hint hint : Hint.values()) {
      // Removes the bare hint name as well as its 'o', 's' and 't' keys; commit writes the edit
      // synchronously.
      ed.remove(hint.toString());
      ed.remove("o" + hint.toString());
      ed.remove("s" + hint.toString());
      ed.remove("t" + hint.toString());
    }
    ed.commit();
  }
}
