/*
 * Robolectric tests of connecting. They fill the connect screen, click Connect, turn the
 * started-service intent into a running OpenVPNService, and then check the screen, the progress
 * dialog and the engine's log as the state changes. The order clickConnect then runEngine matters:
 * Connect only sends the service intent, and the service runs only when runEngine builds it from
 * that intent. The helpers are static so PayloadSettingsTest can reuse clickConnect, runEngine and
 * logText. setUp resets the state to NOPROCESS and writes a fresh encrypted configuration before
 * each test.
 */
package com.valravio.vpn;

import static com.valravio.vpn.TestConfig.idle;
import static com.valravio.vpn.TestConfig.screen;
import static com.valravio.vpn.TestConfig.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valravio.vpn.services.OpenVPNService;
import com.valravio.vpn.ui.DisconnectActivity;
import com.valravio.vpn.ui.MainActivity;
import com.valravio.vpn.ui.screens.LogFragment;
import com.valravio.vpn.utils.FileUtils;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.w;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.strings.PackedStrings;
import ph.flashvpn.app.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The state goes back to NOPROCESS before each test, because
        // connectStartsTheEngineAndLocksTheInputs expects the dialog's first message to be the
        // state_noprocess text.
        w.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        w.d();
        // Written before any start call, so every test's connect screen lists the servers from
        // TestConfig.JSON.
        FileUtils.writeFilesDirFile(app, TestConfig.encrypt(TestConfig.JSON));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of 10 ms, about 2 seconds, idling the main looper each round so
        // posted UI work runs. The closing assertTrue turns a timeout into a test failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Fills the fields, clicks Connect, waits for the first state in the progress dialog. */
    static Dialog clickConnect(MainActivity activity) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.username)).setText("user");
        ((TextView) activity.findViewById(R.id.password)).setText("secret");
        // The click shows the progress dialog, and the next line takes it as the latest dialog.
        activity.findViewById(R.id.connect_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is filled in asynchronously, so the helper waits for non-empty text before
        // returning.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().length() > 0);
        return dialog;
    }

    /** Runs the engine stand-in from the intent that Connect sent; waits for the dialog to close. */
    static ServiceController<OpenVPNService> runEngine(Application app, Dialog dialog) throws InterruptedException {
        // Takes the intent that VpnLauncher.startVpn sent, with its a_2 extra. Taking it consumes
        // it, so each runEngine call needs its own Connect first.
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers that intent to onStartCommand with no flags and start id 1.
        ServiceController<OpenVPNService> engine = Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 1);
        // The test treats the progress dialog closing as the sign that the start has finished.
        waitFor(() -> !dialog.isShowing());
        return engine;
    }

    /** True while a connection's progress poll still runs. */
    static boolean polling() {
        // Searches every live thread's stack for a frame named pollState, matching by method name
        // only. It turns false once no thread is inside that method.
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> java.util.Arrays.stream(trace)
                .anyMatch(frame -> frame.getMethodName().equals("pollState")));
    }

    static String logText() {
        StringBuilder text = new StringBuilder();
        for (LogItem item : w.g()) text.append(item.a(null)).append('\n');
        return text.toString();
    }

    @Test
    public void connectStartsTheEngineAndLocksTheInputs() throws Exception {
        MainActivity activity = start();
        Dialog dialog = clickConnect(activity);
        assertTrue(dialog.isShowing());
        // The first message shown is the text of the state set in setUp.
        assertEquals(app.getString(R.string.state_noprocess), ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        runEngine(app, dialog);

        // Once connected, the button reads Disconnect and the username field is locked.
        assertEquals(app.getString(R.string.disconnect), ((Button) activity.findViewById(R.id.connect_button)).getText().toString());
        assertFalse(activity.findViewById(R.id.username).isEnabled());
        assertEquals("Alpha", w.c());
        // The log must show the remote line and the host:port line followed by the payload text
        // unchanged; PayloadSettingsTest checks that a custom payload is sent encoded instead.
        assertTrue(logText(), logText().contains("remote alpha.test 1194") && logText().contains("alpha.test:8080\nGET / HTTP/1.1"));

        // A new activity refills the username and password, which shows that Connect stored them.
        MainActivity reopened = start();
        assertEquals("user", ((TextView) reopened.findViewById(R.id.username)).getText().toString());
        assertEquals("secret", ((TextView) reopened.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void emptyPasswordStartsNothing() {
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.username)).setText("user");
        // With the password left empty, the click only shows toast entry 27 and no service intent
        // is sent.
        activity.findViewById(R.id.connect_button).performClick();
        assertEquals(PackedStrings.readString(27), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void authFailureUnlocksTheInputs() throws Exception {
        MainActivity activity = start();
        runEngine(app, clickConnect(activity));
        // The test pushes an auth failure after the engine has started; the screen must answer
        // with toast entry 43, unlocked inputs and the Connect label.
        w.updateState("AUTH_FAILED", "", R.string.state_auth, ConnectionStatus.LEVEL_AUTH_FAILED);
        assertEquals(PackedStrings.readString(43), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.password).isEnabled());
        assertEquals(app.getString(R.string.connect), ((Button) activity.findViewById(R.id.connect_button)).getText().toString());
    }

    @Test
    public void connectWhileConnectedAsksAndDisconnects() throws Exception {
        MainActivity activity = start();
        ServiceController<OpenVPNService> engine = runEngine(app, clickConnect(activity));
        // The negative button runs first, then the positive one. Both close DisconnectActivity,
        // and the getNextStoppedService check below finds the stop requested by the positive
        // button.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            activity.findViewById(R.id.connect_button).performClick();
            // While connected, clicking Connect opens DisconnectActivity instead of connecting
            // again.
            Intent asked = shadowOf(activity).getNextStartedActivity();
            assertEquals(DisconnectActivity.class.getName(), asked.getComponent().getClassName());
            DisconnectActivity question = Robolectric.buildActivity(DisconnectActivity.class, asked).setup().get();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
            assertTrue(question.isFinishing());
        }
        assertEquals(OpenVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service controller ends the service; after that the button reads Connect
        // again and w.a() is false.
        engine.destroy();
        assertEquals(app.getString(R.string.connect), ((Button) activity.findViewById(R.id.connect_button)).getText().toString());
        assertFalse(w.a());
    }

    @Test
    public void progressDialogShowsLogsOrHides() throws Exception {
        MainActivity activity = start();
        Dialog dialog = clickConnect(activity);
        // Cancel hides the dialog. The test then waits for the poll thread to end and still runs
        // the engine from the intent that was already sent.
        dialog.findViewById(R.id.buttonCancel).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> !polling());
        // Running the engine consumes the first Connect's intent, so the second runEngine gets the
        // second one.
        runEngine(app, dialog);
        // The state goes back to NOPROCESS, so the second Connect starts from the not-connected
        // state and its dialog has a message to wait for.
        w.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);

        dialog = clickConnect(activity);
        // OK also closes the dialog, and the Logs screen takes the dialog's place.
        dialog.findViewById(R.id.buttonOk).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(screen(activity) instanceof LogFragment);
        waitFor(() -> !polling());
        runEngine(app, dialog);
    }

    @Test
    public void logScreenListsNewLinesAndClears() {
        // This line is logged before the activity starts, so the list must include lines stored
        // earlier.
        w.log(1, "first line");
        MainActivity activity = start();
        TestConfig.showTab(activity, R.id.navigation_logs);
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        String shown = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        // The test only requires the row to start with a digit and end with the message.
        assertTrue(shown, shown.matches("\\d.* first line"));

        w.log(1, "second line");
        // New lines reach the open list through posted work, so idle must run before counting.
        idle();
        assertEquals(2, list.getAdapter().getCount());

        // The floating button empties the list.
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
