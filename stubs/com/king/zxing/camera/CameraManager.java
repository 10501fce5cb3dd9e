// Stand-in for ZXingLite's CameraManager (com.king.zxing.camera), which no registry here serves.
// The camera is a device, so no camera is ever open.
package com.king.zxing.camera;

import com.king.zxing.camera.open.OpenCamera;

/**
 * Holds the camera opened for scanning.
 */
public class CameraManager {
    /**
     * @return the open camera, or null while none is open (always, without a camera device)
     */
    public OpenCamera getOpenCamera() {
        return null;
    }
}
