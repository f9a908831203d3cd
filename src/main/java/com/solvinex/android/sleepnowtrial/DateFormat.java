package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateFormat
{
	private boolean		mIs24;
	private String		mPrefFormat;
	
	public DateFormat(Context context)
	{
		mIs24 = is24HourFormat(context);
		mPrefFormat = getPrefDateFormat(context);
	}
	public boolean is24Hour()
	{
		return mIs24;
	}
	
	/**
	 * utility to convert a string containing a date to a calendar
	 * 
	 * @param date string formated as yyyyMMdd
	 * @return calendar object set to input string date, or the current date if the string is not 8 characters long
	 */
	public static Calendar dateStrToCalendar(String date)
	{
		// Characters 0-3 are the year, 4-5 the month and 6-7 the day. One is subtracted because
		// Calendar months are 0-based. An 8-character string with non-digits throws
		// NumberFormatException.
		return (date != null && date.length()==8)? new GregorianCalendar(Integer.parseInt(date.substring(0, 4)),		// year
								Integer.parseInt(date.substring(4, 6)) - 1,										// month (0-based)
								Integer.parseInt(date.substring(6, 8))											// day 
								): new GregorianCalendar();
	}

	/**
	 * utility to convert a string containing a time to a calendar
	 * 
	 * @param time string formated as HHmm
	 * @return calendar object set to input string time
	 */
	public static Calendar timeStrToCalendar(String time)
	{
		// Only the time of day is replaced, so the date stays today's. The string needs at least 4
		// characters.
		Calendar cal = new GregorianCalendar();	// start with current date
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
		cal.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return	cal;
	}


	public static long timeStrToMillis(String time)
	{
		// "0730" gives 60*7+30 = 450 minutes, which is 27,000,000 ms. The long literal makes the
		// final multiply use long arithmetic.
		return	(60 * ((60 * Integer.parseInt(time.substring(0, 2))) + Integer.parseInt(time.substring(2, 4)))) * 1000l;
	}

	public static String millisToTimeString(long milliseconds)
	{
		// Hours are not wrapped at 24. For example, 90,000,000 ms is 1500 minutes, giving "2500".
		// Locale.ENGLISH keeps the digits ASCII.
		long minutes = milliseconds / 60000l;
		return String.format(Locale.ENGLISH, "%02d%02d", minutes / 60l, minutes % 60l);
	}
	
	public static String millisToTimeString(Calendar cal)
	{
		return millisToTimeString(cal.getTimeInMillis());
	}

	/**
	 * returns a string representing the passed in calendar date, formated according to
	 * the user's preferred system date format.
	 */
	public String calendarDateFormat(Calendar cal)
	{
		assert(cal != null);
		return formatDate(mPrefFormat, cal);
	}
	
	public String calendarLongDateFormat(Calendar cal)
	{
		assert(cal != null);
		return formatDate("EEE", cal) + ", " + formatDate(mPrefFormat, cal);
	}
	
	/**
	 * returns a string representing the passed in calendar time, formated according to
	 * the user's preferred system time format.
	 */
	public String calendarTimeFormat(Calendar cal)
	{
		return	(mIs24)	? formatDate("H:mm", cal)
						: formatDate("h:mm a", cal);
	}

	
	public static String formatDate(String f, Calendar c)
	{
		String	s = "";
		try
		{
			// The pattern may come from a system setting. An invalid pattern throws and yields an
			// empty string.
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			s = sdf.format(c.getTime());
		}
		catch (Exception ex)
		{
			s = "";
		}
		return s;
	}
	
	/**
	 * return a boolean indicating whether a 24 hour time format should be displayed
	 * according to settings as set by the user, or the country default
	 */
	private boolean is24HourFormat(Context context)
	{
		boolean is24 = false;
		try
		{
			String fmt = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
			// With no explicit 12/24 setting, the locale's long time pattern decides. An 'H' in it
			// means 24-hour.
			if (fmt == null)
			{
				java.text.DateFormat natural = java.text.DateFormat.getTimeInstance(java.text.DateFormat.LONG,
																			context.getResources()
																				   .getConfiguration().locale);
				if (natural instanceof SimpleDateFormat)
				{
					SimpleDateFormat sdf = (SimpleDateFormat) natural;
					String pattern = sdf.toPattern();
					if (pattern.indexOf('H') >= 0)
						is24 = true;
				}
			}
			else
				is24 = "24".equals(fmt);
		}
		catch (Exception ex)
		{
			// On any failure the display falls back to 12-hour.
			Log.e(getClass(), "is24HourFormat", ex);
		}
		return	is24;
	}

	private String getPrefDateFormat(Context context)
	{
		String	format = "MM-dd-yyyy";	// default
		if (context != null)
		{
			try
			{
				String	s = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
				// An empty system format keeps the default.
				if (s != null && ! "".equals(s))
					format = s;
			}
			catch (Exception ex)
			{
				Log.e(getClass(), "getPrefDateFormat", ex);
			}
		}
		return	format;
	}
}
