/*
 * Stand-in for the strongSwan VPN client (its charon IKEv2 daemon and Android services), which
 * these machines cannot run. Only the members the SDK calls are here.
 */
package com.bravoto.sdk.vpn.strongswan.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the VPN connection state, which CharonVpnService changes, and tells the bound listeners of
 * every change on the main thread, in order.
 */
public class VpnStateService extends Service {
    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Set<VpnStateListener> listeners = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public void registerListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    void setState(State state, ErrorState errorState) {
        handler.post(() -> {
            this.state = state;
            this.errorState = errorState;
            Set<VpnStateListener> current;
            synchronized (listeners) {
                current = new HashSet<>(listeners);
            }
            for (VpnStateListener listener : current) listener.stateChanged();
        });
    }
}
