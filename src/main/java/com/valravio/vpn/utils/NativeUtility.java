/*
 * Bridges to a native library that supplies named string arrays through getChain and key
 * parameters through getParams, and uses them to decrypt Base64 text. decrypt rebuilds an RSA
 * public key from the two Base64 numbers that getParams returns, decrypts with a transformation
 * looked up in CryptoUtils.transforms, and decodes the result with a named charset. The library
 * loads in the static block, so the native methods are callable only once class initialisation has
 * succeeded.
 */
package com.valravio.vpn.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class NativeUtility {

    /**
     * FileUtils.decryptChain reads index 2 of the returned array and passes it to decrypt.
     */
    public static native String[] getChain(String chainName);
    public static native String[] getParams();

    /*
     * Loads the native library
     */
    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and this
        // class fails to initialise.
        System.loadLibrary(app.strings.PackedStrings.readString(259));
    }

    /**
     * NativeUtility.decrypt - Decrypts a string
     *
     * @param _data - The string to decrypt
     * @return String
     * @throws UnsupportedEncodingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decrypt(String _data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Initialize Cipher
        Cipher cipher = Cipher.getInstance(CryptoUtils.transforms.get(app.strings.PackedStrings.readString(256)));
        // getParams is called twice: entry 0 becomes the modulus and entry 1 the exponent,
        // matching buildPublicKey's parameter order. new BigInteger(byte[]) reads the bytes as
        // two's complement, so decoded bytes whose first bit is set give a negative number.
        cipher.init(Cipher.DECRYPT_MODE, buildPublicKey(new BigInteger(Base64.decode(getParams()[0].getBytes(), Base64.DEFAULT)), new BigInteger(Base64.decode(getParams()[1].getBytes(), Base64.DEFAULT))));

        // Decrypt and finalize
        byte[] _decrypted = cipher.doFinal(Base64.decode(_data.getBytes(), Base64.DEFAULT));
        // The decrypted bytes are turned into text with the charset named by this packed entry,
        // which must be one the platform supports or UnsupportedEncodingException is thrown.
        return new String(_decrypted, app.strings.PackedStrings.readString(257));
    }

    /**
     * NativeUtility.buildPublicKey - Builds a public key
     *
     * @param modulus - the modulus
     * @param pubexp - the public exponent
     * @return Key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private static Key buildPublicKey(final BigInteger modulus, final BigInteger pubexp) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // The round trip through toByteArray and new BigInteger yields equal values, so the spec
        // receives the caller's modulus and exponent unchanged.
        byte[] _modBytes = modulus.toByteArray();
        byte[] _pubExpBytes = pubexp.toByteArray();

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(_modBytes), new BigInteger(_pubExpBytes));
        KeyFactory keyFactory = KeyFactory.getInstance(app.strings.PackedStrings.readString(258));
        return keyFactory.generatePublic(keySpec);
    }
}
