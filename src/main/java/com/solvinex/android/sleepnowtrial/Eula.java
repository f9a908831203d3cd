package com.solvinex.android.sleepnowtrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the EULA on the first start and remembers its acceptance and date.
 */
public class Eula {

	private static final String BOOL_ACCEPTED = "eula_accepted";
	private static final String LONG_DATE = "eula_date";

	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/** Returns true when the EULA was accepted before; otherwise shows it and returns false. */
	public static boolean show(final Activity activity) {
		if (Preferences.getPrefBool(activity, BOOL_ACCEPTED, false)) {
			return true;
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setCancelable(true)
			.setMessage(readEula(activity))
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Preferences.setPrefBool(activity, BOOL_ACCEPTED, true);
					Preferences.setPrefLong(activity, LONG_DATE, System.currentTimeMillis());
					if (activity instanceof OnEulaAgreedTo) {
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				}
			})
			.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			})
			.show();
		return false;
	}

	/** The time the EULA was accepted, 0 when never. */
	public static long getDate(Context context) {
		return Preferences.getPrefLong(context, LONG_DATE, 0);
	}

	public static CharSequence readEula(Context context) {
		return context.getText(R.string.text_eula);
	}
}
