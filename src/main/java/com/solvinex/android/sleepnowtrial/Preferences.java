/*
 * Static accessors over two SharedPreferences stores: the default shared preferences, which the
 * preference screens write, and the private Util.PREFS store, which holds display settings and
 * internal state. Each typed getter supplies its own default when its key is absent, and each
 * setter commits at once. savePreferences reads the screen settings plus orientation, font,
 * volumes and per-display values through the getters, puts them into one JSON object and writes it
 * to backup.json through FileData. loadPreferences parses that file and writes each value back
 * into the store it came from. Email, permissions, online version, last check, invalid media,
 * program ended and info-section flags are not part of the backup.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Preferences {

	// three parts: xml based (default shared preferences), sharedpreference based, auxiliary/internal
	// those from xml are loaded in a unified way by the xml getters
	// those from shared preferences are loaded with getProgramEnded() getPrefFontId() getPrefOrientation() getPrefTimeColor() getPrefMinVol() getPrefMaxVol() getPrefBrightness() getPrefBg() getPrefBgIntensity()
	// auxiliary/internal are loaded with getOnlineVersion() getLastVersionCheck() getEmail() getPermissions() getInvalidMedia()


	public final static String XML_BOOL_HIDE_SLEEPNOW = "hide_sleepnow_icon";
	/**
	 * Keys in the default shared preferences; the _STR_ ones hold strings there and their getters
	 * parse them to int.
	 */
	public final static String XML_BOOL_HIDE_SETTINGS_ICON = "hide_icons";
	public final static String XML_BOOL_SHOW_STATUS = "show_status";
    public static final String XML_BOOL_VIBRATE_WITH_ALARM = "vibrate_with_alarm";
	public final static String XML_BOOL_CAPTCHA_ON_DISMISS = "captcha_on_dismiss";
	public final static String XML_STR_CAPTCHA_PATH_LENGTH = "captcha_path_length";
	public final static String XML_STR_CAPTCHA_SHOW_SPEED = "captcha_show_speed";
	public final static String XML_BOOL_SCREEN = "screen";
	public final static String XML_BOOL_LOCK = "lock";
	public final static String XML_BOOL_FLIP_SNOOZE = "flip_snooze";
	public final static String XML_STR_VERBOSITY = "verbosity";
	public final static String XML_BOOL_SLEEPBOT = "sb";

    // SETTINGS (shared preferences)
    public final static String BOOL_PROGRAM_ENDED = "prg_end";
    public final static String INT_FONT = "font";
    public final static String INT_ORIENT = "orient";
    /**
     * Prefixes ending in an underscore get a DisplayID ordinal appended, so the display with
     * ordinal 1 stores its time color under time_color_1.
     */
    public final static String INT_TIME_COLOR_ = "time_color_";
    public final static String INT_BRIGHTNESS_ = "brightness_";
    public final static String INT_BG_ = "bg_";
    public final static String INT_BGINT_ = "bgint_";
    public final static String FLOAT_MIN_VOL = "min_vol";
    public final static String FLOAT_MAX_VOL = "max_vol";

    // OTHERS
    public final static String INT_ONLINE_VERSION = "ver_online";
    /**
     * These auxiliary keys live in the same Util.PREFS store as the settings above but are never
     * written to the JSON backup.
     */
    public final static String LONG_LASTCHECK = "ver_check";
    public final static String STR_EMAIL = "email";
    public final static String STR_PERMISSIONS = "permissions";
    public final static String BOOL_INVALID_MEDIA = "invalid_media";

    /**
     * Name passed to FileData.appFile by both savePreferences and loadPreferences, so both use the
     * same backup file.
     */
    private final static String SETTINGS_FILE_STORAGE = "backup.json";
 
    
    // ==========================================
    // xml based preferences
    // ==========================================

    // helper functions; not public
    private static String getXMLPrefStr(Context c, String name, String default_value)
    {
		// Reads the default shared preferences, a different store from the Util.PREFS file used by
		// the public getPref helpers further down.
		return PreferenceManager.getDefaultSharedPreferences(c).getString(name, default_value);
    }    
 
    private static boolean getXMLPrefBool(Context c, String name, boolean default_value)
    {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(name, default_value);
    }
  
    private static void setXMLPrefStr(Context c, String name, String s)
    {
		// commit() writes synchronously; loadPreferences calls these setters once per key, so each
		// restored value is committed on its own.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(name, s).commit();
    }    
 
    private static void setXMLPrefBool(Context c, String name, boolean b)
    {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(name, b).commit();
    }
    
       
    public static boolean getPrefHideSleepNowIcon(Context c)
    {
        return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_HIDE_SLEEPNOW, true);
    }
    
    public static boolean getPrefHideSettingsIcon(Context c)
    {
        return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_HIDE_SETTINGS_ICON, false);
    }

    public static boolean getPrefShowStatus(Context c)
    {
        return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_SHOW_STATUS, true);
    }
    
    public static boolean getPrefVibrateWithAlarm(Context c)
    {
    	return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_VIBRATE_WITH_ALARM, true);
    }

    public static boolean getPrefCaptchaOnDismiss(Context c)
    {
        return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_CAPTCHA_ON_DISMISS, false);
    }    
    
    public static int getPrefCaptchaPathLength(Context c)
    {
		// The value is held as a string and parsed here: with the key absent, "4" yields 4, and a
		// stored value that is not a decimal integer makes Integer.parseInt throw
		// NumberFormatException to the caller.
		return Integer.parseInt(
			    Preferences.getXMLPrefStr(c, Preferences.XML_STR_CAPTCHA_PATH_LENGTH,
			    				"4"));
    }    
    
    public static int getPrefCaptchaShowSpeed(Context c)
    {
        return Integer.parseInt(
            	Preferences.getXMLPrefStr(c, Preferences.XML_STR_CAPTCHA_SHOW_SPEED,
            					"800"));
    }
    
    public static boolean getPrefScreen(Context c)
    {
    	return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_SCREEN, false);
    }

    public static boolean getPrefLock(Context c)
    {
		return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_LOCK, false);
    }

    public static boolean getPrefFlipSnooze(Context c)
    {
		return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_FLIP_SNOOZE, false);
    }
    
    public static int getPrefVerbosity(Context c)
    {
		// Caps the stored level at Log.DEFAULT_VERBOSITY: with the key absent both operands are
		// equal, a stored value above the default is cut down to the default, and a lower stored
		// value is returned unchanged.
		return Math.min(Integer.parseInt(Log.DEFAULT_VERBOSITY),
						Integer.parseInt(
	    						Preferences.getXMLPrefStr(c, Preferences.XML_STR_VERBOSITY,
		        					Log.DEFAULT_VERBOSITY)
	    						));
    }

    public static boolean getPrefSleepbot(Context c)
    {   	
		return Preferences.getXMLPrefBool(c, Preferences.XML_BOOL_SLEEPBOT, false);
    }
    
    
	// ==========================================
	// sharedpreferences based preferences
	// ==========================================

	public static boolean getProgramEnded(Context c) {
        // Reads true when the flag has never been written.
        return Preferences.getPrefBool(c, Preferences.BOOL_PROGRAM_ENDED, true);
    }
    
    public static int getPrefFontId(Context c) {
        // The default 3 maps to "font/Clockopia.ttf" through getPrefFont.
        return Preferences.getPrefInt(c, Preferences.INT_FONT, 3);
    }
    
    public static int getPrefOrientation(Context c) {
        int orient = Preferences.getPrefInt(c, Preferences.INT_ORIENT, 0);
        // before SDK 9 the values 3 and 4 fall back to 1 and 2
        if (Util.getSDKVersion() < 9) {
        	if (orient == 3)
        		orient = 1;
        	else if (orient == 4)
        		orient = 2;
        }
        // The remap happens only on read: the store keeps 3 or 4, but savePreferences backs up the
        // value returned here, so on SDK below 9 the backup holds 1 or 2.
        return orient;
    }
    
    public static int getPrefTimeColor(Context c, Display.DisplayID scr) {
        // The default is the R.color.time resource value, looked up on every call where the key is
        // absent.
        return Preferences.getPrefInt(
            c, Preferences.INT_TIME_COLOR_ + scr.ordinal(), c.getResources().getColor(R.color.time));
    }
    
    /**
     * Both volumes are stored as floats. loadPreferences reads them back with getDouble.
     */
    public static float getPrefMinVol(Context c) {
        return Preferences.getPrefFloat(c, Preferences.FLOAT_MIN_VOL, 0.003f);
    }
    
    /**
     * Default 0.7f when unset; stored with putFloat, so it must also be read back as a float.
     */
    public static float getPrefMaxVol(Context c) {
        return Preferences.getPrefFloat(c, Preferences.FLOAT_MAX_VOL, 0.7f);
    }
    
    public static int getPrefBrightness(Context c, Display.DisplayID scr) {
        return Preferences.getPrefInt(c, Preferences.INT_BRIGHTNESS_ + scr.ordinal(), 10);
    }
   
    public static String getPrefBg(Context c, Display.DisplayID scr) {
        // The key is read and written as a string. The default is Background.WALLPAPER only for
        // the MAIN display on SDK 5 or later; every other display, and MAIN on older SDKs,
        // defaults to Background.INTERNAL.
        return Preferences.getPrefStr(c, Preferences.INT_BG_ + scr.ordinal(),
            (scr == Display.DisplayID.MAIN && Util.getSDKVersion() >= 5) ? Background.WALLPAPER : Background.INTERNAL);
    }
    
    public static int getPrefBgIntensity(Context c, Display.DisplayID scr) {
        return Preferences.getPrefInt(c, Preferences.INT_BGINT_ + scr.ordinal(), 6);
    }

    // =============================================
    // auxiliary/internal
    // =============================================

    public static int getOnlineVersion(Context c) {
        return Preferences.getPrefInt(c, Preferences.INT_ONLINE_VERSION, 0);
    }
    
    public static long getLastVersionCheck(Context c) {
        // Returns 0 when no check time has been stored.
        return Preferences.getPrefLong(c, Preferences.LONG_LASTCHECK, 0);
    }
    
    public static String getEmail(Context c) {
        return Preferences.getPrefStr(c, Preferences.STR_EMAIL, "");
    }
    
    public static String getPermissions(Context c) {
        return Preferences.getPrefStr(c, Preferences.STR_PERMISSIONS, "");
    }
    
    public static boolean getInvalidMedia(Context c) {
        return Preferences.getPrefBool(c, Preferences.BOOL_INVALID_MEDIA, false);
    }
    

	// ===============================================
	// setters (shared preferences)
	// ===============================================

    public static void setProgramEnded(Context c, boolean end) {
        Preferences.setPrefBool(c, Preferences.BOOL_PROGRAM_ENDED, end);
    }
    
    public static void setPrefFontId(Context c, int fontId) {
        Preferences.setPrefInt(c, Preferences.INT_FONT, fontId);
    }
    
    public static void setPrefOrientation(Context c, int orientation) {
        Preferences.setPrefInt(c, Preferences.INT_ORIENT, orientation);
    }
    
    public static void setPrefTimeColor(Context c, Display.DisplayID scr, int color) {
        // Writes under the same ordinal-suffixed key that getPrefTimeColor reads, so a value set
        // for one display never affects another.
        Preferences.setPrefInt(c, Preferences.INT_TIME_COLOR_ + scr.ordinal(), color);
    }
    
    public static void setPrefMinVol(Context c, float vol) {
        Preferences.setPrefFloat(c, Preferences.FLOAT_MIN_VOL, vol);
    }
    
    public static void setPrefMaxVol(Context c, float vol) {
        Preferences.setPrefFloat(c, Preferences.FLOAT_MAX_VOL, vol);
    }
    
    public static void setPrefBrightness(Context c, Display.DisplayID scr, int value) {
        Preferences.setPrefInt(c, Preferences.INT_BRIGHTNESS_ + scr.ordinal(), value);
    }
   
    public static void setPrefBg(Context c, Display.DisplayID scr, String value) {
        Preferences.setPrefStr(c, Preferences.INT_BG_ + scr.ordinal(), value);
    }
    
    public static void setPrefBgIntensity(Context c, Display.DisplayID scr, int value) {
        Preferences.setPrefInt(c, Preferences.INT_BGINT_ + scr.ordinal(), value);
    }
    
    
    // ==============================================
    // setters (auxiliary/internal)
    // ==============================================
        
    public static void setPrefOnlineVersion(Context c, int value) {
        Preferences.setPrefInt(c, Preferences.INT_ONLINE_VERSION, value);
    }
    
    public static void setPrefLastVersionCheck(Context c, long value) {
        Preferences.setPrefLong(c, Preferences.LONG_LASTCHECK, value);
    }
    
    public static void setEmail(Context c, String value) {
        Preferences.setPrefStr(c, Preferences.STR_EMAIL, value);
    }
    
    public static void setPermissions(Context c, String value) {
        Preferences.setPrefStr(c, Preferences.STR_PERMISSIONS, value);
    }
    
    public static void setInvalidMedia(Context c, boolean value) {
        Preferences.setPrefBool(c, Preferences.BOOL_INVALID_MEDIA, value);
    }

	// ===============================================
	// helper functions: getters, setters (shared preferences)
	// ===============================================

    public static String getPrefStr(Context c, String key, String default_value) {
        // Every helper here opens Util.PREFS in MODE_PRIVATE, so all these keys, including the
        // info-section names used below, share one key space: two callers using the same name
        // reach the same value.
        return c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).getString(key, default_value);
    }
    
    public static boolean getPrefBool(Context c, String key, boolean default_value)
    {
        return c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).getBoolean(key, default_value);
    }
    
    public static int getPrefInt(Context c, String key, int default_value)
    {
        // SharedPreferences throws ClassCastException when a key holds another type, so each key
        // must be written and read with the same type, for example an int key through setPrefInt
        // and getPrefInt only.
        return c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).getInt(key, default_value);
    }
    
    public static long getPrefLong(Context c, String key, long default_value) {
        return c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).getLong(key, default_value);
    }
    
    public static float getPrefFloat(Context c, String key, float default_value) {
        return c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).getFloat(key, default_value);
    }
    
    public static void setPrefStr(Context c, String key, String value) {
        // commit() blocks until the write finishes; the boolean it returns is discarded here and
        // in the other setters.
        c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
    
    public static void setPrefBool(Context c, String key, boolean value)
    {
        c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
    
    public static void setPrefInt(Context c, String key, int value)
    {
        c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
    
    public static void setPrefLong(Context c, String key, long value) {
        c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }
    
    public static void setPrefFloat(Context c, String key, float value) {
        c.getSharedPreferences(Util.PREFS, Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
    }
    

	// ===============================================
	// helper functions: getters, setters
	// ===============================================

    public static String getPrefFont(int fontId)
    {
        // Maps ids 1 to 3 to asset paths; any other id, including 0 or a negative value, returns
        // null, so callers must handle null.
        String font= null;
        switch (fontId)
        {
            case 1: font= "font/Ubuntu-Title.ttf"; break;
            case 2: font= "font/digital-7.ttf"; break;
            case 3: font= "font/Clockopia.ttf"; break;
        }
        return font;
    }
    
    // ### STRG ### 
    public static boolean getStrgInfoRetained(Context c, Dialog_Info.Info section)
    {
    	// The key is the section's toString(), and a section never stored reads as true.
    	return Preferences.getPrefBool(c, section.toString(), true);
    }
    
    public static void setStrgInfoRetained(Context c, Dialog_Info.Info section, boolean val)
    {
    	Preferences.setPrefBool(c, section.toString(), val);
    }

	// ===========================================


	public static void savePreferences(Context c) {

	    // Values come from the public getters, so keys that were never set are saved with their
	    // defaults instead of being left out.
	    JSONObject jobj = new JSONObject();

		try {

		    jobj.put(XML_BOOL_HIDE_SLEEPNOW, getPrefHideSleepNowIcon(c));
		    jobj.put(XML_BOOL_HIDE_SETTINGS_ICON, getPrefHideSettingsIcon(c));
		    jobj.put(XML_BOOL_SHOW_STATUS, getPrefShowStatus(c));
		    jobj.put(XML_BOOL_VIBRATE_WITH_ALARM, getPrefVibrateWithAlarm(c));
		    jobj.put(XML_BOOL_CAPTCHA_ON_DISMISS, getPrefCaptchaOnDismiss(c));
		    // The captcha and verbosity values go in as ints even though the preference holds a
		    // string; loadPreferences turns them back into strings with Integer.toString.
		    jobj.put(XML_STR_CAPTCHA_PATH_LENGTH, getPrefCaptchaPathLength(c));
		    jobj.put(XML_STR_CAPTCHA_SHOW_SPEED, getPrefCaptchaShowSpeed(c));
		    jobj.put(XML_BOOL_SCREEN, getPrefScreen(c));
		    jobj.put(XML_BOOL_LOCK, getPrefLock(c));
		    jobj.put(XML_BOOL_FLIP_SNOOZE, getPrefFlipSnooze(c));
		    jobj.put(XML_STR_VERBOSITY, getPrefVerbosity(c));
		    jobj.put(XML_BOOL_SLEEPBOT, getPrefSleepbot(c));
		    jobj.put(INT_ORIENT, getPrefOrientation(c));
		    jobj.put(INT_FONT, getPrefFontId(c));

		    // The float widens to a double, for example 0.7f becomes about 0.699999988, and
		    // loadPreferences' getDouble followed by a cast to float gives back exactly 0.7f.
		    jobj.put(FLOAT_MIN_VOL, getPrefMinVol(c));
		    jobj.put(FLOAT_MAX_VOL, getPrefMaxVol(c));
		    
		    // Writes four entries per DisplayID value, keyed by prefix plus ordinal; adding or
		    // reordering enum constants changes which keys are written and read.
		    for (Display.DisplayID scr : Display.DisplayID.values()) {
		        jobj.put(INT_TIME_COLOR_+scr.ordinal(), Preferences.getPrefTimeColor(c, scr));
		        jobj.put(INT_BRIGHTNESS_+scr.ordinal(), Preferences.getPrefBrightness(c, scr));
		        jobj.put(INT_BG_+scr.ordinal(), Preferences.getPrefBg(c, scr));
		        jobj.put(INT_BGINT_+scr.ordinal(), Preferences.getPrefBgIntensity(c, scr));
		    }

        } catch (JSONException ex) {
            // If a put throws, the remaining puts are skipped, but the object built so far is
            // still written below.
            Log.e(Preferences.class, "savePreferences", ex);
        }

        // Writes the serialized object whether or not the try block finished, replacing what the
        // backup file held before.
        FileData.writeToFile(FileData.appFile(SETTINGS_FILE_STORAGE), jobj.toString(), false);
	}
	
	
	public static void loadPreferences(Context c) {

        // A null result is treated as no backup, and no stored preference is changed.
        String jstr = FileData.readFromFile(FileData.appFile(SETTINGS_FILE_STORAGE));

		try {
		    if (jstr == null) {
                if (Log._INFO) Log.i(Preferences.class, "loadPreferences no settings");
		    }
		    else {
		        // The cast expects the file's top-level value to be a JSON object; any other
		        // top-level value throws ClassCastException, not JSONException.
		        JSONObject jobj = (JSONObject) new JSONTokener(jstr).nextValue();

		        // Every key is required: a missing or mistyped key throws JSONException at that
		        // line, keeping the values already committed above it and leaving the later ones
		        // as they were.
		        setXMLPrefBool(c, Preferences.XML_BOOL_HIDE_SLEEPNOW, jobj.getBoolean(XML_BOOL_HIDE_SLEEPNOW));
		        setXMLPrefBool(c, Preferences.XML_BOOL_HIDE_SETTINGS_ICON, jobj.getBoolean(XML_BOOL_HIDE_SETTINGS_ICON));
		        setXMLPrefBool(c, Preferences.XML_BOOL_SHOW_STATUS, jobj.getBoolean(XML_BOOL_SHOW_STATUS));
		        setXMLPrefBool(c, Preferences.XML_BOOL_VIBRATE_WITH_ALARM, jobj.getBoolean(XML_BOOL_VIBRATE_WITH_ALARM));
		        setXMLPrefBool(c, Preferences.XML_BOOL_CAPTCHA_ON_DISMISS, jobj.getBoolean(XML_BOOL_CAPTCHA_ON_DISMISS));
		        setXMLPrefStr(c, Preferences.XML_STR_CAPTCHA_PATH_LENGTH, Integer.toString(jobj.getInt(XML_STR_CAPTCHA_PATH_LENGTH)));
		        setXMLPrefStr(c, Preferences.XML_STR_CAPTCHA_SHOW_SPEED, Integer.toString(jobj.getInt(XML_STR_CAPTCHA_SHOW_SPEED)));
		        setXMLPrefBool(c, Preferences.XML_BOOL_SCREEN, jobj.getBoolean(XML_BOOL_SCREEN));
		        setXMLPrefBool(c, Preferences.XML_BOOL_LOCK, jobj.getBoolean(XML_BOOL_LOCK));
		        setXMLPrefBool(c, Preferences.XML_BOOL_FLIP_SNOOZE, jobj.getBoolean(XML_BOOL_FLIP_SNOOZE));
		        setXMLPrefStr(c, Preferences.XML_STR_VERBOSITY, Integer.toString(jobj.getInt(XML_STR_VERBOSITY)));
		        setXMLPrefBool(c, Preferences.XML_BOOL_SLEEPBOT, jobj.getBoolean(XML_BOOL_SLEEPBOT));
		        // Orientation and font are written back to the Util.PREFS store, not to the
		        // default preferences read by the screen settings.
		        setPrefInt(c, Preferences.INT_ORIENT, jobj.getInt(INT_ORIENT));
		        setPrefInt(c, Preferences.INT_FONT, jobj.getInt(INT_FONT));
		        setPrefMinVol(c, (float) jobj.getDouble(FLOAT_MIN_VOL));
		        setPrefMaxVol(c, (float) jobj.getDouble(FLOAT_MAX_VOL));
		        
		        for (Display.DisplayID scr : Display.DisplayID.values()) {
		            // Keys are rebuilt from the current enum ordinals, so they match the backup
		            // only while DisplayID keeps the constants and order it had when the backup
		            // was saved.
		            setPrefInt(c, Preferences.INT_TIME_COLOR_ + scr.ordinal(), jobj.getInt(INT_TIME_COLOR_+scr.ordinal()));
		            setPrefBrightness(c, scr, jobj.getInt(INT_BRIGHTNESS_+scr.ordinal()));
		            setPrefBg(c, scr, jobj.getString(INT_BG_+scr.ordinal()));
		            setPrefBgIntensity(c, scr, jobj.getInt(INT_BGINT_+scr.ordinal()));
		        }
        
		    }

		} catch (JSONException ex) {
			// Logs the error and returns; values committed before the failing key stay in place.
			Log.e(Preferences.class, "loadPreferences", ex);
		}
	}
}
