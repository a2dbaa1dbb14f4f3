/*
 * Shared string constants, each read from app.strings.PackedStrings by index when the class
 * initialises: a config file name, config field names, preference keys, a default tunnel type and
 * a failure message. updateFailedMessage uses index 2, the same entry UpdateFragment's
 * online-failure toast reads.
 */
package com.valravio.vpn.utils;

public class Constants {
    public static final String configFileName = app.strings.PackedStrings.readString(171);
    public static final String versionField = app.strings.PackedStrings.readString(172);
    public static final String changelogField = app.strings.PackedStrings.readString(173);
    public static final String versionPrefKey = app.strings.PackedStrings.readString(174);
    /**
     * Not final, unlike its neighbours, so any code can reassign it at run time and every later
     * reader sees the new value.
     */
    public static String remoteLineFormat = app.strings.PackedStrings.readString(184);
    public static final String changelogPrefKey = app.strings.PackedStrings.readString(175);
    public static final String keyG = app.strings.PackedStrings.readString(176);
    public static final String keyH = app.strings.PackedStrings.readString(177);
    public static final String keyI = app.strings.PackedStrings.readString(178);
    public static final String keyJ = app.strings.PackedStrings.readString(179);
    public static final String keyK = app.strings.PackedStrings.readString(180);
    public static final String keyL = app.strings.PackedStrings.readString(181);
    public static final String keyM = app.strings.PackedStrings.readString(182);
    public static final String keyN = app.strings.PackedStrings.readString(183);
    public static final String defaultTunnelType = app.strings.PackedStrings.readString(75);
    public static final String builtInPrefKey = app.strings.PackedStrings.readString(70);
    public static final String updateFailedMessage = app.strings.PackedStrings.readString(2);
}
