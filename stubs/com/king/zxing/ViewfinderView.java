// Stand-in for ZXingLite's ViewfinderView (com.king.zxing), which no registry here serves. The
// camera is a device, so this is a plain view that frames nothing.
package com.king.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view laid over the camera preview.
 */
public class ViewfinderView extends View {

    public ViewfinderView(Context context, AttributeSet attrs) {
        // Styling attributes go unread here, unlike ZXingLite.
        super(context, attrs);
    }
}
