/*
 * Immutable holder of one int image id, set in the constructor and read through getImageId.
 */
package com.fendanex.godzilla.models;

/**
 * A background theme, shown and applied by its drawable.
 */
public class Theme {
    private int imageId;

    public Theme(int imageId) {
        this.imageId = imageId;
    }

    public int getImageId() {
        return imageId;
    }
}
