/*
 * Scanning screen that reads a barcode or QR code either from the live camera preview, through a
 * CaptureHelper, or from a picture picked in the gallery. The helper is built and configured in
 * onCreate, and the activity's resume, pause, destroy and touch callbacks are forwarded to it, so
 * it must exist before any of them run. The gallery path goes from a runtime storage permission
 * request to an image picker with request code 3, then onActivityResult, then parsePhoto.
 * parsePhoto decodes the image on a background thread, returns the text under "SCAN_RESULT" and
 * finishes. The torch button flips a flag and writes the torch mode straight into the open
 * camera's parameters.
 */
package com.fendanex.godzilla;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.king.zxing.CaptureHelper;
import com.king.zxing.OnCaptureCallback;
import com.king.zxing.ViewfinderView;
import com.king.zxing.camera.CameraConfigurationUtils;
import com.king.zxing.util.CodeUtils;
import com.fendanex.godzilla.utils.UriUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class ScanActivity extends AppCompatActivity implements OnCaptureCallback {
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private View ivTorch;
    private ImageView imgFlashlight;
    private ImageView imgGallery;
    private ImageView imgHistory;

    private CaptureHelper mCaptureHelper;

    /**
     * Flipped by the flashlight button before setTorch is called, so the flag and the icon change
     * even when setTorch returns early because no camera is open.
     */
    private boolean torchOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.viewfinderView);
        imgFlashlight = findViewById(R.id.flashlight);
        imgFlashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                torchOpened = !torchOpened;
                setTorch(torchOpened);
                if (torchOpened) {
                    imgFlashlight.setImageResource(R.drawable.ic_flashlight_on);
                }
                else {
                    imgFlashlight.setImageResource(R.drawable.ic_flashlight);
                }
            }
        });

        imgGallery = findViewById(R.id.gallery);
        imgGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read-storage permission is requested on every tap. Only a grant opens the
                // picker; a denial shows a short toast and nothing else happens.
                AndPermission.with(ScanActivity.this)
                        .runtime()
                        .permission("android.permission.READ_EXTERNAL_STORAGE")
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                // Request code 3 is the value onActivityResult matches to send the
                                // picked image to parsePhoto.
                                startActivityForResult(intent, 3);
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                Toast.makeText(ScanActivity.this, "需要权限",
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .start();
            }
        });

        // The activity is registered as the capture callback before the helper's onCreate runs.
        // The chained settings turn on vibration after a scan and scanning over the whole preview.
        mCaptureHelper = new CaptureHelper(this, surfaceView, viewfinderView, null);
        mCaptureHelper.setOnCaptureCallback(this);
        mCaptureHelper.onCreate();
        mCaptureHelper.vibrate(true).fullScreenScan(true)
                .supportVerticalCode(false)//设置是否支持扫垂直条形码
                .continuousScan(false);//设置是否连扫
    }

    /**
     * Does nothing, apart from a log line, while there is no helper or no open camera. Otherwise
     * it reads the current parameters, sets the torch mode on that object and writes it back.
     * Without the final setParameters call the change would not reach the camera.
     */
    public void setTorch(boolean on) {

        if (mCaptureHelper == null) {
            Log.d("scan", "helper is null");
            return;
        } else if(mCaptureHelper.getCameraManager().getOpenCamera() == null){
            Log.d("scan", "manager is null");
            return;
        }

        Camera camera = mCaptureHelper.getCameraManager().getOpenCamera().getCamera();//获取camera
        Camera.Parameters parameters = camera.getParameters();
        CameraConfigurationUtils.setTorch(parameters, on);
        camera.setParameters(parameters);

    }

    @Override
    public void onResume() {
        super.onResume();
        mCaptureHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCaptureHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCaptureHelper.onDestroy();
    }

    /**
     * The helper sees each touch first. The return value still comes from the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mCaptureHelper.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * 处理扫码结果
     */
    @Override
    public boolean onResultCallback(String result) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ScanTag","ret = " + resultCode);
        // A cancelled pick or an empty Intent is ignored. Of the request codes, only 3 is acted
        // on; any other code falls to the empty default case.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 3 : {
                    parsePhoto(data);
                    break;
                }
                default:
            }
        }
    }

    /**
     * 解析照片
     */
    private void parsePhoto(Intent data) {
        // The image path is resolved from the returned Intent. If it is null or empty, nothing is
        // decoded and the screen stays open.
        final String path = UriUtils.INSTANCE.getImagePath(this, data);
        Log.d("ScanTag","path:" + path);
        if (!TextUtils.isEmpty(path)) {
            /*
            开启异步线程解析图片
             */
            asyncThread(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs off the UI thread. setResult and finish are posted back to the
                    // UI thread through runOnUiThread.
                    final String result = CodeUtils.parseCode(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ScanTag","result:" + result);
                            Intent intent = new Intent();
                            // A picture with no readable code gives a null result, which
                            // returns as cancelled.
                            intent.putExtra("SCAN_RESULT", result);
                            setResult(result != null ? RESULT_OK : RESULT_CANCELED, intent);
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Each call starts a new plain thread, which is not kept or joined.
     */
    private void asyncThread(Runnable runnable){
        new Thread(runnable).start();
    }
}
