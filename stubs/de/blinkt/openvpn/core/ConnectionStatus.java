/*
 * Stand-in for the OpenVPN engine library's connection level.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus { LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED }
