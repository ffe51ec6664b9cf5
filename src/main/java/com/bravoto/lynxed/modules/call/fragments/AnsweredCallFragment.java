/*
 * Runs the screen of an answered call. It registers itself as the SDK's GUI listener while resumed
 * and reacts to SDK callbacks by enabling controls, starting a chronometer and reporting to its
 * AnsweredCallFragmentListener. Buttons drive speaker routing, mic mute, push-to-talk, video
 * quality and door opening. Door opening runs on Timer threads: GetRelaysTask fetches relays and
 * posts a message to DialogHandler on the main thread, which shows a chooser or result dialog or
 * starts an OpenDoorTask whose result comes back the same way. An InviteTimer started at
 * construction reports a failed call after 20 seconds unless callStateChanged stops it first.
 */
package com.bravoto.lynxed.modules.call.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.common.components.DialogHelper;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.lynxed.linphone_wrapper.VideoCallFragment;
import com.bravoto.sdk.lynxed.model.PanelInfo;
import com.bravoto.sdk.lynxed.model.PanelRelay;
import com.bravoto.sdk.model.License;
import com.bravoto.sdk.util.AsynchronousExecution;
import com.bravoto.sdk.util.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the touch listener of the push-to-talk layout only; onTouch ignores events from any
 * other view.
 */
public class AnsweredCallFragment extends Fragment implements View.OnTouchListener, BravotoSDKManager.BravotoSDKManagerLinphoneGuiListener {

    public static final String FRAGMENT_VIDEO = "VIDEO";
    public static final String TAG_NAME = "ANSWER";
    /**
     * These values are carried under the "what" key of a message Bundle and switched on in
     * DialogHandler.handleMessage, so each one must stay distinct.
     */
    private final static int DIALOG_OPEN_NOT_ALLOWED = 0;
    private final static int DIALOG_SELECT_RELAY = 1;
    private final static int DIALOG_OPEN_ERROR = 2;
    private final static int DIALOG_RELAY_OPEN = 4;
    private final static int OPEN_RELAY = 3;

    private static final String TAG = AnsweredCallFragment.class.getName();

    /**
     * Static, so it is shared by every instance: set when a NONE quality is accepted and cleared
     * when any other quality is accepted.
     */
    private static boolean noVideoSet = false;
    /**
     * Overwritten in onCreateView from the isTablet resource, toggled by the speaker button and
     * forced true in push-to-talk mode when streams start.
     */
    boolean handsFreeActive = false;
    /**
     * Software debounce flag, separate from the view's enabled state: false until
     * didStartStreaming and for 3 seconds after each accepted click.
     */
    boolean videoButtonEnabled = true;
    /**
     * Static: reset to true in each onCreateView and cleared by the first delayed push-to-talk
     * runnable, which mutes the mic one more time.
     */
    private static boolean firstTime = true;
    private View rootView;
    private Chronometer chronometer;
    /**
     * Makes the streamsRunning callback do its setup once per call; it is reset in onCreateView
     * and notifySecondCall.
     */
    private boolean streamsRunning;
    private Handler mDialogHandler;
    private RelativeLayout openDoorLayout;
    private AnsweredCallFragmentListener answeredCallFragmentListener;
    private VideoCallFragment videoCallFragment;
    /**
     * Index into the video quality icon and bandwidth arrays, kept in step with the quality stored
     * for video.
     */
    private int indice = 0;
    private InviteTimer inviteTimer;
    /**
     * While true, callEnded does not report finalizedCall, because the ending call is being
     * replaced by a second one.
     */
    private boolean isAcceptingSecondCall;
    private boolean muteMic;
    /**
     * canPerformPPT and canReleasePPT form one talk cycle: a long press may start talking only
     * when the first is set, and a release ends talking only after a long press started it.
     */
    private boolean canPerformPPT = false;
    private boolean canReleasePPT = false;
    private TextView callerNameTw;
    private Timer getRelayTimer;
    /**
     * Shown while relays are fetched and dismissed from GetRelaysTask; its dismiss listener
     * re-enables the door button.
     */
    private ProgressDialog pDialog;
    /**
     * The last dialog DialogHandler showed, so that onDestroy can dismiss it.
     */
    private Dialog currentDialog;


    /**
     * The invite timeout starts when the object is built, before any view exists, so the 20-second
     * budget counts from construction.
     */
    public AnsweredCallFragment(){

        inviteTimer = new InviteTimer(this);
        inviteTimer.start();
    }

    /**
     * Any call state change cancels the invite timeout; later calls find the timer null and do
     * nothing.
     */
    @Override
    public void callStateChanged() {
        if(inviteTimer != null){
            inviteTimer.stop();
            inviteTimer = null;
        }
    }

    public boolean isAcceptingSecondCall() {
        return isAcceptingSecondCall;
    }

    public void setAcceptingSecondCall(boolean isAcceptingSecondCall) {
        this.isAcceptingSecondCall = isAcceptingSecondCall;
    }


    @Override
    public void replaceVideo() {
        replaceVideoFragment();
    }

    /**
     * Relies on callerNameTw from onCreateView; the listener is only registered in onResume, which
     * runs after the view is created.
     */
    @Override
    public void setCallerName(String name) {


        callerNameTw.setText(name);
    }

    @Override
    public void doorsOpeningEnabled(boolean enabled) {
        enableDoorsButton(enabled);
    }

    @Override
    public void callConnected() {

        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    }

    /**
     * In push-to-talk mode the speaker is forced on and the mic muted through pushToTalk(false),
     * so the user is heard only while holding the talk button; otherwise the current hands-free
     * choice is applied.
     */
    @Override
    public void streamsRunning() {

        if(streamsRunning)
            return;
        streamsRunning = true;
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        if(BravotoSDKManager.Companion.getInstance(getActivity()).isPushToTalk()) {

            handsFreeActive = true;
            handsFree(handsFreeActive);
            pushToTalk(false);
        }
        else{

            handsFree(handsFreeActive);
        }

        didStartStreaming();

    }

    /**
     * Not reported while a second call is being accepted, so the host does not close the screen
     * for the call being replaced.
     */
    @Override
    public void callEnded() {

        if(answeredCallFragmentListener != null && ! isAcceptingSecondCall)
            answeredCallFragmentListener.finalizedCall();
    }

    /**
     * hungup is fired by the hang-up button, finalizedCall when the call ends, and onFailedCall by
     * the invite timeout.
     */
    public interface AnsweredCallFragmentListener {
        void hungup();

        void finalizedCall();

        void onFailedCall();
    }

    public void setAnsweredCallFragmentListener(AnsweredCallFragmentListener answeredCallFragmentListener) {
        this.answeredCallFragmentListener = answeredCallFragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_answered, container, false);

        // A Handler binds to the thread that creates it, here the main thread, so messages sent
        // from Timer threads are handled where dialogs can be shown.
        mDialogHandler = new DialogHandler(getActivity(), new DialogHandler.DialogHandlerListener() {
            @Override
            public void dialogShown(Dialog dialog) {
                currentDialog = dialog;
            }

            @Override
            public void openDoorFeatureLocked(boolean locked) {
                // Locking disables the door button while the relay chooser is open; dismissing the
                // chooser unlocks it.
                openDoorLayout.setEnabled(!locked);
            }
        });

        final ImageView videoBtn = (ImageView) rootView.findViewById(R.id.btnVideo);

        // The stored quality is turned into an index that picks the button icon and later the next
        // bandwidth step.
        BravotoSDKManager.Quality quality = Video.Companion.getQuality(getActivity());
        indice = Video.Companion.getQualityIndex(quality);

        License license = BravotoSDKManager.Companion.getInstance(getActivity()).getLicense();

        // The video button is shown only when a license exists with Video capability.
        boolean hasVideo = license != null && license.getCapability() == License.LicenseType.Video;

        videoBtn.setVisibility(hasVideo ? View.VISIBLE : View.GONE);

        videoBtn.setImageResource(Video.Companion.getVIDEO_QUALITY_ICON()[indice]);
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks are ignored for 3 seconds after an accepted one; the Timer thread re-arms
                // the flag, then cancels itself so its thread ends.
                if(videoButtonEnabled) {
                    videoButtonEnabled = false;
                    changeVideoQuality(videoBtn);

                    final Timer debounce = new Timer();
                    debounce.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            videoButtonEnabled = true;
                            debounce.cancel();
                        }
                    }, 3000);
                }
            }
        });

        // Starts disabled both visually and through the flag until didStartStreaming enables it.
        enableVideoButton(false);
        videoButtonEnabled = false;

        LinearLayout stats = (LinearLayout) rootView.findViewById(R.id.stats);
        stats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.stats).setVisibility(View.INVISIBLE);
            }
        });


        final RelativeLayout hangUpLayout = (RelativeLayout) rootView.findViewById(R.id.hangUpAnswered);

        hangUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled after the first tap so hungup is sent only once.
                hangUpLayout.setEnabled(false);
                declineAction();
            }
        });

        enableHangUpButton(false);

        openDoorLayout = (RelativeLayout) rootView.findViewById(R.id.openDoor);
        openDoorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDoorLayout.setEnabled(false);
                // Indeterminate and not cancelable, so the door button stays disabled until
                // GetRelaysTask dismisses the dialog.
                pDialog = ProgressDialog.show(getActivity(), getString(R.string.call_opendoorTitle), getString(R.string.conn_connection), true);
                pDialog.setCancelable(false);
                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        openDoorLayout.setEnabled(true);
                    }
                });

                // Any earlier lookup is cancelled, and GetRelaysTask runs at once on a new Timer
                // thread so the SDK relay calls stay off the UI thread.
                if (getRelayTimer != null) getRelayTimer.cancel();
                getRelayTimer = new Timer();
                getRelayTimer.schedule(new GetRelaysTask(), 0);
            }
        });

        enableDoorsButton(false);

        BravotoSDKManager.Companion.getInstance(getActivity()).setPlaybackGain(1.0f);

        RelativeLayout pushToTalkLayout = (RelativeLayout) rootView.findViewById(R.id.pushToTalkLayout);
        pushToTalkLayout.setOnTouchListener(this);
        // A long press starts talking only when a cycle is armed; returning false leaves the long
        // click unconsumed.
        pushToTalkLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (canPerformPPT) {
                    canPerformPPT = false;
                    canReleasePPT = true;
                    pushToTalk(true);
                }
                return false;
            }
        });

        enablePushToTalkLayourButton(false);



        // The video fragment is attached only for a license with Video capability.
        if(license != null) {
            if(license.getCapability() == License.LicenseType.Video)
                replaceVideoFragment();
        }

        final ImageButton headsetSpeakerButton = (ImageButton) rootView.findViewById(R.id.headsetSpeakerButton);
        // Toggles on ACTION_UP; returning true consumes every event of the gesture so no click is
        // also fired.
        headsetSpeakerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    handsFreeActive = !handsFreeActive;
                    handsFree(handsFreeActive);

                    if (handsFreeActive)
                        ((ImageView) v).setImageResource(R.drawable.speakeron);
                    else
                        ((ImageView) v).setImageResource(R.drawable.button_headset);

                }

                return true;
            }
        });

        enableSpeakerButton(false);

        final ImageButton microphoneButton = (ImageButton) rootView.findViewById(R.id.microphoneButton);

        // The icon starts from the SDK's current mute state so it matches a mute carried over from
        // before.
        muteMic = BravotoSDKManager.Companion.getInstance(getActivity()).isMicMuted();
        if(muteMic)
        {
            microphoneButton.setImageDrawable(getResources().getDrawable(R.drawable.mic_off));
        }
        else {
            microphoneButton.setImageDrawable(getResources().getDrawable(R.drawable.mic_on));
        }

        microphoneButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    muteMic = !muteMic;
                    BravotoSDKManager.Companion.getInstance(getActivity()).muteMic(muteMic);

                    if(muteMic)
                    {
                        microphoneButton.setImageDrawable(getResources().getDrawable(R.drawable.mic_off));
                    }
                    else {
                        microphoneButton.setImageDrawable(getResources().getDrawable(R.drawable.mic_on));
                    }
                }

                return true;
            }
        });

        int microVisibility = View.VISIBLE;
        // Hidden in push-to-talk mode, where the talk button controls muting.
        if(BravotoSDKManager.Companion.getInstance(getActivity()).isPushToTalk())
        {
            microVisibility = View.GONE;
        }
        microphoneButton.setVisibility(microVisibility);

        // Tablets default to hands-free; the value is applied only when streams start.
        handsFreeActive = getResources().getBoolean(R.bool.isTablet);

        pushToTalkLayout.setVisibility(BravotoSDKManager.Companion.getInstance(getActivity()).isPushToTalk() ? View.VISIBLE : View.GONE);

        // Shown only on phones that are not in push-to-talk mode.
        headsetSpeakerButton.setVisibility(!BravotoSDKManager.Companion.getInstance(getActivity()).isPushToTalk() && !getResources().getBoolean(R.bool.isTablet) ? View.VISIBLE : View.GONE);
        TextView timeCallTw = ((TextView) rootView.findViewById(R.id.timeCall));
        timeCallTw.setVisibility(View.INVISIBLE);

        streamsRunning = false;

        callerNameTw = (TextView) rootView.findViewById(R.id.caller_name_tw);
        callerNameTw.setText("");

        firstTime = true;

        return rootView;
    }

    /**
     * Unregistering keeps SDK callbacks away from a paused fragment; failures are logged, not
     * thrown.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            BravotoSDKManager.Companion.getInstance(getActivity()).setBravotoLinphoneGuiListener(null);
        } catch (Exception e) {
            Log.w(TAG ,e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // Re-registers for SDK callbacks and refreshes the video icon from the stored quality.
            BravotoSDKManager.Companion.getInstance(getActivity()).setBravotoLinphoneGuiListener(this);
            updateVideoButtons();
        } catch (Exception e) {
            Log.w(TAG ,e);
        }
    }

    @Override
    public void onDestroy() {
        // The last shown dialog, any pending relay lookup and the call timer are dropped so they
        // don't outlive the fragment.
        if(currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();

        }

        if(getRelayTimer != null) {
            getRelayTimer.cancel();

        }

        if(chronometer != null)
            chronometer.stop();

        super.onDestroy();
    }

    /**
     * Each enable helper also dims its view to 60% opacity while disabled.
     */
    private void enableVideoButton(boolean enabled) {
        ImageView videoBtn = (ImageView) rootView.findViewById(R.id.btnVideo);
        videoBtn.setEnabled(enabled);
        videoBtn.setAlpha(enabled ? 1f : 0.6f);
    }

    private void enablePushToTalkLayourButton(boolean enabled) {
        RelativeLayout pushToTalkLayout = (RelativeLayout) rootView.findViewById(R.id.pushToTalkLayout);
        pushToTalkLayout.setEnabled(enabled);
        pushToTalkLayout.setAlpha(enabled ? 1f : 0.6f);
    }

    private void enableSpeakerButton(boolean enabled) {
        ImageButton headsetSpeakerButton = (ImageButton) rootView.findViewById(R.id.headsetSpeakerButton);
        headsetSpeakerButton.setEnabled(enabled);
        headsetSpeakerButton.setAlpha(enabled ? 1f : 0.6f);
    }

    private void enableDoorsButton(boolean enabled) {
        RelativeLayout openDoorLayout = (RelativeLayout) rootView.findViewById(R.id.openDoor);
        openDoorLayout.setEnabled(enabled);
        openDoorLayout.setAlpha(enabled ? 1f : 0.6f);
    }

    private void enableHangUpButton(boolean enabled) {
        RelativeLayout hangUpLayout = (RelativeLayout) rootView.findViewById(R.id.hangUpAnswered);
        hangUpLayout.setEnabled(enabled);
        hangUpLayout.setAlpha(enabled ? 1f : 0.6f);
    }

    /**
     * Reuses a video fragment already registered under the tag; otherwise it creates one. Either
     * way the field points at the shown fragment, which changeVideoQuality removes for a NONE
     * quality.
     */
    public void replaceVideoFragment() {
        VideoCallFragment videoCallFragment = new VideoCallFragment();

        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_VIDEO);

        if(fragment == null) {

            Log.d(TAG, "new video fragment");

            getFragmentManager().beginTransaction().replace(R.id.FragmentContainer, videoCallFragment, FRAGMENT_VIDEO).commit();
            setVideoCallFragment(videoCallFragment);
        }
        else {

            Log.d(TAG, "replacing video fragment");

            getFragmentManager().beginTransaction().replace(R.id.FragmentContainer, fragment, FRAGMENT_VIDEO).commitAllowingStateLoss();
            setVideoCallFragment((VideoCallFragment) fragment);
        }
    }

    public void setVideoCallFragment(VideoCallFragment videoCallFragment){
        this.videoCallFragment = videoCallFragment;
    }

    private void updateVideoButtons() {
        BravotoSDKManager.Quality quality = Video.Companion.getQuality(getActivity());
        indice = Video.Companion.getQualityIndex(quality);
        ImageView videoBtn = (ImageView) rootView.findViewById(R.id.btnVideo);
        videoBtn.setImageResource(Video.Companion.getVIDEO_QUALITY_ICON()[indice]);
    }

    /**
     * Steps the quality index up by one, capped at 3: index 1 becomes 2, while index 3 stays 3 and
     * re-applies the same entry of the bandwidth array.
     */
    private void changeVideoQuality(ImageView videoBtn) {
        BravotoSDKManager bravotoSDKManager = BravotoSDKManager.Companion.getInstance(getActivity().getApplicationContext());
        int next = indice < 3 ? indice + 1 : indice;
        BravotoSDKManager.Quality quality = Video.Companion.getBANDWIDTH()[next];
        // The icon, the index and the fragment change only if the SDK accepts the new quality. A
        // rejected change leaves them as they were.
        if (bravotoSDKManager.setVideoQuality(quality)) {
            indice = next;

            if (quality != BravotoSDKManager.Quality.NONE) {
                noVideoSet = false;
            }
            else
                getFragmentManager().beginTransaction().remove(videoCallFragment).commitAllowingStateLoss();

            if (!noVideoSet && quality == BravotoSDKManager.Quality.NONE) {
                noVideoSet = true;
            }

            videoBtn.setImageResource(Video.Companion.getVIDEO_QUALITY_ICON()[indice]);
        }
    }

    /**
     * The mute state is read before the route and gains change and written back after, so
     * switching the route keeps the mic muted or unmuted; the mic gain comes from the hands-free
     * or headset setting.
     */
    public void handsFree(boolean speakerOn) {

        BravotoSDKManager.Companion.getInstance(getActivity()).setSpeakerPhoneOn(speakerOn);

        float micro = speakerOn ? BravotoSDKManager.Companion.getInstance(getActivity()).getMicroHandsFree() : BravotoSDKManager.Companion.getInstance(getActivity()).getMicroHeadset();
        boolean muted = BravotoSDKManager.Companion.getInstance(getActivity()).isMicMuted();

        BravotoSDKManager.Companion.getInstance(getActivity()).setPlaybackGain(1.0f);
        BravotoSDKManager.Companion.getInstance(getActivity()).setMicrophoneGain(micro);
        BravotoSDKManager.Companion.getInstance(getActivity()).muteMic(muted);


    }

    /**
     * Talking unmutes the mic and the audio; listening mutes both. On phones talking routes audio
     * to the receiver and listening to the speaker, while tablets keep their routing.
     */
    public void pushToTalk(boolean active) {

        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        boolean tablet = getResources().getBoolean(R.bool.isTablet);

        if(active) {
            BravotoSDKManager.Companion.getInstance(getActivity()).muteMic(false);
            BravotoSDKManager.Companion.getInstance(getActivity()).setMuteAudio(false);
            if(!tablet)
                BravotoSDKManager.Companion.getInstance(getActivity()).routeAudioToReceiver();
        }
        else {
            BravotoSDKManager.Companion.getInstance(getActivity()).muteMic(true);
            BravotoSDKManager.Companion.getInstance(getActivity()).setMuteAudio(true);
            if(!tablet)
                BravotoSDKManager.Companion.getInstance(getActivity()).routeAudioToSpeaker();
        }
    }

    /**
     * Down and up change the talk button's look; a release ends talking only after a long press
     * started it, and a new cycle is armed 750 ms later. Returning false lets long-click detection
     * still see the events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(v.getId() == R.id.pushToTalkLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) v;
            ImageView pushToTalk = (ImageView) v.findViewById(R.id.pushToTalk);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pushToTalk.setImageResource(R.drawable.answer_push_to_talk_enable);
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.bottom_call_open_door_bg_color));

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                pushToTalk.setImageResource(R.drawable.answer_push_to_talk_disable);
                relativeLayout.setBackgroundColor(Color.WHITE);

                if (canReleasePPT) {
                    canReleasePPT = false;
                    pushToTalk(false);
                    new AsynchronousExecution().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            canPerformPPT = true;
                        }
                    }, 750);
                }

            }
        }

        return false;
    }

    private void declineAction() {

        if (answeredCallFragmentListener != null) answeredCallFragmentListener.hungup();
    }

    /**
     * Enables speaker and video at once and hang up after 3 seconds; in push-to-talk mode the mic
     * is muted now and hang up is enabled after 2 seconds, then the chronometer starts.
     */
    private void didStartStreaming() {

        enableSpeakerButton(true);
        enableVideoButton(true);


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enableHangUpButton(true);
            }
        }, 3000);

        videoButtonEnabled = true;


        if(BravotoSDKManager.Companion.getInstance(getActivity()).isPushToTalk()) {

            enablePushToTalkLayourButton(true);

            canPerformPPT = true;
            canReleasePPT = false;

            BravotoSDKManager.Companion.getInstance(getActivity()).muteMic(true);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableHangUpButton(true);
                    if(firstTime) {
                        firstTime = false;
                        BravotoSDKManager.Companion.getInstance(getActivity()).muteMic(true);
                    }
                }
            }, 2000);
        }



        TextView timeCallTw = ((TextView) rootView.findViewById(R.id.timeCall));


        chronometer = new Chronometer(timeCallTw);
        chronometer.start();
    }

    /**
     * Resets the screen for a second call in place: callEnded stops reporting, the next
     * streamsRunning callback redoes its setup, the invite timeout restarts, the chronometer stops
     * and the video fragment is removed.
     */
    public void notifySecondCall() {

        isAcceptingSecondCall = true;
        streamsRunning = false;

        if(inviteTimer != null){
            inviteTimer.stop();
            inviteTimer = null;
        }

        if(chronometer != null)
            chronometer.stop();

        inviteTimer = new InviteTimer(this);
        inviteTimer.start();

        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_VIDEO);
        if(fragment != null){
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        final ImageView videoBtn = (ImageView) rootView.findViewById(R.id.btnVideo);
        BravotoSDKManager.Quality quality = Video.Companion.getQuality(getActivity());
        indice = Video.Companion.getQualityIndex(quality);
        License license = BravotoSDKManager.Companion.getInstance(getActivity()).getLicense();
        boolean hasVideo = license != null && license.getCapability() == License.LicenseType.Video;

        videoBtn.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        videoBtn.setImageResource(Video.Companion.getVIDEO_QUALITY_ICON()[indice]);
    }

    /**
     * Stops both timers when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        if(chronometer != null)
            chronometer.stop();

        if(inviteTimer != null)
            inviteTimer.stop();

        super.finalize();
    }

    /**
     * Shows the elapsed call time, ticking every 200 ms on a Timer thread and posting each update
     * to the view's thread.
     */
    private class Chronometer {

        TextView textView;
        Timer timer;
        long startTime;

        Chronometer(TextView textView) {
            this.textView = textView;
        }

        public void start() {

            // The time view becomes visible 50 ms after start.
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textView.setVisibility(View.VISIBLE);
                }
            }, 50);

            // A restart cancels the running timer before a new one is made.
            if(timer != null) {
                stop();
            }

            timer = new Timer();
            startTime = System.currentTimeMillis();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(formatTimeForMillis(System.currentTimeMillis() - startTime));
                        }
                    });
                }
            }, 0, 200);
        }

        void stop() {

            if(timer != null){
                timer.purge();
                timer.cancel();
            }

            // Posted so that hiding the view runs on the view's thread.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setVisibility(View.INVISIBLE);
                }
            });
        }

        /**
         * 3,725,000 ms gives 3725 s, shown as "01:02:05"; 65,000 ms gives "01:05". Hours are not
         * wrapped, so 90,000 s shows "25:00:00".
         */
        private String formatTimeForMillis(long timeInMillis) {
            long time = timeInMillis / 1000;
            long seconds = time % 60;
            long minutes = (time / 60) % 60;
            long hours = time / 3600;
            if (hours > 0) {
                return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            }
        }
    }

    // Reports a failed call when it is not established within the timeout.
    private class InviteTimer {

        /**
         * Compared with differences of currentTimeMillis, so this value means 20 seconds.
         */
        private static final long INVITE_MAX_SECONDS_TIMEOUT = 20000;
        private final AnsweredCallFragment fragmentResponse;
        Timer timer;
        long startTime;

        InviteTimer(AnsweredCallFragment fragment) {
            fragmentResponse = fragment;
        }

        public void start() {

            timer = new Timer();
            startTime = System.currentTimeMillis();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Checked every 200 ms from the first tick at 0; after the timeout the timer
                    // stops and clears the fragment's reference.
                    if (System.currentTimeMillis() - startTime >= INVITE_MAX_SECONDS_TIMEOUT && fragmentResponse != null) {
                        // The listener is told only while the fragment is visible and not
                        // detached; the timer is stopped either way.
                        if (fragmentResponse.answeredCallFragmentListener != null && fragmentResponse.isVisible() && !fragmentResponse.isDetached())
                            fragmentResponse.answeredCallFragmentListener.onFailedCall();
                        fragmentResponse.inviteTimer.stop();
                        fragmentResponse.inviteTimer = null;
                    }
                }
            }, 0, 200);
        }

        /**
         * Callers drop their reference after stop, so each timer is stopped once.
         */
        void stop() {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Reads its message code from the "what" entry of the Bundle, not from Message.what; being
     * static, it holds only the context and the listener.
     */
    public static class DialogHandler extends Handler implements DialogInterface.OnClickListener {
        private Context context;
        private DialogHandlerListener dialogHandlerListener;
        private CharSequence[] items;

        DialogHandler(Context context, DialogHandlerListener dialogHandlerListener) {
            this.context = context;
            this.dialogHandlerListener = dialogHandlerListener;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Uses the items saved from the last DIALOG_SELECT_RELAY message; the chosen name is
            // opened on a new Timer thread.
            new Timer().schedule(new OpenDoorTask(context, items[which].toString(), this), 0);
        }

        @Override
        public void handleMessage(Message msg) {

            int what = msg.getData().getInt("what");
            switch (what) {
                case DIALOG_SELECT_RELAY:
                    // Opening the chooser locks the door feature, and any dismissal (an item, "no"
                    // or cancel) unlocks it.
                    dialogHandlerListener.openDoorFeatureLocked(true);
                    items = msg.getData().getCharSequenceArray("items");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.call_opendoor);
                    builder.setItems(items, this);
                    builder.setNegativeButton(context.getString(android.R.string.no), null);
                    builder.setCancelable(true);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogHandlerListener.openDoorFeatureLocked(false);
                        }
                    });

                    dialogHandlerListener.dialogShown(builder.show());
                    break;
                // A single relay is opened directly, with no chooser.
                case OPEN_RELAY:
                    new Timer().schedule(new OpenDoorTask(context, msg.getData().getString("relay"), this), 0);
                    break;
                case DIALOG_OPEN_ERROR:
                    dialogHandlerListener.dialogShown(DialogHelper.showSimpleDialog(context, R.string.call_opendoorTitle, R.string.call_opendoorError));
                    break;
                case DIALOG_OPEN_NOT_ALLOWED:
                    dialogHandlerListener.dialogShown(DialogHelper.showSimpleDialog(context, R.string.call_opendoorTitle, R.string.call_opendoorNotAllowed));
                    break;
                case DIALOG_RELAY_OPEN:
                    dialogHandlerListener.dialogShown(DialogHelper.showSimpleDialog(context, R.string.call_opendoorTitle, R.string.call_opendoorResult, msg.getData().getString("relay")));
                    break;
                default:
                    break;
            }
        }

        interface DialogHandlerListener {
            void dialogShown(Dialog dialog);

            void openDoorFeatureLocked(boolean locked);
        }
    }

    /**
     * Builds a PanelRelay from the tag and the panel IP (empty second PanelInfo argument), calls
     * openDoor, and reports DIALOG_RELAY_OPEN with the relay name or DIALOG_OPEN_ERROR.
     */
    public static class OpenDoorTask extends TimerTask {
        private final String doorTag;
        private Context context;
        private DialogHandler dialogHandler;

        OpenDoorTask(Context context, String doorTag, DialogHandler dialogHandler) {
            this.context = context;
            this.doorTag = doorTag;
            this.dialogHandler = dialogHandler;
        }

        @Override
        public void run() {

            String ipPanel = BravotoSDKManager.Companion.getInstance(context).getIpPanel();
            PanelInfo info = new PanelInfo(ipPanel,"");

            PanelRelay relay = new PanelRelay(doorTag, info);

            boolean openResult = BravotoSDKManager.Companion.getInstance(context).openDoor(relay);
            Message msg = new Message();
            Bundle data = new Bundle();
            if (openResult) {
                data.putInt("what", DIALOG_RELAY_OPEN);
                data.putString("relay", doorTag);
            } else {
                data.putInt("what", DIALOG_OPEN_ERROR);
            }

            msg.setData(data);
            dialogHandler.sendMessage(msg);
        }
    }

    /**
     * Maps the relay count to a message: none gives DIALOG_OPEN_NOT_ALLOWED, one gives OPEN_RELAY
     * with its name, more gives DIALOG_SELECT_RELAY with the names in SDK order.
     */
    public class GetRelaysTask extends TimerTask {
        private CharSequence[] itemList;

        @Override
        public void run() {

            // With no current call, the task ends here without sending a message; the progress
            // dialog is dismissed, which unlocks the door button.
            if(BravotoSDKManager.Companion.getInstance(getActivity()).isCurrentCallNull()) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                return;
            }

            String ipPanel = BravotoSDKManager.Companion.getInstance(getActivity()).getIpPanel();

            PanelInfo info = new PanelInfo(ipPanel,"");

            List<PanelRelay> relays = BravotoSDKManager.Companion.getInstance(getActivity()).getRelays(info);

            Message msg = new Message();
            Bundle data = new Bundle();

            if (!relays.isEmpty()) {
                List<String> relayList = new ArrayList<>();

                for (PanelRelay relay : relays) {
                    relayList.add(relay.getName());
                }

                if (relayList.size() > 1) {
                    itemList = relayList.toArray(new CharSequence[relayList.size()]);
                    data.putInt("what", DIALOG_SELECT_RELAY);
                    data.putCharSequenceArray("items", itemList);
                } else if (relayList.size() == 1) {
                    data.putInt("what", OPEN_RELAY);
                    data.putString("relay", relayList.get(0));
                } else {
                    data.putInt("what", DIALOG_OPEN_NOT_ALLOWED);
                }

            } else {
                data.putInt("what", DIALOG_OPEN_NOT_ALLOWED);
            }

            // The progress dialog is dismissed before the message is sent, so the door button is
            // re-enabled even when the chooser then locks it again.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            msg.setData(data);
            mDialogHandler.sendMessage(msg);
        }
    }
}
