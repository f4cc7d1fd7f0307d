/*
 * Represents a content package with id, language, short and full names, timestamp and status.
 * getKey joins the language key and the name, and packages sort by name.
 */
package com.tellario.moboff.object;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents offline content package.
 * <p/>
 */
public class Package implements Serializable, Comparable<Package> {

    public static final String TABLE = "package";

    public static final String ID = "packageID";
    public static final String LANGUAGE = "langCode";
    public static final String NAME = "name";
    public static final String FULL_NAME = "fullName";
    public static final String TIMESTAMP = "timestamp";
    public static final String STATUS = "status";

    /**
     * Stays -1 until setPackageID is called.
     */
    private int packageID = -1;
    private Language lang;
    private String fullName;
    private String name;
    private Long timestamp;
    private int status;

    public int getPackageID() {
        return packageID;
    }

    public void setPackageID(int packageID) {
        this.packageID = packageID;
    }

    public Language getLang() {
        return lang;
    }

    public void setLang(Language lang) {
        this.lang = lang;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Needs lang set, or getLang() is null and this throws. Example: language key "en" and name
     * "city" give "en_city".
     */
    public String getKey() {
        return this.getLang().getKey() + '_' + this.getName();
    }

    /**
     * Reads fullName, name and timestamp only; id stays -1, status 0 and lang null, so getKey
     * throws until setLang is called. A missing field throws JSONException.
     */
    public static Package fromJSON(JSONObject jObj) throws JSONException {
        Package pack = new Package();

        pack.setFullName(jObj.getString("fullName"));
        pack.setName(jObj.getString("name"));
        pack.setTimestamp(jObj.getLong("timestamp"));

        return pack;
    }

    @Override
    public int compareTo(@NonNull Package another) {
        // Case-sensitive String ordering, so "B" sorts before "a"; a null name throws.
        return this.getName().compareTo(another.getName());
    }

}
