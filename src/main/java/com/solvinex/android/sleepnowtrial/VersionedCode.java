/*
 * Picks, once per process, an implementation for the running SDK level and hands it out from
 * getInstance. This base class is the fallback for the oldest levels: every method does nothing or
 * returns false, except hasVibrator. Newer levels get VersionedCode8 or VersionedCode11 instead,
 * so callers should always go through getInstance, not the protected constructor.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;

public class VersionedCode {

  public interface OnUiVisibilityChangeListener {

    /**
     * A callback for system UI visibility changes.
     * 
     * @param visibility
     *          the new system UI visibility
     */
    void onUiVisibilityChange(int visibility);

  }

  private static VersionedCode sCode = null;

  protected VersionedCode() {
  }

  /**
   * Lazy and not synchronized: SDK 11 and up gets VersionedCode11, 8 to 10 gets VersionedCode8,
   * anything lower gets this base class.
   */
  public static VersionedCode getInstance() {
    if (sCode != null) {
      return sCode;
    } else {
      int sdk = Util.getSDKVersion();
      if (sdk >= 11) {
        sCode = new VersionedCode11();
      } else if (sdk >= 8) {
        sCode = new VersionedCode8();
      } else {
        sCode = new VersionedCode();
      }
      return sCode;
    }
  }

  public void disableSoftkeys(Window window) {
  }

  public void setUIVisibility(View decorView, int visibility) {
  }

  public void setOnUiVisibilityChangeListener(View decorView, OnUiVisibilityChangeListener listener) {
  }

  public boolean isDocked(Context context) {
    return false;
  }

  public boolean isInstalledOnExternal(Context context) {
    return false;
  }

  public boolean showActionBar(Activity main, boolean show) {
    return false;
  }

  public boolean hasVibrator(Vibrator vibrator) {
    // One device model is reported as having no vibrator; every other model counts as having one.
    if ("Kindle Fire".equals(Build.MODEL)) {
      return false;
    }
    return true;
  }

}
