/*
 * Stand-in for the OpenVPN engine library's traffic history; the stand-in records no traffic.
 */
package de.blinkt.openvpn.core;

public class TrafficHistory {
}
