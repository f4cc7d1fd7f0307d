/*
 * Background task that reconciles the local language table with the web service list and makes
 * sure a default language is set. Local languages are read first, with the current default
 * remembered, and each served language missing locally is inserted. If at least one served
 * language was parsed, local languages no longer served are removed. If the default was removed or
 * none existed, a new one is picked from the device locale, else the key eng. The result is -1
 * with no response, 2 when the default was reassigned, 1 when only the list changed and 0
 * otherwise.
 */
package com.tellario.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tellario.database.DB;
import com.tellario.moboff.R;
import com.tellario.moboff.events.Events;
import com.tellario.moboff.object.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLanguages extends AsyncTask<Void, Void, Integer> {

	/**
	 * Static, so it stays set for the life of the process once a run has received a response.
	 */
	private static boolean fetched = false;
	private final Context context;

	public GetLanguages(Context context) {
		this.context = context;
	}


	@Override
	protected Integer doInBackground(Void... params) {
        String defaultLanguage = null;
        DB db = DB.getInstance(context);
        Map<String, Language> localLanguages = new HashMap<String, Language>();

        // read local languages
        db.open();
        for(Language lang : db.getAllLanguages()) {
            localLanguages.put(lang.getKey(), lang);
            if(lang.isDefaultLang()) {
                defaultLanguage = lang.getKey();
            }
        }
        db.close();

		String query = "languages";
		WebService ws = new WebService(context, query);

		JSONArray json = ws.GetResults();

		if(json == null) {
			return -1;
		}

		boolean listChanged = false;
		boolean defaultLanguageChanged = false;
        Set<String> availableLanguages = new HashSet<String>();

        for(int i = 0; i < json.length(); i++) {
            try {
                JSONObject item = (JSONObject)json.get(i);
                Language lang = Language.fromJSON(item);
                availableLanguages.add(lang.getKey());
                if(localLanguages.get(lang.getKey()) == null) {
                    // new language found, add to database
                    listChanged = true;
                    Log.d("GetLanguages", "adding language: " + lang.getKey());
                    db.open();
                    db.addLanguage(lang.getKey(), lang.getText());
                    db.close();
                    localLanguages.put(lang.getKey(), lang);
                }
            } catch (JSONException e) {
                Log.d("GetLanguages", "parsing problem", e);
            }
        }

        // With an empty or unparsable response nothing is deleted and no default is chosen.
        if(availableLanguages.size() > 0) {
            // some languages are available
            Set<String> languagesToDelete = new HashSet<String>(localLanguages.keySet());
            languagesToDelete.removeAll(availableLanguages);
            for(String language : languagesToDelete) {
                listChanged = true;
                // If the removed language was the default, clearing it makes the block below
                // choose a new one.
                if(defaultLanguage != null && defaultLanguage.equals(language)) {
                    defaultLanguage = null;
                }
                db.open();
                Log.d("GetLanguages", "removing language: " + language);
                db.removeLanguage(language);
                db.close();
                // Dropped here too, so a new default is picked only among the kept languages.
                localLanguages.remove(language);
            }
            // Also true when no local language was marked default before this run.
            if(defaultLanguage == null) {
                defaultLanguageChanged = true;
                String language = getLanguageFromLocale();
                boolean languageSet = false;
                // The locale-derived key becomes default only if it is among the languages kept in
                // localLanguages.
                for(Language lang : localLanguages.values()) {
                    if(lang.getKey().equals(language)) {
                        db.open();
                        db.updateDefaultLang(lang.getKey());
                        db.close();
                        languageSet = true;
                        break;
                    }
                }

                if(!languageSet) {
                    // locale language not available, select english
                    db.open();
                    // Reached when the locale-derived key is not among the kept languages.
                    db.updateDefaultLang("eng");
                    db.close();
                }
            }
        }


		// A default change outranks a list change, so a run with both returns 2.
		return defaultLanguageChanged ? 2 : listChanged ? 1 : 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
        // Code 2 fires both the language-list and the current-language events.
        if(result == 2) {
            Events.notifyLanguagesChanged();
            Events.notifyLanguageChanged();
        } else if(result == 1) {
            Events.notifyLanguagesChanged();
        }
		if(result >= 0) {
			fetched = true;
		}
	}

	/**
	 * Maps the device language through two parallel resource arrays: its position in
	 * supported_languages picks the entry at the same position in custom_languages, and an
	 * unlisted language uses position 0. If the device language is at position 2, entry 2 of
	 * custom_languages is returned, so custom_languages must be at least as long as
	 * supported_languages.
	 */
	private String getLanguageFromLocale() {
		String deviceLanguage = Locale.getDefault().getLanguage();
		List<String> supportedLanguages = getSupportedRecognitionLanguages();
		int index = supportedLanguages.indexOf(deviceLanguage);
		if(index < 0) {
			index = 0;
		}
		List<String> customLanguages = getCustomLanguages();
		return customLanguages.get(index);
	}

	private List<String> getSupportedRecognitionLanguages() {
		List<String> res = new ArrayList<String>();
		Collections.addAll(res, this.context.getResources().getStringArray(R.array.supported_languages));
		return res;
	}

	private List<String> getCustomLanguages() {
		List<String> res = new ArrayList<String>();
		Collections.addAll(res, this.context.getResources().getStringArray(R.array.custom_languages));
		return res;
	}


	public static boolean needsFetch() {
		return !fetched;
	}
}
