/*
 * Creates the app's SQLite schema the first time the database is opened and adds the poi
 * importance column when an existing database is moved from version 1 to version 2.
 * SQLiteOpenHelper decides which callback runs by comparing the version stored in the file with
 * DATABASE_VERSION: onCreate runs when there is no file yet, and onUpgrade runs when the stored
 * version is lower.
 */
package com.tellario.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Helper.
 * Creates database.
 * Upgrades database.
 */
class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "MobOffDatabase";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new numbers,
	 * but onUpgrade only handles the step from 1 to 2.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation SQL statement
	private static final String PACKAGE_DATABASE_CREATE = "CREATE TABLE package (packageID integer PRIMARY KEY AUTOINCREMENT, fullName text NOT NULL, langCode  text NOT NULL, timestamp integer, name text NOT NULL, status integer); ";
	/**
	 * The create statement already has the importance column, so a fresh install at version 2
	 * never needs POIS_DATABASE_UPDATE_2.
	 */
	private static final String POIS_DATABASE_CREATE = "CREATE TABLE poi (_id integer PRIMARY KEY AUTOINCREMENT, iid text NOT NULL, name text NOT NULL, description text NOT NULL, summary text, phone text, email text, web text, image text," +
			" latitude real, longitude real, timestamp integer, id_package integer, importance integer, " +
			"FOREIGN KEY (id_package) REFERENCES package (packageID) );";
	/**
	 * Rows that already exist in a version 1 database get importance 0 through the DEFAULT clause.
	 */
	private static final String POIS_DATABASE_UPDATE_2 = "ALTER TABLE poi ADD COLUMN importance INTEGER DEFAULT 0 ";
	private static final String EVENTS_DATABASE_CREATE = "CREATE TABLE event (eventID integer PRIMARY KEY AUTOINCREMENT, iid text NOT NULL, name text NOT NULL, " +
			"description text NOT NULL, summary text, phone text, email text, web text, image text, eventDateStart text NOT NULL, eventDateEnd text NOT NULL, eventHour text, " +
			"eventCity text, geoLat real, geoLong real, timestamp text, packageID integer, FOREIGN KEY (packageID) REFERENCES package (packageID));";
	private static final String LANGUAGE_DATABASE_CREATE = "CREATE TABLE language (key text PRIMARY KEY, text text NOT NULL," +
			"defaultLang integer);";
	private static final String CATEGORY_DATABASE_CREATE = "CREATE TABLE categories (id integer PRIMARY KEY AUTOINCREMENT, key text);";
	private static final String TRANSLATIONS_DATABASE_CREATE = "CREATE TABLE translation (translationID integer PRIMARY KEY AUTOINCREMENT, text text, langCode text, categoryID integer, " +
			"FOREIGN KEY (categoryID) REFERENCES categories (id));";
	/**
	 * Join table between poi and categories; its composite primary key rejects the same poi and
	 * category pair twice.
	 */
	private static final String POIS_CATEGORIES_DATABASE_CREATE = "CREATE TABLE poi_categories (_id integer NOT NULL, id integer NOT NULL, " +
			"FOREIGN KEY (_id) REFERENCES poi (_id), " +
			"FOREIGN KEY (id) REFERENCES categories (id) " +
			"PRIMARY KEY (_id, id));";


	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(PACKAGE_DATABASE_CREATE);
		database.execSQL(POIS_DATABASE_CREATE);
		database.execSQL(EVENTS_DATABASE_CREATE);
		database.execSQL(LANGUAGE_DATABASE_CREATE);
		database.execSQL(CATEGORY_DATABASE_CREATE);
		database.execSQL(TRANSLATIONS_DATABASE_CREATE);
		database.execSQL(POIS_CATEGORIES_DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The ALTER runs only for the exact pair 1 and 2; a jump such as 1 to 3 would leave the
		// poi table without importance.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL(POIS_DATABASE_UPDATE_2);
		}
	}

}
