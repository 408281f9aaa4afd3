/*
 * Opens the back camera once the camera permission is held, sets focus and flash from the launch
 * extras, and feeds each preview frame to a ZXing reader. The camera and the preview surface can
 * come up in either order: openCamera starts the preview if surfaceReady is already set, otherwise
 * surfaceCreated starts it once a camera exists. The first decoded frame sets done, releases the
 * camera and finishes with the text. onPause releases the camera and onResume reopens it unless
 * done is set.
 */
package com.talrivel.addthingsservice.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import se.solrero.custSkanska.R;

/**
 * Shows the camera preview and decodes each preview frame until a barcode is found. The first
 * barcode found is returned as the result (RESULT_OK, value in {@link #BARCODE_EXTRA}); back or a
 * camera that cannot be used return RESULT_CANCELED.
 * Extras: "AutoFocus" (auto/continuous focus, else fixed) and "UseFlash" (torch, else off).
 */
public class BarcodeCaptureActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String BARCODE_EXTRA = "Barcode";

    private static final String TAG = "BarcodeCapture";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * One reader serves every frame; it is reset after each attempt so no state carries into the
     * next frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Read once the parameters are applied and used to read each frame's bytes; the size itself is
     * never set, so it is the camera's default.
     */
    private Camera.Size previewSize;
    private boolean surfaceReady;
    /**
     * Set by the first successful decode and never cleared, so later frames are ignored and
     * onResume does not reopen the camera.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so every exit other than a decoded barcode reports canceled.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.barcode_capture);
        holder = ((SurfaceView) findViewById(R.id.barcode_preview)).getHolder();
        holder.addCallback(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // when granted, onResume (which follows) opens the camera
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera() {
        // onResume can run several times while the camera is held, and a second Camera.open would
        // fail.
        if (camera != null || done) {
            return;
        }
        try {
            // With no argument this opens the first back-facing camera and returns null when there
            // is none; the throw sends that case into the same catch as other open failures.
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no back-facing camera");
            }
            Camera.Parameters parameters = camera.getParameters();
            Intent intent = getIntent();
            // Modes are tried in order. For example, with AutoFocus set and only "auto" supported,
            // "auto" is chosen and startPreview triggers one focus. With no match the camera keeps
            // its default.
            String focusMode = intent.getBooleanExtra("AutoFocus", false)
                    ? firstSupported(parameters.getSupportedFocusModes(),
                            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO)
                    : firstSupported(parameters.getSupportedFocusModes(),
                            Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_INFINITY);
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }
            String flashMode = firstSupported(parameters.getSupportedFlashModes(),
                    intent.getBooleanExtra("UseFlash", false)
                            ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            if (flashMode != null) {
                parameters.setFlashMode(flashMode);
            }
            camera.setParameters(parameters);
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            // If the surface does not exist yet, surfaceCreated starts the preview later.
            if (surfaceReady) {
                startPreview();
            }
        } catch (RuntimeException e) {
            // Camera.open and setParameters report failure as RuntimeException; the partly set-up
            // camera is freed and the activity ends canceled.
            Log.e(TAG, "Camera not available", e);
            releaseCamera();
            finish();
        }
    }

    /** @return the first of the modes the camera supports, or null */
    private static String firstSupported(List<String> supported, String... modes) {
        // A null list, as getSupportedFlashModes gives on a camera without flash, yields null, so
        // the mode is left unset.
        if (supported != null) {
            for (String mode : modes) {
                if (supported.contains(mode)) {
                    return mode;
                }
            }
        }
        return null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // Only logged; the preview is started anyway.
            Log.e(TAG, "No preview display", e);
        }
        camera.startPreview();
        // Auto mode focuses only on request, so one autoFocus is issued; the continuous modes
        // focus by themselves.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
            camera.autoFocus(null);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before release so no frame reaches a released camera;
            // nulling the field lets openCamera open again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        // Frames already queued can still arrive after a decode.
        if (done) {
            return;
        }
        int width = previewSize.width;
        int height = previewSize.height;
        // The crop is the whole frame, unmirrored, over the luminance plane at the start of the
        // data.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                0, 0, width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No barcode in this frame; wait for the next one.
            return;
        } finally {
            reader.reset();
        }
        // done is set before releasing so frames still queued are dropped, and the later onPause
        // finds no camera to release.
        done = true;
        releaseCamera();
        setResult(RESULT_OK, new Intent().putExtra(BARCODE_EXTRA, result.getText()));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // the preview keeps the size the camera chose; surfaceCreated has started it
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera stays open; surfaceCreated restarts the preview on it.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
