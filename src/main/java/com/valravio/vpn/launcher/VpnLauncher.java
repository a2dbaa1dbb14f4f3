/*
 * Hands a login to OpenVPNService in two steps called in this order. createProfile builds an a_2
 * from the server's name, the OpenVPN config text, and a message that ServerConfig builds from the
 * default preferences and the login. startVpn then puts that a_2 into a start intent for the
 * service. Nothing connects until the service receives the intent.
 */
package com.valravio.vpn.launcher;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import com.valravio.vpn.model.Login;
import com.valravio.vpn.services.OpenVPNService;
import com.valravio.vpn.utils.ServerConfig;

import de.blinkt.openvpn.a_2;

/**
 * Hands a login to the OpenVPN engine.
 */
public class VpnLauncher {

    /**
     * A profile of the OpenVPN config, the server's name and the payload message for the local
     * tunnel.
     */
    public static a_2 createProfile(Context context, byte[] config, Login login) {
        // This needs login.getServer() to be set, because the next line dereferences it.
        String message = ServerConfig.buildMessage(PreferenceManager.getDefaultSharedPreferences(context), login);
        // new String(config) decodes the bytes with the platform default charset.
        return new a_2(login.getServer().getName(), new String(config), message);
    }

    public static void startVpn(Context context, a_2 profile) {
        Intent intent = new Intent(context, OpenVPNService.class);
        // The extra is keyed by the a_2 class's full name, and the service must read it back under
        // the same key.
        intent.putExtra(a_2.class.getName(), profile);
        context.startService(intent);
    }
}
