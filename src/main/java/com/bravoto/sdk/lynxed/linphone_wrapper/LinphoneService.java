/*
 * Runs the SIP phone engine as an Android service or as a scheduled job. startService chooses a
 * direct start or a JobScheduler job. onCreate registers a NetworkManager for connectivity
 * broadcasts, then posts a task that starts LinphoneManager, publishes the static instance and
 * restricts codecs and encryption. Core events arrive through the LinphoneServiceListener methods
 * and are passed, through the service's Handler and often after a short delay, to an optional
 * LinphoneGuiListener set by the UI. Callers must wait for isReady() before using instance(), and
 * onDestroy clears the instance before tearing the manager down.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bravoto.sdk.lynxed.messages.CallState;
import com.bravoto.sdk.lynxed.settings.LynxedPreferences;
import com.bravoto.sdk.util.AsynchronousExecution;
import com.bravoto.sdk.util.SharedPreferencesManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.OnlineStatus;
import org.linphone.core.PayloadType;
import org.linphone.core.PresenceActivityType;

public class LinphoneService extends JobService implements LinphoneSimpleListener.LinphoneServiceListener {

    /**
     * The same job ID is used for every schedule call, so scheduling again replaces the pending
     * job instead of adding a second one.
     */
    public static final int LINPHONE_SERVICE_JOB_ID = 847887847;

    /**
     * Base delay in milliseconds for GUI callbacks; call-state updates wait 1.5 times this, which
     * is 75 ms.
     */
    private static final int HANDLER_DELAY = 50;
    private final static int MTEST_DELAY = 5000;
    public static final String TAG = LinphoneService.class.getSimpleName();
    public static final String START_LINPHONE_LOGS = " ==== Phone information dump ====";

    /**
     * Optional UI target; each forwarding runnable checks it for null when it runs, not when it is
     * posted, so it can be set or cleared at any time.
     */
    private LinphoneGuiListener guiListener;
    /**
     * Activity started on incoming calls; when null it is looked up from this service's manifest
     * meta-data the first time a call arrives.
     */
    private Class<? extends  Activity> incomingReceivedActivity;
    private int msgNotifCount;

    /**
     * Created when the service object is constructed, so it posts to the thread that built the
     * service; every GUI callback goes through it.
     */
    private Handler handler = new Handler();
    private final NetworkManager networkManager = new NetworkManager();
    private boolean testDelayElapsed = true;

    /**
     * Set only inside the start-up task after LinphoneManager is created, and cleared in
     * onDestroy; while null, instance() throws and call-state events are dropped.
     */
    private static LinphoneService instance;

    /**
     * Becomes true only once the start-up task has published the instance; NetworkManager and
     * instance() both depend on it.
     */
    public static boolean isReady() {
        return instance != null && instance.testDelayElapsed;
    }

    /**
     * An Activity context starts the service directly; any other context schedules it as a job
     * that needs some network to run. If the JobScheduler service is unavailable, nothing happens.
     */
    public static void startService(Context context){
        if (context instanceof Activity){
            context.startService(new Intent(Intent.ACTION_MAIN).setClass(context, LinphoneService.class));
        }
        else{
            JobScheduler jobScheduler =  (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null){
                jobScheduler.schedule(new JobInfo.Builder(LINPHONE_SERVICE_JOB_ID, new ComponentName(context, LinphoneService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build()
                );
            }
        }
    }

    /**
     * Returns the running service only when isReady() holds and throws otherwise, so callers
     * either check isReady() first or handle the exception.
     */
    public static LinphoneService instance() throws Exception {
        if (isReady()){
            return instance;
        }

        throw new Exception("LinphoneService not instantiated yet");
    }

    public int getMessageNotifCount() {
        return msgNotifCount;
    }

    public void resetMessageNotifCount() {
        this.msgNotifCount = 0;
    }

    @Override
    public void onCreate() {
        // Preferences are loaded and the configuration is read first, so the manager created in
        // the start-up task sees them.
        LynxedPreferences.Companion.load(getApplicationContext());
        LynxedPreferences.Companion.readCfg(getApplicationContext());
        super.onCreate();
        // Registered here and unregistered in onDestroy; the two calls must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(networkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Log.i(TAG, START_LINPHONE_LOGS);
        dumpDeviceInformation();
        dumpInstalledLinphoneInformation();

        // Start-up order matters: the manager is created first, then the instance is published,
        // then presence, codecs and core options are applied. Until the instance is set, isReady()
        // stays false and call-state events are discarded.
        AsynchronousExecution asynchronousExecution = new AsynchronousExecution();
        asynchronousExecution.post( new Runnable() {
            public void run() {
                LinphoneManager.Companion.createAndStart(LinphoneService.this.getApplicationContext(), LinphoneService.this);
                LinphoneService.instance = LinphoneService.this;
                LinphoneCore core = getLinphoneCore();
                if (core != null) {
                    // Marks the user online as soon as a core exists; onDestroy publishes
                    // permanent absence.
                    core.setPresenceInfo(0, "", OnlineStatus.Online);
                }

                // Leaves exactly one video codec and one audio codec enabled, matched by exact
                // MIME name.
                setEnabledVideoCodecOnly("H264");
                setEnabledAudioCodecOnly("PCMU");

                configureLinphoneCore();
            }
        });
    }

    private void dumpDeviceInformation() {
        StringBuilder sb = new StringBuilder();
        sb.append("DEVICE=").append(Build.DEVICE).append("\n");
        sb.append("MODEL=").append(Build.MODEL).append("\n");
        sb.append("SDK=").append(Build.VERSION.SDK_INT);
        Log.i(TAG, sb.toString());
    }

    /**
     * Logs this package's version; missing package info is logged as unknown and does not stop
     * creation.
     */
    private void dumpInstalledLinphoneInformation() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) { }

        if (info != null) {
            Log.i(TAG, "Linphone version is " + info.versionName + " (" + info.versionCode + ")");
        } else {
            Log.i(TAG, "Linphone version is unknown");
        }
    }

    @Override
    public synchronized void onDestroy() {
        // Announces permanent absence while the core still exists, before the manager is destroyed
        // below.
        LinphoneCore core = getLinphoneCore();
        if (core != null) {
            core.setPresenceModel(LinphoneCoreFactory.instance().createPresenceModel(PresenceActivityType.PermanentAbsence, ""));
        }
        // Cleared before the manager is destroyed, so isReady() turns false and late call-state
        // events are discarded during teardown.
        instance = null;
        LinphoneManager.Companion.destroy();
        unregisterReceiver(networkManager);

        super.onDestroy();
    }

    private LinphoneGuiListener guiListener() {
        return guiListener;
    }

    private LinphoneCore getLinphoneCore(){
        LinphoneManager instance = LinphoneManager.Companion.getInstance();
        return instance != null ? instance.getLinphoneCore() : null;
    }
    
    public void setGuiListener(LinphoneGuiListener guiListener) {
        this.guiListener = guiListener;
    }

    /**
     * Passed through the handler with no delay, so the listener runs on the handler's thread.
     */
    @Override
    public void onDisplayStatus(final String message) {
        final LinphoneService service = this;
        service.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (service.guiListener() != null) {
                    service.guiListener().onDisplayStatus(message);
                }
            }
        });
    }

    @Override
    public void onGlobalStateChanged(LinphoneCore.GlobalState state, final String message) {
        final LinphoneService service = this;
        if (state == LinphoneCore.GlobalState.GlobalOn) {
            service.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (service.guiListener() != null) {
                        service.guiListener().onGlobalStateChangedToOn(message);
                    }

                }
            }, HANDLER_DELAY);
        }
    }
    
    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> clazz) {
        incomingReceivedActivity = clazz;
    }

    /**
     * Uses the activity set through setActivityToLaunchOnIncomingReceived, or else the class named
     * in meta-data. If neither can be found, no activity is started and only an error may be
     * logged.
     */
    protected void onIncomingReceived() {
        if (incomingReceivedActivity == null) {
            try {
                setIncomingCallFromMetaData();
            } catch (ClassNotFoundException e) {
                Log.e(TAG,"Error setting activity for incoming call received");
            }
        }

        if (incomingReceivedActivity != null) {
            Intent intent = new Intent().setClass(this, incomingReceivedActivity);

            // addFlags() is necessary if intent is called outside of an activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onCallStateChanged(final LinphoneCall call, LinphoneCall.State state, final String message) {
        // Events that arrive before the start-up task has published the instance are dropped, not
        // queued.
        if(LinphoneService.instance == null) {
            Log.i(TAG, "Service not ready, discarding call state change to " + state.toString());
            return;
        }

        if (state == LinphoneCall.State.IncomingReceived) {
            onIncomingReceived();
        }

        // The listener is told about every state, deferred updates included, after HANDLER_DELAY *
        // 1.5 = 75 ms, which is later than the 50 ms used for GlobalOn.
        final LinphoneService service = this;
        if (state == LinphoneCall.State.CallUpdatedByRemote) {
            // If the correspondent proposes video while audio call
            boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
            boolean localVideo = call.getCurrentParams().getVideoEnabled();
            boolean autoAcceptCameraPolicy = LinphonePreferences.getInstance(this).shouldAutomaticallyAcceptVideoRequests();

            LinphoneCore core = getLinphoneCore();
            // All five conditions must hold to defer. For example, remote video on, local video
            // off, auto-accept off, a core present and no conference defers the update. A failed
            // deferral is only logged, and the listener is still notified below.
            if (remoteVideo && !localVideo && !autoAcceptCameraPolicy && core != null && !core.isInConference()) {
                try {
                    core.deferCallUpdate(call);
                } catch (LinphoneCoreException e) {
                    Log.e(TAG, "Cannot defer the call update", e);
                }
            }
        }

        // Post event to listener
        service.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (service.guiListener() != null) {
                    service.guiListener().onCallStateChanged(call, state, message);
                }

            }
        }, (int) (HANDLER_DELAY * 1.5));
    }

    /**
     * Reports this outgoing-call failure to the listener through the handler without delay; the
     * next two methods do the same for their own failure cases.
     */
    @Override
    public void tryingNewOutgoingCallButAlreadyInCall() {
        final LinphoneService service = this;
        service.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (service.guiListener() != null)
                    service.guiListener().onAlreadyInCall();
            }
        });
    }

    @Override
    public void tryingNewOutgoingCallButCannotGetCallParameters() {
        final LinphoneService service = this;
        service.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (service.guiListener() != null) {
                    service.guiListener().onCannotGetCallParameters();
                }
            }
        });
    }

    @Override
    public void tryingNewOutgoingCallButWrongDestinationAddress() {
        final LinphoneService service = this;
        service.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (service.guiListener() != null) {
                    service.guiListener().onWrongDestinationAddress();
                }
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Reads the meta-data key classForincomingCalls from this service's manifest entry and loads
     * that class by name. An unreadable entry is logged and leaves the field unchanged, while an
     * unknown class name throws ClassNotFoundException to onIncomingReceived.
     */
    private void setIncomingCallFromMetaData() throws ClassNotFoundException {
        Bundle bundle = null;
        try {
            ComponentName cn = new ComponentName(this, getClass());
            ServiceInfo info = this.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            bundle = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"Error while reading application info, manifest meta-data cannot be read. Aborting Linphone service initialization...");
        }

        if (bundle != null) {
            Class<?> incomingCallClass = Class.forName(bundle.getString("classForincomingCalls"));
            this.incomingReceivedActivity = (Class<? extends Activity>)incomingCallClass;
        }

        this.setActivityToLaunchOnIncomingReceived(incomingReceivedActivity);
    }

    /**
     * Turns video off by passing false as the first enableVideo flag and true as the second. SRTP
     * is offered but not mandatory, so calls without media encryption are still accepted. A new
     * NAT policy created by the core replaces the current one.
     */
    private void configureLinphoneCore() {
        LinphoneCore core = getLinphoneCore();
        if(core != null) {
            core.enableVideo(false, true);
            core.setMediaEncryptionMandatory(false);
            core.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
            core.setNatPolicy(core.createNatPolicy());
        }
    }

    /**
     * Enables each video codec whose MIME exactly equals the argument, case-sensitive, and
     * disables the rest; if none matches, every video codec ends up disabled. A failure on one
     * codec is logged and the loop goes on.
     */
    private void setEnabledVideoCodecOnly(String videoCodecMime){
        LinphoneCore lc = getLinphoneCore();
        if (lc == null)
            return;

        for ( PayloadType videoCodec: lc.getVideoCodecs()){
            try {
                if (videoCodec.getMime().equals(videoCodecMime)) {
                    lc.enablePayloadType(videoCodec, true);
                } else {
                    lc.enablePayloadType(videoCodec, false);
                }

            } catch (LinphoneCoreException e) {
                Log.w(TAG, e + ": Unable to modify status for codec " + videoCodec.getMime());
            }

        }
    }

    /**
     * Applies the same rule to audio codecs; with PCMU, only that payload type stays enabled.
     */
    private void setEnabledAudioCodecOnly(String audioCodecMime){
        LinphoneCore lc = getLinphoneCore();
        if (lc == null)
            return;

        for ( PayloadType audioCodec: lc.getAudioCodecs()){
            try {
                if (audioCodec.getMime().equals(audioCodecMime)) {
                    lc.enablePayloadType(audioCodec, true);
                } else {
                    lc.enablePayloadType(audioCodec, false);
                }

            } catch (LinphoneCoreException e) {
                Log.w(TAG, e + ": Unable to modify status for codec " + audioCodec.getMime());
            }

        }
    }

    /**
     * Builds a CallState from the stored key and asks whether the stored IP address is in a call;
     * each preference read uses its own SharedPreferencesManager.
     */
    private boolean isSystemInCallState() {
        String desKey = new SharedPreferencesManager(getApplicationContext()).getDesKey();
        CallState callState = new CallState(desKey);
        return callState.isSystemInCallState(new SharedPreferencesManager(getApplicationContext()).getVivoIP());
    }

    @Override
    public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken) {

    }

    /**
     * Callbacks the UI implements, all called through the service's handler; the outgoing-call
     * failure callbacks come from NewOutgoingCallUiListener.
     */
    public interface LinphoneGuiListener extends LinphoneManager.NewOutgoingCallUiListener {
        void onDisplayStatus(String message);
        void onGlobalStateChangedToOn(String message);
        void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
