/*
 * Opens the camera once the preview surface exists, feeds each preview frame to a QR code reader,
 * and closes as soon as one frame decodes. The camera lives only from surfaceCreated until either
 * a successful decode or surfaceDestroyed. releaseCamera is the single place that tears it down
 * and clears the field, so a second call does nothing.
 */
package com.ixsario.khbu.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫一扫：相机预览帧交给 zxing 解码，第一个结果以 barCode 返回
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Opening or preview setup failed, so release whatever was acquired and leave with no
            // result set, which the caller sees as RESULT_CANCELED.
            releaseCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // Only the luminance plane is used, read as a full-frame, unmirrored crop at the
            // preview size; decode throws when the frame holds no QR code.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // Released before finishing so that no further frames arrive and get decoded again.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("barCode", result.getText()));
            finish();
        } catch (Exception e) {
            //这一帧没有二维码，等下一帧
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
