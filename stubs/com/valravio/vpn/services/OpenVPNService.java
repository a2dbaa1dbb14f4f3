/*
 * Stand-in for the OpenVPN engine's VPN service (tun device, openvpn binary and the local payload
 * tunnel), which can't run here. It logs what it was handed and reports the states of a
 * connection through de.blinkt.openvpn.core.w.
 */
package com.valravio.vpn.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.a_2;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.w;

import ph.flashvpn.app.R;

public class OpenVPNService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        a_2 profile = (a_2) intent.getSerializableExtra(a_2.class.getName());
        // The stub reports every state through CONNECTED before returning and opens no tunnel. A
        // real service reports these states later, as its engine connects.
        w.updateState("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING);
        for (String line : profile.getConfig().split("\n")) {
            if (line.startsWith("remote ") || line.contains("-proxy "))
                w.log(1, line);
        }
        w.log(1, profile.getPayloadMessage());
        w.updateState("AUTH", "", R.string.state_auth, ConnectionStatus.LEVEL_CONNECTING);
        w.setConnectedVpn(profile.getName());
        w.updateState("CONNECTED", "", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        w.updateState("EXITING", "", R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED);
        w.updateState("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
