/*
 * Reads the payloads out of the stored configuration by going through ServerRepository.loadConfig
 * and ServerConfig.parsePayloads.
 */
package com.valravio.vpn.logins;

import android.content.Context;

import com.valravio.vpn.model.Payload;
import com.valravio.vpn.utils.ServerConfig;

import java.util.ArrayList;

/**
 * The payloads of the stored configuration file.
 */
public class PayloadRepository {

    /**
     * Payload types; a stored tunnel type is an ordinal of this enum (3 is the HTTP payload).
     */
    public enum PayloadType { DNS, OPENVPN, SHADOWSOCKS, CUSTOM }

    private final Context context;

    public PayloadRepository(Context context) {
        this.context = context;
    }

    public ArrayList<Payload> getPayloads() {
        // Nothing is cached: each call reads and decrypts the file again, so a newly stored file
        // is seen on the next call.
        return ServerConfig.parsePayloads(ServerRepository.loadConfig(context));
    }
}
