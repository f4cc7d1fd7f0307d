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
        // null gives 0 and anything above 1 is clamped to 1; for example, 5 gives 1. Negative
        // values pass through unchanged, so -2 stays -2.
        return importance == null ? 0 : Math.min(importance, 1);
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
        // The first category counts as the main one. Returns null when the list is null or empty.
        return (getCategories() == null) || (getCategories().size() == 0) ? null : getCategories().get(0);
    }

}
