/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

/** Entry point of the engine: creates cores and presence models. */
public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();
    private boolean debug;

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
    }

    /** Reads the user and factory configuration files; the core is on (GlobalOn) at once. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
                                           Object userData, Object context) throws LinphoneCoreException {
        if (listener == null) throw new LinphoneCoreException("No listener");
        return new LinphoneCore(listener, new LpConfig(userConfig, factoryConfig), debug);
    }

    public PresenceModel createPresenceModel(PresenceActivityType activity, String description) {
        return new PresenceModel(activity, description);
    }
}
