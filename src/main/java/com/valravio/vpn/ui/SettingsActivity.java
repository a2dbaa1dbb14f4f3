/*
 * Shows a preference screen from pref_main inside a fragment hosted by DelegatePreferenceActivity.
 * The fragment fills in the version summary. Its reset entry overwrites three stored preferences
 * with fixed values, shows a toast and recreates the activity so the screen rebuilds from the new
 * values.
 */
package com.valravio.vpn.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import app.strings.PackedStrings;
import ph.flashvpn.app.R;

/**
 * Settings in order to change app parameters.
 */
public class SettingsActivity
        extends DelegatePreferenceActivity  {

    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super sets up the compat delegate before the fragment transaction runs.
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(
                        android.R.id
                                .content,
                        new
                                SettingsFragment()
                ).commit();
    }

    public static class SettingsFragment
            extends PreferenceFragment {

        /**
         * Static, so all fragments share one listener instance; it only forwards to
         * onPreferenceChanged.
         */
        private static Preference.OnPreferenceChangeListener changeListener =
                (preference, newValue) ->
                            onPreferenceChanged(preference, newValue);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences are loaded here from the XML resource; onCreatePreferences is empty, so
            // nothing is added there.
            addPreferencesFromResource(R.xml.pref_main);

            Preference version = findPreference(
                    getString(R.string.key_version_name));

            // The version summary is set from PackedStrings rather than from the XML.
            version.setSummary(PackedStrings.readString(0x49));

            Preference resetPayload = findPreference(
                    getString(R.string.key_reset_payload)
            );

            // The lambda returns true whatever onResetPressed returns, so the click always counts
            // as handled.
            resetPayload.setOnPreferenceClickListener(
                    preference -> {
                        onResetPressed(preference);
                        return true;
                    }
            );
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


        }

        private boolean onResetPressed(Preference preference) {
            // The reset values are written first, and recreate then rebuilds the screen so it
            // reads them.
            SettingsFragment.resetSettings(getActivity());
            getActivity().recreate();
            return true;
        }

        /**
         * Uses the support PreferenceManager's default preferences. apply updates the in-memory
         * values at once, so the recreated screen sees them even before the disk write finishes.
         */
        private static void resetSettings(Context context) {
            SharedPreferences prefs =
                    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(PackedStrings.readString(0x4a),PackedStrings.readString(0x4b));
            editor.putString(PackedStrings.readString(0x4c),PackedStrings.readString(0x4d));
            editor.putBoolean(PackedStrings.readString(0x4e),true);
            editor.apply();
            Toast.makeText(context, PackedStrings.readString(0x4f), Toast.LENGTH_SHORT).show();
        }

        /**
         * Every path returns true, so the change is always accepted. A preference that is not an
         * EditTextPreference always gets the new value as its summary; an EditTextPreference gets
         * it only when its key matches entry 0x51.
         */
        private static boolean onPreferenceChanged(Preference preference, Object newValue) {
            String newValueStr = newValue.toString();

            if (!(preference instanceof EditTextPreference)) {
                preference.setSummary(newValueStr);
                return true;
            }

            if (preference.getKey().equals(PackedStrings.readString(0x51))) {
                preference.setSummary(newValueStr);
                return true;
            }

            return true;
        }
    }

}
