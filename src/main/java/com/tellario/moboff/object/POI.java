/*
 * Holds one point of interest from the content server: texts, contact details, coordinates, a
 * numeric timestamp, an importance, its package and a list of categories. fromJSON builds a POI
 * from a server JSON object and reads each category with Category.fromJSON. The string constants
 * name a table called poi and its columns. The package link is not in the JSON and stays null
 * until a caller sets it.
 */
package com.tellario.moboff.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents point of interest.
 * <p/>
 */
public class POI implements Serializable {

    public static final String TABLE = "poi";

    /**
     * Unlike in Event, the column names for the fields read from JSON equal the keys fromJSON
     * uses, for example "latitude"; ID and FK_PACKAGE have no JSON key.
     */
    public static final String ID = "_id";
    public static final String IID = "iid";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String SUMMARY = "summary";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String WEB = "web";
    public static final String IMAGE = "image";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String TIMESTAMP = "timestamp";
    public static final String FK_PACKAGE = "id_package";
    public static final String IMPORTANCE = "importance";

    /**
     * 0 until stored; only a positive id is written by DB.addPoi. iid is the id on the server.
     */
    private long id;
    private String iid;
    private String name;
    private String description;
    private String summary;
    private String phone;
    private String email;
    private String web;
    private String image;
    /**
     * null when the coordinate is unknown.
     */
    private Double geoLat;
    private Double geoLong;
    /**
     * getLong also takes a numeric string, or a double that it truncates, so a POI parsed from
     * JSON always has a whole-number timestamp.
     */
    private Long timestamp;
    /**
     * 0 when the JSON has none; nothing here bounds its range.
     */
    private int importance;
    private Package pack;
    /**
     * Starts as an empty list owned by this POI; fromJSON appends to it through getCategories, so
     * the list held here must allow add.
     */
    private List<Category> categories = new ArrayList<Category>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Double getGeoLat() {
        return geoLat;
    }

    public void setGeoLat(Double geoLat) {
        this.geoLat = geoLat;
    }

    public Double getGeoLong() {
        return geoLong;
    }

    public void setGeoLong(Double geoLong) {
        this.geoLong = geoLong;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }

    public Package getPack() {
        return pack;
    }

    public void setPack(Package pack) {
        this.pack = pack;
    }

    /**
     * Never null; a POI without categories has an empty list.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Stores the given list itself without copying it, so later changes by the caller show through
     * getCategories.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * "iid", "name", "description" and "timestamp" are required and throw JSONException when
     * missing. A missing "importance" gives 0 and missing "categories" an empty list. The other
     * fields stay null when missing or JSON null. Categories are read by Category.fromJSON, so
     * their ids stay 0.
     */
    public static POI fromJSON(JSONObject obj) throws JSONException {
        // The new POI has id 0, importance 0, pack null and an empty category list.
        POI poi = new POI();
        poi.setIid(obj.getString("iid"));
        poi.setName(obj.getString("name"));
        poi.setDescription(obj.getString("description"));
        poi.setSummary(obj.isNull("summary") ? null : obj.getString("summary"));
        poi.setPhone(obj.isNull("phone") ? null : obj.getString("phone"));
        poi.setEmail(obj.isNull("email") ? null : obj.getString("email"));
        poi.setWeb(obj.isNull("web") ? null : obj.getString("web"));
        poi.setImage(obj.isNull("image") ? null : obj.getString("image"));
        poi.setGeoLat(obj.isNull("latitude") ? null : obj.getDouble("latitude"));
        poi.setGeoLong(obj.isNull("longitude") ? null : obj.getDouble("longitude"));
        // The long from getLong is boxed into Long; with JSON null, getLong throws just as it does
        // for a missing key.
        poi.setTimestamp(obj.getLong("timestamp"));
        // optInt also returns 0 for JSON null or a non-numeric value, and truncates a fractional
        // number, e.g. 9.7 becomes 9.
        poi.setImportance(obj.optInt("importance", 0));

        // isNull covers both an absent key and JSON null, leaving the list empty; a value that is
        // present but not an array makes getJSONArray throw.
        if (!obj.isNull("categories")) {
            JSONArray jCategories = obj.getJSONArray("categories");
            for (int i = 0; i < jCategories.length(); i++) {
                // Categories are added in array order; an element that is not an object, or a
                // category that fails to parse, aborts the whole POI.
                poi.getCategories().add(Category.fromJSON(jCategories.getJSONObject(i)));
            }
        }

        return poi;
    }

}
