/*
 * Represents a POI category by a string key and a numeric id, and holds static lookup tables from
 * category key to drawable resource id in normal, white and large variants. fromJSON fills only
 * the key, leaving id at 0.
 */
package com.tellario.moboff.object;

import com.tellario.moboff.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents POI category.
 * <p/>
 */
public class Category implements Serializable {

    public static final String TABLE = "categories";

    public static final String ID = "id";
    public static final String KEY = "key";

    /**
     * Looking up a key not in a map returns null; unboxing that into an int throws
     * NullPointerException.
     */
    public static final Map<String, Integer> categoryIcons = new HashMap<String, Integer>();
    public static final Map<String, Integer> categoryIconsWhite = new HashMap<String, Integer>();
    public static final Map<String, Integer> categoryIconsLarge = new HashMap<String, Integer>();

    static {
        categoryIcons.put("accommodation", R.drawable.ic_accommodation);
        categoryIconsWhite.put("accommodation", R.drawable.ic_accommodation_white);
        categoryIconsLarge.put("accommodation", R.drawable.ic_accommodation_large);
        categoryIcons.put("activity", R.drawable.ic_activity);
        categoryIconsWhite.put("activity", R.drawable.ic_activity_white);
        categoryIconsLarge.put("activity", R.drawable.ic_activity_large);
        categoryIcons.put("culture-history", R.drawable.ic_culture_history);
        categoryIconsWhite.put("culture-history", R.drawable.ic_culture_history_white);
        categoryIconsLarge.put("culture-history", R.drawable.ic_culture_history_large);
        categoryIcons.put("experiences", R.drawable.ic_experiences);
        categoryIconsWhite.put("experiences", R.drawable.ic_experiences_white);
        categoryIconsLarge.put("experiences", R.drawable.ic_experiences_large);
        categoryIcons.put("food", R.drawable.ic_food);
        categoryIconsWhite.put("food", R.drawable.ic_food_white);
        categoryIconsLarge.put("food", R.drawable.ic_food_large);
        categoryIcons.put("nature", R.drawable.ic_nature);
        categoryIconsWhite.put("nature", R.drawable.ic_nature_white);
        categoryIconsLarge.put("nature", R.drawable.ic_nature_large);
        categoryIcons.put("places", R.drawable.ic_places);
        categoryIconsWhite.put("places", R.drawable.ic_places_white);
        categoryIconsLarge.put("places", R.drawable.ic_places_large);
        categoryIcons.put("services", R.drawable.ic_services);
        categoryIconsWhite.put("services", R.drawable.ic_services_white);
        categoryIconsLarge.put("services", R.drawable.ic_services_large);
        categoryIcons.put("tic", R.drawable.ic_tic);
        categoryIconsWhite.put("tic", R.drawable.ic_tic_white);
        categoryIconsLarge.put("tic", R.drawable.ic_tic_large);
    }

    private String key;
    /**
     * Stays 0 unless setId is called.
     */
    private long id;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Reads only "key"; a missing key throws JSONException. Example: {"key":"food"} gives key food
     * and id 0, and categoryIcons.get("food") then yields ic_food.
     */
    public static Category fromJSON(JSONObject obj) throws JSONException {
        Category cat = new Category();
        cat.setKey(obj.getString("key"));

        return cat;
    }

}
