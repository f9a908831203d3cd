package com.solvinex.android.sleepnowtrial;

import android.content.Context;

import com.android.vending.licensing.Obfuscator;

import java.net.URL;

import org.acra.ErrorReporter;

/**
 * License handling for the paypal key server distribution.
 */
public class Encryption
{
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final long GRACE_PERIOD = 90 * 24 * 3600 * 1000L;  // 90 days

    /**
     * Whole days from today's date value to the cutoff date; negative once the cutoff has passed.
     */
    private int mDeath;
    private boolean mLicensed;
    private Obfuscator mObfuscatorDevice = null;
    /**
     * Time in milliseconds of the last pool fetch attempt, used to limit fetches to one per two
     * minutes.
     */
    private long mPoolTimestamp;
    private String mPool;
    private String mEmail;

    /** Constructor, creates the device obfuscator in the paypal distro. */
    public Encryption(Context context) 
    {
        // Only for use in the paypal distro
        if (App.USE_PAYPAL_KEY_SERVER) {
            // Construct device version of obfuscator, used to store the permission
            mObfuscatorDevice = new Obfuscator(SALT, "com.solvinex.android.sleepnow", Util.getId(context));
        }
    }

    /** Sets mDeath and the license state. */
    public void init(Context context) 
    {
        Log.i(getClass(), "init " + "20201230");
        // The millisecond difference is divided by 86400000 and truncated; a gap of 10 days plus 5
        // hours gives 10.
        mDeath = (int) ((Util.dateStrToCalendar("20201230").getTimeInMillis() - Util.dateValue(System.currentTimeMillis())) / 86400000L);
        if (!App.USE_PAYPAL_KEY_SERVER) {
            Log.i(getClass(), "20201230");
            mLicensed = true;
            mPool = null;
            mPoolTimestamp = 0;
        } else {
            getPermissions(context);
        }
    }

    public int getDeath() 
    {
        return mDeath;
    }

    public boolean isLicensed() 
    {
        return mLicensed;
    }

    public void getPermissions(Context context) 
    {
        if (!App.USE_PAYPAL_KEY_SERVER) {
            Log.i(getClass(), "wrong distro");
        } else {        
            // Cleared first so every early return below leaves the app unlicensed.
            mLicensed  = false;
            String eperm = Preferences.getPermissions(context);
            // An empty stored value means no permission was ever stored, or setPermissions cleared
            // it after a failed lookup.
            if ("".equals(eperm)) {
                Log.w(getClass(), "no raw permisssion");
            } else {
                try {
                    String perm = mObfuscatorDevice.unobfuscate(eperm);
                    Log.i(getClass(), "getPermissions " + perm);
                    try {
                        // Only the exact eight-character value that setPermissions encodes and
                        // stores counts as a valid permission.
                        if (perm == null || perm.length() != 8 || !"20201230".equals(perm)) {
                            Log.w(getClass(), "junk permisssion " + perm);
                            return;
                        }
                    } catch (NumberFormatException ex) {
                        Log.e(getClass(), "getPermissions", ex);
                        return;
                    }
                    mLicensed = true;
                } catch (Exception ex) {
                    Log.e(getClass(), "getPermissions", ex);
                    // The custom data is added only for this one report and removed right after,
                    // so it is not attached to later reports.
                    ErrorReporter.getInstance().putCustomData("getperm id", Util.getId(context));
                    ErrorReporter.getInstance().putCustomData("getperm perm", eperm);
                    Util.reportError("getperm", Preferences.getEmail(context), ex, true);
                    ErrorReporter.getInstance().removeCustomData("getperm id");
                    ErrorReporter.getInstance().removeCustomData("getperm perm");
                }
            }
        }
    }

    /**
     * @param email The email provided by the user, or null to use the stored one.
     * @return null if nothing is to be reported, otherwise the string resource id of an error message.
     */
    public Integer setPermissions(Context context, String email) 
    {
        if (!App.USE_PAYPAL_KEY_SERVER) {
            Log.i(getClass(), "wrong distro");
            return null;

        } else {            
            // A null argument means a re-check with the stored address; with none stored, nothing
            // is done and nothing is reported.
            if (email == null) {
                mEmail = Preferences.getEmail(context);
                if ("".equals(mEmail)) {
                    Log.w(getClass(), "setPermissions no email");
                    return null;
                }

            } else {
                mEmail = email;
            }

            Log.i(getClass(), "setPermissions " + mEmail);

            // Fetch pool from server once per two minutes
            if (mPool == null || mPoolTimestamp < System.currentTimeMillis() - 120000) {
                // The timestamp is set before the fetch, so if it throws, the empty pool is kept
                // for two minutes and lookups fail without refetching; a null answer instead
                // forces a refetch on the next call.
                mPool = "";
                mPoolTimestamp = System.currentTimeMillis();

                try {
                    // Download pool file
                    mPool = App.mDlMgr.readTextFromServer(new URL("http://pool.example/downloads/pool_sn.txt"));
                } catch (Exception ex) {
                    Log.e(getClass(), "setPermissions get pool", ex);
                    Util.reportError("pool corrupt", mEmail, ex, true);

                    return R.string.error_license_server;
                }

                if (mPool == null) {
                    Util.reportError("pool empty", mEmail, null, true);

                    return R.string.error_license_server;
                }
            }

            mLicensed = false;

            JenkinsHash hash = new JenkinsHash();
            try {
                // Only a minimal address shape is required: more than five characters and an @
                // followed later by a dot.
                if (mEmail.length() > 5 && mEmail.matches(".*@.*\\..*")) {
                    // Hash e-mail address and look it up in the pool
                    long email_hash = hash.hash(mEmail.getBytes());
                    // %8s left-pads the hex hash with spaces to eight characters, so a hash of
                    // 0xabc is searched as five spaces then abc.
                    int idx = mPool.indexOf(String.format("%8s", Long.toHexString(email_hash)));
                    // The pool is read as back-to-back eight-character entries; a match at index
                    // 16 is accepted, while one at index 5 spans two entries and is rejected.
                    if (idx >= 0 && idx % 8 == 0) {
                        String peval;
                        peval = mObfuscatorDevice.obfuscate("20201230");
                        Preferences.setPermissions(context, peval);

                        ErrorReporter.getInstance().putCustomData("registration", Util.getLogTimeStr(System.currentTimeMillis()));
                        ErrorReporter.getInstance().putCustomData("email", "<" + Preferences.getEmail(context) + ">");
                        ErrorReporter.getInstance().putCustomData("id", Util.getId(context));
                        ErrorReporter.getInstance().putCustomData("vu", "20201230");
                        // Sends a silent report carrying the registration details, then removes
                        // those keys again.
                        ErrorReporter.getInstance().handleSilentException(null);
                        ErrorReporter.getInstance().removeCustomData("registration");
                        ErrorReporter.getInstance().removeCustomData("email");
                        ErrorReporter.getInstance().removeCustomData("id");
                        ErrorReporter.getInstance().removeCustomData("vu");

                        mLicensed = true;
                        return null;
                    }
                }
            } catch (Exception ex) {
                Log.e(getClass(), "setPermissions", ex);
                Util.reportError("key not found", mEmail, ex, true);
                return R.string.error_license_server;
            }

            // No match clears the stored permission, so getPermissions leaves the app unlicensed;
            // like a success, this returns null, and only server or lookup errors return a message
            // id.
            Preferences.setPermissions(context, "");
            return null;
        }
    }
}
