/*
 * Two decoding helpers for configuration data: decryptStream runs a symmetric Cipher over a whole
 * stream with the password bytes as key, and xorDecode applies a repeating-key XOR with Base64 on
 * the way in or out. The transforms map, filled once in the static block, supplies Cipher
 * transformation names to NativeUtility.decrypt.
 */
package com.valravio.vpn.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    private static final String seed = app.strings.PackedStrings.readString(188);
    public static final String tagA = app.strings.PackedStrings.readString(189);
    public static final String tagB = app.strings.PackedStrings.readString(190);
    public static final String tagC = app.strings.PackedStrings.readString(191);
    static final String tagD = app.strings.PackedStrings.readString(192);
    static final String tagE = app.strings.PackedStrings.readString(193);
    private static final String TAG = CryptoUtils.class.getName();

    public static final Map<String, String> transforms = new HashMap<>();

    static {
        transforms.put(app.strings.PackedStrings.readString(194), app.strings.PackedStrings.readString(195));
        transforms.put(app.strings.PackedStrings.readString(196), app.strings.PackedStrings.readString(197));
    }

    /**
     * Returns null after printing the stack trace on any crypto or I/O failure, so callers must
     * check the result; a password whose byte length doesn't suit the algorithm ends in
     * InvalidKeyException and null.
     */
    public static String decryptStream(String filePass, InputStream stream) {
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(filePass.getBytes(), app.strings.PackedStrings.readString(185));
            Cipher cipher = Cipher.getInstance(app.strings.PackedStrings.readString(186));
            cipher.init(Cipher.DECRYPT_MODE, skeyspec);
            // The buffer is sized from available(), which covers the whole content for the
            // ByteArrayInputStream that FileUtils.decryptChain passes in.
            byte[] decoded = new byte[stream.available()];
            stream.read(decoded);
            byte[] decrypted = cipher.doFinal(decoded);
            stream.close();
            return new String(decrypted);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With encode false the input is Base64-decoded and then XORed; with encode true it is XORed
     * and then Base64-encoded, so the two modes reverse each other.
     */
    public static String xorDecode(String messageIn, String keyIn, Boolean encode) {
        if (!encode)
            messageIn = new String(org.apache.commons.codec.binary.Base64.decodeBase64(messageIn));

        char[] key = keyIn.toCharArray();

        StringBuilder sbuilder = new StringBuilder();
        for (int i = 0; i < messageIn.length(); i++) {
            // The key repeats by index: with a two-character key, message positions 0, 1, 2 use
            // key characters 0, 1, 0. An empty key makes i % 0 throw ArithmeticException.
            char enc = (char) (messageIn.charAt(i) ^ key[i % key.length]);
            sbuilder.append(enc);
        }
        String s = sbuilder.toString();
        if (encode)
            s =  new String(org.apache.commons.codec.binary.Base64.encodeBase64(sbuilder.toString().getBytes()));
        return s;
    }
}
