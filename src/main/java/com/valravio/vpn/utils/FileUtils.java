/*
 * File helpers for configuration handling: reading a content Uri or local file into a string,
 * writing a string into the app files directory, copying an asset into a directory with an
 * optional permission command, and decrypting bytes with a key obtained through NativeUtility. The
 * read helpers treat line breaks differently: readUri and readFile drop them, while readFileSafe
 * goes through readFileFully and readStream and appends a separator after each line. Most failures
 * are logged and turned into null or nothing, so callers check returned values.
 */
package com.valravio.vpn.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class FileUtils {

    private static String TAG = FileUtils.class.getName();

    /**
     * Both readers are closed by try-with-resources even when reading throws, and the IOException
     * then reaches the caller.
     */
    public static String readUri(Context context, Uri uri) throws IOException {
        try (InputStream is = context.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    /**
     * Any exception, not only IOException, is printed and turned into a null return.
     */
    public static String readFileSafe(File _file) {

        String _buffer = null;
        try {
            _buffer = readFileFully(_file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _buffer;
    }

    /**
     * The separator is appended after every line, the last one included: lines "a" and "b" give
     * "a", separator, "b", separator.
     */
    private static String readStream(InputStream input) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(input));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line);
            sb.append(app.strings.PackedStrings.readString(198));
        }
        rd.close();
        return sb.toString();
    }

    /**
     * Takes entry 2 of the native chain, decrypts it with NativeUtility.decrypt to get the
     * password, then decrypts the data with it; null comes back when this step fails or when
     * decryptStream itself returns null.
     */
    public static String decryptChain(byte[] data) {
        InputStream stream = new ByteArrayInputStream(data);
        try {
            // The native array must hold at least three entries, or this index throws.
            return CryptoUtils.decryptStream(NativeUtility.decrypt(NativeUtility.getChain(app.strings.PackedStrings.readString(199))[2]), stream);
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
        return null;
    }

    /**
     * PrintWriter truncates the fixed target file, so each call replaces its previous contents;
     * println adds a trailing line separator.
     */
    public static void writeFilesDirFile(Context context, String blob) {
        PrintWriter writer =  FileUtils.openWriter(new File(context.getFilesDir().getAbsolutePath() + app.strings.PackedStrings.readString(201)));
        assert writer != null;
        writer.println(blob);
        writer.close();
    }

    /**
     * Deletes any existing target, streams the asset across in 512-byte chunks and flushes before
     * the optional permission command; every exception is swallowed, so the caller cannot tell
     * whether the copy happened.
     */
    public static void copyAsset(Context context, String filename, String to_dir, Boolean chmod) {

        Log.d(FileUtils.TAG, app.strings.PackedStrings.readString(202) + filename);
        Log.d(FileUtils.TAG, app.strings.PackedStrings.readString(203) + to_dir);

        File outputFile = new File(to_dir + app.strings.PackedStrings.readString(204) + filename);
        if (outputFile.exists())
            outputFile.delete();

        int len;
        AssetManager mngr = context.getAssets();
        try (InputStream in = mngr.open(filename);
             OutputStream out = new FileOutputStream(to_dir +
                    app.strings.PackedStrings.readString(205) +
                    filename)) {
            byte[] buffer = new byte[512];
            // read returns -1 only at end of stream, and a zero-length read just loops again.
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // The command string is built from to_dir and filename, and exec starts the process
            // without waiting for it to finish.
            if (chmod)
                Runtime.getRuntime().exec(app.strings.PackedStrings.readString(206) + to_dir + app.strings.PackedStrings.readString(207) + filename);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the file cannot be opened for writing, for example when its directory does
     * not exist.
     */
    public static PrintWriter openWriter(File file) {
        Log.d(TAG, app.strings.PackedStrings.readString(200) + file.getName());
        try {
            return new PrintWriter(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a file line by line into a string
     *
     * @param f - The file to read
     * @return String - The string contents of the file
     * @throws IOException is raised if the Java File Reader has problems
     */
    public static String readFile(java.io.File f) throws IOException {

        // Make the output buffer
        java.io.BufferedReader inbuff = null;
        // Lines are concatenated without separators, like readUri, so a two-line file "a" and "b"
        // reads back as "ab".
        String __buffer = "";

        // Necessary variables for reading from the file
        java.io.InputStream inStream = null;
        boolean repeat = false;

        // Attempt to read the file 'f'
        inStream = new java.io.FileInputStream(f);
        inbuff = new java.io.BufferedReader(new java.io.InputStreamReader(
                inStream));

        // Build the buffer one line at a time from the file
        do {
            // Read a line
            String line = inbuff.readLine();

            // Check for end of file
            repeat = line != null;

            // Append the line
            if (repeat)
                __buffer += line;
        } while (repeat);

        // Close the file
        inbuff.close();
        inStream.close();

        // Return the buffer
        return __buffer;
    }

    /**
     * Try-with-resources closes the file stream even if readStream throws partway through.
     */
    private static String readFileFully(File _in) throws IOException {
        try (FileInputStream _inputStream = new FileInputStream(_in)) {
            return readStream(_inputStream);
        }
    }
}
