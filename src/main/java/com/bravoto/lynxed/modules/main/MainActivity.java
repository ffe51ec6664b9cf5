/*
 * Main screen that shows either an unlinked layout (link button, license code, change-license
 * text) or a linked layout (open-door, unlink, settings and three VPN state icons), switching as
 * pairing and VPN state change. VPN callbacks from the base activity drive doSetContentView and
 * doReloadLinkingImageWithVpnState. The layout is inflated lazily by doSetContentView, and its
 * view fields are bound in doSetupUI, so they are usable only after that first call. Linking goes
 * through a selector activity and its result; opening a door goes panel, then relay, then an open
 * request, each through SDK callbacks. License errors and incoming calls are routed through the
 * base class hooks overridden here.
 */
package com.bravoto.lynxed.modules.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.common.LynxedApplication;
import com.bravoto.lynxed.common.components.DialogHelper;
import com.bravoto.lynxed.common.utils.StringUtils;
import com.bravoto.lynxed.modules.call.CallActivity;
import com.bravoto.lynxed.modules.configuration.ConfigurationActivity;
import com.bravoto.lynxed.modules.license.LicenseActivity;
import com.bravoto.lynxed.modules.selector_device.SelectorDeviceActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoVPNActivity;
import com.bravoto.sdk.common.notifications.NotificationObject;
import com.bravoto.sdk.license.model.VerifyResult;
import com.bravoto.sdk.lynxed.model.PanelInfo;
import com.bravoto.sdk.lynxed.model.PanelRelay;
import com.bravoto.sdk.model.error.VerifyError;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.ErrorState;
import com.bravoto.sdk.vpn.strongswan.logic.VpnStateService.State;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The type Main activity.
 */
public class MainActivity extends BravotoVPNActivity {

    /**
     * Device selector request code int.
     */
    public static int DEVICE_SELECTOR_REQUEST_CODE = 11000;
    /**
     * Request code that onActivityResult uses to tell a ConfigurationActivity result from a device
     * selector result, so it must differ from DEVICE_SELECTOR_REQUEST_CODE.
     */
    private static int SETTINGS_REQUEST_CODE = 10244;
    /**
     * The constant TAG_MAIN.
     */
    public static final String TAG_MAIN = "MAIN";

    /**
     * These view fields stay null until doSetupUI runs from the first doSetContentView call;
     * showLoading, dismissLoading and the icon methods dereference them without checks.
     */
    private Button linkBtn;
    private Button unlinkBtn;
    private Button openDoorBtn;
    private ImageButton settingsImageBtn;
    private RelativeLayout mainContainerLayout;
    private LinearLayout mainContainerLinkedLayout;
    private TextView changeLicenseCodeTextView;
    private ImageButton linkedConnectImageBtn;
    private ImageButton linkedDisableImageBtn;
    private ImageButton linkedWarningImageBtn;

    /**
     * Overlay made visible by showLoading and hidden again, not removed, by dismissLoading.
     */
    private View progressLayout;
    /**
     * Set when a call notification arrives while the VPN is not CONNECTED, and cleared only in
     * launchCallActivity; endCall reads it to decide whether to suppress a later launch.
     */
    private boolean launchCall = false;
    /**
     * One-shot flag set by endCall and reset by the next openCall seen in the CONNECTED state.
     * Example: a call arrives while CONNECTING (launchCall becomes true), then it ends
     * (avoidCallLaunch becomes true), then openCall runs while CONNECTED, so no CallActivity opens
     * and the flag returns to false.
     */
    private boolean avoidCallLaunch = false;

    /**
     * No layout is set here; doSetContentView inflates activity_main when the paired or unpaired
     * hook, or a VPN callback, first asks for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check permissions
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns, the state icons are refreshed from the status held by the
        // application object, because doReloadLinkingImageWithVpnState ignores updates that come
        // while the app is in the background.
        if (BravotoSDKManager.Companion.getInstance(this).isPaired()) {
            doReloadLinkingImageWithVpnState(((LynxedApplication) getApplication()).getVpnStatus());
        }
        // The proximity sensor is stopped for this activity on every resume.
        BravotoSDKManager.Companion.getInstance(this).stopProximitySensorForActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one instead of
        // the launch intent.
        setIntent(intent);
    }

    /**
     * Paired and unpaired hooks from the base activity both go through doSetContentView, which
     * inflates the layout first if needed.
     */
    @Override
    public void setPairedContentView() {
        doSetContentView(true);
    }

    @Override
    public void setUnpairedContentView() {
        doSetContentView(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful selector result is handled; without a network a toast is shown and
        // nothing is linked.
        if (requestCode == DEVICE_SELECTOR_REQUEST_CODE && resultCode == RESULT_OK) {
            if (!BravotoSDKManager.Network.Companion.checkNetworkConnection(this)) {
                Toast.makeText(this, getResources().getString(R.string.unavailable_network), Toast.LENGTH_LONG).show();
                return;
            }
            // The selector reports its choice as a string. VIVO_SELECTED links with the
            // SCAN_RESULT extra, I_LOFT_SELECTED with the DTMF_URL extra, and any other value does
            // nothing.
            String deviceSelected = data.getStringExtra("DEVICE_SELECTED");
            if (deviceSelected.equals("VIVO_SELECTED")) {
                linkDeviceWithUrl(data.getStringExtra("SCAN_RESULT"));
            } else if (deviceSelected.equals("I_LOFT_SELECTED")) {
                linkDeviceWithUrl(data.getStringExtra("DTMF_URL"));
            }
        } else if (requestCode == SETTINGS_REQUEST_CODE) {
            // Settings may return a notification, a license error, both or neither in the data;
            // null data is the plain return case, handled in the else branch.
            if (data != null) {
                Bundle notificationExtras = data.getBundleExtra(NotificationObject.Companion.getNOTIFICATION_KEY());
                if (notificationExtras != null) {
                    NotificationObject notification = NotificationObject.Companion.fromBundle(notificationExtras);
                    // A notification handed back from settings is processed as if it had just been
                    // received here.
                    onNotificationReceived(notification);
                }

                // License errors from settings come back as a bundle under this fixed key and are
                // rebuilt into a VerifyError.
                Bundle errorExtras = data.getBundleExtra(
                        "com.bravoto.sdk.modules.configuration.ConfigurationActivity.LICENSE_ERROR_KEY");
                if (errorExtras != null) {
                    VerifyError verifyError = VerifyError.Companion.fromBundle(errorExtras);
                    if (verifyError != null) {
                        // Expired, Cancelled and NotFound go to their matching hooks; any other
                        // error type is ignored.
                        switch (verifyError.getType()) {
                            case Expired:
                                onExpiredLicense(verifyError);
                                break;
                            case Cancelled:
                                onCancelledLicense(verifyError);
                                break;
                            case NotFound:
                                onNotFoundLicense(verifyError);
                                break;
                        }
                    }
                }
            } else {
                LynxedApplication lynxedApp = (LynxedApplication) getApplication();
                // The flag is cleared before the reload, so one configuration change leads to
                // exactly one core reload.
                if (lynxedApp.isConfigurationUpdated()) {
                    lynxedApp.setConfigurationUpdated(false);
                    BravotoSDKManager.Companion.getInstance(this).reloadLinphoneCore();
                }
            }
        }
    }

    @Override
    public void showLoading() {
        // While loading, the link button and the change-license text are disabled and the button
        // is dimmed to alpha 0.3; dismissLoading reverses all three changes.
        progressLayout.setVisibility(View.VISIBLE);
        linkBtn.setEnabled(false);
        changeLicenseCodeTextView.setEnabled(false);
        linkBtn.setAlpha((float) 0.3);
    }

    @Override
    public void dismissLoading() {
        progressLayout.setVisibility(View.INVISIBLE);
        linkBtn.setEnabled(true);
        changeLicenseCodeTextView.setEnabled(true);
        linkBtn.setAlpha((float) 1.0);
    }

    @Override
    public void vpnStateChanged(State state, ErrorState errorState) {
        // With no error, each state updates the layout and the state icon; the error branch
        // reports the error and then redraws from the current pairing.
        if (errorState.equals(ErrorState.NO_ERROR)) {
            switch (state) {
                case DISABLED:
                    // Disabling the VPN redraws the layout from the stored pairing, so a paired
                    // device keeps the linked layout with the disabled icon.
                    doSetContentView(BravotoSDKManager.Companion.getInstance(this).isPaired());
                    doReloadLinkingImageWithVpnState(state);
                    break;
                case CONNECTING:
                    // CONNECTING changes only the icon, to the warning one, and leaves the current
                    // layout alone.
                    doReloadLinkingImageWithVpnState(state);
                    break;
                case CONNECTED:
                    // A connected VPN with no pairing yet triggers pairing; both outcomes re-read
                    // isPaired, so the pairing result, not the callback taken, decides which
                    // layout shows, and both dismiss the loading overlay.
                    if (BravotoSDKManager.Companion.getInstance(this).isPaired()) {
                        doSetContentView(true);
                        doReloadLinkingImageWithVpnState(state);
                    } else {
                        BravotoSDKManager.Companion.getInstance(this).performPairing(new BravotoSDKManager
                                .BravotoSDKManagerPairingListener() {
                            @Override
                            public void pairingSucceeded() {
                                doSetContentView(BravotoSDKManager.Companion
                                        .getInstance(MainActivity.this).isPaired());
                                doReloadLinkingImageWithVpnState(state);
                                dismissLoading();
                            }

                            @Override
                            public void pairingFailed(String message) {
                                doSetContentView(BravotoSDKManager.Companion
                                        .getInstance(MainActivity.this).isPaired());
                                doReloadLinkingImageWithVpnState(state);
                                dismissLoading();
                            }
                        });
                    }
                    break;
                case DISCONNECTING:
                    doSetContentView(BravotoSDKManager.Companion.getInstance(this).isPaired());
                    doReloadLinkingImageWithVpnState(state);
                    break;
            }
        } else {
            int resourceId;
            // Maps the four known error states to their own strings; any other error state falls
            // back to error_generic.
            switch (errorState) {
                case AUTH_FAILED:
                    resourceId = R.string.error_auth_failed;
                    break;
                case PEER_AUTH_FAILED:
                    resourceId = R.string.error_peer_auth_failed;
                    break;
                case LOOKUP_FAILED:
                    resourceId = R.string.error_lookup_failed;
                    break;
                case UNREACHABLE:
                    resourceId = R.string.error_unreachable;
                    break;
                default:
                    resourceId = R.string.error_generic;
                    break;
            }
            // The toast appears only while unpaired; a paired user sees only the icon change.
            // Example: LOOKUP_FAILED while unpaired shows error_lookup_failed and keeps the
            // unlinked layout.
            if (!BravotoSDKManager.Companion.getInstance(this).isPaired()) {
                Toast.makeText(this, getString(resourceId), Toast.LENGTH_SHORT).show();
            }
            doSetContentView(BravotoSDKManager.Companion.getInstance(this).isPaired());
            doReloadLinkingImageWithVpnState(state);
        }
    }

    /**
     * Nothing is done on success here; in this class the loading overlay is dismissed only by the
     * pairing callbacks and by deviceLinkingFailed.
     */
    @Override
    public void deviceLinked() {
    }

    @Override
    public void deviceLinkingFailed(Error error) {
        // A failed link only removes the loading overlay, so the link button can be used again.
        dismissLoading();
    }

    /**
     * A call starts only while the VPN is CONNECTED and avoidCallLaunch is false; avoidCallLaunch
     * holds back that one call only. Otherwise launchCall records that a call arrived.
     */
    @Override
    public void openCall(NotificationObject notification) {
        if (((LynxedApplication) getApplication()).getVpnStatus() == State.CONNECTED) {
            if (!avoidCallLaunch) {
                launchCallActivity(notification);
            }
            avoidCallLaunch = false;
        } else {
            launchCall = true;
        }
    }

    @Override
    public void endCall(NotificationObject notification) {
        // The launch is suppressed only when a call had been held back waiting for the VPN; a call
        // that already opened CallActivity leaves both flags unchanged.
        if (launchCall) {
            avoidCallLaunch = true;
        }
    }

    /**
     * Clears the pending flag and passes the notification to CallActivity as a bundle under the
     * NOTIFICATION_KEY extra.
     */
    private void launchCallActivity(NotificationObject notification) {
        launchCall = false;
        Intent callIntent = new Intent(this, CallActivity.class);
        callIntent.putExtra(NotificationObject.Companion.getNOTIFICATION_KEY(), notification.toBundle());
        startActivity(callIntent);
    }

    @Override
    protected void onExpiredLicense(VerifyError error) {
        // After the expired-license dialog is dismissed, the screen switches to the unlinked
        // layout and hides the state icons.
        DialogHelper.showSimpleDialog(this, R.string.license_error_title, R.string.license_error_message_expired)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        doSetContentView(false);
                        doDisappearLinkingImage();
                    }
                });
    }

    @Override
    protected void onCancelledLicense(VerifyError error) {
        // Same result as the expired case, with the cancelled-license message.
        DialogHelper.showSimpleDialog(this, R.string.license_error_title, R.string.license_error_message_cancelled)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        doSetContentView(false);
                        doDisappearLinkingImage();
                    }
                });
    }

    @Override
    protected void onNotFoundLicense(VerifyError error) {
        // When the license is not found, dismissing the dialog opens LicenseActivity and finishes
        // this activity, so Back does not return to this screen.
        DialogHelper.showSimpleDialog(this, R.string.license_error_title, R.string.license_error_message_not_found)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent(MainActivity.this, LicenseActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    // OPEN SETTINGS
    private void openSettings() {
        // With a stored license code, settings open at once; without one, the license is checked
        // first, and settings open only if the check succeeds.
        String licenseCode = BravotoSDKManager.Companion.getInstance(this).getLicenseCode();
        if (licenseCode != null && !StringUtils.isEmpty(licenseCode)) {
            Intent settingsIntent = new Intent(MainActivity.this, ConfigurationActivity.class);
            startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
        } else {
            // Without a network, the check is skipped silently and settings do not open.
            if (!BravotoSDKManager.Network.Companion.checkNetworkConnection(this)) {
                return;
            }
            BravotoSDKManager.Companion.getInstance(this).checkLicense(new BravotoSDKManager
                    .BravotoSDKManagerCheckListener() {
                @Override
                public void onSuccess(VerifyResult result) {
                    Intent settingsIntent = new Intent(MainActivity.this, ConfigurationActivity.class);
                    startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
                }

                // The failure is rebroadcast, so that the licence error hooks handle it.
                @Override
                public void onError(com.bravoto.sdk.license.model.VerifyError error) {
                    Log.d("TAG", error.getDetail());
                    BravotoSDKManager.Companion.sendBroadcastWithLicenseVerifyError(MainActivity.this, error);
                }
            });
        }
    }

    // LINK ACTIVITY
    /**
     * Link action.
     */
    public void linkAction() {
        // The result comes back to onActivityResult under DEVICE_SELECTOR_REQUEST_CODE, where the
        // chosen device's URL is linked.
        Intent deviceSelectorIntent = new Intent(MainActivity.this, SelectorDeviceActivity.class);
        startActivityForResult(deviceSelectorIntent, DEVICE_SELECTOR_REQUEST_CODE);
    }

    /**
     * Unlink action.
     */
    public void unlinkAction() {
        // Unlinking runs only from the dialog's listener, not from the click on the unlink button
        // itself.
        DialogHelper.showYesNoDialog(this, R.string.linkact_unlink, R.string.pairing_question_text, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlinkCurrentDevice();
            }
        });
    }

    /**
     * Open door action.
     */
    public void openDoorAction() {
        // Opening a door needs a CONNECTED VPN; in any other state only the connection error
        // dialog appears.
        if (((LynxedApplication) getApplication()).getVpnStatus() == State.CONNECTED) {
            // Open-door and unlink stay disabled while panels load, and the progress dialog's
            // dismiss listener enables them again.
            openDoorBtn.setEnabled(false);
            unlinkBtn.setEnabled(false);
            final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.call_opendoorTitle),
                    getString(R.string.conn_connection), true);
            // The progress dialog cannot be cancelled, so it closes only from the success or error
            // callback.
            progressDialog.setCancelable(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    openDoorBtn.setEnabled(true);
                    unlinkBtn.setEnabled(true);
                }
            });
            BravotoSDKManager.Companion.getInstance(this)
                    .doorPanels(new Function1<PanelInfo[], Unit>() {
                        @Override
                        public Unit invoke(final PanelInfo[] panelInfos) {
                            // Dismissing first enables the buttons again through the listener;
                            // with more than one panel they are disabled again until the chooser
                            // closes.
                            progressDialog.dismiss();
                            // More than one panel shows a chooser, exactly one goes straight to
                            // its relays, and zero shows the no-panels message.
                            if (panelInfos.length > 1) {
                                openDoorBtn.setEnabled(false);
                                unlinkBtn.setEnabled(false);
                                // Names are added in array order, so the clicked index maps back
                                // to the same PanelInfo. Example: for three panels, tapping the
                                // second item gives which = 1, which selects panelInfos[1].
                                List<String> listPanelsName = new ArrayList<String>();
                                for (PanelInfo panelInfo : panelInfos) {
                                    listPanelsName.add(panelInfo.getName());
                                }
                                CharSequence[] boardPanels = listPanelsName.toArray(new CharSequence[listPanelsName
                                        .size()]);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.open_panelList);
                                builder.setItems(boardPanels, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PanelInfo panel = panelInfos[which];
                                        doGetRelaysFromPanelInfo(panel);
                                    }
                                });
                                // A null listener on the negative button just closes the chooser,
                                // and its dismiss listener then enables the buttons again.
                                builder.setNegativeButton(getString(android.R.string.no), null);
                                builder.setCancelable(true);
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        openDoorBtn.setEnabled(true);
                                        unlinkBtn.setEnabled(true);
                                    }
                                });
                                builder.show();
                            } else if (panelInfos.length == 1) {
                                doGetRelaysFromPanelInfo(panelInfos[0]);
                            } else {
                                DialogHelper.showSimpleDialog(MainActivity.this,
                                        R.string.open_panelList, R.string.open_nopanels_desc);
                            }
                            return null;
                        }
                    }, new Function1<Error, Unit>() {
                        @Override
                        public Unit invoke(Error error) {
                            // On a panel lookup error, the progress dialog is closed and a generic
                            // connection error dialog is shown.
                            progressDialog.dismiss();
                            DialogHelper.showSimpleDialog(MainActivity.this, R.string.application_name,
                                    R.string.conn_error);
                            return null;
                        }
                    });
        } else {
            DialogHelper.showSimpleDialog(this, R.string.application_name, R.string.conn_error);
        }
    }

    /**
     * Loads the relays of the chosen panel with the same pattern: more than one shows a chooser,
     * exactly one opens directly, and zero shows the not-allowed message. The buttons are not
     * disabled during this step.
     */
    private void doGetRelaysFromPanelInfo(PanelInfo panelInfo) {
        BravotoSDKManager.Companion.getInstance(this)
                .relaysFromPanelInfo(panelInfo, new Function1<PanelRelay[], Unit>() {
                    @Override
                    public Unit invoke(final PanelRelay[] panelRelays) {
                        if (panelRelays.length > 1) {
                            List<String> listRelaysName = new ArrayList<String>();
                            for (PanelRelay panelRelay : panelRelays) {
                                listRelaysName.add(panelRelay.getName());
                            }
                            CharSequence[] relays = listRelaysName.toArray(new CharSequence[listRelaysName.size()]);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.call_opendoor);
                            builder.setItems(relays, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list is built in array order, so which indexes the same
                                    // relay that was tapped.
                                    PanelRelay relay = panelRelays[which];
                                    doOpenDoorWithPanelRelay(relay);
                                }
                            });
                            builder.setNegativeButton(getString(android.R.string.no), null);
                            builder.setCancelable(true);
                            builder.show();
                        } else if (panelRelays.length == 1) {
                            doOpenDoorWithPanelRelay(panelRelays[0]);
                        } else {
                            DialogHelper.showSimpleDialog(MainActivity.this,
                                    R.string.call_opendoorTitle, R.string.call_opendoorNotAllowed);
                        }
                        return null;
                    }
                }, new Function1<Error, Unit>() {
                    @Override
                    public Unit invoke(Error error) {
                        DialogHelper.showSimpleDialog(MainActivity.this, R.string.application_name,
                                R.string.conn_error);
                        return null;
                    }
                });
    }

    /**
     * Sends the open request for a single relay; success shows the result message formatted with
     * the relay name, and failure shows the open-door error.
     */
    private void doOpenDoorWithPanelRelay(final PanelRelay panelRelay) {
        BravotoSDKManager.Companion.getInstance(this)
                .openDoorWithPanelRelay(panelRelay, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        DialogHelper.showSimpleDialog(MainActivity.this,
                                R.string.call_opendoorTitle, R.string.call_opendoorResult, panelRelay.getName());
                        return null;
                    }
                }, new Function1<Error, Unit>() {
                    @Override
                    public Unit invoke(Error error) {
                        DialogHelper.showSimpleDialog(MainActivity.this, R.string.call_opendoorTitle,
                                R.string.call_opendoorError);
                        return null;
                    }
                });
    }

    /**
     * Asks for confirmation before going to the license screen; this activity is not finished, and
     * cancelling does nothing.
     */
    private void changeLicenseAction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.configuration_license_alert_title));
        builder.setMessage(getString(R.string.pairing_license_alert_message));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.pairing_license_alert_change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, LicenseActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    private void doSetContentView(boolean isLinked) {
        // A missing main_layout means activity_main is not inflated yet; it is inflated and its
        // views bound only once, and later calls only switch visibility.
        View mainLayout = findViewById(R.id.main_layout);
        if (mainLayout == null) {
            setContentView(R.layout.activity_main);
            doSetupUI();
        }
        if (isLinked) {
            // INVISIBLE rather than GONE keeps both containers' space in the layout; settings can
            // be reached only in the linked state.
            mainContainerLayout.setVisibility(View.INVISIBLE);
            mainContainerLinkedLayout.setVisibility(View.VISIBLE);
            settingsImageBtn.setVisibility(View.VISIBLE);
        } else {
            mainContainerLayout.setVisibility(View.VISIBLE);
            mainContainerLinkedLayout.setVisibility(View.INVISIBLE);
            settingsImageBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void doSetupUI() {
        settingsImageBtn = (ImageButton) findViewById(R.id.settingsBtn);
        settingsImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        linkedConnectImageBtn = (ImageButton) findViewById(R.id.linkedStateBtnCon);
        linkedDisableImageBtn = (ImageButton) findViewById(R.id.linkedStateBtnDis);
        linkedWarningImageBtn = (ImageButton) findViewById(R.id.linkedStateBtnWarn);

        // LAYOUT
        mainContainerLayout = (RelativeLayout) findViewById(R.id.main_container_layout);
        mainContainerLinkedLayout = (LinearLayout) findViewById(R.id.main_linked_container_layout);

        TextView licenseCodeText = (TextView) findViewById(R.id.licenseCode);
        // The license code shown is read once, at binding time, and is not refreshed by later
        // calls.
        licenseCodeText.setText(BravotoSDKManager.Companion.getInstance(this).getLicenseCode());
        changeLicenseCodeTextView = (TextView) findViewById(R.id.changeLicenseCode);
        String changeLicenseCodeCap = changeLicenseCodeTextView.getText().toString();
        // Upper-cases the first character of the layout text; substring(0, 1) requires that text
        // to have at least one character.
        changeLicenseCodeCap = changeLicenseCodeCap.substring(0, 1).toUpperCase() + changeLicenseCodeCap.substring(1);
        changeLicenseCodeTextView.setText(changeLicenseCodeCap);
        changeLicenseCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLicenseAction();
            }
        });
        // One Typeface loaded from assets is shared by the link, unlink and open-door buttons.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/BebasNeueRegular.otf");
        linkBtn = (Button) findViewById(R.id.bLink);
        linkBtn.setTypeface(typeface);
        linkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkAction();
            }
        });
        unlinkBtn = (Button) findViewById(R.id.bUnLink);
        unlinkBtn.setTypeface(typeface);
        unlinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlinkAction();
            }
        });
        openDoorBtn = (Button) findViewById(R.id.bOpenDoor);
        openDoorBtn.setTypeface(typeface);
        openDoorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDoorAction();
            }
        });

        // progressLayout is looked up last; showLoading and dismissLoading need it bound.
        progressLayout = findViewById(R.id.main_progress_layout);
    }

    private void doReloadLinkingImageWithVpnState(State state) {
        // When unpaired, all three icons are hidden whatever the state.
        if (!BravotoSDKManager.Companion.getInstance(this).isPaired()) {
            linkedConnectImageBtn.setVisibility(View.GONE);
            linkedDisableImageBtn.setVisibility(View.GONE);
            linkedWarningImageBtn.setVisibility(View.GONE);
            return;
        }
        // While the app is in the background the icons are left as they are; onResume redraws them
        // from the application's stored status.
        if (((LynxedApplication) getApplication()).isBackground()) {
            return;
        }
        // CONNECTED shows the connect icon, DISABLED the disabled icon, and CONNECTING or
        // DISCONNECTING the warning icon; any other state leaves the icons unchanged.
        switch (state) {
            case CONNECTED:
                linkedConnectImageBtn.setVisibility(View.VISIBLE);
                linkedDisableImageBtn.setVisibility(View.GONE);
                linkedWarningImageBtn.setVisibility(View.GONE);
                break;
            case DISABLED:
                linkedConnectImageBtn.setVisibility(View.GONE);
                linkedDisableImageBtn.setVisibility(View.VISIBLE);
                linkedWarningImageBtn.setVisibility(View.GONE);
                break;
            case DISCONNECTING:
            case CONNECTING:
                linkedConnectImageBtn.setVisibility(View.GONE);
                linkedDisableImageBtn.setVisibility(View.GONE);
                linkedWarningImageBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void doDisappearLinkingImage() {
        // Like the reload method, this does nothing while the app is in the background; otherwise
        // all three state icons are hidden, with two of them found again by id.
        if (((LynxedApplication) getApplication()).isBackground()) {
            return;
        }
        linkedConnectImageBtn.setVisibility(View.GONE);
        findViewById(R.id.linkedStateBtnDis).setVisibility(View.GONE);
        findViewById(R.id.linkedStateBtnWarn).setVisibility(View.GONE);
    }
}
