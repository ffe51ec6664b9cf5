/*
 * Camera scanner screen. The camera is opened in onResume and released in onPause. The preview
 * surface can arrive before or after the camera, so both surfaceCreated and onResume attach it
 * when both exist. Each preview frame is wrapped as a luminance source and given to a reader
 * limited to QR codes; the first frame that decodes sets the result and finishes. If the camera
 * can't be opened or attached, the screen closes with no result.
 */
package com.bravoto.lynxed.modules.vivo;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravoto.lynxed.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;

/**
 * QR code scanner: the camera preview is decoded frame by frame (ZXing) until a QR code is read,
 * whose text comes back with RESULT_OK under SCAN_RESULT.
 */
public class VivoActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Same key string as SelectorDeviceActivity.SCAN_RESULT, which reads it.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    /**
     * One reader serves every frame; its hints are set once in onCreate, and it is reset after
     * each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vivo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.scan_title);
        toolbar.setNavigationIcon(R.drawable.btn_back_default);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Limiting the hints to QR codes spares the reader from trying other formats on every
        // frame.
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE)));
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() throws a RuntimeException when it can't connect to the camera; the
            // catch turns that into finish().
            camera = Camera.open();
            camera.setPreviewCallback(this);
            // If the surface isn't created yet, surfaceCreated attaches it later.
            if (holder != null) camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before the preview stops, so no frame reaches onPreviewFrame
            // after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The default preview format is NV21, whose first width*height bytes are the luminance
        // plane that this source reads; a 640x480 preview gives the first 307200 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame.
        } finally {
            // Resetting in finally keeps one frame's decoding state from carrying into the next,
            // whether or not the decode succeeded.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        try {
            if (camera != null) camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is stopped in onPause. Here only the reference is dropped, so onResume won't
        // attach a destroyed surface.
        this.holder = null;
    }
}
