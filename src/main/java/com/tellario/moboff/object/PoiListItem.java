/*
 * Adds an importance value and a category list to ListItem, treating the list's first category as
 * the main one.
 */
package com.tellario.moboff.object;

import java.util.List;

/**
 * Class that represents a POI list item.
 * <p/>
 */
public class PoiListItem extends ListItem {

    private Integer importance;
    private List<Category> categories;

    public int getImportance() {
        // null gives 0.
        return importance == null ? 0 : importance;
    }

    public void setImportance(Integer value) {
        importance = value;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> newCategories) {
        categories = newCategories;
    }

    public Category getMainCategory() {
        // Null or empty list gives null; otherwise the list order decides, since index 0 wins.
        return (getCategories() == null) || (getCategories().size() == 0) ? null : getCategories().get(0);
    }

}
