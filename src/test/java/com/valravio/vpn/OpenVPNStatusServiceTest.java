/*
 * Binds OpenVPNStatusService, registers a Client through the g binder, and checks everything the
 * client receives, in order, until it is unregistered. Before the service is created, the state is
 * set to NOPROCESS and one line is logged. Registration must deliver that state at once and hand
 * back a pipe holding the earlier line. After that, each new state, log line, byte count and
 * connected VPN name must reach the client, and nothing more after service.b(client).
 */
package com.valravio.vpn;

import static com.valravio.vpn.TestConfig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.valravio.vpn.services.OpenVPNStatusService;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.g;
import de.blinkt.openvpn.core.h;
import de.blinkt.openvpn.core.w;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import ph.flashvpn.app.R;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNStatusServiceTest {

    /** A client's callback: records what reaches it. */
    static class Client extends Binder implements h {
        /**
         * Events are appended in call order, so the test can compare the whole sequence in one
         * assertion.
         */
        final List<String> events = new ArrayList<>();

        /**
         * Each callback records a short tag plus the values it received.
         */
        @Override public void a(LogItem item) { events.add("log " + item.a(null)); }
        @Override public void a(String state, String message, int resId, ConnectionStatus level) { events.add("state " + state); }
        @Override public void a(long inBytes, long outBytes) { events.add("bytes " + inBytes + "/" + outBytes); }
        @Override public void a(String connectedVpn) { events.add("vpn " + connectedVpn); }
        @Override public IBinder asBinder() { return this; }
    }

    /**
     * Skips a long and an int at the start of an entry and returns the UTF string that follows
     * them.
     */
    private static String readUtfAfterHeader(byte[] entry) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry));
        in.readLong();
        in.readInt();
        return in.readUTF();
    }

    @Test
    public void registeredCallbackFollowsTheVpnUntilUnregistered() throws Exception {
        w.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        w.d();
        w.log(1, "logged before");
        ServiceController<OpenVPNStatusService> controller = Robolectric.buildService(OpenVPNStatusService.class).create();
        // The binder returned by onBind is cast to g, the interface the test calls.
        g service = (g) controller.get().onBind(new Intent());
        idle();

        Client client = new Client();
        // Registering returns a pipe, and the client has already received the current state by the
        // time the call returns.
        ParcelFileDescriptor pipe = service.a(client);
        assertEquals("state NOPROCESS", client.events.get(0));
        // Robolectric's pipe does not block a reader: let the service's writer finish first.
        for (Thread writer : Thread.getAllStackTraces().keySet())
            if (writer.getName().equals("pushLogs")) writer.join(5000);
        // The pipe carries length-prefixed entries: a short length, then that many bytes.
        try (DataInputStream log = new DataInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pipe))) {
            byte[] entry = new byte[log.readShort()];
            log.readFully(entry);
            assertEquals("logged before", readUtfAfterHeader(entry));
            // After the single entry, the next short is 0x7FFF rather than another length.
            assertEquals(0x7FFF, log.readShort());
        }

        w.updateState("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING);
        w.log(1, "later line");
        w.updateByteCount(10, 20);
        w.setConnectedVpn("Alpha");
        idle();
        // Later updates reach the client in the order they happened, once idle has run the posted
        // deliveries.
        assertEquals(List.of("state NOPROCESS", "state CONNECTING", "log later line", "bytes 10/20", "vpn Alpha"), client.events);
        // service.a() returns the name given to setConnectedVpn, and service.b() returns the same
        // object as w.c.
        assertEquals("Alpha", service.a());
        assertSame(w.c, service.b());

        // After service.b(client), a new state adds no event, so the list stays at five entries.
        service.b(client);
        w.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        idle();
        assertEquals(5, client.events.size());
        controller.destroy();
    }
}
