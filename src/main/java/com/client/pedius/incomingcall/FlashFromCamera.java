package com.client.pedius.incomingcall;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;


/**
 * Blinks the camera torch while the ringing screen is shown. do_flash keeps the blinking going;
 * the caller sets it to false and calls stopFlash() to end it.
 */
public class FlashFromCamera {

    private static final long BLINK_MS = 500;

    public boolean do_flash = false;
    private CameraManager cameraManager;
    private String cameraId;
    private boolean torchOn = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            if (!do_flash) {
                setTorch(false);
                return;
            }
            setTorch(!torchOn);
            handler.postDelayed(this, BLINK_MS);
        }
    };

    /**
     * The torch mode of CameraManager needs no preview, so the surface is only used to reach the
     * camera service. Without a camera that has a flash nothing blinks.
     */
    public void StartCameraFlash(SurfaceView surfaceView) {
        if (surfaceView == null) {
            return;
        }
        try {
            cameraManager = (CameraManager) surfaceView.getContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return;
            }
            for (String id : cameraManager.getCameraIdList()) {
                Boolean hasFlash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (hasFlash != null && hasFlash) {
                    cameraId = id;
                    break;
                }
            }
        } catch (Exception e) {
            Log.d("FLASH_CAMERA", "no camera: " + e);
            cameraId = null;
        }
        if (cameraId == null) {
            return;
        }
        do_flash = true;
        handler.post(blink);
    }

    public void stopFlash() {
        do_flash = false;
        handler.removeCallbacks(blink);
        setTorch(false);
    }

    private void setTorch(boolean on) {
        if (cameraManager == null || cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
            torchOn = on;
        } catch (Exception e) {
            Log.d("FLASH_CAMERA", "torch: " + e);
        }
    }
}
