package com.tellario.moboff.object;

import android.support.annotation.NonNull;

import com.tellario.moboff.util.GPSTracker;
import com.tellario.moboff.util.LocationUtils;

/**
 * Class that denotes common reference for offline content object handling.
 */
public class ListItem implements Comparable<ListItem> {

    private int itemId;
    private int packageId; // package id
    private String name;
    private String summary;
    private Double latitude;
    private Double longitude;
    /**
     * -1 means the distance is unknown. getDistanceFormatted then returns "" and compareTo sorts
     * the item last.
     */
    private int distance = -1;
    private Float bearing;

    /**
     * Gets current native offline object number.
     *
     * @return Current native offline object number.
     */
    public int getItemId() {
        return itemId;
    }

    /**
     * Sets local native offline object number.
     *
     * @param itemId New offline object number value.
     */
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * Gets device depended package number.
     *
     * @return Device depended package number.
     */
    public int getPackageId() {
        return packageId;
    }

    /**
     * Sets device depended package number.
     *
     * @param packageId New package number value.
     */
    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    /**
     * Gets object name.
     *
     * @return Object name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets object name.
     *
     * @param name New object name value.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets object summary.
     *
     * @return Object summary.
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Sets object summary.
     *
     * @param summary New object summary value.
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Gets object latitude.
     *
     * @return Current object latitude.
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Sets object latitude.
     *
     * @param latitude New object latitude value.
     */
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Gets object longitude.
     *
     * @return Current object longitude.
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Sets object longitude.
     *
     * @param longitude New object longitude value.
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Gets distance to the object.
     *
     * @return Distance from the current gps location to the object.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * Gets formatted distance value, simplified to human-readable values.
     *
     * @return Human-readable distance value.
     */
    public String getDistanceFormatted() {
        // Examples: 850 gives "850 m"; 1500 gives "1.50 km"; 25600 gives "25.6 km"; 125600 gives
        // "125 km", because integer division truncates. String.format uses the default locale, so
        // the decimal separator may be a comma.
        return distance < 0 ? "" : distance < 1000 ? distance + " m" :
                distance < 10000 ? String.format("%.2f km", distance / 1000f) :
                        distance < 100000 ? String.format("%.1f km", distance / 1000f) :
                                (distance / 1000) + " km";
    }

    /**
     * Gets the bearing for the direction of the object from the user.
     *
     * @return Compass bearing to the object.
     */
    public Float getBearing() {
        return bearing;
    }

    /**
     * Recalculates distance to object.
     */
    public void recomputeDistance() {
        // Distance and bearing are computed only when both the device location and this item's
        // coordinates are known. Otherwise both are reset so stale values do not remain.
        if (GPSTracker.getLocation() != null &&
                getLatitude() != null && getLongitude() != null) {
            LocationUtils.GeoResult result = LocationUtils.computeDistance(
                    GPSTracker.getLocation().getLatitude(),
                    GPSTracker.getLocation().getLongitude(),
                    getLatitude(), getLongitude());

            // Stored as whole metres, the unit getDistanceFormatted assumes.
            distance = result.distance;
            bearing = result.bearing;
        } else {
            distance = -1;
            bearing = null;
        }
    }

    /**
     * Compares this object with another by distance.
     *
     * @param compare the object to be compared.
     * @return Comparison result.
     */
    @Override
    public int compareTo(@NonNull ListItem compare) {
        // Unknown (-1) distances become Integer.MAX_VALUE so they sort after every known distance.
        // Two unknown distances compare equal. Sorting uses the last recomputed values.
        int thisDist = getDistance() < 0 ? Integer.MAX_VALUE : getDistance();
        int otherDist = compare.getDistance() < 0 ? Integer.MAX_VALUE : compare.getDistance();

        return ((Integer) thisDist).compareTo(otherDist);
    }

}
