/*
 * Turns a Login and server JSON into what a VPN connection needs: a payload message string, a
 * config byte array that ends with the credentials, and lists of Payload and Server objects. Every
 * literal text, JSON key and format pattern comes from PackedStrings.readString by index, so the
 * exact shape of each message and config is set by those strings. buildMessage and
 * buildConfigBytes both switch on the login's payload type. The parsers fall back to defaults
 * instead of failing: a missing type becomes DNS, and an empty or broken server list gets a
 * default server.
 */
package com.valravio.vpn.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valravio.vpn.logins.PayloadRepository;
import com.valravio.vpn.logins.ServerRepository;
import com.valravio.vpn.model.Login;
import com.valravio.vpn.model.Payload;
import com.valravio.vpn.model.Server;

public class ServerConfig {

    /**
     * The fully qualified class name, used as the tag for every Log.d call in this class.
     */
    private static String TAG = ServerConfig.class.getName();

    public static String getUpdateUrl() {

        String url = null;
        try {
            // Returns null if any of the listed exceptions is thrown, so callers must handle a
            // null URL.
            url = NativeUtility.decrypt(NativeUtility.getChain(app.strings.PackedStrings.readString(208))[1]);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     *
     * Builds the payload message for the login's payload type.
     *
     */
    public static String buildMessage(SharedPreferences prefs, Login login) {

        // login.getPayload() must be non-null, and its type selects the message format below.
        PayloadRepository.PayloadType payloadType = login.getPayload().getType();
        Log.d(TAG, app.strings.PackedStrings.readString(209) + payloadType);

        // This starting value is returned unchanged when the type matches none of the cases.
        String message = app.strings.PackedStrings.readString(210);
        switch (payloadType) {

            case DNS:

                // The DNS message carries only the server's DNS domain and is formatted with the
                // default locale.
                message = String.format(app.strings.PackedStrings.readString(216), login.getServer().getDnsDomain());
                break;

            case CUSTOM:

                String customPayload = login.getPayload().getData();

                // The preference behind key 211 defaults to true. Only when it is false is the
                // payload transformed: it is XOR-decoded with the decrypted element 5 of chain
                // 212, then Base64-encoded. If any caught exception occurs, customPayload keeps
                // the raw payload data.
                if (!prefs.getBoolean(app.strings.PackedStrings.readString(211), true)) {

                    try {
                        customPayload = new String(org.apache.commons.codec.binary.Base64.encodeBase64(CryptoUtils.xorDecode(customPayload, NativeUtility.decrypt(NativeUtility.getChain(app.strings.PackedStrings.readString(212))[5]), true).getBytes()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                    }
                }

                // With no custom host (null, or equal to packed string 213), the message targets
                // the server's IP domain and HTTP port. Otherwise it uses the payload's own host
                // and port. For example, a custom host set to an address with port 8080 ignores
                // the server's HTTP port entirely.
                if (login.getPayload().getCustomHost() == null || login.getPayload().getCustomHost().equals(app.strings.PackedStrings.readString(213))) {

                    message = String.format(Locale.getDefault(), app.strings.PackedStrings.readString(214), login.getServer().getIpDomain(), login.getServer().getHttpPort(), customPayload);
                } else {

                    message = String.format(Locale.getDefault(), app.strings.PackedStrings.readString(215), login.getPayload().getCustomHost(), login.getPayload().getCustomPort(), customPayload);
                }
                break;

            case OPENVPN:

                // The OpenVPN message combines the payload data with the server's IP domain and
                // SSL port, which parseServersByProtocol fixes at 443.
                message = String.format(Locale.getDefault(), app.strings.PackedStrings.readString(217), login.getPayload().getData(), login.getServer().getIpDomain(), login.getServer().getSslPort());
                break;

            case SHADOWSOCKS:

                // The Shadowsocks message needs only the server's IP domain and Shadowsocks port,
                // not the payload data.
                message = String.format(Locale.getDefault(), app.strings.PackedStrings.readString(218), login.getServer().getIpDomain(), login.getServer().getShadowsocksPort());
                break;
        }
        // How much of the login reaches the log depends on Login.toString.
        Log.d(TAG, app.strings.PackedStrings.readString(219) + login.toString());
        Log.d(TAG, app.strings.PackedStrings.readString(220) + message);
        return message;
    }


    /**
     *
     * Creates the connection config with the login's credentials.
     *
     */
    public static byte[] buildConfigBytes(Login login) {

        // The config starts from base text 221. A type-specific block is appended to it, and the
        // credentials line is appended last.
        String fileData = app.strings.PackedStrings.readString(221);
        String credentials = String.format(app.strings.PackedStrings.readString(222), login.getUsername(), login.getPassword());

        PayloadRepository.PayloadType payloadType = login.getPayload().getType();

        switch (payloadType) {

            case SHADOWSOCKS:

                // Every case except DNS begins with a remote line to the server's IP domain and
                // OpenVPN port, which is 1194 for parsed servers. The order of the two following
                // lines differs by case: OPENVPN writes the port-2323 line before the IP line,
                // while SHADOWSOCKS and CUSTOM write it after.
                fileData += String.format(Constants.remoteLineFormat, login.getServer().getIpDomain(), login.getServer().getOpenvpnPort());
                fileData += String.format(app.strings.PackedStrings.readString(231), login.getServer().getIpDomain());
                fileData += String.format(Locale.getDefault(), app.strings.PackedStrings.readString(232), app.strings.PackedStrings.readString(233), 2323);
                break;

            case OPENVPN:

                fileData += String.format(Constants.remoteLineFormat, login.getServer().getIpDomain(), login.getServer().getOpenvpnPort());
                fileData += String.format(Locale.getDefault(), app.strings.PackedStrings.readString(225), app.strings.PackedStrings.readString(226), 2323);
                fileData += String.format(app.strings.PackedStrings.readString(227), login.getServer().getIpDomain());
                break;

            case CUSTOM:

                fileData += String.format(Constants.remoteLineFormat, login.getServer().getIpDomain(), login.getServer().getOpenvpnPort());
                fileData += String.format(app.strings.PackedStrings.readString(228), login.getServer().getIpDomain());
                fileData += String.format(Locale.getDefault(), app.strings.PackedStrings.readString(229), app.strings.PackedStrings.readString(230), 2323);
                break;

            case DNS:

                fileData += String.format(Constants.remoteLineFormat, app.strings.PackedStrings.readString(223), 2323);
                fileData += String.format(app.strings.PackedStrings.readString(224), login.getServer().getIpDomain());
                break;
        }

        // Logged before the credentials are appended
        Log.d(TAG, app.strings.PackedStrings.readString(234) + fileData);
        fileData += credentials;

        // getBytes encodes with the platform default charset.
        return fileData.getBytes();
    }


    /**
     *
     * Parses the server json to a list of payloads.
     *
     */
    public static ArrayList<Payload> parsePayloads(JSONObject json) {

        ArrayList<Payload> payloads = new ArrayList<>();

        try {

            // A missing array key, or a missing data, name, host or port field, throws a
            // JSONException that ends the whole loop. Payloads added before it are kept, so the
            // list may be partial.
            JSONArray array = json.getJSONArray(app.strings.PackedStrings.readString(235));
            for (int i = 0; i < array.length(); i++) {

                Payload payload = new Payload();
                JSONObject object = array.getJSONObject(i);
                payload.setData(object.getString(app.strings.PackedStrings.readString(236)));
                payload.setName(object.getString(app.strings.PackedStrings.readString(237)));
                payload.setCustomHost(object.getString(app.strings.PackedStrings.readString(238)));
                payload.setCustomPort(object.getInt(app.strings.PackedStrings.readString(239)));

                try {
                    // The type is an index into PayloadType.values(), so the order of the enum
                    // constants must match the server's numbering. A missing type key falls back
                    // to DNS, but an index outside the constants' range is not a JSONException and
                    // escapes this method.
                    payload.setType(PayloadRepository.PayloadType.values()[object.getInt(app.strings.PackedStrings.readString(240))]);
                } catch (JSONException exception) {
                    payload.setType(PayloadRepository.PayloadType.DNS);
                }

                payloads.add(payload);
                Log.d(TAG, app.strings.PackedStrings.readString(241) + payload.toString());
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return payloads;
    }


    /**
     *
     * Parses the server json to a list of the servers of the given protocol.
     *
     */
    public static ArrayList<Server> parseServersByProtocol(JSONObject json, ServerRepository.Protocol protocol) {

        ArrayList<Server> servers = new ArrayList<>();
        try {

            JSONArray array = json.getJSONArray(app.strings.PackedStrings.readString(246));
            for (int i = 0; i < array.length(); i++) {

                Server server = new Server();
                JSONObject object = array.getJSONObject(i);

                // A server is kept only when the index under key 247 maps to the requested
                // protocol. Entries for other protocols are skipped without reading their other
                // fields.
                if (ServerRepository.Protocol.values()[object.getInt(app.strings.PackedStrings.readString(247))] == protocol) {

                    server.setName(object.getString(app.strings.PackedStrings.readString(248)));
                    server.setDnsDomain(object.getString(app.strings.PackedStrings.readString(249)));
                    server.setIpDomain(object.getString(app.strings.PackedStrings.readString(250)));
                    server.setLocation(object.getString(app.strings.PackedStrings.readString(251)));
                    server.setHttpPort(object.getInt(app.strings.PackedStrings.readString(252)));
                    // The OpenVPN and SSL ports are fixed at 1194 and 443 rather than read from
                    // the JSON.
                    server.setOpenvpnPort(1194);
                    server.setShadowsocksPort(object.getInt(app.strings.PackedStrings.readString(253)));
                    server.setSslPort(443);
                    // The category is read from key 254, which may differ from the protocol key
                    // used for filtering.
                    server.setCategory(ServerRepository.Protocol.values()[object.getInt(app.strings.PackedStrings.readString(254))]);
                    Log.d(TAG, app.strings.PackedStrings.readString(255) + server.toString());
                    servers.add(server);
                }
            }
            // An empty match gets the default server, so a normal return always yields at least
            // one server.
            if (servers.isEmpty()) {

                addDefaultServer(servers);
            }
        } catch (JSONException e) {

            // On a JSONException, the servers parsed before the error are kept and the default
            // server is appended after them.
            addDefaultServer(servers);
        }
        return servers;
    }


    /**
     *
     * Adds dummy server as last resort
     *
     */
    public static void addDefaultServer(ArrayList<Server> servers) {

        // Only the name, domains, location and category are set, so every port stays at Server's
        // initial value.
        Server server = new Server();
        server.setName(app.strings.PackedStrings.readString(242));
        server.setDnsDomain(app.strings.PackedStrings.readString(243));
        server.setIpDomain(app.strings.PackedStrings.readString(244));
        server.setLocation(app.strings.PackedStrings.readString(245));
        server.setCategory(ServerRepository.Protocol.DEFAULT);
        servers.add(server);
    }
}
