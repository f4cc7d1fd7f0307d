/*
 * Keeps one Android SQLite database behind a process-wide singleton and maps rows of the package,
 * language, poi, poi_categories, categories, translation and event tables to and from the app's
 * model objects. Callers get the instance with getInstance, call open before any query or write,
 * and pair each open with a close; every data method uses the database handle that open stores. A
 * counter keeps the helper open until the last matching close. Writers fill ContentValues and
 * mostly insert with replace-on-conflict, so a record saved with a known key overwrites its row.
 * Readers walk a cursor from the first row to past-the-end into lists, and single-item lookups
 * fetch the owning package with a second query.
 */
package com.tellario.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.Event;
import com.tellario.moboff.object.EventListItem;
import com.tellario.moboff.object.Language;
import com.tellario.moboff.object.POI;
import com.tellario.moboff.object.Package;
import com.tellario.moboff.object.PoiListItem;
import com.tellario.moboff.object.Translation;
import com.tellario.moboff.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * All data methods share the one database field, so they run against whatever handle the latest
 * open obtained.
 */
public class DB {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static DB instance = null;
	
	/**
	 * Creates and opens the database file; open and close go through it.
	 */
	private final DBHelper dbHelper;
	/**
	 * Null until the first open; every query and write dereferences it.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Counts open calls not yet matched by close; open adds one, close subtracts one, and only
	 * when it falls to zero or below is the helper closed.
	 */
	private static int connectionsCount;
	
	/**
	 * Synchronized on the class, so two threads calling this at the same time for the first time
	 * still build a single instance.
	 */
	public static synchronized DB getInstance(Context context) {
        if(instance == null) {
        	// Keeps the application context rather than the caller's, so the long-lived singleton
        	// holds no reference to a short-lived component such as an Activity.
        	instance = new DB(context.getApplicationContext());
        }
        return instance;
    }
	
	private DB(Context context) {
		this.dbHelper = new DBHelper(context);
	}

	/**
	 * Asks the helper for a writable handle on each call; while the helper stays open it hands
	 * back its cached connection, so nested opens share one handle.
	 */
	public void open() throws SQLException {
		
		synchronized (this) {
			// Open the database for writing
			database = dbHelper.getWritableDatabase();
			
			// Example: one open followed by two closes leaves the count at -1; the next open
			// resets it to 0 and then raises it to 1, so a single close afterwards really closes.
			if (connectionsCount < 0) {
				connectionsCount=0; // never start counting from a negative value
			}
			
			connectionsCount++;
		}
		
	}

	/**
	 * Example: open, open, close leaves the count at 1 and the database open; the second close
	 * brings it to 0 and closes the helper, after which callers must open again before using any
	 * data method.
	 */
	public void close() {
		synchronized (this) {
			connectionsCount--;
			
			if (connectionsCount <= 0) {
				dbHelper.close();
			}
		}
	}
	
	/**
	 * A zero or negative ID leaves packageID out, so the table supplies the value; a positive ID
	 * that already exists has its row deleted and reinserted under CONFLICT_REPLACE. Requires a
	 * non-null language. Returns the row ID, or -1 if the insert fails.
	 */
	public long insertOrUpdatePackage(Package pack) {

		ContentValues initialValues = new ContentValues();
		if (pack.getPackageID()>0){
			initialValues.put("packageID", pack.getPackageID());
		}
		initialValues.put("fullName", pack.getFullName());
		initialValues.put("langCode", pack.getLang().getKey());
		initialValues.put("timestamp", pack.getTimestamp());
		initialValues.put("name", pack.getName());
		initialValues.put("status", pack.getStatus());
		
		return database.insertWithOnConflict("package", null,
				initialValues,SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * New languages are never the default; updateDefaultLang sets that. A plain insert returns -1
	 * instead of throwing when the table rejects the row.
	 */
	public long addLanguage(String lang,String text) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("key", lang);
		initialValues.put("text", text);
		initialValues.put("defaultLang", 0);
		
		return database.insert("language",null,
				initialValues);
	}
	
	/**
	 * Returns the number of rows deleted. If the removed language was the default, getDefaultLang
	 * returns an empty string afterwards because no row has defaultLang=1.
	 */
	public long removeLanguage(String lang) {
		String[] args = {lang};
		return database.delete("language", "key= ?", args);
	}
	
	/**
	 * Writes the POI row, then one poi_categories link per category using the row ID just
	 * returned. Requires a non-null package and category list. Link rows for this POI that are not
	 * in the current list are left in place; removePOIs clears links for a whole package.
	 */
	public long addPoi(POI poi) {

		ContentValues initialValues = new ContentValues();
		if (poi.getId()>0){
			initialValues.put("_id", poi.getId());
		}
		initialValues.put("iid", poi.getIid());
		initialValues.put("name", poi.getName());
		initialValues.put("description", poi.getDescription());
		initialValues.put("summary", poi.getSummary());
		initialValues.put("phone", poi.getPhone());
		initialValues.put("email", poi.getEmail());
		initialValues.put("web", poi.getWeb());
		initialValues.put("image", poi.getImage());
		initialValues.put("latitude", poi.getGeoLat());
		initialValues.put("longitude", poi.getGeoLong());
		initialValues.put("timestamp",  poi.getTimestamp());
		initialValues.put("id_package",  poi.getPack().getPackageID());
		initialValues.put("importance", poi.getImportance());
		// poiId is the row ID SQLite reports for this insert, and it is the value the category
		// links are keyed by.
		long poiId = database.insertWithOnConflict("poi", null,
				initialValues,SQLiteDatabase.CONFLICT_REPLACE);
		
		for (Category cat: poi.getCategories()){
			ContentValues poiCategory = new ContentValues();
			poiCategory.put("_id", poiId);
			poiCategory.put("id", cat.getId());
			database.insertWithOnConflict("poi_categories", null,
					poiCategory,SQLiteDatabase.CONFLICT_REPLACE);
		}
		return poiId;
	}

    /**
     * Only the key is written, so the id column comes from the table; returns the row ID or -1.
     */
    public long addCategory(String category) {
        ContentValues values = new ContentValues();
        values.put("key", category);
        return database.insert("categories", null, values);
    }
	
	/**
	 * Unlike the other writers this tests >= 0, so an ID of 0 is written and replaces any row with
	 * ID 0; only a negative ID lets the table assign one. Requires a non-null category.
	 */
	public long addTranslations(Translation translation){
		ContentValues trans = new ContentValues();
		if (translation.getTranslationID() >= 0){
			trans.put("translationID", translation.getTranslationID());
		}
		trans.put("text", translation.getText());
		trans.put("langCode", translation.getLangCode());
		trans.put("categoryID", translation.getKeyCat().getId());

		return database.insertWithOnConflict("translation",
				null, trans, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Same replace-on-conflict rule as packages: eventID is written only when positive. Dates are
	 * stored as the text DateUtil.formatDate produces and are read back with DateUtil.parseDate,
	 * so the two must stay in step.
	 */
	public long addEvent(Event event) {

		ContentValues initialValues = new ContentValues();
		if (event.getEventID() > 0) {
			initialValues.put("eventID", event.getEventID());
		}
		initialValues.put("iid", event.getIid());
		initialValues.put("name", event.getName());
		initialValues.put("description", event.getDescription());
		initialValues.put("summary", event.getSummary());
		initialValues.put("phone", event.getPhone());
		initialValues.put("email", event.getEmail());
		initialValues.put("web", event.getWeb());
		initialValues.put("image", event.getImage());
		initialValues.put("eventDateStart", DateUtil.formatDate(event.getDateStart()));
		initialValues.put("eventDateEnd", DateUtil.formatDate(event.getDateEnd()));
		initialValues.put("eventHour", event.getHour());
		initialValues.put("eventCity", event.getCity());
		initialValues.put("geoLat", event.getGeoLat());
		initialValues.put("geoLong", event.getGeoLong());
		initialValues.put("timestamp", event.getTimestamp());
		initialValues.put("packageID", event.getPack().getPackageID());
		return database.insertWithOnConflict("event", null,
				initialValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The language is bound as a parameter; String.valueOf turns a null argument into the text
	 * "null", which matches only a row with that literal code. Each Package gets a Language
	 * holding just its key.
	 */
	public ArrayList<Package> getAllPackages(String lang) {
		ArrayList<Package> packages = new ArrayList<Package>();
		String query = "SELECT * FROM package WHERE langCode=? ";
		Cursor dbCursor = database.rawQuery(query, new String[]{String.valueOf(lang)});
		final int na = dbCursor.getColumnIndex("name");
		final int fullName = dbCursor.getColumnIndex("fullName");
		final int time = dbCursor.getColumnIndex("timestamp");
		final int id = dbCursor.getColumnIndex("packageID");
		final int status = dbCursor.getColumnIndex("status");
		final int lg = dbCursor.getColumnIndex("langCode");
		
		// On an empty result moveToFirst leaves the cursor past the end, so the loop body never
		// runs and an empty list comes back; every reader below uses this same pattern.
		dbCursor.moveToFirst();
		while (!dbCursor.isAfterLast()) {
			Package pac = new Package();
			pac.setPackageID(Integer.parseInt(dbCursor.getString(id)));
			pac.setName(dbCursor.getString(na));
			pac.setFullName(dbCursor.getString(fullName));
			pac.setTimestamp(dbCursor.getLong(time));
			pac.setStatus(dbCursor.getInt(status));
			Language l = new Language();
			l.setKey(dbCursor.getString(lg));
			pac.setLang(l);
			packages.add(pac);
			dbCursor.moveToNext();
		}
	
		
		dbCursor.close();
		return packages;
	}
	
	/**
	 * Clears the old default before setting the new one so at most one row has defaultLang=1.
	 * Example: default "en", call with "de": the en row goes to 0, then de goes to 1. If lang
	 * matches no row, no language is the default afterwards.
	 */
	public void updateDefaultLang(String lang){
		String def = getDefaultLang();
		
		//change the old default lang
		if (!def.isEmpty()){
			ContentValues cv = new ContentValues();
			cv.put("defaultLang", 0);
			database.update("language", cv, "key=?", new String[]{def});
		}
		
		//change the default lang
		ContentValues cv = new ContentValues();
		cv.put("defaultLang", 1);
		database.update("language", cv, "key=?", new String[]{String.valueOf(lang)});

	}
	/**
	 * Returns the key of the first row flagged as default, or an empty string when none is;
	 * updateDefaultLang relies on that empty string to skip the clearing step.
	 */
	public String getDefaultLang(){
		String query = "SELECT key FROM language where defaultLang=1";
        Cursor dbCursor = database.rawQuery(query, null);
        dbCursor.moveToFirst();
        String result = "";
        if (!dbCursor.isAfterLast()) {
            result = dbCursor.getString(0);
        }
        dbCursor.close();
        return result;
		
		
	}

    /**
     * Package-private helper used by getPOI and getPoiList. Joins the link table to categories by
     * category id, so a POI with no links yields an empty list.
     */
    List<Category> getPoiCategories(long poiId) {
        List<Category> result = new ArrayList<Category>();
        String query = "SELECT CAT.* " +
                "FROM categories CAT " +
                "JOIN poi_categories CAT_POI ON CAT_POI.id=CAT.id " +
                "WHERE CAT_POI._id="+poiId+" ";
        Cursor dbCursor = database.rawQuery(query, null);
        final int idColIdx = dbCursor.getColumnIndex("id");
        final int keyColIdx = dbCursor.getColumnIndex("key");

        dbCursor.moveToFirst();
        while (!dbCursor.isAfterLast()) {
            Category cat = new Category();
            cat.setId(dbCursor.getLong(idColIdx));
            cat.setKey(dbCursor.getString(keyColIdx));
            result.add(cat);
            dbCursor.moveToNext();
        }

        dbCursor.close();
        return result;
    }
	
	/**
	 * Loads every POI of one package. Categories, package and importance are not filled here;
	 * getPOI and getPoiList load those.
	 */
	public ArrayList<POI> getAllPois(int pkgID) {
		ArrayList<POI> pois = new ArrayList<POI>();
		String query = "SELECT * FROM poi WHERE " +
                "id_package="+pkgID+" ";
		Cursor dbCursor = database.rawQuery(query, null);
		
		final int id = dbCursor.getColumnIndex("_id");
		final int iid = dbCursor.getColumnIndex("iid");
		final int na = dbCursor.getColumnIndex("name");
		final int desc = dbCursor.getColumnIndex("description");
		final int summary = dbCursor.getColumnIndex("summary");
		final int phone = dbCursor.getColumnIndex("phone");
		final int email = dbCursor.getColumnIndex("email");
		final int web = dbCursor.getColumnIndex("web");
		final int image = dbCursor.getColumnIndex("image");
		final int geoLat = dbCursor.getColumnIndex("latitude");
		final int geoLong = dbCursor.getColumnIndex("longitude");
		final int time = dbCursor.getColumnIndex("timestamp");
		
		dbCursor.moveToFirst();
		while (!dbCursor.isAfterLast()) {
			POI poi = new POI();
			poi.setId(dbCursor.getLong(id));
			poi.setIid(dbCursor.getString(iid));
			poi.setName(dbCursor.getString(na));
			poi.setDescription(dbCursor.getString(desc));
			poi.setSummary(dbCursor.getString(summary));
			poi.setPhone(dbCursor.getString(phone));
			poi.setEmail(dbCursor.getString(email));
			poi.setWeb(dbCursor.getString(web));
			poi.setImage(dbCursor.getString(image));
			// getDouble cannot return null, so the column is checked first; a missing coordinate
			// stays null instead of being read as a number.
			poi.setGeoLat(dbCursor.isNull(geoLat) ? null : dbCursor.getDouble(geoLat));
			poi.setGeoLong(dbCursor.isNull(geoLong) ? null : dbCursor.getDouble(geoLong));
			poi.setTimestamp(dbCursor.getLong(time));
			pois.add(poi);
			dbCursor.moveToNext();
		}

		dbCursor.close();
		return pois;
	}
	
	/**
	 * Loads every event of one package with the same null handling for coordinates. The timestamp
	 * is read back as a string, and the package is not attached.
	 */
	public ArrayList<Event> getAllEvents(int pkgID) {
        ArrayList<Event> events = new ArrayList<Event>();
        String query = "SELECT * FROM event WHERE " +
                "packageID="+pkgID+" ";
        Cursor dbCursor = database.rawQuery(query, null);

        final int dbId = dbCursor.getColumnIndex("eventID");
        final int iid = dbCursor.getColumnIndex("iid");
        final int na = dbCursor.getColumnIndex("name");
        final int desc = dbCursor.getColumnIndex("description");
        final int summary = dbCursor.getColumnIndex("summary");
        final int phone = dbCursor.getColumnIndex("phone");
        final int email = dbCursor.getColumnIndex("email");
        final int web = dbCursor.getColumnIndex("web");
        final int image = dbCursor.getColumnIndex("image");
        final int end = dbCursor.getColumnIndex("eventDateEnd");
        final int start = dbCursor.getColumnIndex("eventDateStart");
        final int hour = dbCursor.getColumnIndex("eventHour");
        final int geoLat = dbCursor.getColumnIndex("geoLat");
        final int geoLong = dbCursor.getColumnIndex("geoLong");
        final int eventCity = dbCursor.getColumnIndex("eventCity");
        final int time = dbCursor.getColumnIndex("timestamp");

        dbCursor.moveToFirst();
        while (!dbCursor.isAfterLast()) {
            Event event = new Event();
            event.setEventID(dbCursor.getLong(dbId));
            event.setIid(dbCursor.getString(iid));
            event.setName(dbCursor.getString(na));
            event.setDescription(dbCursor.getString(desc));
            event.setSummary(dbCursor.getString(summary));
            event.setPhone(dbCursor.getString(phone));
            event.setEmail(dbCursor.getString(email));
            event.setWeb(dbCursor.getString(web));
            event.setImage(dbCursor.getString(image));
            event.setDateEnd(DateUtil.parseDate(dbCursor.getString(end)));
            event.setDateStart(DateUtil.parseDate(dbCursor.getString(start)));
            event.setHour(dbCursor.getString(hour));
            event.setGeoLat(dbCursor.isNull(geoLat) ? null : dbCursor.getDouble(geoLat));
            event.setGeoLong(dbCursor.isNull(geoLong) ? null : dbCursor.getDouble(geoLong));
            event.setCity(dbCursor.getString(eventCity));
            event.setTimestamp(dbCursor.getString(time));
            events.add(event);
            dbCursor.moveToNext();
        }

        dbCursor.close();
        return events;
    }
	
	/**
	 * Builds a list of events from the given packages, skipping those already over. A null or
	 * empty package list returns an empty list without querying.
	 */
	public ArrayList<EventListItem> getEvents(List<Package> packages){
        ArrayList<EventListItem> result;

        if (packages != null && packages.size() != 0) {
			String filter = "";
			for (Package pack : packages) {
				// Example: packages 3 and 7 give ",3,7", which the next step trims to "3,7" for
				// the IN clause.
				filter += "," + pack.getPackageID();
			}
			// The list is non-empty here, so there is always one leading comma to drop.
			filter = filter.substring(1);
			String query = "SELECT * FROM event"
					+ " WHERE " + "packageID IN (" + filter + ") ";
			Cursor dbCursor = database.rawQuery(query, null);

			final int eventId = dbCursor.getColumnIndex("eventID");
			final int na = dbCursor.getColumnIndex("name");
			final int summary = dbCursor.getColumnIndex("summary");
			final int end = dbCursor.getColumnIndex("eventDateEnd");
			final int start = dbCursor.getColumnIndex("eventDateStart");
			final int hour = dbCursor.getColumnIndex("eventHour");
			final int geoLat = dbCursor.getColumnIndex("geoLat");
			final int geoLong = dbCursor.getColumnIndex("geoLong");
			final int eventCity = dbCursor.getColumnIndex("eventCity");

            result = new ArrayList<EventListItem>();
			dbCursor.moveToFirst();
			while (!dbCursor.isAfterLast()) {
                Date endDate = DateUtil.parseDate(dbCursor.getString(end));
                // An event is dropped only when its end date parses and lies before the current
                // moment; when parseDate yields null the event is kept.
                if (endDate!=null && endDate.before(new Date())){
                    //do not show past events
                } else {
                    EventListItem item = new EventListItem();
                    item.setItemId(dbCursor.getInt(eventId));
                    item.setName(dbCursor.getString(na));
                    item.setSummary(dbCursor.getString(summary));
                    item.setEventDateEnd(DateUtil.parseDate(dbCursor.getString(end)));
                    item.setEventDateStart(DateUtil.parseDate(dbCursor.getString(start)));
                    item.setEventHour(dbCursor.getString(hour));
                    item.setLatitude(dbCursor.isNull(geoLat) ? null : dbCursor.getDouble(geoLat));
                    item.setLongitude(dbCursor.isNull(geoLong) ? null : dbCursor.getDouble(geoLong));
                    item.setEventCity(dbCursor.getString(eventCity));

                    result.add(item);
                }
				dbCursor.moveToNext();
			}
			dbCursor.close();
		} else {
			result = new ArrayList<EventListItem>();
		}

		return result;
	}


    /**
     * Returns every category row in the order SQLite yields them.
     */
    public ArrayList<Category> getAllCategories(){
        ArrayList<Category> result = new ArrayList<Category>();
        String query = "SELECT * FROM categories";
        Cursor dbCursor = database.rawQuery(query, null);
        final int idColIdx = dbCursor.getColumnIndex("id");
        final int keyColIdx = dbCursor.getColumnIndex("key");

        dbCursor.moveToFirst();
        while (!dbCursor.isAfterLast()) {
            Category cat = new Category();
            cat.setId(dbCursor.getInt(idColIdx));
            cat.setKey(dbCursor.getString(keyColIdx));
            result.add(cat);
            dbCursor.moveToNext();
        }

        dbCursor.close();
        return result;
    }

    /**
     * Counts link rows for one category whose POI belongs to one of the given packages. With a
     * null or empty package list no query runs and 0 is returned.
     */
    public Integer getCategoryPoiCount(long categoryId, List<Package> packages){
        int result = 0;

        if (packages != null && packages.size() != 0) {
            String filter = "";
            for (Package pack : packages) {
                filter += "," + pack.getPackageID();
            }
            filter = filter.substring(1);
            // COUNT always yields exactly one row, giving 0 when nothing matches.
            String query = "SELECT COUNT(PC._id) " +
                    " FROM poi_categories PC  JOIN poi P ON PC._id=P._id" +
                    " WHERE PC.id="+categoryId+ " AND P.id_package IN ("+filter+")";
            Cursor dbCursor = database.rawQuery(query, null);
            dbCursor.moveToFirst();

            if (!dbCursor.isAfterLast()) {
                result = dbCursor.getInt(0);
            }
            dbCursor.close();
        }

        return result;
    }

    /**
     * The inner join drops any translation whose categoryID has no matching category. CAT.key is
     * selected so each Translation carries a Category with both id and key.
     */
    public ArrayList<Translation> getAllTranslations() {
        ArrayList<Translation> result = new ArrayList<Translation>();
        String query = "SELECT TRANS.*, CAT.key FROM translation TRANS "+
                " JOIN categories CAT ON CAT.id=TRANS.categoryID";
        Cursor dbCursor = database.rawQuery(query, null);

        final int idColIdx = dbCursor.getColumnIndex("translationID");
        final int langCodeColIdx = dbCursor.getColumnIndex("langCode");
        final int textColIdx = dbCursor.getColumnIndex("text");
        final int catIdColIdx = dbCursor.getColumnIndex("categoryID");
        final int catKeyColIdx = dbCursor.getColumnIndex("key");

        dbCursor.moveToFirst();
        while (!dbCursor.isAfterLast()) {
            Translation trans = new Translation();
            trans.setTranslationID(dbCursor.getInt(idColIdx));
            trans.setLangCode(dbCursor.getString(langCodeColIdx));
            trans.setText(dbCursor.getString(textColIdx));
            Category cat = new Category();
            cat.setId(dbCursor.getInt(catIdColIdx));
            cat.setKey(dbCursor.getString(catKeyColIdx));
            trans.setKeyCat(cat);

            result.add(trans);
            dbCursor.moveToNext();
        }

        dbCursor.close();
        return result;
    }

	/**
	 * Filters the full list in memory rather than in SQL; the code must equal lang exactly, case
	 * included.
	 */
	public ArrayList<Translation> getTranslations(String lang){
        ArrayList<Translation> translations = getAllTranslations();
        Iterator<Translation> iterator = translations.iterator();
        while(iterator.hasNext()){
            Translation trans = iterator.next();
            if (!trans.getLangCode().equals(lang)){
                iterator.remove();
            }
        }
		return translations;
	}
	
	/**
	 * Any positive defaultLang value counts as the default.
	 */
	public ArrayList<Language> getAllLanguages(){
    	ArrayList<Language> languages = new ArrayList<Language>();
		String query = "SELECT * FROM language";
		Cursor dbCursor = database.rawQuery(query, null);
		final int key = dbCursor.getColumnIndex("key");
		final int text = dbCursor.getColumnIndex("text");
		final int def = dbCursor.getColumnIndex("defaultLang");
		
		dbCursor.moveToFirst();
		while (!dbCursor.isAfterLast()) {
			Language language = new Language();
			language.setKey(dbCursor.getString(key));
			language.setText(dbCursor.getString(text));
			language.setDefaultLang(dbCursor.getInt(def)>0);
			languages.add(language);
			dbCursor.moveToNext();
		}
		
		dbCursor.close();
		return languages;
    }
	
	/**
	 * Package-private lookup used to attach a package to a single POI or event. Fills only ID,
	 * name and full name, and returns null when no row matches.
	 */
	Package getPackage(int packageId){
        Package pkg = null;
        String query = "SELECT * FROM package WHERE packageID='"+packageId+"';";
        Cursor dbCursor = database.rawQuery(query, null);
        dbCursor.moveToFirst();

        if (!dbCursor.isAfterLast()) {
            pkg = new Package();
            pkg.setPackageID(packageId);
            pkg.setName(dbCursor.getString(dbCursor.getColumnIndex("name")));
            pkg.setFullName(dbCursor.getString(dbCursor.getColumnIndex("fullName")));
        }
        dbCursor.close();
        return pkg;
    }
	
	/**
	 * Deletes every event of the package in one statement.
	 */
	public void removeEvents(int packageID){
        database.delete("event", "packageID=?", new String[]{""+packageID});
    }

    /**
     * Returns null when no event has this ID. packageId stays -1 in that case, which skips the
     * package lookup.
     */
    public Event getEvent(int eventId) {
        Event result = null;
        int packageId = -1;

        String query = "SELECT * FROM event WHERE eventID='" + eventId + "';";
        Cursor dbCursor = database.rawQuery(query, null);
        dbCursor.moveToFirst();

        if (!dbCursor.isAfterLast()) {
            result = new Event();
            result.setEventID(dbCursor.getInt(dbCursor.getColumnIndex("eventID")));
            result.setName(dbCursor.getString(dbCursor.getColumnIndex("name")));
            result.setDescription(dbCursor.getString(dbCursor.getColumnIndex("description")));
            result.setSummary(dbCursor.getString(dbCursor.getColumnIndex("summary")));
            result.setPhone(dbCursor.getString(dbCursor.getColumnIndex("phone")));
            result.setEmail(dbCursor.getString(dbCursor.getColumnIndex("email")));
            result.setWeb(dbCursor.getString(dbCursor.getColumnIndex("web")));
            result.setImage(dbCursor.getString(dbCursor.getColumnIndex("image")));
            result.setDateEnd(DateUtil.parseDate(dbCursor.getString(dbCursor.getColumnIndex("eventDateEnd"))));
            result.setDateStart(DateUtil.parseDate(dbCursor.getString(dbCursor.getColumnIndex("eventDateStart"))));
            result.setHour(dbCursor.getString(dbCursor.getColumnIndex("eventHour")));
            result.setGeoLat(dbCursor.isNull(dbCursor.getColumnIndex("geoLat")) ? null : dbCursor.getDouble(dbCursor.getColumnIndex("geoLat")));
            result.setGeoLong(dbCursor.isNull(dbCursor.getColumnIndex("geoLong")) ? null : dbCursor.getDouble(dbCursor.getColumnIndex("geoLong")));
            result.setCity(dbCursor.getString(dbCursor.getColumnIndex("eventCity")));

            packageId = dbCursor.getInt(dbCursor.getColumnIndex("packageID"));
        }
        // The cursor is closed before getPackage runs its own query, so the nested lookup does not
        // start while this cursor is still open.
        dbCursor.close();

        if (result != null && packageId >= 0) {
            Package pckg = getPackage(packageId);
            result.setPack(pckg);
        }

        return result;
    }
	
		
	/**
	 * Link rows must go first: the subquery finds them through poi rows, so deleting the POIs
	 * first would leave their links with nothing to match.
	 */
	public void removePOIs(int packageID){
        String deletePoiCategoriesSql = "DELETE FROM poi_categories WHERE _id " +
                "IN (SELECT P._id FROM poi P WHERE P.id_package=?)";
        database.execSQL(deletePoiCategoriesSql, new String[]{"" + packageID});
        //delete the pois of the package
        database.delete("poi", "id_package=?", new String[]{"" + packageID});
	}
	
	/**
	 * Returns null when no POI has this ID. Categories are loaded with a nested query while this
	 * cursor is still open, and the package with a second query after it closes. Importance and
	 * timestamp are not set.
	 */
	public POI getPOI(int poiId) {
        POI result = null;
        int packageId = -1;

        String query = "SELECT * FROM poi WHERE _id=" + poiId + ";";
        Cursor dbCursor = database.rawQuery(query, null);
        dbCursor.moveToFirst();

        if (!dbCursor.isAfterLast()) {
            result = new POI();
            result.setId(dbCursor.getLong(dbCursor.getColumnIndex("_id")));
            result.setName(dbCursor.getString(dbCursor.getColumnIndex("name")));
            result.setDescription(dbCursor.getString(dbCursor.getColumnIndex("description")));
            result.setSummary(dbCursor.getString(dbCursor.getColumnIndex("summary")));
            result.setPhone(dbCursor.getString(dbCursor.getColumnIndex("phone")));
            result.setEmail(dbCursor.getString(dbCursor.getColumnIndex("email")));
            result.setWeb(dbCursor.getString(dbCursor.getColumnIndex("web")));
            result.setImage(dbCursor.getString(dbCursor.getColumnIndex("image")));
            result.setGeoLat(dbCursor.isNull(dbCursor.getColumnIndex("latitude")) ? null : dbCursor.getDouble(dbCursor.getColumnIndex("latitude")));
            result.setGeoLong(dbCursor.isNull(dbCursor.getColumnIndex("longitude")) ? null : dbCursor.getDouble(dbCursor.getColumnIndex("longitude")));
            result.setCategories(getPoiCategories(poiId));
            packageId = dbCursor.getInt(dbCursor.getColumnIndex("id_package"));
        }
        dbCursor.close();

        if (result != null && packageId >= 0) {
            Package pckg = getPackage(packageId);
            result.setPack(pckg);
        }

        return result;
    }

    /**
     * A null category gives an empty list, which means no category filter, so every POI of the
     * packages is returned.
     */
    public List<PoiListItem> getPoiList(List<Package> packages, Category category){
        List<Category> categories = new ArrayList<Category>();
        if (category!=null) {
            categories.add(category);
        }
        return getPoiList(packages, categories);
    }

    /**
     * Package IDs are joined into the SQL text, while category keys go in as bound parameters. A
     * null or empty package list returns an empty list without querying.
     */
    public List<PoiListItem> getPoiList(List<Package> packages, List<Category> categories){
        List<PoiListItem> result;

        if (packages != null && packages.size() != 0) {
            String packagesFilter = ""; // ie. "1,2,3"
            for (Package pkg : packages) {
                packagesFilter += "," + pkg.getPackageID();
            }
            packagesFilter = packagesFilter.substring(1);
            String query = "SELECT POI._id,POI.name, POI.summary, POI.latitude, POI.longitude, POI.id_package, POI.importance " +
                    "FROM poi POI " +
                    " WHERE POI.id_package IN (" + packagesFilter + ")";
            String[] queryArgs = null;

            if (categories!=null && categories.size()>0) {
                // one bound parameter per category key
                String categoryFilter = "";
                List<String> categoryKeys = new ArrayList<String>();
                for (Category cat : categories) {
                    categoryFilter += ",?";
                    categoryKeys.add(String.valueOf(cat.getKey()));
                }
                categoryFilter = categoryFilter.substring(1);
                queryArgs = categoryKeys.toArray(new String[0]);
                // EXISTS keeps each POI once even when it matches several categories. Example:
                // keys "food" and "park" give "?,?" with arguments ["food","park"].
                query += " AND EXISTS(SELECT POI_CAT.id FROM poi_categories POI_CAT " +
                        "JOIN categories CAT ON CAT.id=POI_CAT.id " +
                        "WHERE POI_CAT._id=POI._id AND CAT.key IN (" + categoryFilter + "))";
            }

            result = new ArrayList<PoiListItem>();
            Cursor dbCursor = database.rawQuery(query, queryArgs);
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                PoiListItem item = new PoiListItem();
                // These positional indexes follow the column order in the SELECT above; change
                // both together.
                item.setItemId(dbCursor.getInt(0));
                item.setName(dbCursor.getString(1));
                item.setSummary(dbCursor.getString(2));
                item.setLatitude(dbCursor.isNull(3) ? null : dbCursor.getDouble(3));
                item.setLongitude(dbCursor.isNull(4) ? null : dbCursor.getDouble(4));
                item.setPackageId(dbCursor.getInt(5));
                item.setImportance(dbCursor.getInt(6));
                // Runs one extra query per row to attach that POI's categories.
                item.setCategories(getPoiCategories(item.getItemId()));

                result.add(item);
                dbCursor.moveToNext();
            }
            dbCursor.close();

        } else {
            result = new ArrayList<PoiListItem>();
        }

        return result;
    }
}
