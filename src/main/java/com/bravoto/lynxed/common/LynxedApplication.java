package com.bravoto.lynxed.common;

import com.bravoto.lynxed.R;
import com.bravoto.lynxed.modules.main.MainActivity;
import com.bravoto.sdk.BravotoSDKManager;
import com.bravoto.sdk.common.BravotoApp;

/**
 * The app: the SDK's application with MainActivity as the screen that notifications bring up. The
 * SDK registers this device for pushes with the app id and token of the app's settings.
 */
public class LynxedApplication extends BravotoApp {

    @Override
    public void onCreate() {
        BravotoSDKManager.Companion.setMensamaticAppId(getString(R.string.mensamatic_app_id));
        BravotoSDKManager.Companion.setMensamaticAuthToken(getString(R.string.mensamatic_auth_token));
        super.onCreate();
    }

    @Override
    public Class<?> launcherActivity() {
        return MainActivity.class;
    }

    /**
     * The screens check the network themselves before each request.
     */
    @Override
    public void networkNotConnected() {
    }
}
