/*
 * Turns the stored configuration file into servers. loadConfig reads the Base64 text from the
 * app's files directory, decodes it, decrypts it with FileUtils.decryptChain and parses the JSON.
 * getServersByProtocol, PayloadRepository and StartupChecker all read the configuration through
 * loadConfig.
 */
package com.valravio.vpn.logins;

import android.content.Context;

import com.valravio.vpn.model.Server;
import com.valravio.vpn.utils.Constants;
import com.valravio.vpn.utils.FileUtils;
import com.valravio.vpn.utils.ServerConfig;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The servers of the stored configuration file, by category.
 */
public class ServerRepository {

    /**
     * Server categories; the category spinner lists them in this order.
     */
    public enum Protocol { ALL, DEFAULT }

    private final Context context;

    public ServerRepository(Context context) {
        this.context = context;
    }

    public ArrayList<Server> getServersByProtocol(Protocol protocol) {
        // The file is read and decrypted again on every call, so a replaced file shows up on the
        // next listing.
        return ServerConfig.parseServersByProtocol(loadConfig(context), protocol);
    }

    /**
     * Reads the stored configuration: Base64 of the AES encrypted JSON. No file, or one that does
     * not decrypt, gives an empty object.
     */
    public static JSONObject loadConfig(Context context) {
        String blob = FileUtils.readFileSafe(new File(context.getFilesDir(), Constants.configFileName));
        // A missing file skips both the decoding and the decryption.
        String json = blob == null ? null : FileUtils.decryptChain(Base64.decodeBase64(blob));
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            // Text that does not parse as JSON also becomes an empty object, so callers never see
            // a JSONException.
            return new JSONObject();
        }
    }
}
