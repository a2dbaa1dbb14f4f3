/*
 * Stand-in for the OpenVPN engine library's VPN profile (the library is served by no registry
 * here): the config text, the profile's name and the payload message for the local tunnel.
 */
package de.blinkt.openvpn;

import java.io.Serializable;

public class a_2 implements Serializable {
    private final String name;
    private final String config;
    private final String payloadMessage;

    public a_2(String name, String config, String payloadMessage) {
        this.name = name;
        this.config = config;
        this.payloadMessage = payloadMessage;
    }

    public String getName() { return name; }
    public String getConfig() { return config; }
    public String getPayloadMessage() { return payloadMessage; }
}
