/*
 * Robolectric tests of the configuration path. An encrypted file is written with
 * FileUtils.writeFilesDirFile and read back through the connect screen's spinners. The tests also
 * cover the defaults and version written at start, and the two ways to replace the file: a
 * download from a local HTTP server and a file picked through a chooser. Each blob comes from
 * TestConfig.encrypt over TestConfig.JSON and must be in place before TestConfig.start, so the
 * screens see it. Toasts are compared to PackedStrings entries by index rather than to literal
 * text.
 */
package com.valravio.vpn;

import static com.valravio.vpn.TestConfig.idle;
import static com.valravio.vpn.TestConfig.screen;
import static com.valravio.vpn.TestConfig.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valravio.vpn.model.Server;
import com.valravio.vpn.ui.MainActivity;
import com.valravio.vpn.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import app.strings.PackedStrings;
import ph.flashvpn.app.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This must name the file the app writes and loads its configuration from, because the tests
     * read it back to see what an update stored.
     */
    private File configFile() {
        return new File(context.getFilesDir(), "config.dat");
    }

    @Test
    public void connectScreenListsTheConfigurationAndSwitchesCategory() throws Exception {
        // The file is written before start, so the first screen already loads it.
        FileUtils.writeFilesDirFile(context, TestConfig.encrypt(TestConfig.JSON));
        MainActivity activity = start();
        Spinner servers = activity.findViewById(R.id.server_list_spinner);
        Spinner payloads = activity.findViewById(R.id.payload_list_spinner);
        // Position 0 of the category spinner is shown first; selecting position 1 below swaps the
        // list to that category's server.
        assertEquals(1, servers.getCount());
        assertEquals("Alpha", ((Server) servers.getItemAtPosition(0)).getName());
        assertTrue(servers.isEnabled());
        assertEquals(2, payloads.getCount());

        ((Spinner) activity.findViewById(R.id.server_category_spinner)).setSelection(1);
        // The spinner's selection change is posted to the main looper, and idle runs it before the
        // list is read.
        idle();
        assertEquals("Beta", ((Server) servers.getItemAtPosition(0)).getName());
    }

    @Test
    public void noOrUndecryptableFileGivesOnlyThePlaceholderServer() throws Exception {
        // Two cases run in one loop. null deletes the file. The second case drops the first four
        // Base64 characters, which is three whole bytes, so the text still decodes, but to bytes
        // that were not what was encrypted.
        for (String blob : new String[]{null, TestConfig.encrypt(TestConfig.JSON).substring(4)}) {
            if (blob == null) configFile().delete();
            else FileUtils.writeFilesDirFile(context, blob);
            // A fresh activity is started on each pass, so the second case never sees the first
            // case's screen.
            MainActivity activity = start();
            Spinner servers = activity.findViewById(R.id.server_list_spinner);
            // With an empty configuration the server spinner is disabled, no payloads are listed,
            // and Connect only shows toast entry 28.
            assertFalse(servers.isEnabled());
            assertEquals(0, ((Spinner) activity.findViewById(R.id.payload_list_spinner)).getCount());
            activity.findViewById(R.id.connect_button).performClick();
            assertEquals(PackedStrings.readString(28), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void startupWritesDefaultsAndUpdateScreenShowsVersion() throws Exception {
        // First start with no file: the update screen must contain "none".
        assertTrue(updateScreenText(start()).contains("none"));
        FileUtils.writeFilesDirFile(context, TestConfig.encrypt(TestConfig.JSON));
        // Second start: the defaults from the first start already exist, so check leaves them
        // alone, and loadConfigInfo now reads the new file's version and changelog.
        MainActivity activity = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These are the three values StartupChecker.check writes together, read here under their
        // literal key names.
        assertEquals("0", prefs.getString(context.getString(R.string.key_tunnel_type), null));
        assertEquals("", prefs.getString(context.getString(R.string.key_payload), null));
        assertTrue(prefs.getBoolean("built_in", false));
        String text = updateScreenText(activity);
        // The whole screen text is passed as the failure message, so a mismatch shows what the
        // screen held.
        assertTrue(text, text.contains("version: 7") && text.contains("new servers"));
    }

    /**
     * Joins both TextViews with "|" so that one contains call can match text from either view.
     */
    private static String updateScreenText(MainActivity activity) {
        TestConfig.showTab(activity, R.id.navigation_update);
        return ((TextView) activity.findViewById(R.id.configVersion)).getText() + "|"
                + ((TextView) activity.findViewById(R.id.configInfo)).getText();
    }

    @Test
    public void onlineUpdateStoresTheDownloadOrLeavesTheFileOnFailure() throws Exception {
        String blob = TestConfig.encrypt(TestConfig.JSON);
        // A one-element array, because the handler lambda needs a final reference while the test
        // later changes the status to 500.
        int[] status = {200};
        // The latch holds the handler until the test has cancelled the progress dialog and moved
        // to the home tab. This checks that the download is still applied after the update screen
        // is left.
        CountDownLatch screenLeft = new CountDownLatch(1);
        // A fixed port on loopback; the test expects the app's download to request /config.dat
        // from here.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/config.dat", exchange -> {
            try { screenLeft.await(); } catch (InterruptedException e) { throw new IOException(e); }
            // blob.length() equals the byte count because Base64 text is ASCII; the body is sent
            // even when the status is 500.
            exchange.sendResponseHeaders(status[0], blob.length());
            try (OutputStream out = exchange.getResponseBody()) { out.write(blob.getBytes()); }
        });
        server.start();
        MainActivity activity = start();
        try {
            // the user hides the progress and opens another tab before the download ends
            TestConfig.showTab(activity, R.id.navigation_update);
            activity.findViewById(R.id.online_update).performClick();
            ShadowDialog.getLatestDialog().cancel();
            TestConfig.showTab(activity, R.id.navigation_home);
            screenLeft.countDown();
            // Toast entry 1 is the one expected after a successful download.
            awaitToast(PackedStrings.readString(1));
            // The file must hold exactly the downloaded blob, and config_version must show that
            // AppController.applyUpdate ran StartupChecker.loadConfigInfo.
            assertEquals(blob, new String(Files.readAllBytes(configFile().toPath())).trim());
            assertEquals("7", PreferenceManager.getDefaultSharedPreferences(context).getString("config_version", null));

            // Marks the file, so a later read shows whether a failed download overwrote it.
            FileUtils.writeFilesDirFile(context, "old");
            // A 500 response must count as a failure: toast entry 2 appears and the progress
            // dialog is hidden.
            status[0] = 500;
            onlineUpdate(activity, PackedStrings.readString(2));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The server is stopped in finally, so a failing assertion does not leave the port
            // bound.
            server.stop(0);
        }
        // With the server gone the connection itself fails, and the same failure toast is
        // expected. Because nothing rewrote the file after it was set to "old", this single check
        // also shows that the 500 case left the file unchanged.
        onlineUpdate(activity, PackedStrings.readString(2));
        assertEquals("old", new String(Files.readAllBytes(configFile().toPath())).trim());
    }

    private static void onlineUpdate(MainActivity activity, String expectedToast) throws InterruptedException {
        // Clears the last toast, so awaitToast waits for this update's toast instead of matching
        // the previous one.
        ShadowToast.reset();
        TestConfig.showTab(activity, R.id.navigation_update);
        activity.findViewById(R.id.online_update).performClick();
        awaitToast(expectedToast);
    }

    private static void awaitToast(String expectedToast) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which is about 5 seconds, idling the main looper
        // each round so a posted toast can appear. The final assertEquals fails on a timeout or on
        // a different text.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineUpdateStoresThePickedFileAndRestarts() throws Exception {
        String blob = TestConfig.encrypt(TestConfig.JSON);
        // The picked file sits in the cache directory and is returned as a file Uri, the way a
        // chooser result would be.
        File picked = new File(context.getCacheDir(), "picked.dat");
        Files.write(picked.toPath(), blob.getBytes());
        MainActivity activity = start();
        TestConfig.showTab(activity, R.id.navigation_update);
        activity.findViewById(R.id.offline_update).performClick();
        // The click starts a chooser for a result; feeding RESULT_OK with the Uri back under that
        // same intent delivers the result to the activity.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the pick, the file holds the blob, toast entry 9 shows, and the activity finishes
        // and starts a new MainActivity.
        assertEquals(blob, new String(Files.readAllBytes(configFile().toPath())).trim());
        assertEquals(PackedStrings.readString(9), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
