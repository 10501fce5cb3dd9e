/*
 * Callback invoked with a file name string when an image is clicked.
 */
package com.fendanex.godzilla.interfaces;

public interface OnImageClickListener {
    void onImageClick(String fileName);
}
