/*
 * Shows the cluf page in a web view and records acceptance through the SDK manager once the user
 * has scrolled to the end and pressed agree. The boolean CLUF_ACCEPTED extra picks the mode. When
 * it is true, the page is read-only: there is a back arrow, no bottom buttons, a full-height web
 * view, and back closes the screen. Otherwise back does nothing, cancel only shows an error
 * dialog, and agree gets its click handler only after ClufWebView reports reaching the bottom.
 */
package com.bravoto.lynxed.modules.cluf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.common.components.DialogHelper;
import com.bravoto.sdk.BravotoSDKManager;

import java.util.Locale;

public class ClufActivity extends AppCompatActivity {

    /**
     * Intent extra key. A missing extra leaves the screen in the not-yet-accepted mode.
     */
    public static final String CLUF_ACCEPTED = "CLUF_ACCEPTED";

    private boolean clufAccepted;

    private Button agree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluf);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView titleToolbar = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        titleToolbar.setText(getResources().getString(R.string.cluf_title));

        clufAccepted = false;
        if (getIntent().hasExtra(CLUF_ACCEPTED)) {
            clufAccepted = getIntent().getBooleanExtra(CLUF_ACCEPTED, false);
        }
        final ClufWebView webView = findViewById(R.id.webView);
        if (clufAccepted) {
            toolbar.setNavigationIcon(R.drawable.btn_back_default);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
            bottomLayout.setVisibility(View.GONE);
            // The cast assumes the web view's parent is a RelativeLayout. Removing the ABOVE rule
            // detaches the web view from the now hidden bottom bar, so MATCH_PARENT can fill the
            // screen.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ABOVE);
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(layoutParams);
        }
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        // With no cache, each opening loads the page from the network.
        webViewSettings.setAppCacheEnabled(false);
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showSimpleDialog(ClufActivity.this, R.string.agreement_error, R.string.license_agreeement_must_be_agreed_to_use_the_app);
            }
        });

        agree = findViewById(R.id.agreeButton);

        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getClufUrl());
        // The listener fires on every scroll event near the bottom, so handleScrollFinished can
        // run many times. Each run just re-enables agree and replaces its click listener.
        webView.setListener(new ClufWebView.ClufWebViewScrollEndListener() {
            @Override
            public void onScrollEnded() {
                handleScrollFinished();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        manageOrientation();
    }

    @Override
    public void onBackPressed() {
        // In the not-yet-accepted mode this returns without calling super, so back does nothing.
        if (clufAccepted) {
            finish();
        }
    }

    private void handleScrollFinished() {
        agree.setEnabled(true);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored before the activity finishes.
                setClufAccepted();
                finish();
            }
        });
    }

    public String getClufUrl() {
        // For example, a device language of "es" becomes "ES" and selects the ES page, while "fr"
        // falls back to EN. The chosen code fills the format's %s.
        String locale = Locale.getDefault().getLanguage().toUpperCase();
        String URL_CLUF = "https://api.app.example/media/cluf_%s.html";
        String language = "EN";
        if (locale.equalsIgnoreCase("ES")) {
            language = "ES";
        }
        return String.format(URL_CLUF, language);
    }

    protected boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Runs on every resume. Tablets may rotate freely, while phones are locked to portrait.
     */
    protected void manageOrientation() {
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void setClufAccepted() {
        BravotoSDKManager.Companion.getInstance(ClufActivity.this).setClufAccepted(true);
    }

}
