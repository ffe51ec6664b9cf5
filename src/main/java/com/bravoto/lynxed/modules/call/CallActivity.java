/*
 * Shows an incoming door-call screen and follows that call through answer, decline, timeout,
 * hang-up and a possible second incoming call. The SDK singleton reports call events through this
 * activity as a listener, which is registered in onResume and removed in onPause. These callbacks
 * swap the "CALL" incoming fragment for the answered fragment on the UI thread. A 96-second timer
 * is armed when streaming starts and is cancelled on decline, finalize and destroy. Flags shared
 * between callbacks guard against extra finishes: isFinished, avoidCall and isInCall. The VPN
 * state from the application object decides whether answering is allowed and which link-status
 * icon is visible.
 */
package com.bravoto.lynxed.modules.call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.common.LynxedApplication;
import com.bravoto.lynxed.common.components.DialogHelper;
import com.bravoto.lynxed.common.volume.AudioStreamVolumeObserver;
import com.bravoto.lynxed.modules.call.fragments.AnsweredCallFragment;
import com.bravoto.lynxed.modules.call.fragments.IncomingCallFragment;
import com.bravoto.lynxed.modules.configuration.ConfigurationActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoCall;
import com.bravoto.sdk.common.BravotoVPNActivity;
import com.bravoto.sdk.common.notifications.NotificationObject;
import com.bravoto.sdk.lynxed.linphone_wrapper.CallActionService;
import com.bravoto.sdk.model.error.VerifyError;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;

import java.util.Timer;
import java.util.TimerTask;

public class CallActivity extends BravotoVPNActivity implements BravotoCall.IncomingCallListener, AnsweredCallFragment.AnsweredCallFragmentListener, BravotoSDKManager.BravotoSDKManagerCallListener {

    /**
     * Hidden on create and set to GONE once streaming starts, so it never appears during a call.
     */
    private ImageButton settingsBtn;
    private AudioStreamVolumeObserver audioStreamVolumeObserver;
    /**
     * Holds at most one pending timeout. startTimeout cancels any earlier timer before creating a
     * new one.
     */
    private Timer timerCallLimit;
    /**
     * Set by finishCall. callCancelled reads it so that it does not show a dialog on a screen that
     * is already closing.
     */
    private boolean isFinished;

    /**
     * Set once the user answers the call or accepts a second call. It stops endCall from closing
     * the screen.
     */
    private boolean avoidCall;
    /**
     * Becomes true when streaming starts. After that, missedCall no longer closes the screen.
     */
    private boolean isInCall;


    /**
     * Kept as a field so the delayed auto-dismiss in showSecondCallDialog can check it and close
     * it.
     */
    private AlertDialog secondCallDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // setFlags takes the new values and a mask. Passing the same set for both turns on full
        // screen and showing over the lock screen, and dismissing the keyguard and waking the
        // screen, so an incoming call is visible on a locked device. hungup and finalizedCall
        // later clear these same bits by passing 0 with this mask.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        audioStreamVolumeObserver = new AudioStreamVolumeObserver(this);

        // If the launch Intent has extras but no notification bundle, the screen closes at once
        // and no fragment is added. If it has no extras at all, it goes on and shows the
        // incoming-call fragment.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle pushBundle = getIntent().getExtras().getBundle(NotificationObject.Companion.getNOTIFICATION_KEY());
            NotificationObject notification;

            if (pushBundle != null) {
                notification = NotificationObject.Companion.fromBundle(pushBundle);
                Log.d("API", notification.getMessage());
            } else {
                finishCall();
                return;
            }
            // Stores the parsed notification in the SDK singleton, so the call it describes is the
            // one handled by the rest of this screen.
            BravotoSDKManager.Companion.getInstance(this).setIncomingNotification(notification);
        }


        openIncomingCallFragment();
        settingsBtn = (ImageButton) findViewById(R.id.settingsBtn);

        settingsBtn.setVisibility(View.INVISIBLE);

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CallActivity.this, ConfigurationActivity.class);
                startActivity(i);
            }
        });
        isInCall = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the activity is resumed and is removed in onPause.
        // Call events that arrive while paused are therefore not delivered here.
        BravotoSDKManager.Companion.getInstance(this).setCallListener(this);
        reloadLinkingImage();

        if (audioStreamVolumeObserver != null) {
            // Volume changes on the voice-call stream are passed to the SDK. The stream type is
            // checked again inside the callback, so only that stream changes the call volume.
            audioStreamVolumeObserver.start(AudioManager.STREAM_VOICE_CALL, new AudioStreamVolumeObserver.OnAudioStreamVolumeChangedListener() {
                @Override
                public void onAudioStreamVolumeChanged(int streamType, int volume) {
                    if (streamType == AudioManager.STREAM_VOICE_CALL) {
                        BravotoSDKManager.Companion.getInstance(CallActivity.this).setVolume(volume);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BravotoSDKManager.Companion.getInstance(this).setCallListener(null);
        if (audioStreamVolumeObserver != null) {
            audioStreamVolumeObserver.stop();
        }
    }

    /**
     * Every path that closes this screen goes through here, so isFinished is set before finish
     * runs.
     */
    void finishCall() {
        isFinished = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timeout before the activity is torn down, so the timer thread cannot fire
        // against a destroyed screen.
        stopTimeout();
        super.onDestroy();
    }


    private void startTimeout() {
        stopTimeout();

        timerCallLimit = new Timer();
        // TimerTask runs on the Timer's own background thread, not the UI thread. The 96000 ms
        // delay means a call that streams for 96 seconds is hung up automatically.
        timerCallLimit.schedule(new TimerTask() {
            @Override
            public void run() {
                timeoutRunnable.run();
            }
        }, 96000);
    }

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BravotoSDKManager.Companion.getInstance(CallActivity.this).hungup();
            // The SDK hang-up always runs, but the screen is closed only if the activity still
            // exists.
            if (!isDestroyed())
                finishCall();
        }
    };

    private void stopTimeout() {
        if (timerCallLimit != null) {
            timerCallLimit.cancel();
            timerCallLimit = null;
        }
    }

    public void openIncomingCallFragment() {
        try {
            // The answered fragment is removed before the incoming fragment is shown, so the two
            // never share the container.
            AnsweredCallFragment fragment = (AnsweredCallFragment) getFragmentManager().findFragmentByTag(AnsweredCallFragment.TAG_NAME);
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            Fragment f = getFragmentManager().findFragmentByTag("CALL");

            IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
            incomingCallFragment.setListener(this);
            // The first show uses add. Later shows replace the fragment tagged "CALL", and that
            // replace is allowed to lose state, so it does not throw once state is saved.
            if (f == null) {
                getFragmentManager().beginTransaction().add(R.id.container, incomingCallFragment, "CALL").commit();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.container, incomingCallFragment, "CALL").commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.d(CallActivity.class.getName(), e.getMessage(), e);
            finishCall();
        }
    }

    public void openAnsweredCallFragment() {
        try {
            // The reverse swap: drop the incoming fragment, then show the answered one. An
            // existing answered fragment is reused rather than created again.
            Fragment f = getFragmentManager().findFragmentByTag("CALL");
            if (f != null) {
                getFragmentManager().beginTransaction().remove(f).commit();
            }
            AnsweredCallFragment fragment = (AnsweredCallFragment) getFragmentManager().findFragmentByTag(AnsweredCallFragment.TAG_NAME);
            if (fragment == null) {
                AnsweredCallFragment answeredCallFragment = new AnsweredCallFragment();
                // Only a newly created fragment gets this activity as its listener. A reused
                // fragment keeps the listener it already had.
                answeredCallFragment.setAnsweredCallFragmentListener(this);
                getFragmentManager().beginTransaction().add(R.id.container, answeredCallFragment, AnsweredCallFragment.TAG_NAME).commit();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.container, fragment, AnsweredCallFragment.TAG_NAME).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.d(AnsweredCallFragment.class.getName(), e.getMessage(), e);
            finishCall();
        }
    }

    // region AnsweredCallFragmentListener Implementation
    @Override
    public void onAnswerAction() {
        // Set before any early return, so even a blocked answer still stops endCall from closing
        // the screen.
        avoidCall = true;
        if (!BravotoSDKManager.Companion.getInstance(getApplicationContext()).isLinphoneInstanciated())
            return;
        BravotoSDKManager.Companion.getInstance(getApplicationContext()).stopRinging();
        // Answering is refused while the VPN is not CONNECTED. Ringing has already stopped, and
        // the user sees an unreachable message instead.
        if (((LynxedApplication) getApplication()).getVpnStatus() != VpnStateService.State.CONNECTED) {
            Toast.makeText(this, getString(R.string.error_unreachable), Toast.LENGTH_LONG).show();
            return;
        }
        BravotoSDKManager.Companion.getInstance(getApplicationContext()).answerCall();
    }

    @Override
    public void onDeclineAction() {
        // The timeout is cancelled first, so it cannot fire after the user has declined.
        stopTimeout();
        Context context = getApplicationContext();
        if (!BravotoSDKManager.Companion.getInstance(context).isLinphoneInstanciated())
            return;
        BravotoSDKManager.Companion.getInstance(context).stopRinging();
        if (((LynxedApplication) getApplication()).getVpnStatus() != VpnStateService.State.CONNECTED) {
            // The SDK may call back on its own thread: the toast is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, getString(R.string.error_unreachable), Toast.LENGTH_LONG).show();
                }
            });
            finishCall();
        }
        // Asks CallActionService to hang up through the "hangup" extra, then closes this screen.
        Intent intent = new Intent(this, CallActionService.class);
        intent.putExtra("hangup", true);
        startService(intent);
        finishCall();
    }
    //endregion

    //region IncomingCallListener
    @Override
    public void incomingCallWillStartStreaming() {
        // SDK callbacks may arrive off the UI thread, so the fragment swap, the timer start and
        // the view changes are all run on the UI thread.
        CallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openAnsweredCallFragment();
                startTimeout();
                settingsBtn.setVisibility(View.GONE);
                BravotoSDKManager.Companion.getInstance(CallActivity.this).startProximitySensorForActivity(CallActivity.this);
                isInCall = true;
            }
        });
    }

    @Override
    public void callCancelled() {
        CallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog if the screen is already going away, whether through the system
                // or through finishCall.
                if (isDestroyed() || isFinishing() || isFinished)
                    return;
                Dialog dialog = DialogHelper.showSimpleDialog(CallActivity.this, R.string.incoming_call_cancelled_title, R.string.incoming_call_cancelled_message);
                // The dialog cannot be cancelled, so the screen closes only through its dismiss
                // listener, which calls finishCall.
                dialog.setCancelable(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishCall();
                    }
                });
            }
        });
    }

    @Override
    public void hungup() {

        CallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the lock-screen and wake flags set in onCreate by passing 0 with the same
                // mask. It also stops the proximity sensor on the UI thread.
                getWindow().setFlags(0,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                BravotoSDKManager.Companion.getInstance(CallActivity.this).stopProximitySensorForActivity(CallActivity.this);
            }
        });
        // Reuses the decline path: it cancels the timeout, stops ringing, sends the hang-up
        // request and closes the screen.
        onDeclineAction();
    }

    @Override
    public void finalizedCall() {
        CallActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setFlags(0,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                BravotoSDKManager.Companion.getInstance(CallActivity.this).stopProximitySensorForActivity(CallActivity.this);

            }
        });
        stopTimeout();
        // If the SDK's linphone part is not set up, the screen is not closed here. Only the UI
        // reset and the timeout cancel above have run.
        if (!BravotoSDKManager.Companion.getInstance(this).isLinphoneInstanciated())
            return;
        BravotoSDKManager.Companion.getInstance(this).stopRinging();
        if (((LynxedApplication) getApplication()).getVpnStatus() != VpnStateService.State.CONNECTED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CallActivity.this, getString(R.string.error_unreachable), Toast.LENGTH_LONG).show();
                }
            });
        }
        finishCall();
    }

    @Override
    public void onFailedCall() {
        // A failed call is handled the same way as a cancelled one, with a dialog and then closing
        // the screen.
        callCancelled();
    }
//endregion

    public void showSecondCallDialog() {
        // The Handler is bound to the calling thread's Looper and carries the 30-second
        // auto-dismiss. The dismiss listener removes its pending callbacks.
        final Handler handler = new Handler();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.call_newIncoming));
        builder.setMessage(getString(R.string.call_answerNewIncoming));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.call_answer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Marks the call as taken, so the end of the first call does not close the screen
                // through endCall.
                avoidCall = true;
                AnsweredCallFragment fragment = (AnsweredCallFragment) getFragmentManager().findFragmentByTag(AnsweredCallFragment.TAG_NAME);
                if (fragment != null) {
                    fragment.notifySecondCall();
                }

                // The switch itself is done by CallActionService through the "switching" extra.
                // The answered fragment is only told about it first.
                Intent intent = new Intent(CallActivity.this, CallActionService.class);
                intent.putExtra("switching", true);
                startService(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining rejects only the second call and leaves the current call running.
                BravotoSDKManager.Companion.getInstance(CallActivity.this.getApplicationContext()).hungUpSecondCall();

            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ringing stops however the dialog closes: answer, cancel, back or the
                // auto-dismiss.
                BravotoSDKManager.Companion.getInstance(CallActivity.this.getApplicationContext()).stopRinging();
                handler.removeCallbacksAndMessages(null);
            }
        });

        secondCallDialog = builder.show();
        secondCallDialog.setCanceledOnTouchOutside(false);

        // If no one answers within 30000 ms, the dialog is dismissed. That triggers the dismiss
        // listener, which stops the ringing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && secondCallDialog != null && secondCallDialog.isShowing())
                    secondCallDialog.dismiss();
            }
        }, 30000);
    }



    @Override
    public void missedCall(NotificationObject notificationObject) {
        if (!isInCall) {
            finishCall();
        }
    }

    @Override
    public void secondCall(NotificationObject notificationObject) {
        // A second call is offered only while the answered fragment is showing. Otherwise the
        // event is ignored.
        if (getFragmentManager().findFragmentByTag(AnsweredCallFragment.TAG_NAME) != null) {
            BravotoSDKManager.Companion.getInstance(this).startRinging();
            showSecondCallDialog();
        }
    }

    @Override
    public void endCall(NotificationObject notificationObject) {
        // Closes the screen on a remote end unless the user answered, in which case avoidCall
        // keeps it open.
        if (!avoidCall)
            finishCall();
    }

    @Override
    public void openCall(NotificationObject notificationObject) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void dismissLoading() {

    }

    @Override
    protected void onCancelledLicense(VerifyError verifyError) {

    }

    @Override
    protected void onNotFoundLicense(VerifyError verifyError) {

    }

    @Override
    protected void onExpiredLicense(VerifyError verifyError) {

    }

    @Override
    public void deviceLinked() {

    }

    @Override
    public void deviceLinkingFailed(Error error) {

    }

    @Override
    public void setUnpairedContentView() {

    }

    @Override
    public void setPairedContentView() {

    }

    @Override
    public void vpnStateChanged(VpnStateService.State state, VpnStateService.ErrorState errorState) {
        // The link-status icons are refreshed on every VPN state change reported by the base
        // activity.
        reloadLinkingImage();
    }

    public void reloadLinkingImage() {
        VpnStateService.State state = ((LynxedApplication) getApplication()).getVpnStatus();

        ImageButton linkedConnectImageBtn = (ImageButton) findViewById(R.id.linkedStateBtnCon);
        ImageButton linkedDisableImageBtn = (ImageButton) findViewById(R.id.linkedStateBtnDis);
        ImageButton linkedWarningImageBtn = (ImageButton) findViewById(R.id.linkedStateBtnWarn);
        // Exactly one of the three icons is shown for each state handled here. For any state not
        // listed, the visibility stays as it was.
        switch (state) {
            case CONNECTED:
                linkedConnectImageBtn.setVisibility(View.VISIBLE);
                linkedDisableImageBtn.setVisibility(View.GONE);
                linkedWarningImageBtn.setVisibility(View.GONE);
                break;
            case CONNECTING:
            case DISCONNECTING:
                linkedConnectImageBtn.setVisibility(View.GONE);
                linkedDisableImageBtn.setVisibility(View.GONE);
                linkedWarningImageBtn.setVisibility(View.VISIBLE);
                break;
            case DISABLED:
                linkedConnectImageBtn.setVisibility(View.GONE);
                linkedDisableImageBtn.setVisibility(View.VISIBLE);
                linkedWarningImageBtn.setVisibility(View.GONE);
                break;
        }
        Log.d("VPN", state.name());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The proximity sensor is stopped after the back press is handled, so leaving the screen
        // this way does not leave it running.
        BravotoSDKManager.Companion.getInstance(this).stopProximitySensorForActivity(this);
    }
}
