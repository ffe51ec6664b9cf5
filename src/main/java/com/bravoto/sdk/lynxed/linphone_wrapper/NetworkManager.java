/*
 * Reacts to connectivity broadcasts by moving the work into an AsyncTask that updates the phone
 * core's reachability and the VPN. Nothing happens until LinphoneService is ready, or while the
 * app is in the background. A lost network marks the core unreachable and stops the VPN on a
 * paired device. A connected network marks the core reachable and starts the VPN if the device is
 * paired and the VPN is not already connected.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.util.SharedPreferencesManager;
import com.bravoto.sdk.vpn.VPNManager;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService;

import org.linphone.core.LinphoneCore;

class NetworkManager extends BroadcastReceiver {

    @Override
    public void onReceive(final Context receiverContext, final Intent intent) {
        // The application context is captured because the task runs after onReceive has returned.
        final Context context = receiverContext.getApplicationContext();
        AsyncTask<Void, Void, Void> guard = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    NetworkInfo activeNetwork = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    // Checked inside the task, so broadcasts received during service start-up are
                    // ignored, not retried.
                    if (!LinphoneService.isReady()) {
                        return null;
                    }

                    // The application object must be a BravotoApp, or this cast throws.
                    BravotoApp bravotoApp = (BravotoApp) context.getApplicationContext();
                    if (BravotoApp.Companion.isBackground((Application) context)) {
                        return null;
                    }

                    // A disconnect needs both the no-connectivity extra and a DISCONNECTED state.
                    // Any other state that is not CONNECTED, such as CONNECTING, changes nothing.
                    if (noConnectivity && activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        LinphoneManager linphoneManager = LinphoneManager.Companion.getInstance();
                        LinphoneCore linphoneCore = linphoneManager != null ? linphoneManager.getLinphoneCore() : null;
                        if (linphoneCore != null) {
                            linphoneCore.setNetworkReachable(false);
                        }

                        if (new SharedPreferencesManager(context).isPaired()) {
                            VPNManager.Companion.getInstance(context).stopConnection();
                        }
                    } else if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                        LinphoneManager linphoneManager = LinphoneManager.Companion.getInstance();
                        LinphoneCore linphoneCore = linphoneManager != null ? linphoneManager.getLinphoneCore() : null;
                        if (linphoneCore != null) {
                            linphoneCore.setNetworkReachable(true);
                        }

                        // The VPN is started only on a paired device whose VPN is not already
                        // CONNECTED, so repeated connect broadcasts do not start it again.
                        if (new SharedPreferencesManager(context).isPaired() && bravotoApp.getVpnStatus() != VpnStateService.State.CONNECTED) {
                            VPNManager.Companion.getInstance(context).startConnection();
                        }
                    }
                }

                return null;
            }
        };
        guard.execute();
    }
}
