/*
 * Supplies a sample server list, its encrypted Base64 form built with the native library's key,
 * and helpers that launch MainActivity under Robolectric, switch its tabs and fetch the fragment
 * in frame_container. start and showTab drain the main looper before returning, so screen sees the
 * fragment transactions they caused.
 */
package com.valravio.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;

import com.valravio.vpn.ui.MainActivity;
import com.valravio.vpn.utils.NativeUtility;

import org.apache.commons.codec.binary.Base64;
import org.robolectric.Robolectric;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ph.flashvpn.app.R;

/** Test helper: configuration files as the app stores them, and the screen in MainActivity's frame. */
public class TestConfig {

    /** Two servers in two categories and two payloads (an HTTP one, then a DNS one). */
    public static final String JSON = "{\"version\":\"7\",\"changelog\":\"new servers\",\"servers\":["
            + server(0, "Alpha") + "," + server(1, "Beta") + "],\"payloads\":["
            + "{\"data\":\"GET / HTTP/1.1\",\"name\":\"Web\",\"host\":\"\",\"port\":80,\"type\":3},"
            + "{\"data\":\"dns.example.test\",\"name\":\"Dns\",\"host\":\"\",\"port\":0,\"type\":0}]}";

    /**
     * The dns and ip values come from the name: server(1, "Beta") gives dns.Beta.test and
     * beta.test. Location and both ports are the same for every server.
     */
    private static String server(int category, String name) {
        return "{\"category\":" + category + ",\"name\":\"" + name + "\",\"dns\":\"dns." + name
                + ".test\",\"ip\":\"" + name.toLowerCase() + ".test\",\"location\":\"de\",\"http_port\":8080,\"shadowsocks_port\":8388}";
    }

    /** The configuration file's content: Base64 of the JSON encrypted with the native password. */
    public static String encrypt(String json) throws Exception {
        // The key is the default-charset bytes of the decrypted third entry of the "main" chain.
        // AES needs 16, 24 or 32 of them, or init throws.
        String password = NativeUtility.decrypt(NativeUtility.getChain("main")[2]);
        // ECB takes no IV, so equal JSON always encrypts to equal text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
        return Base64.encodeBase64String(cipher.doFinal(json.getBytes()));
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    public static Fragment screen(MainActivity activity) {
        // Null while no fragment is in the frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Selects a bottom tab and lets its screen open. */
    public static void showTab(MainActivity activity, int tab) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tab);
        // Lets any fragment transaction from the tab change run before screen is read.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
