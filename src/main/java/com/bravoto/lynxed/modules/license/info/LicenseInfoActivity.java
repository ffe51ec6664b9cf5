/*
 * Shows a static license information screen with a custom toolbar title and a button that closes
 * it. Toolbar, button and orientation setup runs on every resume, not once, and relies on the
 * layout set in onCreate.
 */
package com.bravoto.lynxed.modules.license.info;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravoto.lynxed.R;

public class LicenseInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_info);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Hides the action bar's built-in title so only the layout's toolbar_title text is
            // shown.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        title.setText(getResources().getString(R.string.license_info_title));
        Button finish = (Button) findViewById(R.id.license_info_action_bt);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outer-class qualifier makes it explicit that the activity is finished, since
                // the local Button is also named finish.
                LicenseInfoActivity.this.finish();
            }
        });
        manageOrientation();
    }

    protected boolean isTablet() {
        // Comes from a boolean resource, so its value can differ between resource configurations.
        return getResources().getBoolean(R.bool.isTablet);
    }

    protected void manageOrientation() {
        // Tablets may rotate freely, while every other device is locked to portrait.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
