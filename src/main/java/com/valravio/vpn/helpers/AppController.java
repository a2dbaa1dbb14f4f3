/*
 * Saves a downloaded configuration, then refreshes the version and changelog preferences from the
 * saved file.
 */
package com.valravio.vpn.helpers;

import android.app.Activity;

import com.valravio.vpn.utils.FileUtils;

/**
 * Applies a downloaded configuration.
 */
public class AppController {

    private final Activity activity;

    public AppController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the configuration and refreshes its version and changelog; called on the download's
     * thread.
     */
    public void applyUpdate(String body) {
        FileUtils.writeFilesDirFile(activity, body);
        // This runs after the write, so loadConfigInfo decrypts the new file rather than the old
        // one.
        new StartupChecker(activity).loadConfigInfo();
    }
}
