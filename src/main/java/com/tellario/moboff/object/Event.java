/*
 * Holds one event from the content server: its server id, texts, contact details, start and end
 * dates, hour, city, coordinates and owning package. fromJSON builds an Event from a server JSON
 * object. The string constants name a table called event and its columns. They are not the JSON
 * keys fromJSON reads: the JSON uses "dateStart" and "latitude" where the constants hold
 * "eventDateStart" and "geoLat". The package link is not part of the JSON and stays null until a
 * caller sets it.
 */
package com.tellario.moboff.object;

import com.tellario.moboff.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents event.
 * <p/>
 */
public class Event implements Serializable {

    public static final String TABLE = "event";

    /**
     * These are column names only, so code that moves an Event between JSON and the table has to
     * map each key itself, since several differ, such as "hour" in JSON and "eventHour" here.
     */
    public static final String ID = "eventID";
    public static final String IID = "iid";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String SUMMARY = "summary";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String WEB = "web";
    public static final String IMAGE = "image";
    public static final String DATE_START = "eventDateStart";
    public static final String DATE_END = "eventDateEnd";
    public static final String HOUR = "eventHour";
    public static final String CITY = "eventCity";
    public static final String LATITUDE = "geoLat";
    public static final String LONGITUDE = "geoLong";
    public static final String TIMESTAMP = "timestamp";
    public static final String FK_PACKAGE = "packageID";

    /**
     * 0 until stored; only a positive id is written by DB.addEvent. iid is the id on the server.
     */
    private long eventID;
    private String iid;
    private String name;
    private String description;
    private String summary;
    private String phone;
    private String email;
    private String web;
    private String image;
    /**
     * Nothing checks that dateEnd is on or after dateStart, or that either is set.
     */
    private Date dateStart;
    private Date dateEnd;
    /**
     * Free text copied as received, not parsed into a time, and kept apart from dateStart and
     * dateEnd.
     */
    private String hour;
    private String city;
    /**
     * null when the coordinate is unknown.
     */
    private Double geoLat;
    private Double geoLong;
    /**
     * Kept as text, unlike the Long timestamp of POI; fromJSON reads it with getString, which
     * turns a JSON number into its decimal text.
     */
    private String timestamp;
    /**
     * Never filled by fromJSON.
     */
    private Package pack;

    public long getEventID() {
        return eventID;
    }

    public void setEventID(long eventID) {
        this.eventID = eventID;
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

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Package getPack() {
        return pack;
    }

    public void setPack(Package pack) {
        this.pack = pack;
    }

    /**
     * "iid", "name" and "description" are required and throw JSONException when missing. The
     * other fields stay null when missing or JSON null. Dates are yyyy-MM-dd text; one that does
     * not parse also stays null.
     */
    public static Event fromJSON(JSONObject obj) throws JSONException {
        // The new Event keeps eventID 0 and pack null; fromJSON sets only the fields the JSON can
        // carry.
        Event event = new Event();
        // A failure here aborts the whole parse, so no partly filled Event is returned.
        event.setIid(obj.getString("iid"));
        event.setName(obj.getString("name"));
        event.setDescription(obj.getString("description"));
        // isNull is true both for an absent key and for JSON null, so getString is reached only
        // when a value is there; a number or boolean there is turned into its text.
        event.setSummary(obj.isNull("summary") ? null : obj.getString("summary"));
        event.setPhone(obj.isNull("phone") ? null : obj.getString("phone"));
        event.setEmail(obj.isNull("email") ? null : obj.getString("email"));
        event.setWeb(obj.isNull("web") ? null : obj.getString("web"));
        event.setImage(obj.isNull("image") ? null : obj.getString("image"));
        // parseDate cannot take null, so a missing date is not passed to it.
        event.setDateStart(obj.isNull("dateStart") ? null : DateUtil.parseDate(obj.getString("dateStart")));
        event.setDateEnd(obj.isNull("dateEnd") ? null : DateUtil.parseDate(obj.getString("dateEnd")));
        event.setHour(obj.isNull("hour") ? null : obj.getString("hour"));
        event.setCity(obj.isNull("city") ? null : obj.getString("city"));
        // The conditional's type is Double, so the null branch is stored as null and never
        // unboxed; getDouble also accepts a number written as a string and throws JSONException
        // for other text.
        event.setGeoLat(obj.isNull("latitude") ? null : obj.getDouble("latitude"));
        event.setGeoLong(obj.isNull("longitude") ? null : obj.getDouble("longitude"));
        event.setTimestamp(obj.isNull("timestamp") ? null : obj.getString("timestamp"));

        return event;
    }

}
