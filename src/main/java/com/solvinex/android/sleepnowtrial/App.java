/*
 * Sets up, once per process, the shared objects the screens reach through static fields: the
 * database adapter, display, wake lock, encryption, download manager and versioned code. onCreate
 * must run before any screen uses them. reloadDb swaps in a new database adapter, and
 * resetWelcomeInfo turns the install and update flags into stored info settings. The distribution
 * constants are fixed at compile time.
 */
package com.solvinex.android.sleepnowtrial;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Application class: creates the singletons the screens share and holds the distribution flags.
 */
@ReportsCrashes(formKey = "")
public class App extends Application {

	public enum Distribution { GOOGLE, PAYPAL, AMAZON, VODAFONE, FOXMOBILE };

	// This build is the PayPal trial.
	public static final Distribution DISTRO = Distribution.PAYPAL;
	public static final boolean USE_PAYPAL_UPDATE_SERVER = true;
	public static final boolean USE_PAYPAL_KEY_SERVER = true;
	public static final boolean SHOW_SOLVINEX_ADS = true;
	public static final boolean SHOW_PAYPAL_ADS = true;
	public static final boolean SHOW_GOOGLE_ADS = true;
	public static final boolean SHOW_FORUM = true;

	/**
	 * reloadDb replaces this object, so callers should read App.mDb each time rather than keep a
	 * reference.
	 */
	public static DbAdapter mDb;
	public static Display mDisplay;
	public static WakeLock mWakeLock;
	public static Encryption mEncryption;
	public static DownloadManager mDlMgr;
	public static VersionedCode mVersionedCode;
	public static File mLogFile;
	public static float mDensity;
	public static boolean mIsNewInstall;
	public static boolean mIsUpdate;
	public static DownloadManager.Result mDownloadResult;
	public static boolean mForceDownload;

	/**
	 * Context for the static methods below; set first in onCreate.
	 */
	private static App sApp;

	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;
		Log.init(this);
		// Crash reporting starts only after the log has been set up.
		ACRA.init(this);
		// No stored version means a new install.
		mIsNewInstall = getSharedPreferences(Util.PREFS, MODE_PRIVATE).getInt("version", 0) == 0;
		mIsUpdate = Util.isUpdate(this);
		mDb = new DbAdapter(this);
		mDisplay = new Display();
		mWakeLock = new WakeLock();
		mEncryption = new Encryption(this);
		// init is called with the context after the constructor has run.
		mEncryption.init(this);
		mDlMgr = new DownloadManager();
		mVersionedCode = VersionedCode.getInstance();
		mLogFile = FileData.appFile("debug.log");
		// Kept current afterwards by setDisplayMetrics.
		mDensity = getResources().getDisplayMetrics().density;
	}

	/** The install and update infos show once, on the start after a new install or an update. */
	public static void resetWelcomeInfo() {
		// Meant for one call per start: the flags are cleared after storing, so a second call
		// stores false for both.
		Preferences.setStrgInfoRetained(sApp, Dialog_Info.Info.install, mIsNewInstall);
		Preferences.setStrgInfoRetained(sApp, Dialog_Info.Info.update, mIsUpdate);
		mIsNewInstall = false;
		mIsUpdate = false;
	}

	public static void setDisplayMetrics(DisplayMetrics metrics) {
		mDensity = metrics.density;
	}

	/** Reopens the database after its file was replaced. */
	public static void reloadDb(Context context) {
		mDb.close();
		// The application context keeps the database from holding on to an activity.
		mDb = new DbAdapter(context.getApplicationContext());
	}
}
