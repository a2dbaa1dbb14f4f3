/*
 * Robolectric tests of the payload settings opened from the update tab: the payload editor dialog,
 * PayloadActivity's generator, SettingsActivity's reset, and a custom payload's effect on the
 * connect screen and on what the engine is sent. Results are checked in the default
 * SharedPreferences under the literal keys tunnel_type, payload, built_in, proxy_auth and
 * proxy_server. A stored tunnel_type is the tunneling_method spinner position as text. In these
 * tests built_in is true after saving position 0 or resetting, and false after saving position 3.
 * setUp writes the configuration and opens the update tab before each test.
 */
package com.valravio.vpn;

import static com.valravio.vpn.TestConfig.idle;
import static com.valravio.vpn.TestConfig.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.valravio.vpn.model.Payload;
import com.valravio.vpn.ui.MainActivity;
import com.valravio.vpn.ui.PayloadActivity;
import com.valravio.vpn.ui.SettingsActivity;
import com.valravio.vpn.utils.FileUtils;
import com.valravio.vpn.utils.NativeUtility;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.w;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import app.strings.PackedStrings;
import ph.flashvpn.app.R;

@RunWith(RobolectricTestRunner.class)
public class PayloadSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The state goes back to NOPROCESS, so the Connect in
        // customPayloadIsTheOnlyEntryAndIsSentEncoded starts from the not-connected state.
        w.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        FileUtils.writeFilesDirFile(app, TestConfig.encrypt(TestConfig.JSON));
        activity = start();
        // The edit, generate and settings buttons are found on this tab.
        TestConfig.showTab(activity, R.id.navigation_update);
    }

    private Dialog openEditor() {
        activity.findViewById(R.id.edit_payload).performClick();
        // Opening the editor is posted, so idle runs it before the latest dialog is taken.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets text on a view inside the dialog rather than the activity, because the editor's fields
     * belong to the dialog.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void editorStoresTunnelTypePayloadAndCompleteProxyPairs() {
        Dialog dialog = openEditor();
        // The stored tunnel type "0" from the startup defaults preselects position 0.
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.tunneling_method)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.tunneling_method)).setSelection(3);
        // Selecting position 3 reveals the HTTP fields once the posted selection has run.
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.http_layout).getVisibility());
        type(dialog, R.id.text_payload, "CONNECT [host_port]");
        dialog.findViewById(R.id.custom_proxy).performClick();
        // Only the proxy host is typed, not the port.
        type(dialog, R.id.proxy_ip, "proxy.test");
        dialog.findViewById(R.id.proxy_authentication).performClick();
        type(dialog, R.id.proxy_auth_user, "user");
        type(dialog, R.id.proxy_auth_pass, "pass");
        // OK closes the dialog, shows toast entry 96 and stores the values.
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(PackedStrings.readString(96), ShadowToast.getTextOfLatestToast());
        assertEquals("3", prefs.getString("tunnel_type", null));
        assertEquals("CONNECT [host_port]", prefs.getString("payload", null));
        // Saving a non-zero tunnel type clears built_in.
        assertFalse(prefs.getBoolean("built_in", true));
        // Both auth fields are filled, so they are stored joined as "user:pass". proxy_server
        // stays unset because the port was left empty, so an incomplete host and port pair is not
        // stored.
        assertEquals("user:pass", prefs.getString("proxy_auth", null));
        assertNull(prefs.getString("proxy_server", null));

        dialog = openEditor();
        // Reopening restores the auth checkbox and its fields from proxy_auth; custom proxy stays
        // unchecked because no proxy_server was stored.
        assertTrue(((CheckBox) dialog.findViewById(R.id.proxy_authentication)).isChecked());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.proxy_auth_layout).getVisibility());
        assertEquals("user", ((TextView) dialog.findViewById(R.id.proxy_auth_user)).getText().toString());
        assertFalse(((CheckBox) dialog.findViewById(R.id.custom_proxy)).isChecked());
        type(dialog, R.id.proxy_auth_user, "other");
        // Unchecking auth hides its fields but keeps the text typed in them.
        dialog.findViewById(R.id.proxy_authentication).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.proxy_auth_layout).getVisibility());
        assertEquals("other", ((TextView) dialog.findViewById(R.id.proxy_auth_user)).getText().toString());
        dialog.findViewById(R.id.custom_proxy).performClick();
        type(dialog, R.id.proxy_ip, "proxy.test");
        type(dialog, R.id.proxy_port, "8080");
        dialog.findViewById(R.id.buttonOk).performClick();
        // With both host and port filled, the pair is stored as host:port.
        assertEquals("proxy.test:8080", prefs.getString("proxy_server", null));

        dialog = openEditor();
        // A stored proxy_server reopens the dialog with the custom proxy fields showing, and the
        // port is shown on its own as "8080".
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_proxy_layout).getVisibility());
        assertEquals("8080", ((TextView) dialog.findViewById(R.id.proxy_port)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.tunneling_method)).setSelection(0);
        // Cancel discards the spinner change, so tunnel_type still reads "3".
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertEquals("3", prefs.getString("tunnel_type", null));

        dialog = openEditor();
        ((Spinner) dialog.findViewById(R.id.tunneling_method)).setSelection(0);
        // Saving position 0 sets built_in back to true.
        dialog.findViewById(R.id.buttonOk).performClick();
        assertTrue(prefs.getBoolean("built_in", false));
    }

    private PayloadActivity openGenerator() {
        activity.findViewById(R.id.generate_payload).performClick();
        // The button starts PayloadActivity, and the test builds the activity from that intent so
        // it gets the same extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(PayloadActivity.class, intent).setup().get();
    }

    @Test
    public void generatorBuildsTheHttpPayloadOrStoresTheHost() {
        PayloadActivity generator = openGenerator();
        ((Spinner) generator.findViewById(R.id.tunneling_method)).setSelection(3);
        ((TextView) generator.findViewById(R.id.host_url)).setText("example.test");
        ((Spinner) generator.findViewById(R.id.injection_method)).setSelection(1);
        idle();
        // After injection method 1 is selected and idled, the request method spinner has moved to
        // position 1 on its own.
        assertEquals(1, ((Spinner) generator.findViewById(R.id.request_method)).getSelectedItemPosition());
        ((CheckBox) generator.findViewById(R.id.online_host)).setChecked(true);
        ((CheckBox) generator.findViewById(R.id.keep_alive)).setChecked(true);
        // Generating stores the payload, sets tunnel_type "3" and built_in false, shows toast
        // entry 72 and closes the generator.
        generator.findViewById(R.id.generate_payload).performClick();
        // The [crlf], [host_port] and [protocol] tokens stay in the stored text unexpanded. With
        // injection 1 a full POST request to the host comes first, then the CONNECT line; the two
        // checkboxes add the X-Online-Host and Connection lines before the closing blank line.
        assertEquals("POST http://example.test/ HTTP/1.1[crlf]Host: example.test[crlf][crlf]"
                + "CONNECT [host_port] [protocol][crlf]Host: example.test[crlf]"
                + "X-Online-Host: example.test[crlf]Connection: Keep-Alive[crlf][crlf]", prefs.getString("payload", null));
        assertEquals("3", prefs.getString("tunnel_type", null));
        assertFalse(prefs.getBoolean("built_in", true));
        assertEquals(PackedStrings.readString(72), ShadowToast.getTextOfLatestToast());
        assertTrue(generator.isFinishing());

        // This run keeps the default injection method. Query method 2 places "@host" right after
        // [host_port], and dual connect appends a second bare CONNECT line.
        generator = openGenerator();
        ((Spinner) generator.findViewById(R.id.tunneling_method)).setSelection(3);
        ((TextView) generator.findViewById(R.id.host_url)).setText("example.test");
        ((Spinner) generator.findViewById(R.id.query_method)).setSelection(2);
        ((CheckBox) generator.findViewById(R.id.dual_connect)).setChecked(true);
        generator.findViewById(R.id.generate_payload).performClick();
        assertEquals("CONNECT [host_port]@example.test [protocol][crlf]Host: example.test[crlf]"
                + "[crlf]CONNECT [host_port] [protocol][crlf][crlf]", prefs.getString("payload", null));

        // With tunneling method 1 no request is built, and the payload is the host text alone.
        generator = openGenerator();
        ((Spinner) generator.findViewById(R.id.tunneling_method)).setSelection(1);
        ((TextView) generator.findViewById(R.id.host_url)).setText("example.test");
        generator.findViewById(R.id.generate_payload).performClick();
        assertEquals("example.test", prefs.getString("payload", null));
    }

    @Test
    public void settingsShowVersionAndResetThePayload() {
        // Custom values are stored first, so the reset can be seen to change them.
        prefs.edit().putString("tunnel_type", "3").putString("payload", "X").putBoolean("built_in", false).apply();
        activity.findViewById(R.id.settings_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // SettingsActivity puts its PreferenceFragment in android.R.id.content, so the test finds
        // it there through the framework fragment manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The version preference's summary must equal PackedStrings entry 73.
        assertEquals(PackedStrings.readString(73), fragment.findPreference(app.getString(R.string.key_version_name)).getSummary());
        // Reset writes the same three values that StartupChecker.check uses as defaults, and shows
        // toast entry 79.
        fragment.findPreference(app.getString(R.string.key_reset_payload)).performClick();
        assertEquals("0", prefs.getString("tunnel_type", null));
        assertEquals("", prefs.getString("payload", null));
        assertTrue(prefs.getBoolean("built_in", false));
        assertEquals(PackedStrings.readString(79), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPayloadIsTheOnlyEntryAndIsSentEncoded() throws Exception {
        // These values are stored before a new start, so the connect screen loads them.
        prefs.edit().putString("tunnel_type", "3").putString("payload", "GET / HTTP/1.1").putBoolean("built_in", false).apply();
        activity = start();
        Spinner payloads = activity.findViewById(R.id.payload_list_spinner);
        // With built_in false, the connect screen lists one entry named Custom Payload instead of
        // the configuration's payloads.
        assertEquals(1, payloads.getCount());
        assertEquals("Custom Payload", ((Payload) payloads.getItemAtPosition(0)).getName());

        ConnectTest.runEngine(app, ConnectTest.clickConnect(activity));
        // The key is the sixth string of NativeUtility's "main" chain, passed through
        // NativeUtility.decrypt.
        String key = NativeUtility.decrypt(NativeUtility.getChain("main")[5]);
        StringBuilder xored = new StringBuilder();
        // Each character is XORed with the key character at the same index modulo the key length;
        // with a 4-character key, for example, index 4 reuses key index 0 and index 13 uses key
        // index 1.
        for (int i = 0; i < "GET / HTTP/1.1".length(); i++)
            xored.append((char) ("GET / HTTP/1.1".charAt(i) ^ key.charAt(i % key.length())));
        Base64.Encoder base64 = Base64.getEncoder();
        // Base64 is applied twice: encode gives the Base64 bytes of the XORed text, and
        // encodeToString encodes those bytes again into the string expected in the log.
        String sent = base64.encodeToString(base64.encode(xored.toString().getBytes()));
        // The encoded text must follow the server's host and port line, where ConnectTest finds
        // the configuration's payload in plain text.
        assertTrue(ConnectTest.logText(), ConnectTest.logText().contains("alpha.test:8080\n" + sent));
    }
}
