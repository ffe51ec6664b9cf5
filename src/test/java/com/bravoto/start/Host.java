package com.bravoto.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.StringParceledListSlice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.security.IKeyChainService;
import android.security.KeyChain;

import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around the app under Robolectric, and no more: it starts the activities
 * the app asks for and returns their results, runs the services it starts, binds or schedules,
 * stands in for the system's credential store (the KeyChain service, its certificate installer
 * and its key chooser, where the "user" agrees), asks the user's consent to the app's VPN, and
 * turns the phone's network off and on.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The system screens the app opened that are not its own (their intents). */
    public final List<Intent> systemScreens = new ArrayList<>();
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, X509Certificate> caCertificates = new LinkedHashMap<>();
    private final Map<String, X509Certificate> keyPairs = new LinkedHashMap<>();
    private int startId;
    /** Set while the user closes the key chooser without picking a key. */
    public volatile boolean closesKeyChooser;
    /** False while the user is away from the app (its top activity is stopped). */
    private boolean visible = true;
    /** The activity that opened the system's VPN consent screen, while it waits for an answer. */
    private Activity vpnConsentAsker;
    private int vpnConsentRequest;
    private final NetworkInfo network;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public Host() {
        // The Android runtime's name: libraries such as Retrofit then call back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        shadowOf(app.getSystemService(android.os.UserManager.class)).setUserState(android.os.Process.myUserHandle(),
                org.robolectric.shadows.ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // Until the user agrees to the app's VPN, VpnService.prepare gives the consent screen.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        Intent vpnState = new Intent(app, VpnStateService.class);
        ServiceController<VpnStateService> state = Robolectric.buildService(VpnStateService.class, vpnState).create();
        services.put(vpnState.getComponent(), state);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(vpnState, vpnState.getComponent(), state.get().onBind(vpnState));
        keyChainService();
        // A quiet room: the microphone gives silence at its real pace, not as fast as it is read.
        Dtmf.play("");
    }

    /** Starts the launcher activity, as the home screen does. */
    public Activity start() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        launch(main, -1);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Lets the app run for the given time: the main thread, the services, the system screens. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or the time is over; tells which. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) open(started.intent, started.requestCode);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService(intent);
        runJobs();
        closeFinished();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The user presses back. */
    public void back() {
        Activity top = top();
        if (top != null) top.onBackPressed();
        step();
    }

    /** The user leaves the app (home button), and comes back to it. */
    public void home() {
        stack.peek().controller.pause().stop();
        visible = false;
        run(1000);
    }

    public void comeBack() {
        stack.peek().controller.restart().resume();
        visible = true;
        run(500);
    }

    /** A phone whose user agreed to the app's VPN before: no consent screen. */
    public void agreeToVpn() {
        ShadowVpnService.setPrepareResult(null);
    }

    public boolean askingVpnConsent() {
        return vpnConsentAsker != null;
    }

    /** The user answers the VPN consent screen; after an agreement, it is not asked again. */
    public void answerVpnConsent(boolean agree) {
        if (agree) agreeToVpn();
        Activity asker = vpnConsentAsker;
        vpnConsentAsker = null;
        shadowOf(asker).callOnActivityResult(vpnConsentRequest, agree ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        step();
    }

    /**
     * The phone's network goes away or comes back: the active network changes, and the system's
     * connectivity broadcast tells of the network and whether any is left.
     */
    public void network(boolean on) {
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                network.getType(), network.getSubtype(), true, state);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        step();
    }

    public void stop() {
        close(visible);
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
    }

    private void open(Intent intent, int requestCode) {
        String action = intent.getAction();
        if ("android.credentials.INSTALL".equals(action)) {
            install(intent, requestCode);
        } else if ("com.android.keychain.CHOOSER".equals(action)) {
            choose(intent);
        } else if (intent.getComponent() != null && "com.android.vpndialogs".equals(intent.getComponent().getPackageName())) {
            vpnConsentAsker = top();
            vpnConsentRequest = requestCode;
        } else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())
                || intent.getComponent() == null && app.getPackageName().equals(intent.getPackage())) {
            launch(intent, requestCode);
        } else {
            systemScreens.add(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            Screen top = stack.peek();
            boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (top != null && singleTop && top.controller.get().getClass() == type) {
                top.controller.newIntent(intent);
                if (!visible) top.controller.restart().resume();
                visible = true;
                return;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                close(visible);
                top = null;
            } else if (top != null && visible) {
                top.controller.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (top != null && visible) top.controller.stop();
            visible = true;
            stack.push(new Screen(controller, requestCode));
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            systemScreens.add(intent);
        }
    }

    /** Closes every activity; only the top one is resumed, the others are stopped already. */
    private void close(boolean resumed) {
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop().controller;
            if (top && resumed) controller.pause().stop();
            controller.destroy();
            top = false;
        }
    }

    /** Finished activities leave; the one below gets its result and comes back. */
    private void closeFinished() {
        boolean topLeft = false;
        Screen left = null;
        for (Screen screen : new ArrayList<>(stack)) {
            if (!screen.controller.get().isFinishing()) continue;
            boolean wasTop = screen == stack.peek();
            stack.remove(screen);
            if (wasTop) screen.controller.pause().stop();
            screen.controller.destroy();
            if (wasTop) {
                topLeft = true;
                left = screen;
            }
        }
        if (!topLeft || stack.isEmpty()) return;
        ActivityController<? extends Activity> below = stack.peek().controller;
        if (left.requestCode >= 0) {
            ShadowActivity finished = shadowOf(left.controller.get());
            shadowOf(below.get()).callOnActivityResult(left.requestCode, finished.getResultCode(), finished.getResultIntent());
        }
        below.restart().resume();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) return;
            name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // Not a service of the app.
        }
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> service = services.remove(intent.getComponent());
        if (service != null) service.destroy();
    }

    private void runJobs() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            startService(new Intent().setComponent(job.getService()));
            ((JobService) services.get(job.getService()).get()).onStartJob(null);
        }
    }

    /** The certificate installer: the user accepts, the credential goes to the store. */
    private void install(Intent intent, int requestCode) {
        try {
            String name = intent.getStringExtra(KeyChain.EXTRA_NAME);
            byte[] certificate = intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
            if (certificate != null) {
                caCertificates.put(name, (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(certificate)));
            } else {
                KeyStore p12 = KeyStore.getInstance("PKCS12");
                p12.load(new ByteArrayInputStream(intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), new char[0]);
                keyPairs.put(name, (X509Certificate) p12.getCertificate(p12.aliases().nextElement()));
            }
            shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        } catch (Exception e) {
            shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /** The key chooser: the user picks the installed key; the answer comes on a binder thread. */
    private void choose(Intent intent) {
        IKeyChainAliasCallback response = IKeyChainAliasCallback.Stub.asInterface(intent.getExtras().getBinder(KeyChain.EXTRA_RESPONSE));
        String alias = keyPairs.isEmpty() || closesKeyChooser ? null : keyPairs.keySet().iterator().next();
        new Thread(() -> {
            try {
                response.alias(alias);
            } catch (Exception e) {
                // The app is gone.
            }
        }, "KeyChain-chooser").start();
    }

    /** The system KeyChain service, holding what the installer stored. */
    private void keyChainService() {
        ComponentName name = new ComponentName("com.android.keychain", "com.android.keychain.KeyChainService");
        ServiceInfo info = shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(IKeyChainService.class.getName()));
        Binder binder = new Binder();
        IKeyChainService service = (IKeyChainService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IKeyChainService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "getUserCaAliases":
                            return new StringParceledListSlice(new ArrayList<>(caCertificates.keySet()));
                        case "getEncodedCaCertificate":
                            return caCertificates.containsKey(args[0]) ? caCertificates.get(args[0]).getEncoded() : null;
                        case "getCertificate":
                            return keyPairs.containsKey(args[0]) ? keyPairs.get(args[0]).getEncoded() : null;
                        case "getCaCertificates":
                            return caCertificates.isEmpty() ? null : caCertificates.values().iterator().next().getEncoded();
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(service, "android.security.IKeyChainService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IKeyChainService.class.getName()).setComponent(name), name, binder);
    }
}
