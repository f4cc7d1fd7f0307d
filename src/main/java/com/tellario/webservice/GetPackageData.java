/*
 * Downloads one package's JSON in the background and merges its POIs and events into the local
 * database, reporting each stage to PackagesManager. The caller passes the URL and the package
 * object; the task marks the package updating, fetches, then marks it saving. Local POIs,
 * categories and events are first loaded into maps so that incoming records reuse local row ids.
 * Image names not yet in storage are queued on PackagesManager for a later image download. Finally
 * the remote timestamp is saved with the package, and the completion and cancel callbacks notify
 * PackagesManager.
 */
package com.tellario.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tellario.database.DB;
import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.context.Storage;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.Event;
import com.tellario.moboff.object.Language;
import com.tellario.moboff.object.POI;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPackageData extends AsyncTask<Object, Void, Boolean>{
	private final Context context;

	public GetPackageData(Context _context) {
		context = _context;
	}

	@Override
	protected void onPreExecute() { }

	@Override
	protected  Boolean doInBackground(Object... params) {
        // The language key is taken from the URL's final three characters, so a URL shorter than
        // three characters throws here.
        String url = (String)params[0]; // the last three characters select the language
        String lang = url.substring(url.length()-3);
        Language l = new Language();
        l.setKey(lang);
        DB db = DB.getInstance(context);
        com.tellario.moboff.object.Package reqpack = (com.tellario.moboff.object.Package)params[1]; // package to update

        // Each cancellation check returns false without setting a finished status; the cancel
        // callbacks then report the change to PackagesManager.
        if (isCancelled()) {
			return false;
		}

		PackagesManager.instance().updatePackageStatus(reqpack.getKey(), PackagesManager.STATUS_UPDATING, PackagesManager.RESULT_OK);
        JSONObject objects = new WebService(context, url).GetResultsObj();

        if (isCancelled()) {
			return false;
		}

        // A null result from the web service is treated as a download failure, and nothing is
        // written to the database.
        if (objects == null) {
			PackagesManager.instance().updatePackageStatus(reqpack.getKey(), PackagesManager.STATUS_FINISHED, PackagesManager.RESULT_DOWNLOAD_ERROR);
        	return false;
		}

        PackagesManager.instance().updatePackageStatus(reqpack.getKey(), PackagesManager.STATUS_SAVING_DB, PackagesManager.RESULT_OK);
        Map<String, POI> dbPOIMap = new HashMap<String, POI>();
        // The database is opened and closed around each batch of calls rather than held open for
        // the whole task.
        db.open();
        // Local POIs are keyed by their remote iid so that an incoming POI with the same iid is
        // given the existing local id before addPoi.
        for (POI localPoi : db.getAllPois(reqpack.getPackageID())) {
			dbPOIMap.put(localPoi.getIid(), localPoi);
		}
        db.close();

        Map<String, Category> dbCategoryMap = new HashMap<String, Category>();
        db.open();
        for (Category localCategory : db.getAllCategories())
       	dbCategoryMap.put(localCategory.getKey(), localCategory);
        db.close();


        try {
        	JSONArray jPOIs = objects.getJSONArray("pois");

					if (isCancelled()) {
						return false;
					}

        	for (int i = 0; i < jPOIs.length(); i++) {
        		POI p = POI.fromJSON((JSONObject) jPOIs.get(i));
        		p.setPack(reqpack);

        		if (dbPOIMap.get(p.getIid()) != null) {
        			p.setId(dbPOIMap.get(p.getIid()).getId()); //reuse the local id
        		}

        		// keep only categories known locally
        		Iterator<Category> it = p.getCategories().iterator();
        		// Categories unknown locally are dropped and known ones take the local id. For
        		// example, a POI listing categories A and B, where only A exists locally, keeps
        		// just A with A's local id.
        		while (it.hasNext()) {
					Category cat = it.next();
					if (dbCategoryMap.containsKey(cat.getKey()))
						cat.setId(dbCategoryMap.get(cat.getKey()).getId());
					else
						it.remove();
				}

						db.open();
        		long poiId = db.addPoi(p);
						// The id returned by addPoi is written back so the object matches its
						// stored row.
						p.setId((int) poiId);
						db.close();

        		// Null or empty image names are skipped, and only files not already in the package
        		// folder are queued.
        		if (p.getImage() != null && !p.getImage().equals("")) {
        			if (Storage.fileMissing(context, reqpack.getName(), p.getImage()))
        				PackagesManager.instance().addPackageImage(reqpack.getKey(), p.getImage());
        		}
        	}

					if (isCancelled()) {
						return false;
					}

        	Map<String, Event> dbEventsMap = new HashMap<String, Event>();
        	db.open();
        	for (Event localEvent : db.getAllEvents(reqpack.getPackageID())){
        		dbEventsMap.put(localEvent.getIid(), localEvent);
        	}
        	db.close();


        	// A single instant is captured so every event is compared against the same time.
        	Date now = new Date();
        	JSONArray jEvent = objects.getJSONArray("events");
					for (int i = 0; i < jEvent.length(); i++){
        		// An event passes the check below when its start or its end lies after now. One
        		// that began yesterday and ends tomorrow is stored; one with both dates past, or
        		// both null, is skipped.
        		Event e = Event.fromJSON((JSONObject)jEvent.get(i));
        		e.setPack(reqpack);
        		//only store if it not expired
        		if ((e.getDateStart() != null && e.getDateStart().after(now)) ||
        				(e.getDateEnd() != null && e.getDateEnd().after(now))) {
        			if (dbEventsMap.get(e.getIid()) != null)
        				e.setEventID(dbEventsMap.get(e.getIid()).getEventID()); //reuse the local id

						db.open();
        			e.setEventID((int)db.addEvent(e));
        			db.close();

        			if (e.getImage() != null && !e.getImage().equals("")) { //store images for package
        				if (Storage.fileMissing(context, reqpack.getName(), e.getImage()))
        					PackagesManager.instance().addPackageImage(reqpack.getKey(), e.getImage());
        			}

        		}
					}

					if (isCancelled()) {
						return false;
					}

			db.open();
			// The package row stores the remote timestamp that PackagesManager holds for this key
			// before PackagesManager records the update.
			reqpack.setTimestamp(PackagesManager.instance().getRemoteTimestamp(reqpack.getKey()));
			db.insertOrUpdatePackage(reqpack);
					PackagesManager.instance().updateTimestamp(reqpack.getKey());

			db.close();

			PackagesManager.instance().updatePackageStatus(reqpack.getKey(), PackagesManager.STATUS_FINISHED, PackagesManager.RESULT_OK);
        	return true;
		} catch (Exception e) {
			PackagesManager.instance().updatePackageStatus(reqpack.getKey(), PackagesManager.STATUS_FINISHED, PackagesManager.RESULT_DB_ERROR);
			Log.d("package update", e.toString());
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// downloadComplete is called whatever the result, so PackagesManager learns the task ended
		// even on failure.
		PackagesManager.instance().downloadComplete();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		PackagesManager.instance().statusChanged();
	}

	@Override
	protected void onCancelled(Boolean result) {
		// downloadComplete is called only for a true result; a false or null result only triggers
		// statusChanged.
		if (result != null && result) {
			PackagesManager.instance().downloadComplete();
		}

		PackagesManager.instance().statusChanged();
	}
}
