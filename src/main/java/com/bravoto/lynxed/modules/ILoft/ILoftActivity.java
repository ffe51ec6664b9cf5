/*
 * Runs a DTMF decoding screen on top of BravotoDTMFActivity and hands the decoded value back to
 * the activity that started it. The superclass drives the flow through the dtmfDecodingStarted,
 * dtmfDecodingFailed and dtmfDecodingSucceeded callbacks. These start or stop a three-view
 * sequence animation and cross-fade between a normal image and an error image, each with its own
 * body text. On failure a retry button appears; pressing it restores the normal state and asks the
 * superclass to decode again. Success sets RESULT_OK with the value under DTMF_URL and closes the
 * screen.
 */
package com.bravoto.lynxed.modules.ILoft;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.common.animator.SequenceAnimator;
import com.bravoto.sdk.common.BravotoDTMFActivity;

import java.util.Arrays;
import java.util.List;

public class ILoftActivity extends BravotoDTMFActivity {
    /**
     * Extra key under which dtmfDecodingSucceeded returns the decoded string in the result Intent.
     * Callers must read the result with this same key.
     */
    public static final String DTMF_URL = "DTMF_URL";

    private Button retryButton;
    private SequenceAnimator sequenceAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtmf);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getResources().getString(R.string.dtmf_title));
        toolbar.setNavigationIcon(R.drawable.btn_back_default);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The animator is built here, before any decoding callback can use it. The callbacks still
        // check it for null before touching it.
        prepareSequenceAnimator();


        retryButton = (Button) findViewById(R.id.retry_action_bt);
        // Kept hidden until dtmfDecodingFailed reveals it. It is hidden again as soon as it is
        // pressed, so one failure allows only one retry tap.
        retryButton.setVisibility(View.INVISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButton.setVisibility(View.INVISIBLE);
                // Puts back the normal image and text before decoding restarts, so the error state
                // does not stay on screen during the new attempt.
                if (sequenceAnimator != null) setViewByFailStatus(false);
                retryDTMFDecoding();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume rather than once, so the orientation lock is set again each time
        // the screen returns.
        manageOrientation();
    }

    protected boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Devices whose isTablet boolean resource is true may rotate freely. All other devices are
     * locked to portrait.
     */
    protected void manageOrientation() {
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void prepareSequenceAnimator() {
        // The list order sets the order in which the animator steps through the three views.
        List<View> views = Arrays.asList(findViewById(R.id.dtmf_1), findViewById(R.id.dtmf_2),
                findViewById(R.id.dtmf_3));
        sequenceAnimator = new SequenceAnimator(views, 500);
    }

    private void setViewByFailStatus(boolean failStatus) {
        final TextView bodyTextview = (TextView) findViewById(R.id.dtmfBodyTw);
        final View base = findViewById(R.id.dtmf_0);
        final View fail = findViewById(R.id.dtmf_error);
        // The current image fades out at once while the other fades in over 250 ms after a 150 ms
        // delay, so the two briefly overlap. Each text change is posted to the text view's message
        // queue, so it runs on the UI thread after any pending work.
        if (failStatus) {
            base.animate().alpha(0).start();
            fail.animate().alpha(1).setDuration(250).setStartDelay(150).start();
            bodyTextview.post(new Runnable() {
                @Override
                public void run() {
                    bodyTextview.setText(R.string.dtmf_body_message_error);
                }
            });
        } else {
            fail.animate().alpha(0).start();
            base.animate().alpha(1).setDuration(250).setStartDelay(150).start();
            bodyTextview.post(new Runnable() {
                @Override
                public void run() {
                    bodyTextview.setText(R.string.place_mobile_phone_close_to);
                }
            });
        }
    }

    @Override
    public void audioRecordPermissionNotGranted() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.functionality_limited);
        alertDialogBuilder.setMessage(R.string.audio_record_not_granted);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void dtmfDecodingStarted() {
        // Both the reset to the normal image and the animation start are skipped if the animator
        // was never created.
        if (sequenceAnimator != null) {
            setViewByFailStatus(false);
            sequenceAnimator.start();
        }
    }

    @Override
    public void dtmfDecodingFailed() {
        if (sequenceAnimator != null) {
            sequenceAnimator.stop();
            setViewByFailStatus(true);
        }
        // The button is shown even when there is no animator, so a retry stays possible after any
        // failure.
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void dtmfDecodingSucceeded(String cameraId) {
        if (sequenceAnimator != null) sequenceAnimator.stop();
        // The decoded value is returned under DTMF_URL. The finish call right after setResult
        // delivers it to the activity that started this screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(DTMF_URL, cameraId);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
