/*
 * Provides the API 8 helpers on top of VersionedCode: whether the app's own package is installed
 * on external storage, turning off a window's hardware button backlight, and whether the device is
 * in desk dock UI mode. The methods are independent and keep no state between calls.
 */
package com.solvinex.android.sleepnowtrial;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.Window;
import android.view.WindowManager;

public class VersionedCode8 extends VersionedCode {

	@Override
	@TargetApi(8)
	public boolean isInstalledOnExternal(Context context) {
		boolean rc = false;
		PackageInfo pi;
		PackageManager packageManager = context.getPackageManager();
		try {
			pi = packageManager.getPackageInfo("com.solvinex.android.sleepnowtrial", 0);
			ApplicationInfo ai = pi.applicationInfo;
			// The flag is tested by masking, so other bits in ai.flags don't affect the result; a
			// failed package lookup is logged and leaves rc false.
			if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
				rc = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass(), "isInstalledOnExternal", e);
		}
		return rc;
	}


	@Override
	@TargetApi(8)
	public void disableSoftkeys(Window win) {
		Log.i(this.getClass(), "disabling softkeys" );
		WindowManager.LayoutParams params = win.getAttributes();
		// Zero switches the button backlight off for this window only; it takes effect only once
		// the changed params are written back.
		params.buttonBrightness = 0;
		win.setAttributes(params);
	}
	@Override
	@TargetApi(8)
	public boolean isDocked(Context context) {
		UiModeManager uiMode = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE); 
		return uiMode.getCurrentModeType () == Configuration.UI_MODE_TYPE_DESK;
	}
	
	
}
