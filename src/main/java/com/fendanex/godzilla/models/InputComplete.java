/*
 * Immutable: url, title and type are set once by the constructor and only read afterward. type is
 * a plain int, so nothing here rejects values other than 1 or 2.
 */
package com.fendanex.godzilla.models;

/**
 * A completion row of the address bar. type 1 is a search suggestion (its text is in url and the
 * title is empty), type 2 a match from browsing history.
 */
public class InputComplete {
    private String url;
    private String title;
    private int type;

    public InputComplete(String url, String title, int type) {
        this.url = url;
        this.title = title;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
