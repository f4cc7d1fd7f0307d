/*
 * Background task that syncs categories and their translations from the web service into the local
 * database. It first loads existing categories by key and translations by unique key, then fetches
 * the category list. New categories are inserted, and each translation that is new or whose text
 * differs is added. The result is -1 when the fetch returns nothing, 1 when anything was written
 * and 0 otherwise. On the main thread, 1 fires a categories-changed event and any non-negative
 * result sets the process-wide fetched flag.
 */
package com.tellario.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tellario.database.DB;
import com.tellario.moboff.events.Events;
import com.tellario.moboff.object.Category;
import com.tellario.moboff.object.Translation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCategories extends AsyncTask<Void, Void, Integer> {

	private final static String TAG = GetCategories.class.getSimpleName();

	/**
	 * Static, so after one run with a response needsFetch stays false for the life of the process;
	 * a run that got no response leaves it unset and allows a retry.
	 */
	private static boolean fetched = false;
	private final Context context;

	public GetCategories(Context _context) {
		this.context = _context;
	}


	@Override
	protected Integer doInBackground(Void... params) {
		DB db = DB.getInstance(context);
		Map<String, Category> localCategories = new HashMap<String, Category>();
		Map<String, Translation> localTranslations = new HashMap<String, Translation>();

		// read local categories
		db.open();
		for(Category cat : db.getAllCategories()) {
			localCategories.put(cat.getKey(), cat);
		}
		db.close();

		// read local translations
		db.open();
		for(Translation trans : db.getAllTranslations()) {
			localTranslations.put(trans.getUniqueKey(), trans);
		}
		db.close();

		String query = "categories";
		WebService ws = new WebService(context, query);

		JSONArray json = ws.GetResults();

		if(json == null) {
			return -1;
		}

		boolean changesDone = false;

		// store categories and translations to database
		for(int i = 0; i < json.length(); i++) {
			try {
				JSONObject item = (JSONObject)json.get(i);
				Category cat = Category.fromJSON(item);

				if(localCategories.get(cat.getKey()) == null) {
					changesDone = true;
					// new category
					db.open();
					long lastCategoryId = db.addCategory(cat.getKey());
					db.close();
					// The row id from the insert becomes the category's id, and the translations
					// below are linked to this object.
					cat.setId((int)lastCategoryId);
					localCategories.put(cat.getKey(), cat);
					Log.d(TAG, "new category: " + cat.getKey());
				} else {
					// existing category
					cat = localCategories.get(cat.getKey());
					Log.d(TAG, "existing category: " + cat.getKey());
				}

				JSONArray translations = item.getJSONArray("translations");
				for (int t = 0; t < translations.length(); ++t) {
					JSONObject translationItem = translations.getJSONObject(t);
					Translation trans = Translation.fromJSON(translationItem);
					trans.setKeyCat(cat);
					Translation lt = localTranslations.get(trans.getUniqueKey());
					// A translation with the same unique key and equal text is skipped; e.g. only
					// a changed text causes a new row.
					if (lt == null || !lt.getText().equals(trans.getText())) {
						// new or translation with different values
						changesDone = true;
						db.open();
						long lastTranslationId = db.addTranslations(trans);
						db.close();
						trans.setTranslationID((int)lastTranslationId);
						localTranslations.put(trans.getUniqueKey(), trans);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return changesDone ? 1 : 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if(result == 1) {
			Events.notifyCategoriesChanged();
		}

		if(result >= 0) {
			fetched = true;
		}
	}


	public static boolean needsFetch() {
		return !fetched;
	}
}
