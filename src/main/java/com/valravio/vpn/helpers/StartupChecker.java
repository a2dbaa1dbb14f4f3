/*
 * Prepares the preferences at each start. check writes the default tunnel type, an empty payload
 * and built_in true when no tunnel type is stored yet. It then calls loadConfigInfo, which copies
 * the stored configuration's version and changelog into the preferences. AppController also calls
 * loadConfigInfo on its own after writing a downloaded file, so the two preferences follow the
 * file after a download as well.
 */
package com.valravio.vpn.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.valravio.vpn.logins.ServerRepository;
import com.valravio.vpn.utils.Constants;

import org.json.JSONObject;

import ph.flashvpn.app.R;

/**
 * Run at each start: writes the default payload settings where none are stored, and loads the
 * stored configuration's version and changelog into the preferences.
 */
public class StartupChecker {

    private final Activity activity;

    public StartupChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The check is on the tunnel type key alone: once it exists, nothing here is rewritten, so
        // the user's saved payload settings survive restarts.
        if (!prefs.contains(activity.getString(R.string.key_tunnel_type))) {
            prefs.edit()
                    .putString(activity.getString(R.string.key_tunnel_type), Constants.defaultTunnelType)
                    .putString(activity.getString(R.string.key_payload), "")
                    .putBoolean(Constants.builtInPrefKey, true)
                    .apply();
        }
        // This runs on every start, not only the first, so a file replaced between runs shows its
        // own version.
        loadConfigInfo();
    }

    /**
     * Copies the version and changelog of the stored configuration into the preferences; a
     * configuration without them removes them.
     */
    public void loadConfigInfo() {
        // loadConfig never returns null; a missing or unreadable file gives an empty object, so
        // optString falls back to null for both fields.
        JSONObject config = ServerRepository.loadConfig(activity);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(Constants.versionPrefKey, config.optString(Constants.versionField, null))
                .putString(Constants.changelogPrefKey, config.optString(Constants.changelogField, null))
                .apply();
    }
}
