/*
 * Represents a language by key, display text and a default flag, and builds one from JSON.
 * toString returns the text, so anything rendering the object through toString shows its text.
 */
package com.tellario.moboff.object;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents application language.
 * <p/>
 */
public class Language implements Serializable {

    public static final String TABLE = "language";

    public static final String KEY = "key";
    public static final String DEFAULT = "defaultLang";
    public static final String TEXT = "text";

    private String key;
    private String text;
    private boolean defaultLang;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(boolean defaultLang) {
        this.defaultLang = defaultLang;
    }

    /**
     * The JSON names are "langKey" and "text", not the constant values; defaultLang is not read
     * and stays false. A missing name throws JSONException.
     */
    public static Language fromJSON(JSONObject obj) throws JSONException {
        Language lang = new Language();
        lang.setKey(obj.getString("langKey"));
        lang.setText(obj.getString("text"));

        return lang;
    }

    @Override
    public String toString() {
        // Returns null while no text has been set.
        return getText();
    }

}
