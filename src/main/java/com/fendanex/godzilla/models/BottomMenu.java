/*
 * Immutable: title and icon are set once in the constructor and only read afterward, as there are
 * no setters.
 */
package com.fendanex.godzilla.models;

/**
 * One entry of the bottom menu grid: its title and icon drawable.
 */
public class BottomMenu {
    private String title;
    private int icon;

    public BottomMenu(String title, int icon) {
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
