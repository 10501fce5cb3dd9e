/*
 * Callback interface that passes one touch MotionEvent to its implementer.
 */
package com.fendanex.godzilla.interfaces;

import android.view.MotionEvent;

public interface FullVideoTouch {
    void onClick(MotionEvent event);
}
