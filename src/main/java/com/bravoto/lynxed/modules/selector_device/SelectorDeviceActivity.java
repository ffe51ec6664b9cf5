/*
 * Picker screen that starts one of two child screens for a result and passes the URL they return
 * on to its own caller. The QR path needs the camera permission first: if the check fails, the
 * permission is asked for, and a grant calls scanQr again so the scanner starts. The router path
 * starts at once. onActivityResult copies the child's extra into a new result intent, tags it with
 * the device choice and finishes. Cancelled results, results without data and unknown results
 * leave this screen open.
 */
package com.bravoto.lynxed.modules.selector_device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.modules.ILoft.ILoftActivity;
import com.bravoto.lynxed.modules.vivo.VivoActivity;

/**
 * Asks which device the phone is linked to: a door panel gives its pairing URL in a QR code
 * (VivoActivity), a router plays it as DTMF tones (ILoftActivity). The URL comes back with
 * RESULT_OK, under SCAN_RESULT or DTMF_URL, and DEVICE_SELECTED tells which.
 */
public class SelectorDeviceActivity extends AppCompatActivity {

    /**
     * Extra key whose value is VIVO_SELECTED or I_LOFT_SELECTED.
     */
    public static final String DEVICE_SELECTED = "DEVICE_SELECTED";
    public static final String VIVO_SELECTED = "VIVO_SELECTED";
    public static final String I_LOFT_SELECTED = "I_LOFT_SELECTED";
    /**
     * Same key string as VivoActivity.SCAN_RESULT, which is why the scanner's extra can be read
     * back under this constant.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    /**
     * These request codes only need to differ from each other; onActivityResult and
     * onRequestPermissionsResult route on them.
     */
    private static final int VIVO_REQUEST_CODE = 1;
    private static final int I_LOFT_REQUEST_CODE = 2;
    private static final int PERMISSION_REQUEST_CAMERA = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.select_device);
        toolbar.setNavigationIcon(R.drawable.btn_back_default);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.vivo_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQr();
            }
        });
        findViewById(R.id.iloft_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SelectorDeviceActivity.this, ILoftActivity.class), I_LOFT_REQUEST_CODE);
            }
        });
    }

    private void scanQr() {
        // When the permission is already granted, the scanner starts directly. Otherwise the
        // answer arrives in onRequestPermissionsResult, which calls this method again.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, VivoActivity.class), VIVO_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty grantResults array, which the platform gives when the request was
            // interrupted, counts as a denial, so the toast shows instead of the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanQr();
            } else {
                Toast.makeText(this, R.string.access_to_camera_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or data-less child result passes nothing on, and the picker stays up for
        // another choice.
        if (resultCode != RESULT_OK || data == null) return;
        Intent result = new Intent();
        if (requestCode == VIVO_REQUEST_CODE) {
            result.putExtra(DEVICE_SELECTED, VIVO_SELECTED).putExtra(SCAN_RESULT, data.getStringExtra(SCAN_RESULT));
        } else if (requestCode == I_LOFT_REQUEST_CODE) {
            result.putExtra(DEVICE_SELECTED, I_LOFT_SELECTED)
                    .putExtra(ILoftActivity.DTMF_URL, data.getStringExtra(ILoftActivity.DTMF_URL));
        } else {
            // An unknown request code sets no result.
            return;
        }
        // Finishing here hands the URL straight to whoever started the picker, with no second tap.
        setResult(RESULT_OK, result);
        finish();
    }
}
