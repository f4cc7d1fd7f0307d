/*
 * Holds one translated text for a category key in a given language code, with an optional count,
 * and builds one from JSON.
 */
package com.tellario.moboff.object;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents package token translation.
 * <p/>
 */
public class Translation implements Serializable {

    public static final String TABLE = "translation";

    public static final String ID = "translationID";
    public static final String LANGUAGE = "langCode";
    public static final String FK_CATEGORY = "categoryID";
    public static final String TEXT = "text";

    /**
     * Stays -1 until setTranslationID is called.
     */
    private int translationID = -1;
    private Category keyCat;
    private String langCode;
    private String text;
    private Integer count;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public int getTranslationID() {
        return translationID;
    }

    public void setTranslationID(int translationID) {
        this.translationID = translationID;
    }

    public Category getKeyCat() {
        return keyCat;
    }

    public void setKeyCat(Category keyCat) {
        this.keyCat = keyCat;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Joins category key and language code with a space, e.g. "food" and "en" give "food en".
     * Needs keyCat set, which fromJSON does not do, so this throws until setKeyCat is called.
     */
    public String getUniqueKey() {
        return this.getKeyCat().getKey() + ' ' + this.getLangCode();
    }

    public static Translation fromJSON(JSONObject obj) throws JSONException {
        Translation translation = new Translation();
        // Reads "lang" and "text"; keyCat, count and id stay unset, and a missing name throws
        // JSONException.
        translation.setLangCode(obj.getString("lang"));
        translation.setText(obj.getString("text"));

        return translation;
    }

}
