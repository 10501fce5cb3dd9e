// Stand-in for ZXingLite's CaptureHelper (com.king.zxing), which no registry here serves. The
// camera is a device, so this helper opens no camera and scans nothing.
package com.king.zxing;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.king.zxing.camera.CameraManager;

/**
 * Joins a scan screen's preview, viewfinder and torch views to the camera. Without a camera the
 * views are not used, the scan options change nothing, its lifecycle calls only log, and its
 * camera manager has no open camera.
 */
public class CaptureHelper {
    private static final String TAG = "CaptureHelper";

    private final Activity activity;
    private final CameraManager cameraManager = new CameraManager();
    private OnCaptureCallback onCaptureCallback;

    public CaptureHelper(Activity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this.activity = activity;
    }

    public void setOnCaptureCallback(OnCaptureCallback callback) {
        this.onCaptureCallback = callback;
    }

    /** Whether a scan result vibrates. */
    public CaptureHelper vibrate(boolean vibrate) {
        return this;
    }

    /** Whether the whole preview is scanned rather than the viewfinder frame only. */
    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        return this;
    }

    /** Whether vertical bar codes are read. */
    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        return this;
    }

    /** Whether scanning goes on after a result. */
    public CaptureHelper continuousScan(boolean continuousScan) {
        return this;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void onCreate() {
        Log.d(TAG, "no camera: " + activity.getLocalClassName() + " scans no preview");
    }

    public void onResume() {
        Log.d(TAG, "no camera to open");
    }

    public void onPause() {
        Log.d(TAG, "no camera to close");
    }

    public void onDestroy() {
        // ZXingLite's helper hands decoded text to this callback; this stub never calls it, so
        // dropping it is all that happens here.
        onCaptureCallback = null;
    }

    /**
     * Pinch zoom needs a camera: the event is not consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
