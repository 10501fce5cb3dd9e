// Stand-in for ZXingLite's CameraConfigurationUtils (com.king.zxing.camera), which no registry here
// serves. The camera is a device, so the torch is not switched.
package com.king.zxing.camera;

import android.hardware.Camera;
import android.util.Log;

/**
 * Camera parameter helpers.
 */
public final class CameraConfigurationUtils {

    private CameraConfigurationUtils() {
    }

    /**
     * Would switch the torch in the given parameters. There is no camera, so it only logs.
     */
    public static void setTorch(Camera.Parameters parameters, boolean on) {
        // Parameters stay unchanged; ZXing's helper sets their flash mode.
        Log.d("CameraConfiguration", "no camera: torch stays " + (on ? "off (asked on)" : "off"));
    }
}
