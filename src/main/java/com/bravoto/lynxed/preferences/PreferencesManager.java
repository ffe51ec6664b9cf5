package com.bravoto.lynxed.preferences;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.bravoto.sdk.common.BravotoApp;

/**
 * The app's settings. The push token lives under the key the SDK keeps it under, so both read the
 * same value.
 */
public class PreferencesManager {

    private static final String KEY_TOKEN_ID = "token_id";
    private static PreferencesManager instance;

    private PreferencesManager() {
    }

    public static synchronized PreferencesManager getInstance() {
        if (instance == null) instance = new PreferencesManager();
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(BravotoApp.Companion.getContext());
    }

    public String getTokenId() {
        return preferences().getString(KEY_TOKEN_ID, null);
    }

    public void setTokenId(String tokenId) {
        preferences().edit().putString(KEY_TOKEN_ID, tokenId).apply();
    }
}
