/*
 * Background task that downloads the package list for one language key, passed as the first
 * execute argument. It tags each package with that language and hands the list to PackagesManager.
 * A static map records, for each language, when the last successful fetch finished; needsFetch
 * allows a new fetch when there is no entry or at least one hour has passed.
 */
package com.tellario.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tellario.moboff.context.PackagesManager;
import com.tellario.moboff.object.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetData extends AsyncTask<Object, Void, ArrayList<com.tellario.moboff.object.Package>> {

	private static final String TAG = GetData.class.getSimpleName();
	private static final long FETCH_INTERVAL = 1000 * 60 * 60; // 1 hour

	/**
	 * Static, so it is shared by all tasks; it maps a language key to the epoch milliseconds of
	 * its last successful fetch.
	 */
	private static final Map<String, Long> fetchedTime = new HashMap<>();

	private final Context context;
	private String language = "";



	public GetData(Context activity) {
		context = activity;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected ArrayList<com.tellario.moboff.object.Package> doInBackground(Object... params) {
	
		this.language = (String) params[0];
		Language langObject = new Language();
		langObject.setKey(language);

		WebService ws = new WebService(context, "packages/" + language);

		JSONArray json = ws.GetResults();

		ArrayList<com.tellario.moboff.object.Package> pkgArr = new ArrayList<com.tellario.moboff.object.Package>();

		// With no response no list is returned, so onPostExecute records no time for this
		// language.
		if(json == null) {
			return null;
		}

		
		
		for(int i = 0; i < json.length(); i++) {
			try {
				JSONObject item = (JSONObject)json.get(i);
				com.tellario.moboff.object.Package pkg = com.tellario.moboff.object.Package.fromJSON(item);
				pkg.setLang(langObject);
				pkgArr.add(pkg);
			} catch (JSONException e) {
				// A malformed item is logged and left out; the rest are still used.
				Log.d(TAG, "error parsing JSON to package at index " + i);
			}
		}

		PackagesManager.instance().updateDefinitions(pkgArr);
		return pkgArr;
	}


	@Override
	protected void onPostExecute(ArrayList<com.tellario.moboff.object.Package> result) {
		// Runs even when the result is null.
		PackagesManager.instance().dataChanged();

		if(result != null) {
			fetchedTime.put(language, System.currentTimeMillis());
		}
	}


	/**
	 * With a fetch at time t, this is false at t plus 59 minutes and true at t plus 60 minutes.
	 */
	public static boolean needsFetch(String _language) {
		return fetchedTime.get(_language) == null
				|| ((System.currentTimeMillis() - fetchedTime.get(_language))) >= FETCH_INTERVAL;
	}
}
