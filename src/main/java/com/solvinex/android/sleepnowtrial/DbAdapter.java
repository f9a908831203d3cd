/*
 * Stores sleep "programs" in one SQLite table, each row holding global switches plus three
 * numbered phase blocks (p1, p2, p3) of sound, volume, fade, duration and repeat settings, and a
 * few phase-specific extras. The helper opens one writable handle in its constructor, keeps it in
 * mSQL, and every query and update method runs against it. onCreate builds the table and seeds
 * three localized programs, and onUpgrade walks older schemas forward one version at a time inside
 * a single transaction. ProgramCursor holds the column names and typed getters, and
 * setBundleProgram turns its current row into a Bundle whose keys are those column names.
 * createProgram and updateProgram read the same keys back, so a row can travel to an editor and
 * back.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.os.Bundle;

import com.solvinex.android.sleepnowtrial.Media.SoundType;

import java.util.Arrays;
import java.util.Locale;

import org.acra.ErrorReporter;

/**
 * SQLiteOpenHelper that also keeps the opened database itself, so callers use one adapter object
 * for schema management, reads and writes. Call close when done to release the handle.
 */
public class DbAdapter extends SQLiteOpenHelper {
	/**
	 * Database file name handed to SQLiteOpenHelper; changing it makes the helper open a
	 * different, empty database and run onCreate again.
	 */
	public static final String DATABASE_NAME = "SleepNow";
	/**
	 * Schema version compared against the stored one by the helper; raising it makes onUpgrade
	 * run, which needs a matching case for each new step.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Type suffixes with a leading space so they can be appended directly to a column name, for
	 * example "p1" + INTEGER gives "p1 integer".
	 */
	private static final String INTEGER = " integer", TEXT = " text";
	/** schema:
	 * entry ............ type .... full_name ....... info
	 * _id ............. integer .. id .............. field is mandatory
	 * name ............ text ..... program_name .... program name
	 * flightmode ...... integer .. sound_flight .... sound while flightmode
	 * screen .......... integer .. screen_low ...... screen lowest bright
	 * lock ............ integer .. lock_phone ...... lock phone during programm
	 * pX .............. integer .. phaseX ........... phase is enabled
	 * pX_(attribute) .. integer/.. attribute ........ see attribute for details
	 * 	  ................ text
	 * 
	 * attribute ....... type .... info
	 * sound ........... integer .. sound id
	 * soundchk ........ text ..... checksum of sound for verification purpose
	 * soundURI ........ text ..... path of sound
	 * soundtype ....... integer .. type of sound
	 * shuffle ......... integer .. playlist shuffle mode
	 * length .......... integer .. sound length
	 * volume .......... integer .. maximal sound volume
	 * fade ............ integer .. fade sound in time (ramp up)
	 * duration ........ integer .. duration of phase
	 * repeat .......... integer .. repeat sound (prolong)
	 */
	
	private SQLiteDatabase mSQL;
	/**
	 * Kept for localized program names in onCreate and for Media and Preferences calls during
	 * media validation.
	 */
	private Context mContext;

	/**
	 * Opens the database at once, which runs onCreate or onUpgrade first when needed, so the
	 * adapter is usable right after construction.
	 */
	public DbAdapter(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = ctx;

		if (Log._DEBUG)
			Log.d(getClass(), "constructor");

		// An SQLException while opening is logged and leaves mSQL null; isValid then reports
		// false, and callers are expected to check it.
		try {
			mSQL = this.getWritableDatabase();
			if (Log._INFO)
				Log.i(getClass(), mSQL == null ? "no valid db" : "" + mSQL.getVersion());
		}
		catch (SQLException ex) {
			Log.e(getClass(), "constructor failed", ex);
			mSQL = null;
		}
	}
	
	/**
	 * Lets the helper close its own database first, then closes the kept handle if one was opened.
	 */
	public void close() {
		if (Log._DEBUG)
			Log.d(getClass(), "close");

		super.close();

		if (isValid())
			mSQL.close();
	}

	/**
	 * Runs only when the database file has no schema yet. It builds one CREATE statement and three
	 * INSERT statements as text, then runs them together in a transaction.
	 */
	@Override
	public void onCreate(SQLiteDatabase dba) {
		if (Log._DEBUG)
			Log.d(getClass(), "onCreate");

		// sqlBuild joins these pieces with ", ", which forms the comma-separated column list; the
		// trailing ")\n" ends the statement so the split on newlines below sees it as one unit.
		String sql_createtable = DbAdapter.sqlBuild(new String[] {
				"CREATE TABLE "+ProgramCursor.DB+" ("+ProgramCursor.ID+INTEGER+" primary key autoincrement",
				ProgramCursor.NAME+TEXT,
				ProgramCursor.FLIGHTMODE+INTEGER,
				ProgramCursor.SCREEN+INTEGER,
				ProgramCursor.LOCK+INTEGER,
				ProgramCursor.P1+INTEGER,
					ProgramCursor.P1+ProgramCursor.SOUND+INTEGER,
					ProgramCursor.P1+ProgramCursor.SOUNDCHK+TEXT,
					ProgramCursor.P1+ProgramCursor.SOUNDURI+TEXT,
					ProgramCursor.P1+ProgramCursor.SOUNDTYPE+INTEGER,
					ProgramCursor.P1+ProgramCursor.SHUFFLE+INTEGER,
					ProgramCursor.P1+ProgramCursor.LENGTH+INTEGER,
					ProgramCursor.P1+ProgramCursor.VOLUME+INTEGER,
					ProgramCursor.P1+ProgramCursor.FADE+INTEGER,
					ProgramCursor.P1+ProgramCursor.DURATION+INTEGER,
					ProgramCursor.P1+ProgramCursor.REPEAT+INTEGER,
				ProgramCursor.P2+INTEGER,
					ProgramCursor.P2+ProgramCursor.SOUND+INTEGER,
					ProgramCursor.P2+ProgramCursor.SOUNDCHK+TEXT,
					ProgramCursor.P2+ProgramCursor.SOUNDURI+TEXT,
					ProgramCursor.P2+ProgramCursor.SOUNDTYPE+INTEGER,
					ProgramCursor.P2+ProgramCursor.SHUFFLE+INTEGER,
					ProgramCursor.P2+ProgramCursor.LENGTH+INTEGER,
					ProgramCursor.P2+ProgramCursor.VOLUME+INTEGER,
					ProgramCursor.P2+ProgramCursor.FADE+INTEGER,
					ProgramCursor.P2+ProgramCursor.DURATION+INTEGER,
					ProgramCursor.P2+ProgramCursor.REPEAT+INTEGER,
				ProgramCursor.P3+INTEGER,
					ProgramCursor.P3+ProgramCursor.SOUND+INTEGER,
					ProgramCursor.P3+ProgramCursor.SOUNDCHK+TEXT,
					ProgramCursor.P3+ProgramCursor.SOUNDURI+TEXT,
					ProgramCursor.P3+ProgramCursor.SOUNDTYPE+INTEGER,
					ProgramCursor.P3+ProgramCursor.SHUFFLE+INTEGER,
					ProgramCursor.P3+ProgramCursor.LENGTH+INTEGER,
					ProgramCursor.P3+ProgramCursor.VOLUME+INTEGER,
					ProgramCursor.P3+ProgramCursor.FADE+INTEGER,
					ProgramCursor.P3+ProgramCursor.DURATION+INTEGER,
					ProgramCursor.P3+ProgramCursor.REPEAT+INTEGER,
				ProgramCursor.P1_MEMORYID+" integer DEFAULT -1",
				ProgramCursor.P1_MEMORYPOS+INTEGER,
				ProgramCursor.P2_CROSSFADE+INTEGER,
				ProgramCursor.P2_ASKDURATION+INTEGER,
				ProgramCursor.P2_DETECTSLEEP+INTEGER,
				ProgramCursor.P3_ALARM+INTEGER,
				ProgramCursor.P3_SNOOZE+INTEGER+")\n",
		});

		// Three default programs are inserted with NULL ids so autoincrement assigns them. Each
		// VALUES list is split across pieces that sqlBuild also joins with ", ": the id, name and
		// three switches, then eleven values per phase in the order enabled, sound, checksum, URI,
		// sound type ordinal, shuffle, length, volume, fade, duration, repeat, then the seven
		// extras. Every statement except the last ends with ")\n" directly followed by the next
		// INSERT, so the newline is the only statement separator. The first program, for example,
		// has phase 1 off, phase 2 on with internal sound for 1200, and phase 3 vibration for 300.
		String sql_program = DbAdapter.sqlBuild(new String[] {
				"INSERT INTO "+ProgramCursor.DB+" ("+ProgramCursor.ID,
				ProgramCursor.NAME,
				ProgramCursor.FLIGHTMODE,
				ProgramCursor.SCREEN,
				ProgramCursor.LOCK,
				ProgramCursor.P1,
				ProgramCursor.P1+ProgramCursor.SOUND,
				ProgramCursor.P1+ProgramCursor.SOUNDCHK,
				ProgramCursor.P1+ProgramCursor.SOUNDURI,
				ProgramCursor.P1+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P1+ProgramCursor.SHUFFLE,
				ProgramCursor.P1+ProgramCursor.LENGTH,
				ProgramCursor.P1+ProgramCursor.VOLUME,
				ProgramCursor.P1+ProgramCursor.FADE,
				ProgramCursor.P1+ProgramCursor.DURATION,
				ProgramCursor.P1+ProgramCursor.REPEAT,
				ProgramCursor.P2,
				ProgramCursor.P2+ProgramCursor.SOUND,
				ProgramCursor.P2+ProgramCursor.SOUNDCHK,
				ProgramCursor.P2+ProgramCursor.SOUNDURI,
				ProgramCursor.P2+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P2+ProgramCursor.SHUFFLE,
				ProgramCursor.P2+ProgramCursor.LENGTH,
				ProgramCursor.P2+ProgramCursor.VOLUME,
				ProgramCursor.P2+ProgramCursor.FADE,
				ProgramCursor.P2+ProgramCursor.DURATION,
				ProgramCursor.P2+ProgramCursor.REPEAT,
				ProgramCursor.P3,
				ProgramCursor.P3+ProgramCursor.SOUND,
				ProgramCursor.P3+ProgramCursor.SOUNDCHK,
				ProgramCursor.P3+ProgramCursor.SOUNDURI,
				ProgramCursor.P3+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P3+ProgramCursor.SHUFFLE,
				ProgramCursor.P3+ProgramCursor.LENGTH,
				ProgramCursor.P3+ProgramCursor.VOLUME,
				ProgramCursor.P3+ProgramCursor.FADE,
				ProgramCursor.P3+ProgramCursor.DURATION,
				ProgramCursor.P3+ProgramCursor.REPEAT,
				ProgramCursor.P1_MEMORYID,
				ProgramCursor.P1_MEMORYPOS,
				ProgramCursor.P2_CROSSFADE,
				ProgramCursor.P2_ASKDURATION,
				ProgramCursor.P2_DETECTSLEEP,
				ProgramCursor.P3_ALARM,
				ProgramCursor.P3_SNOOZE+") VALUES (NULL, '"+mContext.getString(R.string.text_power_nap)+"', 0, 1, 0",
				"0, 0, '', '', "+SoundType.NONE.ordinal()+", 0, 0, 80, 60, 300, 1",
				"1, 0, '', '', "+SoundType.INTERNAL.ordinal()+", 0, 0, 80, 60, 1200, 1",
				"1, 0, '', '', "+SoundType.VIBRATION_ONLY.ordinal()+", 0, 0, 80, 120, 300, 1",
				"-1, 0, 1, 0, 0, 1, 300)\nINSERT INTO "+ProgramCursor.DB+" ("+ProgramCursor.ID,
				ProgramCursor.NAME,
				ProgramCursor.FLIGHTMODE,
				ProgramCursor.SCREEN,
				ProgramCursor.LOCK,
				ProgramCursor.P1,
				ProgramCursor.P1+ProgramCursor.SOUND,
				ProgramCursor.P1+ProgramCursor.SOUNDCHK,
				ProgramCursor.P1+ProgramCursor.SOUNDURI,
				ProgramCursor.P1+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P1+ProgramCursor.SHUFFLE,
				ProgramCursor.P1+ProgramCursor.LENGTH,
				ProgramCursor.P1+ProgramCursor.VOLUME,
				ProgramCursor.P1+ProgramCursor.FADE,
				ProgramCursor.P1+ProgramCursor.DURATION,
				ProgramCursor.P1+ProgramCursor.REPEAT,
				ProgramCursor.P2,
				ProgramCursor.P2+ProgramCursor.SOUND,
				ProgramCursor.P2+ProgramCursor.SOUNDCHK,
				ProgramCursor.P2+ProgramCursor.SOUNDURI,
				ProgramCursor.P2+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P2+ProgramCursor.SHUFFLE,
				ProgramCursor.P2+ProgramCursor.LENGTH,
				ProgramCursor.P2+ProgramCursor.VOLUME,
				ProgramCursor.P2+ProgramCursor.FADE,
				ProgramCursor.P2+ProgramCursor.DURATION,
				ProgramCursor.P2+ProgramCursor.REPEAT,
				ProgramCursor.P3,
				ProgramCursor.P3+ProgramCursor.SOUND,
				ProgramCursor.P3+ProgramCursor.SOUNDCHK,
				ProgramCursor.P3+ProgramCursor.SOUNDURI,
				ProgramCursor.P3+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P3+ProgramCursor.SHUFFLE,
				ProgramCursor.P3+ProgramCursor.LENGTH,
				ProgramCursor.P3+ProgramCursor.VOLUME,
				ProgramCursor.P3+ProgramCursor.FADE,
				ProgramCursor.P3+ProgramCursor.DURATION,
				ProgramCursor.P3+ProgramCursor.REPEAT,
				ProgramCursor.P1_MEMORYID,
				ProgramCursor.P1_MEMORYPOS,
				ProgramCursor.P2_CROSSFADE,
				ProgramCursor.P2_ASKDURATION,
				ProgramCursor.P2_DETECTSLEEP,
				ProgramCursor.P3_ALARM,
				ProgramCursor.P3_SNOOZE+") VALUES (NULL, '"+mContext.getString(R.string.text_good_night)+"', 0, 0, 0",
				"1, 0, '', '', "+SoundType.INTERNAL.ordinal()+", 0, 0, 80, 600, 1800, 1",
				"0, 0, '', '', "+SoundType.NONE.ordinal()+", 0, 0, 80, 60, 1200, 1",
				"0, 0, '', '', "+SoundType.VIBRATION_ONLY.ordinal()+", 0, 0, 80, 120, 600, 1",
				"-1, 0, 1, 0, 0, 0, 300)\nINSERT INTO "+ProgramCursor.DB+" ("+ProgramCursor.ID,
				ProgramCursor.NAME,
				ProgramCursor.FLIGHTMODE,
				ProgramCursor.SCREEN,
				ProgramCursor.LOCK,
				ProgramCursor.P1,
				ProgramCursor.P1+ProgramCursor.SOUND,
				ProgramCursor.P1+ProgramCursor.SOUNDCHK,
				ProgramCursor.P1+ProgramCursor.SOUNDURI,
				ProgramCursor.P1+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P1+ProgramCursor.SHUFFLE,
				ProgramCursor.P1+ProgramCursor.LENGTH,
				ProgramCursor.P1+ProgramCursor.VOLUME,
				ProgramCursor.P1+ProgramCursor.FADE,
				ProgramCursor.P1+ProgramCursor.DURATION,
				ProgramCursor.P1+ProgramCursor.REPEAT,
				ProgramCursor.P2,
				ProgramCursor.P2+ProgramCursor.SOUND,
				ProgramCursor.P2+ProgramCursor.SOUNDCHK,
				ProgramCursor.P2+ProgramCursor.SOUNDURI,
				ProgramCursor.P2+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P2+ProgramCursor.SHUFFLE,
				ProgramCursor.P2+ProgramCursor.LENGTH,
				ProgramCursor.P2+ProgramCursor.VOLUME,
				ProgramCursor.P2+ProgramCursor.FADE,
				ProgramCursor.P2+ProgramCursor.DURATION,
				ProgramCursor.P2+ProgramCursor.REPEAT,
				ProgramCursor.P3,
				ProgramCursor.P3+ProgramCursor.SOUND,
				ProgramCursor.P3+ProgramCursor.SOUNDCHK,
				ProgramCursor.P3+ProgramCursor.SOUNDURI,
				ProgramCursor.P3+ProgramCursor.SOUNDTYPE,
				ProgramCursor.P3+ProgramCursor.SHUFFLE,
				ProgramCursor.P3+ProgramCursor.LENGTH,
				ProgramCursor.P3+ProgramCursor.VOLUME,
				ProgramCursor.P3+ProgramCursor.FADE,
				ProgramCursor.P3+ProgramCursor.DURATION,
				ProgramCursor.P3+ProgramCursor.REPEAT,
				ProgramCursor.P1_MEMORYID,
				ProgramCursor.P1_MEMORYPOS,
				ProgramCursor.P2_CROSSFADE,
				ProgramCursor.P2_ASKDURATION,
				ProgramCursor.P2_DETECTSLEEP,
				ProgramCursor.P3_ALARM,
				ProgramCursor.P3_SNOOZE+") VALUES (NULL, '"+mContext.getString(R.string.text_travel)+"', 0, 1, 0",
				"0, 0, '', '', "+SoundType.NONE.ordinal()+", 0, 0, 80, 60, 300, 1",
				"1, 0, '', '', "+SoundType.INTERNAL.ordinal()+", 0, 0, 80, 60, 7200, 1",
				"1, 0, '', '', "+SoundType.VIBRATION_ONLY.ordinal()+", 0, 0, 80, 120, 300, 1",
				"-1, 0, 1, 1, 0, 1, 300)\n",
		});

		// Table creation and seeding succeed or fail together. On SQLException the transaction is
		// never marked successful, so endTransaction rolls back both and the error is only logged.
		dba.beginTransaction();
		try {
			// String.split drops trailing empty strings, and execMultipleSQL skips any blank piece
			// left, so the newline that ends the last statement does not produce an empty
			// statement.
			this.execMultipleSQL(dba, sql_createtable.split("\n"));
			this.execMultipleSQL(dba, sql_program.split("\n"));
			dba.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(getClass(),"Error creating tables and debug data", e);
		} finally {
			dba.endTransaction();
		}
	}

	/**
	 * Applies each schema step between the stored and the requested version in order, so a
	 * database several versions behind gets every step it missed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase dba, int oldVersion, int newVersion) {
		if (Log._DEBUG)
			Log.d(getClass(), "Upgrading database from version " + oldVersion + " to " + newVersion);
		// A downgrade or an equal version does nothing and leaves the schema unchanged.
		if (newVersion <= oldVersion)
			return;
		
		// Every step shares one transaction, so a failure in a later step also undoes the earlier
		// ones.
		dba.beginTransaction();
		boolean success = true;
		
		// version+1 is the target of each step; for example oldVersion 2 and newVersion 4 runs
		// case 3 and then case 4. Target versions with no case, such as 1, pass without work.
		for (int version = oldVersion; version < newVersion; version++) {
			switch (version+1) {
				case 2: success = upgradeToVersion2(dba); break;
				// The three phase calls are chained with &&, so once one phase fails the remaining
				// phases are not altered in this step.
				case 3: success = upgradeToVersion3(dba, ProgramCursor.P1) &&
								 upgradeToVersion3(dba, ProgramCursor.P2) &&
								 upgradeToVersion3(dba, ProgramCursor.P3); break;
				case 4: success = upgradeToVersion4(dba); break;
				default: break;
			}
			// Stops at the first failed step; the later steps would assume columns that step was
			// meant to add.
			if (!success)
				break;
		}
		
		// Only a run where every step returned true commits. Otherwise endTransaction rolls back
		// all ALTER and UPDATE statements of this upgrade.
		if (success)
			dba.setTransactionSuccessful();
		
		dba.endTransaction();
	}

	/**
	 * Version 2 step: adds the three per-phase sound URI columns and the two phase 1 memory
	 * columns, both defaulting to -1 for existing rows. Returns false instead of throwing so
	 * onUpgrade can decide about the commit.
	 */
	private boolean upgradeToVersion2(SQLiteDatabase dba) {
		boolean success = true;
		try {
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P1+ProgramCursor.SOUNDURI+" TEXT");
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P2+ProgramCursor.SOUNDURI+" TEXT");
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P3+ProgramCursor.SOUNDURI+" TEXT");
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P1_MEMORYID+" INTEGER DEFAULT -1");
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P1_MEMORYPOS+" INTEGER DEFAULT -1");
		}
		catch (SQLException ex) {
			Log.e(getClass(), "upgradeToVersion2", ex);
			success = false;
		}
		return success;
	}
	
	/**
	 * Version 3 step for one phase prefix such as "p2": adds its shuffle column with default 0,
	 * then rewrites any stored sound type 9 to the current PLAYLIST ordinal. The rewrite keeps
	 * getColSoundType indexing the right SoundType entry for rows written under the older
	 * numbering.
	 */
	private boolean upgradeToVersion3(SQLiteDatabase dba, String phase) {
		boolean success = true;
		try {
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+phase+ProgramCursor.SHUFFLE+" INTEGER DEFAULT 0");
			this.execSQL(dba, String.format(Locale.ENGLISH, "UPDATE "+ProgramCursor.DB+" SET "+phase+ProgramCursor.SOUNDTYPE+"=? WHERE "+phase+ProgramCursor.SOUNDTYPE+"=?"),
						 new Object[] { SoundType.PLAYLIST.ordinal(), 9 /*(prior) old playlist ordinal*/});
		}
		catch (SQLException ex) {
			Log.e(getClass(), "upgradeToVersion3", ex);
			success = false;
		}
		return success;
	}
	
	/**
	 * Version 4 step: adds a checksum column per phase, defaulting to the empty string.
	 * validateMedia treats that empty value as "no checksum yet" and fills it in later.
	 */
	private boolean upgradeToVersion4(SQLiteDatabase dba) {
		boolean success = true;
		try {
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P1+ProgramCursor.SOUNDCHK+" TEXT DEFAULT ''");
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P2+ProgramCursor.SOUNDCHK+" TEXT DEFAULT ''");
			this.execSQL(dba, "ALTER TABLE "+ProgramCursor.DB+" ADD COLUMN "+ProgramCursor.P3+ProgramCursor.SOUNDCHK+" TEXT DEFAULT ''");
		}
		catch (SQLException ex) {
			Log.e(getClass(), "upgradeToVersion4", ex);
			success = false;
		}
		return success;
	}
	
	/**
	 * Reads the row count and closes the cursor before returning, so the caller never has to hold
	 * the cursor; the count is 0 for an empty result.
	 */
	private int cntAndClose(Cursor c) {
		int cnt = c.getCount();
		c.close();
		if (Log._INFO)
			Log.i(getClass(), "cntAndClose "+cnt);
		return cnt;
	}
	
	/**
	 * Thin wrapper over SQLiteDatabase.execSQL that logs the statement first when info logging is
	 * on. SQLException propagates to the caller.
	 */
	private void execSQL(SQLiteDatabase dba, String sql) {
		if (Log._INFO)
			Log.i(getClass(), sql);
		dba.execSQL(sql);
	}
	
	/**
	 * Bound variant: the values in bindArgs replace the "?" marks in order, so their count and
	 * order must match the statement exactly; the log line shows both.
	 */
	private void execSQL(SQLiteDatabase dba, String sql, Object[] bindArgs) {
		if (Log._INFO)
			Log.i(getClass(), sql+" "+Arrays.toString(bindArgs));
		dba.execSQL(sql, bindArgs);
	}
	
	/**
	 * Runs each statement separately, as execSQL takes one statement per call. Pieces that are
	 * empty or whitespace only are skipped; errors propagate, which lets onCreate roll back.
	 */
	private void execMultipleSQL(SQLiteDatabase dba, String[] sql_array) {
		for (String sql : sql_array)
			if (sql.trim().length() > 0)
				dba.execSQL(sql);
	}
	
	/**
	 * Joins the pieces with ", " between neighbours and none at the ends, for example
	 * {"a","b","c"} gives "a, b, c"; an empty array gives an empty string.
	 */
	public static String sqlBuild(String[] str_array) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < str_array.length; i++) {
			if (i != 0)
				buf.append(", ");
			buf.append(str_array[i]);
		}
		
		return buf.toString();
	}

	/**
	 * True only when the constructor obtained a database; a missing handle also produces a warning
	 * log.
	 */
	public boolean isValid() {
		if (mSQL == null && Log._WARN)
			Log.w(getClass(), "isValid failed");
		
		return mSQL != null;
	}
	
	/**
	 * Walks every program and every phase to match stored sounds against what Media currently
	 * reports. A phase with an empty checksum gets one computed and saved, while an enabled phase
	 * whose checksum no longer matches is reset. Returns false if at least one sound was reset.
	 */
	public boolean validateMedia() {
		boolean isValid = true;
		ProgramCursor cur = this.getPrograms();

		try {
			// getPrograms has already moved to the first row, so an empty table skips the loop and
			// the method returns true.
			while (!cur.isAfterLast()) {
				for (Phase phase : Phase.values()) {
					if (Log._INFO)
						Log.i(DbAdapter.class, "program "+cur.getColName()+" "+phase.toString());

					// Phase ordinal 0, 1 or 2 is the cursor's phase index, which the getters map
					// to the p1, p2 or p3 columns.
					int p = phase.ordinal();
					// An empty checksum marks a sound not yet fingerprinted, as after the version
					// 4 upgrade. It is filled from the current sound label whether or not the
					// phase is enabled, and nothing is stored when the label comes back empty.
					if ("".equals(cur.getColSoundChk(p))) {
						String chk = Media.getSoundLabel(mContext, cur.getColSound(p), cur.getColSoundType(p), cur.getColSoundURI(p), 0, true);
						if (!"".equals(chk)) {
							if (Log._INFO)
								Log.i(Media.class, "set chksum "+cur.getColSoundType(p).toString()+" '"+chk+"'");
							setSoundChksum(cur.getColId(), phase, chk);
						}
					}
					else if (cur.getColPhase(p)) {
						boolean exists = (cur.getColSoundChk(p)==null||"".equals(cur.getColSoundChk(p))) || Media.getSoundLabel(mContext, cur.getColSound(p), cur.getColSoundType(p), cur.getColSoundURI(p), 0, true).equals(cur.getColSoundChk(p));
						if (Log._INFO)
							Log.i(Media.class, "verify sound "+cur.getColSoundType(p).toString()+" '"+cur.getColSoundChk(p)+"' "+Util.toString(exists));
						if (!exists) {
							isValid = false;
							// Clears that phase's sound in the database and raises the
							// invalid-media preference flag; the cursor being walked keeps its
							// already loaded values.
							setSoundInvalid(cur.getColId(), phase);
						}
					}
				}
				cur.moveToNext();
			}
		}
		catch (Exception ex) {
			ErrorReporter.getInstance().putCustomData("error", "validate");
			ErrorReporter.getInstance().handleSilentException(ex);
			ErrorReporter.getInstance().removeCustomData("error");
		}
		finally {
			// The cursor is closed on every path, including after an exception.
			cur.close();
		}
		
		return isValid;
	}
	
	/**
	 * Inserts a new row from a Bundle keyed by column names, the same keys setBundleProgram
	 * writes. The id is left out so autoincrement assigns it. Missing keys fall back to Bundle
	 * defaults: false for switches, 0 for numbers and null for strings.
	 */
	public void createProgram(Bundle bundle) {
		// 44 columns and 44 placeholders: 4 general fields, 11 per phase for three phases, then 2
		// memory, 3 phase 2 and 2 phase 3 fields. Adding a column means changing the column list,
		// the placeholders and param together.
		final String sql = String.format(Locale.ENGLISH, "INSERT INTO "+ProgramCursor.DB+" ("+
												ProgramCursor.NAME+", "+ProgramCursor.FLIGHTMODE+", "+ProgramCursor.SCREEN+", "+ProgramCursor.LOCK+", "+
												ProgramCursor.P1+", "+ProgramCursor.P1+ProgramCursor.SOUND+", "+ProgramCursor.P1+ProgramCursor.SOUNDCHK+", "+ProgramCursor.P1+ProgramCursor.SOUNDURI+", "+ProgramCursor.P1+ProgramCursor.SOUNDTYPE+", "+ProgramCursor.P1+ProgramCursor.SHUFFLE+", "+ProgramCursor.P1+ProgramCursor.LENGTH+", "+ProgramCursor.P1+ProgramCursor.VOLUME+", "+ProgramCursor.P1+ProgramCursor.FADE+", "+ProgramCursor.P1+ProgramCursor.DURATION+", "+ProgramCursor.P1+ProgramCursor.REPEAT+", "+
												ProgramCursor.P2+", "+ProgramCursor.P2+ProgramCursor.SOUND+", "+ProgramCursor.P2+ProgramCursor.SOUNDCHK+", "+ProgramCursor.P2+ProgramCursor.SOUNDURI+", "+ProgramCursor.P2+ProgramCursor.SOUNDTYPE+", "+ProgramCursor.P2+ProgramCursor.SHUFFLE+", "+ProgramCursor.P2+ProgramCursor.LENGTH+", "+ProgramCursor.P2+ProgramCursor.VOLUME+", "+ProgramCursor.P2+ProgramCursor.FADE+", "+ProgramCursor.P2+ProgramCursor.DURATION+", "+ProgramCursor.P2+ProgramCursor.REPEAT+", "+
												ProgramCursor.P3+", "+ProgramCursor.P3+ProgramCursor.SOUND+", "+ProgramCursor.P3+ProgramCursor.SOUNDCHK+", "+ProgramCursor.P3+ProgramCursor.SOUNDURI+", "+ProgramCursor.P3+ProgramCursor.SOUNDTYPE+", "+ProgramCursor.P3+ProgramCursor.SHUFFLE+", "+ProgramCursor.P3+ProgramCursor.LENGTH+", "+ProgramCursor.P3+ProgramCursor.VOLUME+", "+ProgramCursor.P3+ProgramCursor.FADE+", "+ProgramCursor.P3+ProgramCursor.DURATION+", "+ProgramCursor.P3+ProgramCursor.REPEAT+", "+
												ProgramCursor.P1_MEMORYID+", "+ProgramCursor.P1_MEMORYPOS+", "+
												ProgramCursor.P2_CROSSFADE+", "+ProgramCursor.P2_ASKDURATION+", "+ProgramCursor.P2_DETECTSLEEP+", "+
												ProgramCursor.P3_ALARM+", "+ProgramCursor.P3_SNOOZE+") VALUES (?, ?, ?, ?, "+
												"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
												"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
												"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
												"?, ?, "+
												"?, ?, ?, "+
												"?, ?)");
		// Order must match the column list above. Booleans are stored as 1 or 0 because the cursor
		// getters only treat 1 as true.
		final Object[] param = new Object[] {
									
								bundle.getString("name"),
								bundle.getBoolean("flightmode") ? 1 : 0,
								bundle.getBoolean("screen") ? 1 : 0,
								bundle.getBoolean("lock") ? 1 : 0,
								
								bundle.getBoolean("p1") ? 1 : 0,
								bundle.getLong("p1_sound"),
								bundle.getString("p1_soundchk"),
								bundle.getString("p1_soundURI"),
								bundle.getInt("p1_soundtype"),
								bundle.getBoolean("p1_shuffle") ? 1 : 0,
								bundle.getInt("p1_length"),
								bundle.getInt("p1_volume"),
								bundle.getInt("p1_fade"),
								bundle.getInt("p1_duration"),
								bundle.getBoolean("p1_repeat") ? 1 : 0,
								
								bundle.getBoolean("p2") ? 1 : 0,
								bundle.getLong("p2_sound"),
								bundle.getString("p2_soundchk"),
								bundle.getString("p2_soundURI"),
								bundle.getInt("p2_soundtype"),
								bundle.getBoolean("p2_shuffle") ? 1 : 0,
								bundle.getInt("p2_length"),
								bundle.getInt("p2_volume"),
								bundle.getInt("p2_fade"),
								bundle.getInt("p2_duration"),
								bundle.getBoolean("p2_repeat") ? 1 : 0,
								
								bundle.getBoolean("p3") ? 1 : 0,
								bundle.getLong("p3_sound"),
								bundle.getString("p3_soundchk"),
								bundle.getString("p3_soundURI"),
								bundle.getInt("p3_soundtype"),
								bundle.getBoolean("p3_shuffle") ? 1 : 0,
								bundle.getInt("p3_length"),
								bundle.getInt("p3_volume"),
								bundle.getInt("p3_fade"),
								bundle.getInt("p3_duration"),
								bundle.getBoolean("p3_repeat") ? 1 : 0,
								
								bundle.getInt("p1_memoryId"),
								bundle.getInt("p1_memoryPos"),
								
								bundle.getBoolean("p2_crossfade") ? 1 : 0,
								bundle.getBoolean("p2_askDuration") ? 1 : 0,
								bundle.getBoolean("p2_detectSleep") ? 1 : 0,
								
								bundle.getBoolean("p3_alarm") ? 1 : 0,
								bundle.getInt("p3_snooze")};

		// The assert only runs when assertions are enabled; SQL errors are logged and the insert
		// is skipped without telling the caller.
		try {
			assert isValid();
			execSQL(mSQL, sql, param);
		}
		catch (SQLException e) {
			Log.e(getClass(), "DbAdapter: Error writing new program", e);
		}
	}

	/**
	 * Rewrites every column of one row from a Bundle shaped like setBundleProgram's output. The
	 * row id must be in the Bundle under ProgramCursor.ID; without it the default -1 makes the
	 * method do nothing.
	 */
	public void updateProgram(Bundle bundle) {
		final long id = bundle.getLong(ProgramCursor.ID, -1);

		if (id != -1)
		{
			// Phase 1 memory position is set to the literal 0 rather than bound, so saving a
			// program always restarts that position while keeping the bound memory id.
			final String sql = String.format(Locale.ENGLISH, "UPDATE "+ProgramCursor.DB+" SET "+
												ProgramCursor.NAME+"=?, "+ProgramCursor.FLIGHTMODE+"=?, "+ProgramCursor.SCREEN+"=?, "+ProgramCursor.LOCK+"=?, "+
												ProgramCursor.P1+"=?, "+ProgramCursor.P1+ProgramCursor.SOUND+"=?, "+ProgramCursor.P1+ProgramCursor.SOUNDCHK+"=?, "+ProgramCursor.P1+ProgramCursor.SOUNDURI+"=?, "+ProgramCursor.P1+ProgramCursor.SOUNDTYPE+"=?, "+ProgramCursor.P1+ProgramCursor.SHUFFLE+"=?, "+ProgramCursor.P1+ProgramCursor.LENGTH+"=?, "+ProgramCursor.P1+ProgramCursor.VOLUME+"=?, "+ProgramCursor.P1+ProgramCursor.FADE+"=?, "+ProgramCursor.P1+ProgramCursor.DURATION+"=?, "+ProgramCursor.P1+ProgramCursor.REPEAT+"=?, "+
												ProgramCursor.P2+"=?, "+ProgramCursor.P2+ProgramCursor.SOUND+"=?, "+ProgramCursor.P2+ProgramCursor.SOUNDCHK+"=?, "+ProgramCursor.P2+ProgramCursor.SOUNDURI+"=?, "+ProgramCursor.P2+ProgramCursor.SOUNDTYPE+"=?, "+ProgramCursor.P2+ProgramCursor.SHUFFLE+"=?, "+ProgramCursor.P2+ProgramCursor.LENGTH+"=?, "+ProgramCursor.P2+ProgramCursor.VOLUME+"=?, "+ProgramCursor.P2+ProgramCursor.FADE+"=?, "+ProgramCursor.P2+ProgramCursor.DURATION+"=?, "+ProgramCursor.P2+ProgramCursor.REPEAT+"=?, "+
												ProgramCursor.P3+"=?, "+ProgramCursor.P3+ProgramCursor.SOUND+"=?, "+ProgramCursor.P3+ProgramCursor.SOUNDCHK+"=?, "+ProgramCursor.P3+ProgramCursor.SOUNDURI+"=?, "+ProgramCursor.P3+ProgramCursor.SOUNDTYPE+"=?, "+ProgramCursor.P3+ProgramCursor.SHUFFLE+"=?, "+ProgramCursor.P3+ProgramCursor.LENGTH+"=?, "+ProgramCursor.P3+ProgramCursor.VOLUME+"=?, "+ProgramCursor.P3+ProgramCursor.FADE+"=?, "+ProgramCursor.P3+ProgramCursor.DURATION+"=?, "+ProgramCursor.P3+ProgramCursor.REPEAT+"=?, "+
												ProgramCursor.P1_MEMORYID+"=?, "+ProgramCursor.P1_MEMORYPOS+"=0, "+
												ProgramCursor.P2_CROSSFADE+"=?, "+ProgramCursor.P2_ASKDURATION+"=?, "+ProgramCursor.P2_DETECTSLEEP+"=?, "+
												ProgramCursor.P3_ALARM+"=?, "+ProgramCursor.P3_SNOOZE+"=? "+
											" WHERE "+ProgramCursor.ID+"=?");
			// 43 values in SET order, then the id for the WHERE clause, giving 44 bound arguments
			// for 44 placeholders.
			final Object[] param = new Object[] {
										
									bundle.getString("name"),
									bundle.getBoolean("flightmode") ? 1 : 0,
									bundle.getBoolean("screen") ? 1 : 0,
									bundle.getBoolean("lock") ? 1 : 0,
									
									bundle.getBoolean("p1") ? 1 : 0,
									bundle.getLong("p1_sound"),
									bundle.getString("p1_soundchk"),
									bundle.getString("p1_soundURI"),
									bundle.getInt("p1_soundtype"),
									bundle.getBoolean("p1_shuffle") ? 1 : 0,
									bundle.getInt("p1_length"),
									bundle.getInt("p1_volume"),
									bundle.getInt("p1_fade"),
									bundle.getInt("p1_duration"),
									bundle.getBoolean("p1_repeat") ? 1 : 0,
									
									bundle.getBoolean("p2") ? 1 : 0,
									bundle.getLong("p2_sound"),
									bundle.getString("p2_soundchk"),
									bundle.getString("p2_soundURI"),
									bundle.getInt("p2_soundtype"),
									bundle.getBoolean("p2_shuffle") ? 1 : 0,
									bundle.getInt("p2_length"),
									bundle.getInt("p2_volume"),
									bundle.getInt("p2_fade"),
									bundle.getInt("p2_duration"),
									bundle.getBoolean("p2_repeat") ? 1 : 0,

	 								bundle.getBoolean("p3") ? 1 : 0,
									bundle.getLong("p3_sound"),
									bundle.getString("p3_soundchk"),
									bundle.getString("p3_soundURI"),
									bundle.getInt("p3_soundtype"),
									bundle.getBoolean("p3_shuffle") ? 1 : 0,
									bundle.getInt("p3_length"),
									bundle.getInt("p3_volume"),
									bundle.getInt("p3_fade"),
									bundle.getInt("p3_duration"),
									bundle.getBoolean("p3_repeat") ? 1 : 0,
									
									bundle.getInt("p1_memoryId"),
									
									bundle.getBoolean("p2_crossfade") ? 1 : 0,
									bundle.getBoolean("p2_askDuration") ? 1 : 0,
									bundle.getBoolean("p2_detectSleep") ? 1 : 0,
									
									bundle.getBoolean("p3_alarm") ? 1 : 0,
									bundle.getInt("p3_snooze"),
									bundle.getLong(ProgramCursor.ID) };
			
			
			try {
				assert isValid();
				execSQL(mSQL, sql, param);
			}
			catch (SQLException e) {
				Log.e(getClass(), "Error updating program", e);
			}
		}
	}
	
	/**
	 * Phase identifiers whose ordinal plus one is the column prefix number, so PHASE_1 maps to p1
	 * columns and PHASE_3 to p3.
	 */
	public enum Phase {
		PHASE_1,
		PHASE_2,
		PHASE_3,
	}
	
	/**
	 * Resets one phase's sound of one program to sound -1, empty checksum, empty URI and type
	 * NONE, for example PHASE_2 updates the p2_sound, p2_soundchk, p2_soundURI and p2_soundtype
	 * columns.
	 */
	public void setSoundInvalid(long id, Phase phase) {
		try {
			final String sql = String.format(Locale.ENGLISH, "UPDATE "+ProgramCursor.DB+" SET "+
											ProgramCursor.P+(phase.ordinal()+1)+ProgramCursor.SOUND+"=?, "+ProgramCursor.P+(phase.ordinal()+1)+ProgramCursor.SOUNDCHK+"=?, "+ProgramCursor.P+(phase.ordinal()+1)+ProgramCursor.SOUNDURI+"=?, "+ProgramCursor.P+(phase.ordinal()+1)+ProgramCursor.SOUNDTYPE+"=? "+
										" WHERE "+ProgramCursor.ID+"=?");
			final Object[] param = new Object[] {
								-1,
								"",
								"",
								SoundType.NONE.ordinal(),
								id };
			assert isValid();
			execSQL(mSQL, sql, param);
			
			// Reached only after the update ran without an SQLException, so the invalid-media
			// preference flag is raised only when a row could actually be reset.
			Preferences.setInvalidMedia(mContext, true);
		}
		catch (SQLException e) {
			Log.e(getClass(), "Error setSoundInvalid", e);
		}
	}
	
	/**
	 * Stores a checksum for one phase of one program, leaving every other column alone;
	 * validateMedia uses it for rows whose checksum was empty.
	 */
	public void setSoundChksum(long id, Phase phase, String chksum) {
		try {
			final String sql = String.format(Locale.ENGLISH, "UPDATE "+ProgramCursor.DB+" SET "+
												ProgramCursor.P+(phase.ordinal()+1)+ProgramCursor.SOUNDCHK+"=? "+
											" WHERE "+ProgramCursor.ID+"=?");
			final Object[] param = new Object[] {
				chksum,
				id };
			assert isValid();
			execSQL(mSQL, sql, param);
		}
		catch (SQLException e) {
			Log.e(getClass(), "Error setSoundChksum", e);
		}
	}

	/**
	 * Copies a program under a new name. The row is read into a Bundle without an id, so
	 * createProgram inserts it as a new row with a fresh id; the cursor is closed before the
	 * insert.
	 */
	public void duplicateProgram(long id, String name) {
		if (Log._DEBUG)
			Log.d(getClass(), "duplicateProgram "+id+" '"+name+"'");
		assert isValid();
		DbAdapter.ProgramCursor c = getProgram(id);
		Bundle b = setBundleProgram(null, c);
		c.close();
		b.putString(ProgramCursor.NAME, name);
		createProgram(b);
	}

	/**
	 * Renames one program; an id that matches no row changes nothing and raises no error.
	 */
	public void updateName(long id, String name) {
		assert isValid();

		final String sql = String.format(Locale.ENGLISH, "UPDATE "+ProgramCursor.DB+" SET "+
															ProgramCursor.NAME+"=? "+
														"WHERE "+ProgramCursor.ID+"=?");
		
		try {
			execSQL(mSQL, sql, new Object[] { name, id });
		}
		catch (SQLException e) {
			Log.e(getClass(), "Error updateName", e);
		}
	}

	/**
	 * Stores the phase 1 memory id and position for a program; only these two columns change.
	 */
	public void updatePhasePos(long id, int index, int pos) {
		assert isValid();

		final String sql = String.format(Locale.ENGLISH, "UPDATE "+ProgramCursor.DB+" SET "+
															ProgramCursor.P1_MEMORYID+"=?, "+ProgramCursor.P1_MEMORYPOS+"=? "+
														"WHERE "+ProgramCursor.ID+"=?");
		
		try {
			execSQL(mSQL, sql, new Object[] { index, pos, id });
		}
		catch (SQLException e) {
			Log.e(getClass(), "Error updatePhasePos", e);
		}
	}

	/**
	 * Sets the phase 2 duration and keeps its fade from running past the end. The fade becomes the
	 * stored fade capped at duration-5 and never below 0. For example duration 600 with fade 900
	 * gives 595, and duration 3 gives max(0, -2) = 0. The fade is read through the cursor getter,
	 * which already returns 0 for SILENCE.
	 */
	public void updateSleepDuration(long id, int duration) {
		assert isValid();
		
		final ProgramCursor cur = getProgram(id);
		int fade = Math.max(0, Math.min(duration-5, cur.getColFade(Activity_Program.ProgramPhase.SLEEP.ordinal())));
		cur.close();

		final String sql = String.format(Locale.ENGLISH, "UPDATE "+ProgramCursor.DB+" SET "+
															ProgramCursor.P2+ProgramCursor.DURATION+"=?, "+ProgramCursor.P2+ProgramCursor.FADE+"=? "+
														"WHERE "+ProgramCursor.ID+"=?");
		
		try {
			execSQL(mSQL, sql, new Object[] { duration, fade, id });
		}
		catch (SQLException e) {
			Log.e(getClass(), "Error updating sleep duration", e);
		}
	}

	/**
	 * Deletes one program by id; a missing id deletes nothing.
	 */
	public void deleteProgram(long _id) {
		assert isValid();
		final String sql = String.format(Locale.ENGLISH, "DELETE FROM "+ProgramCursor.DB+" WHERE "+ProgramCursor.ID+"=?");
		
		try {
			execSQL(mSQL, sql, new Object[] { _id });
		}
		catch (SQLException e) {
			Log.e(getClass(), "Error deleting program", e);
		}
	}

	/**
	 * Returns all programs sorted by name, already positioned on the first row. The caller owns
	 * the cursor and must close it; with no rows it is after the last row at once.
	 */
	public ProgramCursor getPrograms() {
		assert isValid();
		// The factory makes the query return a ProgramCursor, which is why the cast holds.
		ProgramCursor c = (ProgramCursor)mSQL.rawQueryWithFactory(new ProgramCursor.Factory(), ProgramCursor.QUERY+" ORDER BY "+ProgramCursor.NAME, null, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Returns the single program with that id, positioned on it, with the id bound as text. If no
	 * row matches the cursor is empty, and the column getters have no row to read.
	 */
	public ProgramCursor getProgram(long id) {
		assert isValid();
		ProgramCursor c = (ProgramCursor)mSQL.rawQueryWithFactory(new ProgramCursor.Factory(), ProgramCursor.QUERY+" WHERE "+ProgramCursor.ID+"=?", new String[] { Long.toString(id) }, null);
		c.moveToFirst();
		return c;
	}
	
	/**
	 * Counts rows by selecting only their ids; returns -1 when the query raises an SQLException, 0
	 * for an empty table.
	 */
	public int getProgramCount() {
		assert isValid();
		final String sql = String.format(Locale.ENGLISH, "SELECT "+ProgramCursor.ID+" FROM "+ProgramCursor.DB);
		int count = -1;
		
		try {
			count = cntAndClose(mSQL.rawQuery(sql, null));
		}
		catch (SQLException ex) {
			Log.e(getClass(), "Error in getProgramCount", ex);
		}
		
		return count;
	}
	
	/**
	 * Copies the cursor's current row into a Bundle keyed by column names, adding the id only when
	 * one is given. Values come through the typed getters, so the Bundle holds derived values:
	 * sound type as its ordinal, volume and fade as 0 for SILENCE, and the duration chosen by
	 * getColDuration. Passing this Bundle to updateProgram or createProgram stores those derived
	 * values.
	 */
	public Bundle setBundleProgram(Long _id, ProgramCursor cur) {
		Bundle b = new Bundle();
		
		assert isValid();
		
		if (_id != null)
			b.putLong(ProgramCursor.ID, _id);

		b.putString(ProgramCursor.NAME, cur.getColName());
		
		b.putBoolean(ProgramCursor.FLIGHTMODE, cur.getColFlightmode());
		b.putBoolean(ProgramCursor.SCREEN, cur.getColScreen());
		b.putBoolean(ProgramCursor.LOCK, cur.getColLock());
			
		b.putBoolean(ProgramCursor.P1, cur.getColPhase(0));
		b.putLong(ProgramCursor.P1+ProgramCursor.SOUND, cur.getColSound(0));
		b.putString(ProgramCursor.P1+ProgramCursor.SOUNDCHK, cur.getColSoundChk(0));
		b.putString(ProgramCursor.P1+ProgramCursor.SOUNDURI, cur.getColSoundURI(0));
		b.putInt(ProgramCursor.P1+ProgramCursor.SOUNDTYPE, cur.getColSoundType(0).ordinal());
		b.putBoolean(ProgramCursor.P1+ProgramCursor.SHUFFLE, cur.getColShuffle(0));
		b.putInt(ProgramCursor.P1+ProgramCursor.LENGTH, cur.getColLength(0));
		b.putInt(ProgramCursor.P1+ProgramCursor.VOLUME, cur.getColVolume(0));
		b.putInt(ProgramCursor.P1+ProgramCursor.FADE, cur.getColFade(0));
		b.putInt(ProgramCursor.P1+ProgramCursor.DURATION, cur.getColDuration(0));
		b.putBoolean(ProgramCursor.P1+ProgramCursor.REPEAT, cur.getColRepeat(0));
			
		b.putBoolean(ProgramCursor.P2, cur.getColPhase(1));
		b.putLong(ProgramCursor.P2+ProgramCursor.SOUND, cur.getColSound(1));
		b.putString(ProgramCursor.P2+ProgramCursor.SOUNDCHK, cur.getColSoundChk(1));
		b.putString(ProgramCursor.P2+ProgramCursor.SOUNDURI, cur.getColSoundURI(1));
		b.putInt(ProgramCursor.P2+ProgramCursor.SOUNDTYPE, cur.getColSoundType(1).ordinal());
		b.putBoolean(ProgramCursor.P2+ProgramCursor.SHUFFLE, cur.getColShuffle(1));
		b.putInt(ProgramCursor.P2+ProgramCursor.LENGTH, cur.getColLength(1));
		b.putInt(ProgramCursor.P2+ProgramCursor.VOLUME, cur.getColVolume(1));
		b.putInt(ProgramCursor.P2+ProgramCursor.FADE, cur.getColFade(1));
		b.putInt(ProgramCursor.P2+ProgramCursor.DURATION, cur.getColDuration(1));
		b.putBoolean(ProgramCursor.P2+ProgramCursor.REPEAT, cur.getColRepeat(1));

		b.putBoolean(ProgramCursor.P3, cur.getColPhase(2));
		b.putLong(ProgramCursor.P3+ProgramCursor.SOUND, cur.getColSound(2));
		b.putString(ProgramCursor.P3+ProgramCursor.SOUNDCHK, cur.getColSoundChk(2));
		b.putString(ProgramCursor.P3+ProgramCursor.SOUNDURI, cur.getColSoundURI(2));
		b.putInt(ProgramCursor.P3+ProgramCursor.SOUNDTYPE, cur.getColSoundType(2).ordinal());
		b.putBoolean(ProgramCursor.P3+ProgramCursor.SHUFFLE, cur.getColShuffle(2));
		b.putInt(ProgramCursor.P3+ProgramCursor.LENGTH, cur.getColLength(2));
		b.putInt(ProgramCursor.P3+ProgramCursor.VOLUME, cur.getColVolume(2));
		b.putInt(ProgramCursor.P3+ProgramCursor.FADE, cur.getColFade(2));
		b.putInt(ProgramCursor.P3+ProgramCursor.DURATION, cur.getColDuration(2));
		b.putBoolean(ProgramCursor.P3+ProgramCursor.REPEAT, cur.getColRepeat(2));
			
		b.putInt(ProgramCursor.P1_MEMORYID, cur.getColMemoryId());
		b.putInt(ProgramCursor.P1_MEMORYPOS, cur.getColMemoryPos());
			
		b.putBoolean(ProgramCursor.P2_CROSSFADE, cur.getColCrossfade());
		b.putBoolean(ProgramCursor.P2_ASKDURATION, cur.getColAskDuration());
		b.putBoolean(ProgramCursor.P2_DETECTSLEEP, cur.getColDetectSleep());
			
		b.putBoolean(ProgramCursor.P3_ALARM, cur.getColAlarm());
		b.putInt(ProgramCursor.P3_SNOOZE, cur.getColSnooze());
		
		return b;
	}
	
	/**
	 * Cursor over the Programs table with typed getters that look up each column by name on every
	 * call, so column order in the table does not matter. getColumnIndexOrThrow makes a missing
	 * column throw instead of reading the wrong field.
	 */
	static public class ProgramCursor extends SQLiteCursor {

		/** DB and column names */
		public static final String DB = "Programs";
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String FLIGHTMODE = "flightmode";
		public static final String SCREEN = "screen";
		public static final String LOCK = "lock";
		/**
		 * P is a compile-time constant, so these prefixes resolve to "p1", "p2" and "p3" even
		 * though P is declared further down.
		 */
		public static final String P1 = ProgramCursor.P+"1";
		public static final String P2 = ProgramCursor.P+"2";
		public static final String P3 = ProgramCursor.P+"3";
		public static final String SOUND = "_sound";
		public static final String SOUNDCHK = "_soundchk";
		public static final String SOUNDURI = "_soundURI";
		public static final String SOUNDTYPE = "_soundtype";
		public static final String SHUFFLE = "_shuffle";
		public static final String LENGTH = "_length";
		public static final String VOLUME = "_volume";
		public static final String FADE = "_fade";
		public static final String DURATION = "_duration";
		public static final String REPEAT = "_repeat";
		
		/**
		 * Extras that belong to one phase only and have no counterpart in the other phases, hence
		 * no per-phase getter index.
		 */
		public static final String P1_MEMORYID = ProgramCursor.P1+"_memoryId";
		public static final String P1_MEMORYPOS = ProgramCursor.P1+"_memoryPos";
		public static final String P2_CROSSFADE = ProgramCursor.P2+"_crossfade";
		public static final String P2_ASKDURATION = ProgramCursor.P2+"_askDuration";
		public static final String P2_DETECTSLEEP = ProgramCursor.P2+"_detectSleep";
		public static final String P3_ALARM = ProgramCursor.P3+"_alarm";
		public static final String P3_SNOOZE = ProgramCursor.P3+"_snooze";
		
		/**
		 * Phase column prefix; the getters and setSoundInvalid build names as P + (index+1) +
		 * suffix, for example index 1 plus VOLUME gives "p2_volume".
		 */
		public static final String P = "p";
		/**
		 * Every query selects all columns, because the getters may ask for any of them.
		 */
		private static final String QUERY = "SELECT * FROM "+DB;

		/**
		 * Private so instances only come from Factory through rawQueryWithFactory.
		 */
		private ProgramCursor(SQLiteDatabase db, SQLiteCursorDriver drv, String editTable, SQLiteQuery query) {
			super(db, drv, editTable, query);
		}
		
		public long getColId()				{ return getLong(this.getColumnIndexOrThrow(ID)); }
		public String getColName()			{ return getString(this.getColumnIndexOrThrow(NAME)); }

		/**
		 * Switch columns count as true only when the stored value is exactly 1; 0 or any other
		 * number reads as false.
		 */
		public boolean getColFlightmode()	{ return getInt(this.getColumnIndexOrThrow(FLIGHTMODE)) == 1; }
		public boolean getColScreen()		{ return getInt(this.getColumnIndexOrThrow(SCREEN)) == 1; }
		public boolean getColLock()			{ return getInt(this.getColumnIndexOrThrow(LOCK)) == 1; }
		
		public boolean getColCrossfade()	{ return getInt(this.getColumnIndexOrThrow(P2_CROSSFADE)) == 1; }
		public boolean getColAskDuration()	{ return getInt(this.getColumnIndexOrThrow(P2_ASKDURATION)) == 1; }
		public boolean getColDetectSleep()	{ return getInt(this.getColumnIndexOrThrow(P2_DETECTSLEEP)) == 1; }
		
		public int getColMemoryId()			{ return getInt(this.getColumnIndexOrThrow(P1_MEMORYID)); }
		public int getColMemoryPos()		{ return getInt(this.getColumnIndexOrThrow(P1_MEMORYPOS)); }
		
		public boolean getColAlarm()		{ return getInt(this.getColumnIndexOrThrow(P3_ALARM)) == 1; }
		public int getColSnooze()			{ return getInt(this.getColumnIndexOrThrow(P3_SNOOZE)); }
		
		/**
		 * Phase index p is 0 to 2 and maps to the p1 to p3 columns by adding one.
		 */
		public boolean getColPhase(int p)		{ return getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1))) == 1; }
		public long getColSound(int p)			{ return getLong(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+SOUND)); }
		public String getColSoundChk(int p)		{ return getString(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+SOUNDCHK)); }
		public String getColSoundURI(int p)		{ return getString(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+SOUNDURI)); }
		/**
		 * The stored value is used as an index into SoundType.values(), so it must be a valid
		 * current ordinal; a stored value outside that range throws.
		 */
		public SoundType getColSoundType(int p)	{ return SoundType.values()[getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+SOUNDTYPE))]; }
		public boolean getColShuffle(int p)	{ return getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+SHUFFLE)) == 1; }
		public int getColLength(int p)			{ return getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+LENGTH)); }
		/**
		 * Volume and fade read as 0 for SILENCE regardless of what the column holds.
		 */
		public int getColVolume(int p)			{ return getColSoundType(p) == SoundType.SILENCE ? 0 : getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+VOLUME)); }
		public int getColFade(int p)			{ return getColSoundType(p) == SoundType.SILENCE ? 0 : getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+FADE)); }
		public boolean getColRepeat(int p)		{ return getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+REPEAT)) == 1; }
		/**
		 * Duration is the stored duration when repeat is on or the type is neither MUSIC nor
		 * RINGTONE; otherwise it is the sound's length. For example MUSIC, repeat off, length 240,
		 * duration 1200 gives 240.
		 */
		public int getColDuration(int p)		{ SoundType type = getColSoundType(p); return getColRepeat(p) || type != SoundType.MUSIC && type != SoundType.RINGTONE ? getInt(this.getColumnIndexOrThrow(ProgramCursor.P+(p+1)+DURATION)) : getColLength(p); }
		
		/**
		 * Scans from the first row for the given id and returns its row position, leaving the
		 * cursor on that row. If the id is absent it returns 0, the same as a match on the first
		 * row, and the cursor ends after the last row.
		 */
		public int seekPos(long id) {
			this.moveToFirst();
			while (id != getColId()) {
				if (!this.moveToNext())
					return 0;
			}
			
			return this.getPosition();
		}
		
		/**
		 * Passed to rawQueryWithFactory so the database builds ProgramCursor objects instead of
		 * plain cursors.
		 */
		private static class Factory implements SQLiteDatabase.CursorFactory {
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver drv, String editTable, SQLiteQuery query) {
				return new ProgramCursor(db, drv, editTable, query);
			}
		}
	}
}
