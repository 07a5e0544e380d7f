/*
 * Stores recorded workouts in a local SQLite file and rebuilds them as MMTActivity objects and
 * summary statistics. Each workout is one activity row. Its location, cadence, heart-rate and
 * power samples sit in separate tables, keyed by the activity row's local `id`. The row also
 * carries a second number, `activity_id`, so many lookups and updates come in pairs keyed by one
 * or the other. The nested helper creates the file on first use. On every later open it runs
 * additive column changes and a one-off backfill, so older files reach the current schema. The
 * sample getters resolve an activity whose id is -1 through its activity_id before querying. The
 * statistics methods read the member_id preference, bucket rows against today, week, month and
 * year boundaries taken from the current calendar, and push last-seen values into the application
 * object.
 */
package com.valrenia.outfrontfree.model.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.Cadence;
import com.valrenia.outfrontfree.model.activity.HeartRate;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.activity.Power;
import com.valrenia.outfrontfree.model.stats_calculator.ActivityBreakdown;
import com.valrenia.outfrontfree.model.stats_calculator.ActivityTotal;
import com.valrenia.outfrontfree.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Wraps one SQLiteDatabase handle that the constructor opens and every method shares until close()
 * is called. Callers can group several writes with beginTransaction and endTransaction.
 */
public class Database {

	/**
	 * Used to read preferences in getActivities, the week-label string resource and the unit
	 * conversion factor in addDifferences.
	 */
	private Context context;
	private static final String DATABASE_NAME = "outfront.db";
	/**
	 * Stays at 1 because schema changes are applied in OpenHelper.getWritableDatabase on every
	 * open rather than through version upgrades, which is why onUpgrade is empty.
	 */
	private static final int DATABASE_VERSION = 1;
    /**
     * The single handle all queries and statements run on; it is set once in the constructor.
     */
    private SQLiteDatabase db;

	// Activity SQL
	private static final String CREATE_activity
	= "CREATE TABLE activity ("
	+"id INTEGER PRIMARY KEY , "
	+"title VARCHAR(100), "
	+"activity_type VARCHAR(25), " 
	+"public TINYINT(1), "
	+"complete TINYINT(1), "
	+"start_area VARCHAR(100) DEFAULT NULL, "
	+"end_area VARCHAR(100) DEFAULT NULL, "
	+"activity_id INTEGER, "
	+"tags VARCHAR(100) DEFAULT NULL, "
	+"author VARCHAR(100), "
	+"author_id INTEGER, "
	+"start_country VARCHAR(100) DEFAULT NULL, "
	+"start_country_code VARCHAR(3) DEFAULT NULL, " 
	+"end_country VARCHAR(100) DEFAULT NULL, " 
	+"end_country_code VARCHAR(3) DEFAULT NULL, "
	+"notes TEXT, " 
	+"paused_time DOUBLE DEFAULT 0, "
	+"calories INTEGER DEFAULT 0, "
	+"timestamp DOUBLE, "
	+"duration INTEGER, "
	+"distance DOUBLE, "
	+"latitude DOUBLE, "
	+"longitude DOUBLE, "
	+"downloaded INTEGER DEFAULT 0, "
	+"power_norm DOUBLE DEFAULT 0, "
	+"power_avg DOUBLE DEFAULT 0, "
	+"power_vi DOUBLE DEFAULT 0, "
	+"power_ae DOUBLE DEFAULT 0, "
	+"power_wpk DOUBLE DEFAULT 0, "
	+"power_w DOUBLE DEFAULT 0, "
	+"power_if DOUBLE DEFAULT 0, "
	+"power_tl DOUBLE DEFAULT 0, "
	+"power_ad DOUBLE DEFAULT 0, "
	+"power_threshold DOUBLE DEFAULT 0, "
	+"power_zones VARCHAR(255) DEFAULT NULL, "
	+"heart_rate_threshold DOUBLE DEFAULT 0, "
	+"heart_rate_zones VARCHAR(255) DEFAULT NULL" 
	+")";

	/**
	 * The activity_id column here holds the local activity.id, not the activity.activity_id
	 * column. insertLocation, deleteActivity and getActivityLocations all use it that way.
	 */
	private static final String CREATE_location = 
		"CREATE TABLE location ("+
		"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
		"activity_id INTEGER, "+
		"latitude DOUBLE, "+
		"longitude DOUBLE, "+
		"altitude DOUBLE, "+
		"distance DOUBLE, "+
		"speed DOUBLE, "+
		"timestamp DOUBLE, "+
		"timestamp_str VARCHAR(20))";

	/**
	 * The IF NOT EXISTS clause lets this run against a file that already has the index. onCreate
	 * runs every index statement only after all tables exist, since an index needs its table.
	 */
	private static final String CREATE_location_index = 
		"CREATE INDEX IF NOT EXISTS location_track_id ON location(activity_id)";
	private static final String CREATE_cadence = 
		"CREATE TABLE cadence ("+
		"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "+
		"cadence DOUBLE, "+
		"timestamp DOUBLE, "+
		"timestamp_str VARCHAR(20), "+
		"activity_id INTEGER)";

	/**
	 * The constant is declared before the heart_rate table, but onCreate executes it after
	 * CREATE_heart_rate, which is the order that matters.
	 */
	private static final String CREATE_heart_rate_index = 
		"CREATE INDEX IF NOT EXISTS heart_rate_track_id ON heart_rate(activity_id)";
	private static final String CREATE_heart_rate = 
		"CREATE TABLE heart_rate ("+
		"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "+
		"heart_rate DOUBLE, "+
		"timestamp DOUBLE, "+
		"timestamp_str VARCHAR(20), "+
		"activity_id INTEGER)";

	/**
	 * Paired with CREATE_cadence above. Declaration order does not matter, because onCreate
	 * decides the execution order.
	 */
	private static final String CREATE_cadence_index = 
		"CREATE INDEX IF NOT EXISTS cadence_track_id ON cadence(activity_id)";
	/**
	 * The five pedal and balance columns default to 0, so rows inserted without them read 0.
	 * getWritableDatabase adds the same columns with the same default to files created before they
	 * existed.
	 */
	private static final String CREATE_power = 
		"CREATE TABLE power ("+
		"id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , "+
		"activity_id INTEGER, "+
		"power DOUBLE, "+
		"timestamp DOUBLE, "+
		"timestamp_str VARCHAR(20), "+
		"left_right_balance DOUBLE DEFAULT 0, "+
		"left_torque_effectiveness DOUBLE DEFAULT 0, "+
		"right_torque_effectiveness DOUBLE DEFAULT 0, "+
		"left_pedal_smoothness DOUBLE DEFAULT 0, "+
		"right_pedal_smoothness DOUBLE DEFAULT 0)";

	private static final String CREATE_power_index = 
		"CREATE INDEX IF NOT EXISTS power_track_id ON power(activity_id)";


	// Insert, update and delete SQL
	private static final String INSERT_activity = 
		"INSERT INTO activity (author, author_id, title, activity_type, public, complete, activity_id, tags, notes, timestamp, duration, distance, latitude, longitude, downloaded, power_norm, power_avg, power_vi, power_ae, power_wpk, power_w, power_if, power_tl, power_ad, power_threshold, power_zones, heart_rate_threshold, heart_rate_zones) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Placeholders are bound by position in insertLocation, so the column order here must match
	 * the bind indexes there. The same holds for every INSERT and UPDATE below.
	 */
	private static final String INSERT_location = 
		"INSERT INTO location (activity_id, latitude, longitude, altitude, distance, speed, timestamp, timestamp_str) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_cadence = 
		"INSERT INTO cadence (activity_id, cadence, timestamp, timestamp_str) VALUES (?, ?, ?, ?)";
	private static final String INSERT_heart_rate = 
		"INSERT INTO heart_rate (activity_id, heart_rate, timestamp, timestamp_str) VALUES (?, ?, ?, ?)";
	private static final String INSERT_power = 
		"INSERT INTO power (activity_id, power, timestamp, timestamp_str, left_right_balance, left_torque_effectiveness, right_torque_effectiveness, left_pedal_smoothness, right_pedal_smoothness) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Links a local row (id) to an activity_id value. Methods ending in ByActivityID use the
	 * activity_id forms below and change every row sharing that value.
	 */
	private static final String UPDATE_activity_activity_id = 
		"UPDATE activity SET activity_id = ? WHERE id = ?";
	private static final String UPDATE_activity_title = 
		"UPDATE activity SET title = ? WHERE id = ?";
	private static final String UPDATE_activity_public = 
		"UPDATE activity SET public = ? WHERE id = ?";
	private static final String UPDATE_activity_public_by_activity_id = 
		"UPDATE activity SET public = ? WHERE activity_id = ?";
	private static final String UPDATE_activity_notes = 
		"UPDATE activity SET notes = ? WHERE id = ?";
	private static final String UPDATE_activity_notes_by_activity_id= 
		"UPDATE activity SET notes = ? WHERE activity_id = ?";
	private static final String UPDATE_activity_activity_type = 
		"UPDATE activity SET activity_type = ? WHERE id = ?";
	private static final String UPDATE_activity_activity_type_by_activity_id = 
		"UPDATE activity SET activity_type = ? WHERE activity_id = ?";
	private static final String UPDATE_activity_tags = 
		"UPDATE activity SET tags = ? WHERE id = ?";
	private static final String UPDATE_activity_tags_by_activity_id= 
		"UPDATE activity SET tags = ? WHERE activity_id = ?";
	/**
	 * Takes only the row id because the flag is always set to 1. Nothing in this class clears it
	 * again.
	 */
	private static final String UPDATE_activity_complete = 
		"UPDATE activity SET complete = 1 WHERE id = ?";
	private static final String UPDATE_activity_paused_time = 
		"UPDATE activity SET paused_time = ? WHERE id = ?";
	private static final String UPDATE_activity_start = 
		"UPDATE activity SET start_area = ?, start_country = ?, start_country_code = ? WHERE id = ?";
	private static final String UPDATE_activity_end = 
		"UPDATE activity SET end_area = ?, end_country = ?, end_country_code = ? WHERE id = ?";
	/**
	 * Like UPDATE_activity_complete, this only ever sets the flag to 1.
	 */
	private static final String UPDATE_activity_downloaded = 
		"UPDATE activity SET downloaded = 1 WHERE id = ?";
	private static final String UPDATE_activity_calories = 
		"UPDATE activity SET calories = ? WHERE id = ?";
	private static final String UPDATE_activity_timestamp = 
		"UPDATE activity SET timestamp = ? WHERE id = ?";
	private static final String UPDATE_activity_duration = 
		"UPDATE activity SET duration = ? WHERE id = ?";
	private static final String UPDATE_activity_location = 
		"UPDATE activity SET latitude = ?, longitude = ? WHERE id = ?";
	private static final String UPDATE_activity_distance = 
		"UPDATE activity SET distance = ? WHERE id = ?";

	/**
	 * Keyed by the local id. The four sample DELETEs that follow match their activity_id column
	 * against that same local id.
	 */
	private static final String DELETE_activity = 
		"DELETE FROM activity WHERE id = ?";
	private static final String DELETE_activity_locations = 
		"DELETE FROM location WHERE activity_id = ?";
	private static final String DELETE_activity_cadences = 
		"DELETE FROM cadence WHERE activity_id = ?";
	private static final String DELETE_activity_heart_rates = 
		"DELETE FROM heart_rate WHERE activity_id = ?";
	private static final String DELETE_activity_powers = 
		"DELETE FROM power WHERE activity_id = ?";

	/**
	 * Opens the database file and brings it to the current schema. A missing file is created
	 * through onCreate; an existing file goes through the column-adding steps in
	 * getWritableDatabase.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
        /**
         * Resolved once in the constructor so getWritableDatabase can test whether the file is
         * already there.
         */
        private File m_DBFile;
        
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            m_DBFile = context.getDatabasePath(DATABASE_NAME);
        }

        /**
         * Synchronized so two threads cannot run the open-and-migrate sequence at the same time on
         * one helper. Every call re-runs all the ALTER statements and the backfill; steps that are
         * already applied fail and are only logged. The returned handle is owned by the caller.
         */
        @Override
        synchronized public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db;
            // An existing file is opened directly, so SQLiteOpenHelper's version check and its
            // onCreate and onUpgrade callbacks never run for it. Without a create flag,
            // openDatabase opens the file read-write. NO_LOCALIZED_COLLATORS skips setting up the
            // locale-specific collator.
            if (m_DBFile.exists()) {
                db = SQLiteDatabase.openDatabase(m_DBFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } 
            else {
                // Only reached for a new file. The superclass runs onCreate, whose CREATE
                // statements already contain every column, so each ALTER below then throws and is
                // just logged.
                db = super.getWritableDatabase();
            }
            Log.v("OutFront", "Done getting db");
            
            // ADD TIME STAMP AND DURATION TO ACTIVITY AND POPULATE PREVIOUSLY LOGGED ACIVITIES WITH THE LATEST AND EARLIEST TIMESTAMP
            try {
            	// Each ALTER has its own try because SQLite has no ADD COLUMN IF NOT EXISTS, and a
            	// duplicate column raises an exception. These first six columns are added without
            	// a default, so rows already present read NULL in them until the backfill below
            	// fills the first five.
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"timestamp\" DOUBLE");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `timestamp` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"duration\" INT");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `duration` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"distance\" DOUBLE");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `distance` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"latitude\" DOUBLE");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `latitude` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"longitude\" DOUBLE");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `longitude` already exists in `activity`");
            }
            try {
            	// A row predating this column keeps NULL here. getInt reads that as 0, so such
            	// rows count as not downloaded.
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"downloaded\" INTEGER");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `downloaded` already exists in `activity`");
            }
            try {
            	// From here on each added power column carries DEFAULT 0, so older rows read 0
            	// instead of NULL.
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_norm\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_norm` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_avg\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_avg` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_vi\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_vi` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_ae\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_ae` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_wpk\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_wpk` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_w\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_w` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_if\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_if` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_tl\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_tl` already exists in `activity`");
            }
            try {
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_ad\" DOUBLE DEFAULT 0");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Column `power_ad` already exists in `activity`");
            }
            // SET DATETIME
            try {
		    	// The inner join restricts the backfill to activities that still have a NULL
		    	// timestamp and at least one location row, so each activity is filled at most
		    	// once. Activities without locations stay NULL. Latitude and longitude are bare
		    	// columns in an aggregate that uses both min and max, so SQLite takes them from
		    	// some row of the group without saying which.
		    	Cursor db_cursor = db.rawQuery("SELECT a.id, min(l.timestamp) as from_timestamp, max(l.timestamp) as to_timestamp, max(l.distance), l.latitude, l.longitude FROM activity as a, location as l WHERE a.id = l.activity_id AND a.timestamp IS NULL GROUP BY l.activity_id", null);
		    	if (db_cursor.moveToFirst()) {
		    		do {
		    			// Column 0 is the local activity id that the UPDATE below targets.
		    			long id = db_cursor.getInt(0);
		    			double from_timestamp = db_cursor.getDouble(1);
		    			double to_timestamp = db_cursor.getDouble(2);
		    			// The duration is the span between the first and last location sample. For
		    			// example, timestamps 1000.0 and 1600.5 give 600.5.
		    			double duration = to_timestamp - from_timestamp;
		    			double distance = db_cursor.getDouble(3); 
		    			double latitude = db_cursor.getDouble(4);
		    			double longitude = db_cursor.getDouble(5);
		    			// Values are concatenated as quoted text. The declared numeric types of
		    			// these columns give them numeric affinity, so SQLite stores the text as
		    			// numbers.
		    			db.execSQL("UPDATE activity SET `timestamp` = '"+from_timestamp+"', `duration` = '"+duration+"', `distance` = '"+distance+"', `latitude` = '"+latitude+"', `longitude` = '"+longitude+"' WHERE `id` = "+id);
		    		} while (db_cursor.moveToNext());
		    	}
		    	if (db_cursor != null && !db_cursor.isClosed()) {
					db_cursor.close();
				}
            }
            catch (Exception e) {
            	// A failure anywhere in the backfill is logged and opening carries on, so rows
            	// updated before the failure keep their new values.
            	Log.v("OutFront", "Error in openDB setting timestamps, latitudes and longitudes - "+e.toString());
            }
            
            // Add threshold and zones columns
            try {
            	// These four columns must stay in one group. Once power_threshold exists, the
            	// first statement throws and the other three are skipped, so the group relies on
            	// all four having been added together.
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_threshold\" DOUBLE DEFAULT 0");
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"power_zones\" VARCHAR(255) DEFAULT NULL");
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"heart_rate_threshold\" DOUBLE DEFAULT 0");
            	db.execSQL("ALTER TABLE \"activity\" ADD COLUMN \"heart_rate_zones\" VARCHAR(255) DEFAULT NULL");
            	Log.v("OutFront", "Added zones columns to track");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Power columns already exists in `activity`");
            }
            try {
            	// Grouped the same way as the zone columns: an existing left_right_balance column
            	// makes the first statement throw and skips the other four.
            	db.execSQL("ALTER TABLE \"power\" ADD COLUMN \"left_right_balance\" DOUBLE DEFAULT 0");
            	db.execSQL("ALTER TABLE \"power\" ADD COLUMN \"left_torque_effectiveness\" DOUBLE DEFAULT 0");
            	db.execSQL("ALTER TABLE \"power\" ADD COLUMN \"right_torque_effectiveness\" DOUBLE DEFAULT 0");
            	db.execSQL("ALTER TABLE \"power\" ADD COLUMN \"left_pedal_smoothness\" DOUBLE DEFAULT 0");
            	db.execSQL("ALTER TABLE \"power\" ADD COLUMN \"right_pedal_smoothness\" DOUBLE DEFAULT 0");
            	Log.v("OutFront", "Added extended columns to power");
            }
            catch (Exception e) {
            	Log.v("OutFront", "Extended columns already exists in `power`");
            }
            
            Log.v("OutFront", "Done modding db");
            // The handle now has every column that the INSERT, UPDATE and SELECT strings of the
            // outer class name.
            return db;
        }
        
		/**
		 * Runs only when the superclass creates a new file. All five tables are built before any
		 * index, because each index statement needs its table.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Create the tables and their indexes
			db.execSQL(CREATE_activity);	
			db.execSQL(CREATE_location);	
			db.execSQL(CREATE_cadence);	
			db.execSQL(CREATE_heart_rate);	
			db.execSQL(CREATE_power);	
			db.execSQL(CREATE_location_index);	
			db.execSQL(CREATE_heart_rate_index);	
			db.execSQL(CREATE_cadence_index);	
			db.execSQL(CREATE_power_index);	
		}

		/**
		 * Never reached in practice: DATABASE_VERSION never changes, and existing files bypass the
		 * superclass open path altogether.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Opens the file eagerly, so every new Database instance runs the full migration pass in
	 * getWritableDatabase. The handle stays open until close().
	 */
	public Database(Context context) {
		this.context = context;
        OpenHelper oh = new OpenHelper(this.context);
        this.db = oh.getWritableDatabase();
	}
	
	/**
	 * Starts a transaction on the shared handle. Every write made until endTransaction becomes
	 * part of it.
	 */
	public void beginTransaction() {
		this.db.beginTransaction();
	}
	
	/**
	 * Always marks the transaction successful before ending it, so everything since
	 * beginTransaction is committed. This pair offers no rollback path.
	 */
	public void endTransaction() {
		this.db.setTransactionSuccessful();
		this.db.endTransaction();
	}
	
	/**
	 * Maps an activity_id value to the local row id, taking the first matching row. It returns -1
	 * when no row has that activity_id.
	 */
	public int getActivityIdByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`id`", "`activity_id`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			int id = c.getInt(0);
			int act_id = c.getInt(1);
			return id;
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Writes a new activity row and returns its local id. Because id is an INTEGER PRIMARY KEY,
	 * that id is the row id that executeInsert returns; executeInsert returns -1 if the insert
	 * fails. Area, country, paused_time and calories are not in the statement, so they take their
	 * column defaults. Binds 1 to 28 follow the column order of INSERT_activity.
	 */
	public long insertActivity(
		String author, int author_id, String title, String activity_type_id, 
		boolean public_track, boolean complete, int activity_id, String tags, String notes,
		double latest_timestamp, int duration, double distance, double latitude, double longitude, boolean downloaded,
		double power_norm, double power_avg, double power_vi, double power_ae, double power_wpk,
		double power_w, double power_if, double power_tl, double power_ad, double power_threshold,
		int[] power_zones, double heart_rate_threshold, int[] heart_rate_zones
	) {
		// Zone arrays are stored as comma-joined text: {120,140,160} becomes "120,140,160". A null
		// or empty array gives "", which the readers treat as having no zones.
		String power_zones_str = "";
		String heart_rate_zones_str = "";
		if (power_zones != null) {
			for (int i=0; i<power_zones.length; i++) {
				power_zones_str += power_zones[i];
				if (i != power_zones.length-1) {
					power_zones_str += ",";
				}
			}
		}
		if (heart_rate_zones != null) {
			for (int i=0; i<heart_rate_zones.length; i++) {
				heart_rate_zones_str += heart_rate_zones[i];
				if (i != heart_rate_zones.length-1) {
					heart_rate_zones_str += ",";
				}
			}
		}
		SQLiteStatement stmt = this.db.compileStatement(Database.INSERT_activity);
		// author, title, activity_type_id, tags and notes must be non-null, because
		// SQLiteStatement.bindString rejects null with IllegalArgumentException.
		stmt.bindString(1, author);
		stmt.bindLong(2, author_id);
		stmt.bindString(3, title);
		stmt.bindString(4, activity_type_id);
		// Booleans are stored as 1 or 0. The readers compare with == 1, so any other stored value
		// reads as false.
		if (public_track) {
			stmt.bindLong(5, 1);
		}
		else {
			stmt.bindLong(5, 0);	
		}
		if (complete) {
			stmt.bindLong(6, 1);
		}
		else {
			stmt.bindLong(6, 0);	
		}
		stmt.bindLong(7, activity_id);
		stmt.bindString(8, tags);
		stmt.bindString(9, notes);
		// The latest_timestamp argument is written to the timestamp column. That column is the
		// reference point the sample getters subtract to get per-sample durations.
		stmt.bindDouble(10, latest_timestamp);
		stmt.bindLong(11, duration);
		stmt.bindDouble(12, distance);
		stmt.bindDouble(13, latitude);
		stmt.bindDouble(14, longitude);
		stmt.bindLong(15, downloaded ? 1 : 0);
		stmt.bindDouble(16, power_norm);
		stmt.bindDouble(17, power_avg);
		stmt.bindDouble(18, power_vi);
		stmt.bindDouble(19, power_ae);
		stmt.bindDouble(20, power_wpk);
		stmt.bindDouble(21, power_w);
		stmt.bindDouble(22, power_if);
		stmt.bindDouble(23, power_tl);
		stmt.bindDouble(24, power_ad);
		stmt.bindDouble(25, power_threshold);
		stmt.bindString(26, power_zones_str);
		stmt.bindDouble(27, heart_rate_threshold);
		stmt.bindString(28, heart_rate_zones_str);
		long id = stmt.executeInsert();
		stmt.close();
		return id;
	}
	
	/**
	 * Deletes by local id: first the activity row, then all of its location, heart-rate, cadence
	 * and power samples. The five statements are not wrapped in a transaction here, so a caller
	 * wanting all-or-nothing must wrap the call in beginTransaction and endTransaction.
	 */
	public void deleteActivity(int id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.DELETE_activity);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
		stmt = this.db.compileStatement(Database.DELETE_activity_locations);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
		stmt = this.db.compileStatement(Database.DELETE_activity_heart_rates);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
		stmt = this.db.compileStatement(Database.DELETE_activity_cadences);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
		stmt = this.db.compileStatement(Database.DELETE_activity_powers);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Deletes by activity_id values rather than local ids. It first resolves the matching local
	 * ids, then removes their samples, then the activity rows themselves. An empty array, or one
	 * that matches no rows, returns before anything is deleted.
	 */
	public void deleteActivities(int[] activity_ids) {
		
		if (activity_ids.length == 0) {
			return;	
		}
		
		String ids = "";
		String track_ids = "";
		// The values are ints, so the IN list can only contain digits, minus signs and commas. For
		// example, {7, 9} builds "7,9,", and the trailing comma is trimmed to give "7,9".
		for (int i=0; i<activity_ids.length; i++) {
			track_ids += activity_ids[i]+",";
		}
		
		track_ids = track_ids.substring(0, track_ids.length()-1);
		
		// The sample rows point at the local id, so the local ids must be collected before any
		// activity row is removed.
		String SELECT_activities_by_activity_ids = "SELECT id FROM activity WHERE activity_id IN ("+track_ids+")";
		Cursor c = this.db.rawQuery(SELECT_activities_by_activity_ids, null);
		if (c.moveToFirst()) {
			do {
				ids += c.getString(0)+",";
			}
			while (c.moveToNext());
		}
		else {
			// With no matching activity rows there are no samples to remove, so the method stops
			// here.
			return;	
		}
		
		// Drops the trailing comma. For example, local ids 3 and 5 give "3,5".
		ids = ids.substring(0, ids.length()-1);
		
		// Locations go in a single IN statement. The other three sample tables are cleared one
		// bound id at a time with the shared DELETE strings.
		String DELETE_activity_locations_by_activity_ids = "DELETE FROM location WHERE activity_id IN ("+ids+")";
		this.db.execSQL(DELETE_activity_locations_by_activity_ids);
		for (String id : ids.split(",")) {
			this.db.execSQL(Database.DELETE_activity_heart_rates, new Object[] { id });
			this.db.execSQL(Database.DELETE_activity_cadences, new Object[] { id });
			this.db.execSQL(Database.DELETE_activity_powers, new Object[] { id });
		}
		
		// The activity rows are removed last, matched by the same activity_id list that selected
		// them.
		String DELETE_activity_by_activity_ids = "DELETE FROM activity WHERE activity_id IN ("+track_ids+")";
		this.db.execSQL(DELETE_activity_by_activity_ids);
	}
	
	/**
	 * Sets the activity_id column on the row with local id `id`, linking that row to the number
	 * later lookups use.
	 */
	public void updateActivityActivityId(int id, int activity_id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_activity_id);
		stmt.bindLong(1, activity_id);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	public void updateActivityTitle(int id, String title) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_title);
		stmt.bindString(1, title);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Keyed by local id. The boolean is stored as 1 or 0.
	 */
	public void updateActivityPublic(int id, boolean is_public) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_public);
		if (is_public) {
			stmt.bindLong(1, 1);
		}
		else {
			stmt.bindLong(1, 0);	
		}
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Changes every row whose activity_id matches, not just the first one.
	 */
	public void updateActivityPublicByActivityID(int activity_id, boolean is_public) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_public_by_activity_id);
		if (is_public) {
			stmt.bindLong(1, 1);
		}
		else {
			stmt.bindLong(1, 0);	
		}
		stmt.bindLong(2, activity_id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * notes must be non-null for bindString.
	 */
	public void updateActivityNotes(int id, String notes) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_notes);
		stmt.bindString(1, notes);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Updates every row sharing this activity_id. notes must be non-null.
	 */
	public void updateActivityNotesByActivityID(int activity_id, String notes) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_notes_by_activity_id);
		stmt.bindString(1, notes);
		stmt.bindLong(2, activity_id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Keyed by local id. The type string must be non-null.
	 */
	public void updateActivityActivityType(int id, String activity_type_id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_activity_type);
		stmt.bindString(1, activity_type_id);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Updates all rows with this activity_id.
	 */
	public void updateActivityActivityTypeByActivityID(int activity_id, String activity_type_id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_activity_type_by_activity_id);
		stmt.bindString(1, activity_type_id);
		stmt.bindLong(2, activity_id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * tags is stored as given. The readers split it on commas, so the caller decides the separator
	 * layout.
	 */
	public void updateActivityTags(int id, String tags) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_tags);
		stmt.bindString(1, tags);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Updates all rows with this activity_id. tags must be non-null.
	 */
	public void updateActivityTagsByActivityID(int activity_id, String tags) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_tags_by_activity_id);
		stmt.bindString(1, tags);
		stmt.bindLong(2, activity_id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Only sets complete to 1. completeIncompleteTracks does the same for every row.
	 */
	public void updateActivityComplete(int id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_complete);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * The column is DOUBLE, but getActivities and getActivity read it back with getInt, so
	 * fractional seconds are dropped on reading.
	 */
	public void updateActivityPausedTime(int id, double paused_time) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_paused_time);
		stmt.bindDouble(1, paused_time);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * All three strings must be non-null because each goes through bindString.
	 */
	public void updateActivityStart(int id, String start_area, String start_country, String start_country_code) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_start);
		stmt.bindString(1, start_area);	
		stmt.bindString(2, start_country);	
		stmt.bindString(3, start_country_code);	
		stmt.bindLong(4, id);
		stmt.execute();
		stmt.close();
	}

	/**
	 * Same rules as updateActivityStart, for the end columns.
	 */
	public void updateActivityEnd(int id, String end_area, String end_country, String end_country_code) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_end);
		stmt.bindString(1, end_area);	
		stmt.bindString(2, end_country);	
		stmt.bindString(3, end_country_code);	
		stmt.bindLong(4, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Marks the row as downloaded. getActivities fills the sample counts only for rows with this
	 * flag set.
	 */
	public void setActivityDownloaded(int id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_downloaded);
		stmt.bindLong(1, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Keyed by local id. The statistics methods sum this column per period.
	 */
	public void updateActivityCalories(int id, int calories) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_calories);
		stmt.bindLong(1, calories);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * activity_id here is the local activity id. The timestamp should be on the same scale as the
	 * activity's timestamp, because the getters subtract one from the other to get each sample's
	 * duration. Returns the new location row id.
	 */
	public long insertLocation(
		int activity_id, double latitude, double longitude, double altitude,
		double distance, double speed, double timestamp, String timestamp_str
	) {
		SQLiteStatement stmt = this.db.compileStatement(Database.INSERT_location);
		stmt.bindLong(1, activity_id);
		stmt.bindDouble(2, latitude);
		stmt.bindDouble(3, longitude);
		stmt.bindDouble(4, altitude);
		stmt.bindDouble(5, distance);
		stmt.bindDouble(6, speed);
		stmt.bindDouble(7, timestamp);
		stmt.bindString(8, timestamp_str);
		long location_id = stmt.executeInsert();
		stmt.close();
		return location_id;
	}
	
	/**
	 * Binds the value as a long into a DOUBLE column, so only whole numbers are written. The
	 * argument order is value first, then id, unlike the update methods above.
	 */
	public void setActivityTimestamp(long timestamp, int id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_timestamp);
		stmt.bindLong(1, timestamp);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Value first, id second, as in setActivityTimestamp.
	 */
	public void updateActivityDuration(int duration, int id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_duration);
		stmt.bindLong(1, duration);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Overwrites the single latitude and longitude pair kept on the activity row.
	 */
	public void setActivityLocation(double latitude, double longitude, int id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_location);
		stmt.bindDouble(1, latitude);
		stmt.bindDouble(2, longitude);
		stmt.bindLong(3, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Value first, id second. The statistics and speed calculations read this distance.
	 */
	public void updateActivityDistance(double distance, int id) {
		SQLiteStatement stmt = this.db.compileStatement(Database.UPDATE_activity_distance);
		stmt.bindDouble(1, distance);
		stmt.bindLong(2, id);
		stmt.execute();
		stmt.close();
	}
	
	/**
	 * Stores one cadence sample against the local activity id and returns its row id.
	 */
	public long insertCadence(
		int activity_id, double cadence, double timestamp, String timestamp_str
	) {
		SQLiteStatement stmt = this.db.compileStatement(Database.INSERT_cadence);
		stmt.bindLong(1, activity_id);
		stmt.bindDouble(2, cadence);
		stmt.bindDouble(3, timestamp);
		stmt.bindString(4, timestamp_str);
		long cadence_id = stmt.executeInsert();
		stmt.close();
		return cadence_id;
	}
	
	/**
	 * Stores one heart-rate sample against the local activity id and returns its row id.
	 */
	public long insertHeartRate(
		int activity_id, double heart_rate, double timestamp, String timestamp_str
	) {
		SQLiteStatement stmt = this.db.compileStatement(Database.INSERT_heart_rate);
		stmt.bindLong(1, activity_id);
		stmt.bindDouble(2, heart_rate);
		stmt.bindDouble(3, timestamp);
		stmt.bindString(4, timestamp_str);
		long heart_rate_id = stmt.executeInsert();
		stmt.close();
		return heart_rate_id;
	}
	
	/**
	 * Binds the four pedal and balance metrics positionally after the timestamp string. Their
	 * order must match INSERT_power.
	 */
	public long insertPower(
		int activity_id, double power, double timestamp, String timestamp_str,
		double left_right_balance, double left_torque_effectiveness, double right_torque_effectiveness, double left_pedal_smoothness, double right_pedal_smoothness
	) {
		SQLiteStatement stmt = this.db.compileStatement(Database.INSERT_power);
		stmt.bindLong(1, activity_id);
		stmt.bindDouble(2, power);
		stmt.bindDouble(3, timestamp);
		stmt.bindString(4, timestamp_str);
		stmt.bindDouble(5, left_right_balance);
		stmt.bindDouble(6, left_torque_effectiveness);
		stmt.bindDouble(7, right_torque_effectiveness);
		stmt.bindDouble(8, left_pedal_smoothness);
		stmt.bindDouble(9, right_pedal_smoothness);
		long power_id = stmt.executeInsert();
		stmt.close();
		return power_id;
	}
	
	/**
	 * Type 0 selects the member's own rows and type 1 everyone else's. Any other value leaves the
	 * selection empty and returns all rows. Every matching row is loaded and built into an
	 * MMTActivity, optionally dropped when it has no locations, and has its sample lists read. The
	 * result is then sorted newest first and paged in memory with skip and max.
	 */
	public ArrayList<MMTActivity> getActivities(int type, int skip, int max, boolean requireLocations) {
	    // member_id defaults to -1 when the preference was never written. Type 0 then matches rows
	    // whose author_id is -1.
	    SharedPreferences settings = this.context.getSharedPreferences(this.context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
	    int member_id = settings.getInt("member_id", -1);
		
		String[] args = null;
		String selection = "";
		if (type == 0) {
			// the member's own activities
			args = new String[]{String.valueOf(member_id)};
			selection = "author_id = ?";
		}
		else if (type == 1) {
			// other members' activities
			args = new String[]{String.valueOf(member_id)};	
			selection = "author_id != ?";
		}
		
		String[] columns = {
			"`id`",
			"`title`",
			"`activity_type`",
			"`public`",
			"`complete`",
			"`start_area`",
			"`end_area`",
			"`activity_id`",
			"`tags`",
			"`author`",
			"`author_id`",
			"`start_country`",
			"`start_country_code`",
			"`end_country`",
			"`end_country_code`",
			"`notes`",
			"`paused_time`",
			"`calories`",
			"`downloaded`",
			"`timestamp`",
			"`duration`",
			"`latitude`",
			"`longitude`",
			"`distance`",
			"`power_norm`",
			"`power_avg`",
			"`power_vi`",
			"`power_ae`",
			"`power_wpk`",
			"`power_w`",
			"`power_if`",
			"`power_tl`",
			"`power_ad`",
			"`power_threshold`",
			"`power_zones`",
			"`heart_rate_threshold`",
			"`heart_rate_zones`"
		};
		
		// No ORDER BY and no LIMIT, so ordering and paging happen only after every row has been
		// loaded.
		Cursor c = this.db.query("activity", columns, selection, args, "", "", null, null);
		
		ArrayList<MMTActivity> activities = new ArrayList<MMTActivity>();
		
		if (c.moveToFirst()) {
			do {
				// These indexes follow the columns array above position by position. Adding or
				// moving a column means changing both.
				int id = c.getInt(0);
				String title = c.getString(1);
				String activity_type_id = c.getString(2);
				boolean is_public = c.getInt(3) == 1;
				boolean is_complete = c.getInt(4) == 1;
				String start_area = c.getString(5);
				String end_area = c.getString(6);
				int activity_id = c.getInt(7);
				String tags_str = c.getString(8);
				String author = c.getString(9);
				int author_id = c.getInt(10);
				String start_country = c.getString(11);
				String start_country_code = c.getString(12);
				String end_country = c.getString(13);
				String end_country_code = c.getString(14);
				String notes = c.getString(15);
				// paused_time and timestamp are read with getInt, so a stored 1500.75 becomes
				// 1500.
				int paused_time = c.getInt(16);
				int calories = c.getInt(17);
				int downloadedInt = c.getInt(18);
				int timestamp = c.getInt(19);
				int duration = c.getInt(20);
				double latitude = c.getDouble(21);
				double longitude = c.getDouble(22);
				double distance = c.getDouble(23);
				double power_norm = c.getDouble(24);
				double power_avg = c.getDouble(25);
				double power_vi = c.getDouble(26);
				double power_ae = c.getDouble(27);
				double power_wpk = c.getDouble(28);
				double power_w = c.getDouble(29);
				double power_if = c.getDouble(30);
				double power_tl = c.getDouble(31);
				double power_ad = c.getDouble(32);
				double power_threshold = c.getDouble(33);
				String power_zones = c.getString(34);
				double heart_rate_threshold = c.getDouble(35);
				String heart_rate_zones = c.getString(36);

				MMTActivity activity = new MMTActivity("__tracked");
				activity.id = id;
				activity.title = title;
				activity.activity_type = activity_type_id;
				activity._public = is_public;
				activity.complete = is_complete;
				activity.start_area = start_area;
				activity.end_area = end_area;
				activity.activity_id = activity_id;
				// Expects tags to be non-null, which insertActivity guarantees. A blank string
				// leaves activity.tags unset. Otherwise "run,hill" becomes ["run", "hill"], with
				// any spaces around the items kept.
				if (!tags_str.trim().equals("")) {
					ArrayList<String> tags = new ArrayList<String>();
					String[] split_tags = tags_str.split(",");
					for (int i=0; i<split_tags.length; i++) {
						tags.add(split_tags[i]);	
					}
					activity.tags = tags;
				}
				activity.author = author;
				activity.author_id = author_id;
				activity.start_country = start_country;
				activity.start_country_code = start_country_code;
				activity.end_country = end_country;
				activity.end_country_code = end_country_code;
				activity.notes = notes;
				activity.paused_time = paused_time;
				activity.calories = calories;
				activity.downloaded = downloadedInt == 1;
				activity.power_norm = power_norm;
				activity.power_avg = power_avg;
				activity.power_vi = power_vi;
				activity.power_ae = power_ae;
				activity.power_wpk = power_wpk;
				activity.power_w = power_w;
				activity.power_if = power_if;
				activity.power_tl = power_tl;
				activity.power_ad = power_ad;
				activity.power_threshold = power_threshold;
				
				// Here a non-numeric element makes Integer.valueOf throw NumberFormatException,
				// whereas getActivity maps such an element to 0.
				if (power_zones != null && !power_zones.equals("")) {
					String[] split_power_zones = power_zones.split(",");
					int[] power_zones_ = new int[split_power_zones.length];
					for (int i=0; i<split_power_zones.length; i++) {
						power_zones_[i] = Integer.valueOf(split_power_zones[i]);
					}
					activity.power_zones = power_zones_;
				}
				
				activity.heart_rate_threshold = heart_rate_threshold;
				
				if (heart_rate_zones != null && !heart_rate_zones.equals("")) {
					String[] split_heart_rate_zones = heart_rate_zones.split(",");
					int[] heart_rate_zones_ = new int[split_heart_rate_zones.length];
					for (int i=0; i<split_heart_rate_zones.length; i++) {
						heart_rate_zones_[i] = Integer.valueOf(split_heart_rate_zones[i]);
					}
					activity.heart_rate_zones = heart_rate_zones_;
				}
				
				activity.timestamp = timestamp;
				activity.latitude = latitude;
				boolean addActivity = true;
				// Reads every location row of the activity just to check whether there is at least
				// one.
				if (requireLocations) {
					ArrayList<MMTLocation> locations = this.getActivityLocations(activity, null);
					if (locations.size() == 0) {
						addActivity = false;
					}
				}
				activity.longitude = longitude;
				activity.distance = distance;
				activity.duration = duration;
				// Heart-rate, power and cadence samples are read for every row. Their sizes are
				// stored only when the row is marked downloaded, and the count fields of other
				// activities are left untouched.
				ArrayList<HeartRate> heart_rates = this.getActivityHeartRates(activity, null);
				if (downloadedInt == 1) {
					activity.heart_rate_count = heart_rates.size();
				}
				ArrayList<Power> powers = this.getActivityPowers(activity, null);
				if (downloadedInt == 1) {
					activity.power_count = powers.size();
				}
				ArrayList<Cadence> cadences = this.getActivityCadences(activity, null);
				if (downloadedInt == 1) {
					activity.cadence_count = cadences.size();
				}
				
				// Rows filtered out by requireLocations still had all their samples read above;
				// they are only left out of the list here.
				if (addActivity) {
					activities.add(activity);
				}
			}
			while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		
		// Orders by timestamp descending, newest first. With timestamps 200 and 100, the 200
		// activity gets -1 and sorts ahead.
		class TimestampComparator implements Comparator<MMTActivity>
	    {
			public int compare(MMTActivity object1, MMTActivity object2) {
				if (object1.timestamp == object2.timestamp) {
					return 0;
				}
				else if (object1.timestamp < object2.timestamp) {
					return 1;
				}
				else {
					return -1;
				}
			}
		}
		
	    Collections.sort(activities, new TimestampComparator());
	    
	    // In-memory paging. With skip 10, max 20 and 25 activities, maxRows is capped at 25 and
	    // entries 10 to 24 are returned.
	    int maxRows = skip + max;
	    if (maxRows > activities.size()) {
	    	maxRows = activities.size();
	    }
	    
	    ArrayList<MMTActivity> subList = null;
	    if (skip < maxRows) {
	    	// Copies the range into a new list so the result does not share storage with the full
	    	// list.
	    	subList = new ArrayList<MMTActivity>(activities.subList(skip, maxRows));
	    }
	    else {
	    	// When skip reaches or passes the number of activities, the full list is cleared and
	    	// returned empty. For example, skip 30 with 25 activities returns an empty list.
	    	subList = activities;
	    	subList.clear();
	    }
	    
	    return subList;
	}

	/**
	 * Looks up one activity by local id and returns null when no row exists. Unlike getActivities,
	 * it reads no samples and sets no sample counts.
	 */
	public MMTActivity getActivity(int id) {
		String[] args = {String.valueOf(id)};
		
		String[] columns = {
			"`id`",
			"`title`",
			"`activity_type`",
			"`public`",
			"`complete`",
			"`start_area`",
			"`end_area`",
			"`activity_id`",
			"`tags`",
			"`author`",
			"`author_id`",
			"`start_country`",
			"`start_country_code`",
			"`end_country`",
			"`end_country_code`",
			"`notes`",
			"`paused_time`",
			"`calories`",
			"`downloaded`",
			"`timestamp`",
			"`duration`",
			"`latitude`",
			"`longitude`",
			"`distance`",
			"`power_norm`",
			"`power_avg`",
			"`power_vi`",
			"`power_ae`",
			"`power_wpk`",
			"`power_w`",
			"`power_if`",
			"`power_tl`",
			"`power_ad`",
			"`power_threshold`",
			"`power_zones`",
			"`heart_rate_threshold`",
			"`heart_rate_zones`"
		};
		
		// The columns array and the index-based reads below must stay aligned, as in
		// getActivities.
		Cursor c = this.db.query("activity", columns, "id = ?", args, "", "", "", "");
		MMTActivity activity = null;
		if (c.moveToFirst()) {
			int _id = c.getInt(0);
			String title = c.getString(1);
			String activity_type_id = c.getString(2);
			boolean is_public = c.getInt(3) == 1;
			boolean is_complete = c.getInt(4) == 1;
			String start_area = c.getString(5);
			String end_area = c.getString(6);
			int activity_id = c.getInt(7);
			String tags_str = c.getString(8);
			String author = c.getString(9);
			int author_id = c.getInt(10);
			String start_country = c.getString(11);
			String start_country_code = c.getString(12);
			String end_country = c.getString(13);
			String end_country_code = c.getString(14);
			String notes = c.getString(15);
			int paused_time = c.getInt(16);
			int calories = c.getInt(17);
			int downloadedInt = c.getInt(18);
			int timestamp = c.getInt(19);
			int duration = c.getInt(20);
			double latitude = c.getDouble(21);
			double longitude = c.getDouble(22);
			double distance = c.getDouble(23);
			double power_norm = c.getDouble(24);
			double power_avg = c.getDouble(25);
			double power_vi = c.getDouble(26);
			double power_ae = c.getDouble(27);
			double power_wpk = c.getDouble(28);
			double power_w = c.getDouble(29);
			double power_if = c.getDouble(30);
			double power_tl = c.getDouble(31);
			double power_ad = c.getDouble(32);
			double power_threshold = c.getDouble(33);
			String power_zones = c.getString(34);
			double heart_rate_threshold = c.getDouble(35);
			String heart_rate_zones = c.getString(36);

			activity = new MMTActivity("__tracked");
			activity.id = _id;
			activity.title = title;
			activity.activity_type = activity_type_id;
			activity._public = is_public;
			activity.complete = is_complete;
			activity.start_area = start_area;
			activity.end_area = end_area;
			activity.activity_id = activity_id;
			// As in getActivities, tags must be non-null, and a blank value leaves activity.tags
			// unset.
			if (!tags_str.trim().equals("")) {
				ArrayList<String> tags = new ArrayList<String>();
				String[] split_tags = tags_str.split(",");
				for (int i=0; i<split_tags.length; i++) {
					tags.add(split_tags[i]);	
				}
				activity.tags = tags;
			}
			activity.author = author;
			activity.author_id = author_id;
			activity.start_country = start_country;
			activity.start_country_code = start_country_code;
			activity.end_country = end_country;
			activity.end_country_code = end_country_code;
			activity.notes = notes;
			activity.paused_time = paused_time;
			activity.calories = calories;
			activity.downloaded = downloadedInt == 1;
			activity.power_norm = power_norm;
			activity.power_avg = power_avg;
			activity.power_vi = power_vi;
			activity.power_ae = power_ae;
			activity.power_wpk = power_wpk;
			activity.power_w = power_w;
			activity.power_if = power_if;
			activity.power_tl = power_tl;
			activity.power_ad = power_ad;
			activity.power_threshold = power_threshold;
			
			if (power_zones != null && !power_zones.equals("")) {
				String[] split_power_zones = power_zones.split(",");
				int[] power_zones_ = new int[split_power_zones.length];
				for (int i=0; i<split_power_zones.length; i++) {
					// A non-numeric element becomes 0 instead of failing. For example, "100,x,200"
					// gives {100, 0, 200}.
					try {
						power_zones_[i] = Integer.valueOf(split_power_zones[i]);
					}
					catch (NumberFormatException e) {
						power_zones_[i] = 0;
					}
				}
				activity.power_zones = power_zones_;
			}
			
			activity.heart_rate_threshold = heart_rate_threshold;
			
			if (heart_rate_zones != null && !heart_rate_zones.equals("")) {
				String[] split_heart_rate_zones = heart_rate_zones.split(",");
				int[] heart_rate_zones_ = new int[split_heart_rate_zones.length];
				for (int i=0; i<split_heart_rate_zones.length; i++) {
					// Same tolerance as the power zones: a bad element is stored as 0.
					try {
						heart_rate_zones_[i] = Integer.valueOf(split_heart_rate_zones[i]);
					}
					catch (NumberFormatException e) {
						heart_rate_zones_[i] = 0;
					}
				}
				activity.heart_rate_zones = heart_rate_zones_;
			}
			
			activity.timestamp = timestamp;
			activity.latitude = latitude;
			activity.longitude = longitude;
			activity.distance = distance;
			activity.duration = duration;
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return activity;
	}
	
	/**
	 * Linear search by exact label match. It returns null when no bucket has that label, and
	 * callers then create one.
	 */
	public ActivityBreakdown getActivityBreakdown(ArrayList<ActivityBreakdown> breakdowns, String time_label) {
		for (ActivityBreakdown ab: breakdowns) {
			if (ab.time_label.equals(time_label)) {
				return ab;
			}
		}
		return null;
	}
	
	/**
	 * Finds the per-type total inside one bucket. It returns null when that activity type has no
	 * entry yet.
	 */
	public ActivityTotal getActivityTotal(String activity_type, ActivityBreakdown breakdown) {
		ArrayList<ActivityTotal> totals = breakdown.activities;
		for (ActivityTotal total: totals) {
			if (total.activity_type.equals(activity_type)) {
				return total;
			}
		}
		return null;
	}
	
	/**
	 * Makes an empty bucket with the given label. Callers add it to their list themselves.
	 */
	public ActivityBreakdown createActivityBreakdownForTimeLabel(String time_label) {
		ArrayList<ActivityTotal> activities = new ArrayList<ActivityTotal>();
		ActivityBreakdown breakdown = new ActivityBreakdown();
		breakdown.time_label = time_label;
		breakdown.activities = activities;
		return breakdown;
	}
	
	/**
	 * Adds one activity to the bucket's total for its type, creating that total with a count of 1
	 * on first use. For example, two runs of 5000 and 3000 in one bucket give distance 8000 and
	 * activity_count 2.
	 */
	public void addToActivityInBreakdown(double distance, int calories, int time, String activity_type, ActivityBreakdown breakdown) {
		ActivityTotal total = getActivityTotal(activity_type, breakdown);
		if (total == null) {
			total = new ActivityTotal();
			total.distance = distance;
			total.calories = calories;
			total.time = time;
			total.activity_count = 1;
			total.activity_type = activity_type;
			breakdown.activities.add(total);
			
		}
		else {
			total.distance += distance;
			total.calories += calories;
			total.time += time;
			total.activity_count += 1;
		}
	}
	
	/**
	 * Timestamps are in seconds, so they are multiplied by 1000 for the millisecond-based
	 * formatter. The label shows the weekday, day and month.
	 */
	public String getDayLabelFromUnixtime(double unixtime) {
		return (String) android.text.format.DateFormat.format("E d MMM", (long)(unixtime*1000));
	}
	
	/**
	 * Truncates the time to midnight and moves it to the locale's first day of the same week, then
	 * labels that date. For example, with Monday as the first day, any day in a week maps to that
	 * week's Monday label.
	 */
	public String getWeekLabelFromUnixtime(double unixtime) {
		Calendar cal = Calendar.getInstance();
		Date date = new Date((long)(unixtime*1000));
		cal.setTime(date);
		// Together these steps reset the time of day to midnight before the day fields are
		// changed.
		cal.clear(Calendar.HOUR);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		// Setting DAY_OF_WEEK stays within the current week, so the result is the start of the
		// week that contains the timestamp.
		int first_day = cal.getFirstDayOfWeek();
		cal.set(Calendar.DAY_OF_WEEK, first_day);
		return context.getResources().getString(R.string.week_commencing) + " " + (String) android.text.format.DateFormat.format("d MMM", cal.getTimeInMillis());
	}
	
	/**
	 * Snaps the date to the first of its month, so every activity in one month gets the same
	 * label.
	 */
	public String getMonthLabelFromUnixtime(double unixtime) {
		Calendar cal = Calendar.getInstance();
		Date date = new Date((long)(unixtime*1000));
		cal.setTime(date);
		cal.clear(Calendar.HOUR);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return (String) android.text.format.DateFormat.format("MMM yyyy", cal.getTimeInMillis());
	}
	
	/**
	 * Labels only the year. The Calendar round trip does not change the instant.
	 */
	public String getYearLabelFromUnixtime(double unixtime) {
		Calendar cal = Calendar.getInstance();
		Date date = new Date((long)(unixtime*1000));
		cal.setTime(date);
		return (String) android.text.format.DateFormat.format("yyyy", cal.getTimeInMillis());
	}

	
	/**
	 * Builds five lists of labelled buckets, each holding per-activity-type totals. TODAY holds at
	 * most one bucket. WEEK has one per day since the week start, MONTH one per week since the
	 * month start, and YEAR one per month since the year start. ALL has one per year over every
	 * row.
	 */
	public HashMap<String, ArrayList<ActivityBreakdown>> getActivityStatsBreakdown(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		
		// Today's midnight in seconds is the lower boundary for the TODAY bucket.
		Calendar cal = Calendar.getInstance();
		cal.clear(Calendar.HOUR);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		Date today_date = cal.getTime();
		long todayDate = today_date.getTime() / 1000;
		
		// The week start is taken from today's calendar and can fall in the previous month.
		int first_day = cal.getFirstDayOfWeek();
		cal.set(Calendar.DAY_OF_WEEK, first_day);
		Date week = cal.getTime();
		long weekDate = week.getTime() / 1000;
		// Resets to today before computing the month start, so the week shift cannot move the
		// month.
		cal.setTime(today_date);
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date month = cal.getTime();
		long monthDate = month.getTime() / 1000;
		
		// Starting from the first of this month and setting the month to January gives 1 January
		// of the current year.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		Date year = cal.getTime();
		long yearDate = year.getTime() / 1000;	
		
		
		
		int member_id = settings.getInt("member_id", -1);
		 float weight = settings.getFloat("Weight", 0);
		 if (!settings.getBoolean("KG", true)) weight = weight * 0.453592f; // stored in pounds
		 
		 // Rows come newest first, so every list below receives its buckets in newest-to-oldest
		 // order. addDifferences relies on that order. member_id is an int, so the concatenated
		 // value is only digits and a sign.
		 String SELECT_workouts_from_member = "SELECT a.activity_type, a.timestamp, a.duration, a.distance, a.latitude, a.longitude, a.complete, a.id, a.calories FROM activity as a WHERE a.author_id =  "+member_id+" ORDER BY a.timestamp DESC";
		 Cursor c = this.db.rawQuery(SELECT_workouts_from_member, null);
		 
		 String activity_type;
		 double timestamp;
		 int duration;
		 double distance;
		 
		 ArrayList<ActivityBreakdown> today = new ArrayList<ActivityBreakdown>();
		 ArrayList<ActivityBreakdown> weeks = new ArrayList<ActivityBreakdown>();
		 ArrayList<ActivityBreakdown> months = new ArrayList<ActivityBreakdown>();
		 ArrayList<ActivityBreakdown> years = new ArrayList<ActivityBreakdown>();
		 ArrayList<ActivityBreakdown> all = new ArrayList<ActivityBreakdown>();
		 
		 int stats_calories;
		 
		 ActivityBreakdown current_yearBreakdown = null;
		 ActivityBreakdown current_monthBreakdown = null;
		 ActivityBreakdown current_weekBreakdown = null;
		 ActivityBreakdown current_dayBreakdown = null;
		 
		 String timeLabel;
		 
		 OutFrontApp app = (OutFrontApp) activity.getApplication();
		
        if (c.moveToFirst()) {
            do {
            	activity_type = c.getString(0);
            	timestamp = c.getDouble(1);
            	duration = c.getInt(2);
            	distance = c.getDouble(3);
            	stats_calories = c.getInt(8);
                
                // ALL
                timeLabel = getYearLabelFromUnixtime(timestamp);
                // Every row counts toward its year bucket in the ALL list, with no time boundary.
                current_yearBreakdown = getActivityBreakdown(all, timeLabel);
                if (current_yearBreakdown == null) {
                	current_yearBreakdown = createActivityBreakdownForTimeLabel(timeLabel);
                	all.add(current_yearBreakdown);
                }
                addToActivityInBreakdown(distance, stats_calories, duration, activity_type, current_yearBreakdown);
                
                // TODAY
                if (timestamp > todayDate) {
                	// The boundary tests are strict, so an activity stamped exactly at midnight or
                	// at a period start is left out of that period. TODAY has a single bucket
                	// labelled from the first row that qualifies.
                	if (current_dayBreakdown == null) {
                		timeLabel = getDayLabelFromUnixtime(timestamp);
                		current_dayBreakdown = createActivityBreakdownForTimeLabel(timeLabel);
                		today.add(current_dayBreakdown);
                	}
                	addToActivityInBreakdown(distance, stats_calories, duration, activity_type, current_dayBreakdown);
                }
                
                // WEEK
                if (timestamp > weekDate) {
                	// Inside the week, buckets are keyed by day label, so the WEEK list has one
                	// entry per active day.
                	timeLabel = getDayLabelFromUnixtime(timestamp);
                	current_weekBreakdown = getActivityBreakdown(weeks, timeLabel);
                	if (current_weekBreakdown == null) {
                		current_weekBreakdown = createActivityBreakdownForTimeLabel(timeLabel);
                		weeks.add(current_weekBreakdown);
                	}
                	addToActivityInBreakdown(distance, stats_calories, duration, activity_type, current_weekBreakdown);
                }
                
                // MONTH
                if (timestamp > monthDate) {
                	// Inside the month, buckets are keyed by week label. A week that began in the
                	// previous month still gets its own label here.
                	timeLabel = getWeekLabelFromUnixtime(timestamp);
                	current_monthBreakdown = getActivityBreakdown(months, timeLabel);
                	if (current_monthBreakdown == null) {
                		current_monthBreakdown = createActivityBreakdownForTimeLabel(timeLabel);
                		months.add(current_monthBreakdown);
                	}
                	addToActivityInBreakdown(distance, stats_calories, duration, activity_type, current_monthBreakdown);
                }
                
                // YEAR
                if (timestamp > yearDate) {
                	// This reuses the variable that held the ALL bucket. That bucket was already
                	// updated above, so overwriting the reference only affects what comes after.
                	timeLabel = getMonthLabelFromUnixtime(timestamp);
                	current_yearBreakdown = getActivityBreakdown(years, timeLabel);
                	if (current_yearBreakdown == null) {
                		current_yearBreakdown = createActivityBreakdownForTimeLabel(timeLabel);
                		years.add(current_yearBreakdown);
                	}
                	addToActivityInBreakdown(distance, stats_calories, duration, activity_type, current_yearBreakdown);
                }         	
            	
            	
            }
            while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
			c.close();
		}
        
        // Sorts each bucket's totals alphabetically by activity type, so types appear in the same
        // order across buckets.
        class ActivityTypeComparator implements Comparator<ActivityTotal>
	    {
			public int compare(ActivityTotal object1, ActivityTotal object2) {
			   return object1.activity_type.compareTo(object2.activity_type);
			}
		}
	    
	    for (ActivityBreakdown ab: today) {
	    	Collections.sort(ab.activities, new ActivityTypeComparator());
	    }
	    for (ActivityBreakdown ab: weeks) {
	    	Collections.sort(ab.activities, new ActivityTypeComparator());
	    }
	    for (ActivityBreakdown ab: months) {
	    	Collections.sort(ab.activities, new ActivityTypeComparator());
	    }
	    for (ActivityBreakdown ab: years) {
	    	Collections.sort(ab.activities, new ActivityTypeComparator());
	    }
	    for (ActivityBreakdown ab: all) {
	    	Collections.sort(ab.activities, new ActivityTypeComparator());
	    }
        
        // TODAY is skipped because it has at most one bucket and so no earlier bucket to compare
        // against.
        addDifferences(weeks);
        addDifferences(months);
        addDifferences(years);
        addDifferences(all);

		// The five key strings are the contract with whoever reads this map.
		HashMap<String, ArrayList<ActivityBreakdown>> breakdown = new HashMap<String, ArrayList<ActivityBreakdown>>();
		breakdown.put("TODAY_BREAKDOWN", today);
		breakdown.put("WEEK_BREAKDOWN", weeks);
		breakdown.put("MONTH_BREAKDOWN", months);
		breakdown.put("YEAR_BREAKDOWN", years);
		breakdown.put("ALL_BREAKDOWN", all);
		
		return breakdown;
	}
	
	/**
	 * Walks the list from its last element, the oldest bucket given the newest-first order,
	 * towards the first. Each bucket's totals are compared with the next older bucket's totals of
	 * the same type, and the results are stored as percentage changes on the newer one. The oldest
	 * bucket gets no changes. A type present in only one of the pair keeps whatever change values
	 * it already had.
	 */
	public void addDifferences(ArrayList<ActivityBreakdown> breakdowns) {
		ArrayList<ActivityTotal> today_activities = null;
		ArrayList<ActivityTotal> yesterday_activities = null;
		ActivityBreakdown breakdown;
		for (int i=breakdowns.size()-1; i>=0; i--) {
			breakdown = breakdowns.get(i);
			today_activities = breakdown.activities;
			if (yesterday_activities != null) {
				String time_label = breakdown.time_label;
				for (ActivityTotal today: today_activities) {
					String activity_type = today.activity_type;
					// Totals whose activity type is empty are never compared.
					if (activity_type.equals("")) {
						continue;
					}
					for (ActivityTotal yesterday: yesterday_activities) {
						if (yesterday.activity_type.equals(activity_type)) {
							int yesterday_time = yesterday.time;
							int today_time = today.time;
							// Multiplying by 1.0 forces floating-point division. For example, 1800
							// s before and 2700 s now give (2700 - 1800) / 1800 * 100 = 50.
							double time_perc = (((today_time - yesterday_time) / (yesterday_time*1.0)) * 100);
							today.time_change = time_perc;
							
							double yesterday_distance = yesterday.distance;
							double today_distance = today.distance;
							double distance_perc = (((today_distance - yesterday_distance) / yesterday_distance) * 100);
							today.distance_change = distance_perc;
							
							int yesterday_calories = yesterday.calories;
							double calories_perc = (((today.calories - yesterday_calories) / (yesterday_calories*1.0)) * 100);
							today.calories_change = calories_perc;
							
							int yesterday_activity_count = yesterday.activity_count;
							double count_perc = (((today.activity_count - yesterday_activity_count) / (yesterday_activity_count*1.0)) * 100);
							today.acitivty_count_change = count_perc;
							
							// Speed is the distance in kilometres times the factor, divided by
							// hours. For example, 10000 m in 3600 s with a factor of 1 gives 10.
							// The factor is fetched again for every matched pair.
							double conversion_factor = Util.getConversionFactor(this.context);
							double yesterday_speed = (yesterday_distance/1000)*conversion_factor/(yesterday_time/60.0/60.0);
							double today_speed = (today_distance/1000)*conversion_factor/(today_time/60.0/60.0);
							double speed_perc = (((today_speed - yesterday_speed) / yesterday_speed) * 100);
							today.speed_change = speed_perc;
						}
					}
				}
			}
			yesterday_activities = today_activities;
		}
	}
	
	/**
	 * Returns distance, activity count, seconds and calories for today, week, month, year and all
	 * time, each as a map of doubles. As side effects it tells the application which track is
	 * incomplete and the last row's activity type and position.
	 */
	public HashMap<String, HashMap<String, Double>> getActivityStats(Activity activity) {
		OutFrontApp app = (OutFrontApp) activity.getApplication();
		SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		float weight = settings.getFloat("Weight", 0);
		if (!settings.getBoolean("KG", true)) weight = weight * 0.453592f; // stored in pounds
		Calendar cal = Calendar.getInstance();
		cal.clear(Calendar.HOUR);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		Date today = cal.getTime();
		long todayDate = today.getTime() / 1000;
		
		int first_day = cal.getFirstDayOfWeek();
		cal.set(Calendar.DAY_OF_WEEK, first_day);
		Date week = cal.getTime();
		long weekDate = week.getTime() / 1000;
		cal.setTime(today);
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		Date month = cal.getTime();
		long monthDate = month.getTime() / 1000;
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		Date year = cal.getTime();
		long yearDate = year.getTime() / 1000;
		
		int member_id = settings.getInt("member_id", -1);
		 // There is no ORDER BY, so the "last" values taken below come from whichever row SQLite
		 // returns last.
		 String SELECT_workouts_from_member = "SELECT a.activity_type, a.timestamp, a.duration, a.distance, a.latitude, a.longitude, a.complete, a.id, a.calories FROM activity as a WHERE a.author_id = "+member_id;
		 Cursor c = this.db.rawQuery(SELECT_workouts_from_member, null);
		 
		 String activity_type;
		 double timestamp;
		 int duration;
		 double distance;
		 double latitude;
		 double longitude;
		 // Stays -1 when there are no rows or the last row is complete.
		 int incomplete_track_id = -1;

		 double stats_distance_total = 0;
		 double stats_distance_today = 0;
		 double stats_distance_week = 0;
		 double stats_distance_month = 0;
		 double stats_distance_year = 0;

		 int stats_activities_total = 0;
		 int stats_activities_today = 0;
		 int stats_activities_week = 0;
		 int stats_activities_month = 0;
		 int stats_activities_year = 0;
		 
		 int stats_time_seconds_total = 0;
		 int stats_time_seconds_today = 0;
		 int stats_time_seconds_week = 0;
		 int stats_time_seconds_month = 0;
		 int stats_time_seconds_year = 0;

		 int stats_calories_total = 0;
		 int stats_calories_today = 0;
		 int stats_calories_week = 0;
		 int stats_calories_month = 0;
		 int stats_calories_year = 0;
		
		 int stats_calories;
		// Both stay -999 when the member has no rows, and they are passed to the application
		// unchanged.
		double stats_latitude_start = -999;
		double stats_longitude_start = -999;
		String stats_last_activity_type = null;
    
        if (c.moveToFirst()) {
            do {
            	activity_type = c.getString(0);
            	timestamp = c.getDouble(1);
            	duration = c.getInt(2);
            	distance = c.getDouble(3);
            	latitude = c.getDouble(4);
            	longitude = c.getDouble(5);
            	int complete = c.getInt(6);
            	int act_id = c.getInt(7);
            	stats_calories = c.getInt(8);
            	
            	// Only the last row decides which track is still incomplete
            	if (complete == 0) {
            		// act_id is the local a.id column, not activity_id.
            		incomplete_track_id = act_id;
            	}
            	else {
            		incomplete_track_id = -1;
            	}
            	
            	// Overwritten on every row, so only the last row's type and position survive the
            	// loop.
            	stats_last_activity_type = activity_type;
            	stats_latitude_start = latitude;
            	stats_longitude_start = longitude;

                // Every row counts toward the all-time totals, regardless of its timestamp or
                // completion state.
                stats_distance_total += distance;
                stats_calories_total += stats_calories;
                stats_time_seconds_total += duration;
                stats_activities_total += 1;
                
                // TODAY
                if (timestamp > todayDate) {
                	// The periods nest only partly. A row from today also falls in the week, month
                	// and year, but a row from the start of a week that began last month counts
                	// for the week and not the month.
                	stats_activities_today += 1;
                	stats_distance_today += distance;
                    stats_calories_today += stats_calories;
                    stats_time_seconds_today += duration;
                }
                
                // WEEK
                if (timestamp > weekDate) {
                	stats_activities_week += 1;
            		stats_distance_week += distance;
                    stats_calories_week += stats_calories;
                    stats_time_seconds_week += duration;
                }
                
                // MONTH
                if (timestamp > monthDate) {
                	stats_activities_month += 1;
                	stats_distance_month += distance;
                    stats_calories_month += stats_calories;
                    stats_time_seconds_month += duration;
                }
                
                // YEAR
                if (timestamp > yearDate) {
                	stats_activities_year += 1;
                	stats_distance_year += distance;
                    stats_calories_year += stats_calories;
                    stats_time_seconds_year += duration;
                }       	
            	
            	
            }
            while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
			c.close();
		}
        
        // Pushed after the loop, so the application sees the result of the final row only.
        app.setIncompleteTrackId(incomplete_track_id);
       
		// Counts are cast to double so all four statistics fit in one map type, under the same
		// five period keys as getActivityStatsBreakdown.
		HashMap<String, HashMap<String, Double>> data = new HashMap<String, HashMap<String, Double>>();
		
		 HashMap<String, Double> breakdown_today = new HashMap<String, Double>();
		breakdown_today.put("STAT_DISTANCE", stats_distance_today);
		breakdown_today.put("STAT_ACTIVITIES", (double)stats_activities_today);
		breakdown_today.put("STAT_TIME_SECONDS", (double)stats_time_seconds_today);
		breakdown_today.put("STAT_CALORIES", (double)stats_calories_today);
		data.put("TODAY_BREAKDOWN", breakdown_today);
		
		HashMap<String, Double> breakdown_week = new HashMap<String, Double>();
		breakdown_week.put("STAT_DISTANCE", stats_distance_week);
		breakdown_week.put("STAT_ACTIVITIES", (double)stats_activities_week);
		breakdown_week.put("STAT_TIME_SECONDS", (double)stats_time_seconds_week);
		breakdown_week.put("STAT_CALORIES", (double)stats_calories_week);
		data.put("WEEK_BREAKDOWN", breakdown_week);
		
		HashMap<String, Double> breakdown_month = new HashMap<String, Double>();
		breakdown_month.put("STAT_DISTANCE", stats_distance_month);
		breakdown_month.put("STAT_ACTIVITIES", (double)stats_activities_month);
		breakdown_month.put("STAT_TIME_SECONDS", (double)stats_time_seconds_month);
		breakdown_month.put("STAT_CALORIES", (double)stats_calories_month);
		data.put("MONTH_BREAKDOWN", breakdown_month);
		
		HashMap<String, Double> breakdown_year = new HashMap<String, Double>();
		breakdown_year.put("STAT_DISTANCE", stats_distance_year);
		breakdown_year.put("STAT_ACTIVITIES", (double)stats_activities_year);
		breakdown_year.put("STAT_TIME_SECONDS", (double)stats_time_seconds_year);
		breakdown_year.put("STAT_CALORIES", (double)stats_calories_year);
		data.put("YEAR_BREAKDOWN", breakdown_year);
		
		HashMap<String, Double> breakdown_all = new HashMap<String, Double>();
		breakdown_all.put("STAT_DISTANCE", stats_distance_total);
		breakdown_all.put("STAT_ACTIVITIES", (double)stats_activities_total);
		breakdown_all.put("STAT_TIME_SECONDS", (double)stats_time_seconds_total);
		breakdown_all.put("STAT_CALORIES", (double)stats_calories_total);
		data.put("ALL_BREAKDOWN", breakdown_all);
		
		// Set after the maps are built. The values come from the last row read, or are null and
		// -999 when there were none.
		app.setLastActivityType(stats_last_activity_type);
		app.setLastLatitude(stats_latitude_start);
		app.setLastLongitude(stats_longitude_start);
    
		return data;
	}

	/**
	 * Sums the location, heart-rate, cadence and power rows of one activity. For example, 300
	 * locations and 200 heart rates give 500. It returns 0 when the activity or handle is null. An
	 * id of -1 is first resolved from activity_id and written back into the activity, so at least
	 * one row with that activity_id must then exist. The sum matches the number of increment calls
	 * the four sample getters make together.
	 */
	public int getTotalNumberOfDataItems(MMTActivity activity) {
		int count = 0;
		if (activity != null && this.db != null) {	
			if (activity.id == -1) {
				Cursor c = this.db.rawQuery("SELECT id FROM activity WHERE activity_id =?", new String[]{""+activity.activity_id});
				c.moveToFirst();
				activity.id = c.getInt(0);
			}
			Cursor c = this.db.rawQuery("SELECT COUNT(*) FROM location WHERE activity_id=?", new String[]{""+activity.id});
			c.moveToFirst();
			int location_count = c.getInt(0);
			c = this.db.rawQuery("SELECT COUNT(*) FROM heart_rate WHERE activity_id=?", new String[]{""+activity.id});
			c.moveToFirst();
			int heart_rate_count = c.getInt(0);
			c = this.db.rawQuery("SELECT COUNT(*) FROM cadence WHERE activity_id=?", new String[]{""+activity.id});
			c.moveToFirst();
			int cadence_count = c.getInt(0);
			c = this.db.rawQuery("SELECT COUNT(*) FROM power WHERE activity_id=?", new String[]{""+activity.id});
			c.moveToFirst();
			int power_count = c.getInt(0);
			count = location_count + heart_rate_count + cadence_count + power_count;
		}
		return count;
	}

	/**
	 * Returns the activity's locations in timestamp order, with each point's offset from the
	 * activity timestamp and its direction from the previous point. An id of -1 is resolved from
	 * activity_id first and written back. That lookup needs a matching row, since getInt on an
	 * empty cursor throws.
	 */
	public ArrayList<MMTLocation> getActivityLocations(MMTActivity activity, Incrementable incrementable) {
		if (activity.id == -1) {
			Cursor c = this.db.rawQuery("SELECT id FROM activity WHERE activity_id =?", new String[]{""+activity.activity_id});
			c.moveToFirst();
			activity.id = c.getInt(0);
		}
		String selection = "activity_id=?";
		String[] selectionArgs = {String.valueOf(activity.id)};

		Cursor locations = this.db.query(
			"location", 
			new String[]{"`latitude`", "`longitude`", "`altitude`", "`speed`", "`timestamp`", "`distance`"}, 
			selection, 
			selectionArgs, 
			"", 
			"", 
			"timestamp ASC", 
			""
		);
		ArrayList<MMTLocation> activity_locations = new ArrayList<MMTLocation>(); 
		MMTLocation last_loc = null;
		if (locations.moveToFirst()) {
			do {
				double lat = locations.getDouble(0);
				double lng = locations.getDouble(1);
				double alt = locations.getDouble(2);
				double speed = locations.getDouble(3);
				double timestamp = locations.getDouble(4);
				// The offset is truncated to whole seconds. For example, a sample at 1030.7 on an
				// activity starting at 1000 gives 30.
				int duration = (int) (timestamp - activity.timestamp);
				double distance = locations.getDouble(5);
				
				// The first point has no predecessor, so its direction stays 0.
				double direction = 0;
				if (last_loc != null) {
					Location current = new Location(""); 
					current.setLongitude(lng);
					current.setLatitude(lat);
					Location last = new Location(""); 
					last.setLongitude(last_loc.lng);
					last.setLatitude(last_loc.lat);
				    // bearingTo gives degrees east of north in the range -180 to 180. The result
				    // is negated and then brought into 0 to 360. For example, a bearing of 90
				    // becomes -90 and then 270, and -45 becomes 45.
				    direction = -0 - last.bearingTo(current);
				    
				    if (direction < 0) {
				    	direction += 360;
				    }
				    if (direction > 360) {
				    	direction -= 360;
				    }
				}
				
				// Kept as the reference point for the next row's bearing.
				last_loc = new MMTLocation(timestamp, duration, lat, lng, alt);
				
				last_loc.distance = distance;
				last_loc.speed = speed;
				last_loc.direction = direction;
				
				activity_locations.add(last_loc);
				// Progress is reported once per row, so a caller can compare the running count
				// with getTotalNumberOfDataItems.
				if (incrementable != null) {
					incrementable.increment();
				}
			} while (locations.moveToNext());
		}
		if (locations != null && !locations.isClosed()) {
			locations.close();
		}
		return activity_locations;
	}

	/**
	 * Returns heart-rate samples in timestamp order, each with its whole-second offset from the
	 * activity timestamp. An id of -1 is resolved and written back first, as in
	 * getActivityLocations.
	 */
	public ArrayList<HeartRate> getActivityHeartRates(MMTActivity activity, Incrementable incrementable) {
		if (activity.id == -1) {
			Cursor c = this.db.rawQuery("SELECT id FROM activity WHERE activity_id =?", new String[]{""+activity.activity_id});
			c.moveToFirst();
			activity.id = c.getInt(0);
		}
		String selection = "activity_id=?";
		String[] selectionArgs = {String.valueOf(activity.id)};
		Cursor heart_rates = this.db.query(
			"heart_rate", 
			new String[]{"`timestamp`", "`heart_rate`"},
			selection, 
			selectionArgs, 
			"", 
			"", 
			"timestamp ASC", 
			""
		);
		ArrayList<HeartRate> activity_heart_rates = new ArrayList<HeartRate>(); 
		if (heart_rates.moveToFirst()) {
			do {
				double timestamp = heart_rates.getDouble(0);
				int duration = (int) (timestamp - activity.timestamp);
				double heart_rate = heart_rates.getDouble(1);
				activity_heart_rates.add(new HeartRate(timestamp, duration,  heart_rate));
				if (incrementable != null) {
					incrementable.increment();
				}
			}
			while (heart_rates.moveToNext());
		}
		if (heart_rates != null && !heart_rates.isClosed()) {
			heart_rates.close();
		}
		return activity_heart_rates;
	}

	/**
	 * Same pattern as getActivityHeartRates, for the cadence table.
	 */
	public ArrayList<Cadence> getActivityCadences(MMTActivity activity, Incrementable incrementable) {
		if (activity.id == -1) {
			Cursor c = this.db.rawQuery("SELECT id FROM activity WHERE activity_id =?", new String[]{""+activity.activity_id});
			c.moveToFirst();
			activity.id = c.getInt(0);
		}
		String selection = "activity_id=?";
		String[] selectionArgs = {String.valueOf(activity.id)};
		Cursor cadences = this.db.query(
			"cadence", 
			new String[]{"`timestamp`", "`cadence`"},
			selection, 
			selectionArgs,
			"", 
			"", 
			"timestamp ASC", 
			""
		);
		ArrayList<Cadence> activity_cadences = new ArrayList<Cadence>(); 
		if (cadences.moveToFirst()) {
			do {
				double timestamp = cadences.getDouble(0);
				int duration = (int) (timestamp - activity.timestamp);
				double cadence = cadences.getDouble(1);
				activity_cadences.add(new Cadence(timestamp, duration,  cadence));
				if (incrementable != null) {
					incrementable.increment();
				}
			}
			while (cadences.moveToNext());
		}
		if (cadences != null && !cadences.isClosed()) {
			cadences.close();
		}
		return activity_cadences;
	}

	/**
	 * Same pattern as the other sample getters. It also carries the four pedal metrics and the
	 * left-right balance into each Power.
	 */
	public ArrayList<Power> getActivityPowers(MMTActivity activity, Incrementable incrementable) {
		if (activity.id == -1) {
			Cursor c = this.db.rawQuery("SELECT id FROM activity WHERE activity_id =?", new String[]{""+activity.activity_id});
			c.moveToFirst();
			activity.id = c.getInt(0);
		}
		String selection = "activity_id=?";
		String[] selectionArgs = {String.valueOf(activity.id)};
		Cursor powers = this.db.query(
			"power",
			new String[]{
				"`timestamp`",
				"`power`",
				"`left_right_balance`",
				"`left_torque_effectiveness`",
				"`right_torque_effectiveness`",
				"`left_pedal_smoothness`",
				"`right_pedal_smoothness`"
			}, 
			selection,
			selectionArgs, 
			"", 
			"", 
			"timestamp ASC", 
			""
		);
		ArrayList<Power> activity_powers = new ArrayList<Power>(); 
		if (powers.moveToFirst()) {
			do {
				double timestamp = powers.getDouble(0);
				int duration = (int) (timestamp - activity.timestamp);
				double power = powers.getDouble(1);
				double left_right_balance = powers.getDouble(2);
				double left_torque_effectiveness = powers.getDouble(3);
				double right_torque_effectiveness = powers.getDouble(4);
				double left_pedal_smoothness = powers.getDouble(5);
				double right_pedal_smoothness = powers.getDouble(6);
				activity_powers.add(new Power(
					timestamp, duration, power, 
					left_right_balance, left_torque_effectiveness, right_torque_effectiveness,
					left_pedal_smoothness, right_pedal_smoothness
				));
				if (incrementable != null) {
					incrementable.increment();
				}
			}
			while (powers.moveToNext());
		}
		if (powers != null && !powers.isClosed()) {
			powers.close();
		}
		return activity_powers;
	}
	
	/**
	 * Looks up by activity_id. The value is read with getInt, so a stored 245.8 comes back as
	 * 245.0. Returns 0 when there is no row.
	 */
	public double getPowerNormByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_norm`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			int power_norm = c.getInt(0);
			return power_norm;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Also read with getInt, so the fractional part is dropped. Returns 0 when there is no row.
	 */
	public double getPowerAvgByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_avg`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			int power_avg = c.getInt(0);
			return power_avg;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Read as a double from the first row with this activity_id. Returns 0 when there is none.
	 */
	public double getPowerVariabilityIndexByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_vi`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_vi = c.getDouble(0);
			return power_vi;
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * Same lookup as the other per-activity power getters, returning 0 when no row matches.
	 */
	public double getPowerAerobicEfficiencyByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_ae`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_ae = c.getDouble(0);
			return power_ae;
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * Same lookup, returning the stored double or 0.
	 */
	public double getPowerWattsPerKiloByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_wpk`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_wpk = c.getDouble(0);
			return power_wpk;
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * Same lookup, for the power_w column.
	 */
	public double getPowerWorkByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_w`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_w = c.getDouble(0);
			return power_w;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Same lookup, for the power_if column.
	 */
	public double getPowerIntensityFactorByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_if`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_if = c.getDouble(0);
			return power_if;
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * Same lookup, for the power_tl column.
	 */
	public double getPowerTrainingLoadByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_tl`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_tl = c.getDouble(0);
			return power_tl;
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * Same lookup, for the power_ad column.
	 */
	public double getPowerAerobicDecouplingByActivityId(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_ad`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_ad = c.getDouble(0);
			return power_ad;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Keyed by activity_id, not by local id, despite the short name.
	 */
	public double getPowerThreshold(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_threshold`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double power_threshold = c.getDouble(0);
			return power_threshold;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Returns null when no row matches or the stored text is null or empty. Otherwise it parses
	 * the comma-joined values, and a non-numeric element throws NumberFormatException.
	 */
	public int[] getPowerZones(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`power_zones`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			String power_zones_str = c.getString(0);
			if (power_zones_str == null) {
				return null;
			}
			if (power_zones_str.equals("")) {
				return null;	
			}
			String[] split_power_zones = power_zones_str.split(",");
			int[] power_zones = new int[split_power_zones.length];
			for (int i=0; i<split_power_zones.length; i++) {
				power_zones[i] = Integer.valueOf(split_power_zones[i]);
			}
			return power_zones;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Keyed by activity_id. Returns 0 when no row matches.
	 */
	public double getHeartRateThreshold(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`heart_rate_threshold`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			double heart_rate_threshold = c.getDouble(0);
			return heart_rate_threshold;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Same parsing and null rules as getPowerZones.
	 */
	public int[] getHeartRateZones(int activity_id) {
		String[] args = {String.valueOf(activity_id)};
		String[] columns = {"`heart_rate_zones`"};
		Cursor c = this.db.query("activity", columns, "activity_id = ?", args, "", "", "", "");
		if (c.moveToFirst()) {
			String heart_rate_zones_str = c.getString(0);
			if (heart_rate_zones_str == null) {
				return null;
			}
			if (heart_rate_zones_str.equals("")) {
				return null;	
			}
			String[] split_heart_rate_zones = heart_rate_zones_str.split(",");
			int[] heart_rate_zones = new int[split_heart_rate_zones.length];
			for (int i=0; i<split_heart_rate_zones.length; i++) {
				heart_rate_zones[i] = Integer.valueOf(split_heart_rate_zones[i]);
			}
			return heart_rate_zones;
		}
		else {
			return null;
		}
	}

	/**
	 * Closes the shared handle. Every other method on this instance needs it open, so none can be
	 * used afterwards.
	 */
	public void close() {
		this.db.close();	
	}

	/**
	 * Returns the activity_id column of every row, in table order, with no filter. A NULL value
	 * reads as 0.
	 */
	public ArrayList<Integer> getDownloadedActivityIds() {
		Cursor c = this.db.query(
			"activity", 
			new String[]{"`activity_id`"}, 
			"", 
			null, 
			"", 
			"", 
			"", 
			""
		);
		ArrayList<Integer> downloaded_activity_ids = new ArrayList<Integer>();
		if (c.moveToFirst()) {
			do {
				downloaded_activity_ids.add(c.getInt(0));
			}
			while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return downloaded_activity_ids;
	}
	
	/**
	 * Sets complete to 1 on every row inside its own transaction. If execSQL throws, the
	 * transaction ends without being marked successful and the change is rolled back.
	 */
	public void completeIncompleteTracks() {
		db.beginTransaction();
		try {
			db.execSQL("UPDATE activity set complete = '1'");
			db.setTransactionSuccessful();
		} finally {
		    db.endTransaction();
		}
	}

	/**
	 * Returns each distinct activity type, most frequent first. Rows with a NULL type form one
	 * group, which appears as a null element.
	 */
	public ArrayList<String> getPopularActivities() {
		ArrayList<String> activities = new ArrayList<String>();
		String SELECT_activities = "SELECT count(activity_type), activity_type FROM activity GROUP BY activity_type ORDER BY count(activity_type) DESC";
		Cursor c = this.db.rawQuery(SELECT_activities, null);
 
        if (c.moveToFirst()) {
            do {
              activities.add(c.getString(1));
            }
            while (c.moveToNext());
        }
		return activities;
	}
	
	/**
	 * Checks the first row with this activity_id. It returns true only when the downloaded flag is
	 * exactly 1, and false when there is no row or the flag is NULL or 0.
	 */
	public boolean isActivitiyDownloaded(int activity_id) {
		String SELECT_activity = "SELECT downloaded FROM activity WHERE activity_id = "+activity_id+" LIMIT 1";
		Cursor c = this.db.rawQuery(SELECT_activity, null);
        if (c.moveToFirst()) {
        	int downloaded = c.getInt(0);
        	if (downloaded == 1) {
        		return true;
        	}
        	else {
        		return false;
        	}
        }
        else {
        	return false;
        }
	}
	
}
