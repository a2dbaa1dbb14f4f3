/*
 * Stand-in for the OpenVPN engine library's store of the apps that use the status service.
 */
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;

public class q {
    private static final List<Object[]> apps = new ArrayList<>();

    public static synchronized void a(String packageName, int apiVersion, String permission) {
        apps.add(new Object[]{packageName, apiVersion, permission});
    }
}
