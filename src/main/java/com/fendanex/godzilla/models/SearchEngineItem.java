/*
 * Immutable pair of a title and an int icon, both fixed by the constructor, with no setters
 * afterward.
 */
package com.fendanex.godzilla.models;

/**
 * One engine of the search-engine picker. The title is what gets stored as the chosen engine.
 */
public class SearchEngineItem {
    private String title;
    private int icon;

    public SearchEngineItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
