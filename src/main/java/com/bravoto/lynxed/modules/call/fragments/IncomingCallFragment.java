/*
 * Shows the incoming-call screen and passes the user's answer or decline choice to an
 * IncomingCallListener that the host sets through setListener. Either button first disables and
 * dims both buttons. It then calls answerAction or declineAction 75 ms later, and each of these
 * notifies the listener if one is set. Answering goes ahead only while the application reports a
 * CONNECTED VPN state. When the SDK license has the Video capability, the caller image is
 * downloaded in the background and replaces the thumbnail on the UI thread.
 */
package com.bravoto.lynxed.modules.call.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.common.LynxedApplication;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoCall;
import com.bravoto.sdk.model.License;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class IncomingCallFragment extends Fragment {

    public static final String TAG_NAME = "CALL";

    /**
     * May be null. Both actions check for it, so a tap with no listener only disables the buttons
     * and logs.
     */
    private BravotoCall.IncomingCallListener listener;

    public void setListener(BravotoCall.IncomingCallListener listener) {
        this.listener = listener;
    }

    /**
     * Kept so the disable helpers can find the buttons after inflation. Those helpers therefore
     * need onCreateView to have run first.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_incoming, container, false);
        RelativeLayout decline = (RelativeLayout) rootView.findViewById(R.id.hangUpIncoming);
        RelativeLayout answer = (RelativeLayout) rootView.findViewById(R.id.answer);

        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the VPN is not connected, the tap is ignored and both buttons stay enabled,
                // so the user can tap again later.
                if (((LynxedApplication) getActivity().getApplicationContext()).getVpnStatus() == VpnStateService.State.CONNECTED) {
                    // Disabling both buttons before the delayed action stops a second tap in the
                    // 75 ms gap from answering twice or from both answering and declining.
                    disableAnswerButton();
                    disableHangUpButton();
                    // The Handler binds to the looper of the thread running onClick, which is the
                    // main thread, so the action also runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            answerAction();
                        }
                    }, 75);
                }
            }
        });
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike answering, declining has no VPN check.
                disableAnswerButton();
                disableHangUpButton();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        declineAction();
                    }
                }, 75);
            }
        });
        decline.setVisibility(View.VISIBLE);
        answer.setVisibility(View.VISIBLE);
        final ImageView callerImageView = (ImageView) rootView.findViewById(R.id.callerImage);
        final ImageView callerThumb = (ImageView) rootView.findViewById(R.id.call);
        final RelativeLayout callerContainer = (RelativeLayout) rootView.findViewById(R.id.center_layout);

        final License license = BravotoSDKManager.Companion.getInstance(getActivity()).getLicense();
        // Without a license or with a non-Video capability, nothing is downloaded and the
        // thumbnail stays visible.
        if (license != null && license.getCapability() == License.LicenseType.Video) {
            ((BravotoSDKManager)BravotoSDKManager.Companion.getInstance(getActivity())).downloadCallerImage(new Function1<Bitmap, Unit>() {
                @Override
                public Unit invoke(Bitmap bitmap) {
                    // The download can finish after the fragment is detached. getActivity is then
                    // null, and the update is skipped.
                    if (getActivity() == null) return null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Queues the image swap on the view itself, so it runs as a later
                            // message on the UI thread.
                            callerImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    callerImageView.setImageBitmap(bitmap);
                                    callerContainer.setBackgroundColor(Color.BLACK);
                                    callerImageView.setVisibility(View.VISIBLE);
                                    // INVISIBLE rather than GONE keeps the thumbnail's layout
                                    // space, so the surrounding layout does not shift.
                                    callerThumb.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                    return null;
                }
            }, new Function1<Error, Unit>() {
                @Override
                public Unit invoke(Error error) {
                    // A failed download is only logged, and the thumbnail stays in place.
                    Log.d("FILETRANSFER", error.getMessage());
                    return null;
                }
            });
        }

        return rootView;
    }

    /**
     * Looks the button up by id on each call, so it needs rootView. Alpha 0.6 shows the disabled
     * state.
     */
    private void disableHangUpButton() {
        RelativeLayout hangUpIncoming = (RelativeLayout) rootView.findViewById(R.id.hangUpIncoming);
        hangUpIncoming.setEnabled(false);
        hangUpIncoming.setAlpha(0.6f);
    }

    private void disableAnswerButton() {
        RelativeLayout answer = (RelativeLayout) rootView.findViewById(R.id.answer);
        answer.setEnabled(false);
        answer.setAlpha(0.6f);
    }

    private void answerAction() {
        if (listener != null) {
            listener.onAnswerAction();
        }
        Log.d("Llamada", "Llamada descolgada");
    }

    private void declineAction() {
        if (listener != null) {
            listener.onDeclineAction();
        }
        Log.d("Llamada", "Llamada colgada");
    }
}
