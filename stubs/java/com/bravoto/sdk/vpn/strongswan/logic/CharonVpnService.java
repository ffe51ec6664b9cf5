/*
 * Stand-in for the strongSwan VPN client (its charon IKEv2 daemon and Android services), which
 * these machines cannot run. Only the members the SDK calls are here.
 */
package com.bravoto.sdk.vpn.strongswan.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.IBinder;

/**
 * The VPN service. A start with a profile's extras connects (CONNECTING, then CONNECTED), unless
 * the user has not agreed to the app's VPN (no tunnel is given) or the phone has no network (the
 * gateway can't be reached): then the VPN stays as it was. A start without extras disconnects (DISCONNECTING, then DISABLED). The state goes to VpnStateService, to
 * which this service binds. The tunnel itself is the tun interface the host provides.
 */
public class CharonVpnService extends VpnService {
    private VpnStateService stateService;
    private Intent pending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stateService = ((VpnStateService.LocalBinder) service).getService();
            if (pending != null) apply(pending);
            pending = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (stateService == null) pending = intent;
        else apply(intent);
        return START_NOT_STICKY;
    }

    private void apply(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("_id")) {
            NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (prepare(this) != null || network == null || !network.isConnected()) return;
            stateService.setState(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);
            stateService.setState(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
        } else {
            stateService.setState(VpnStateService.State.DISCONNECTING, VpnStateService.ErrorState.NO_ERROR);
            stateService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.NO_ERROR);
        }
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
