// Stand-in for ZXingLite's OpenCamera (com.king.zxing.camera.open), which no registry here serves.
package com.king.zxing.camera.open;

import android.hardware.Camera;

/**
 * A camera opened for scanning.
 */
public final class OpenCamera {
    private final Camera camera;

    public OpenCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
