/*
 * Stand-in for the OpenVPN engine library's log entry: its time, level and text.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LogItem implements Parcelable {
    private final long time;
    private final int level;
    private final String text;

    public LogItem(int level, String text) {
        this(System.currentTimeMillis(), level, text);
    }

    private LogItem(long time, int level, String text) {
        this.time = time;
        this.level = level;
        this.text = text;
    }

    /** The text. */
    public String a(Context context) { return text; }

    /** The time, in milliseconds. */
    public long b() { return time; }

    /** The level: lower is more important. */
    public int c() { return level; }

    /** The byte form: time, level and text. */
    public byte[] a() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(time);
            out.writeInt(level);
            out.writeUTF(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(level);
        dest.writeString(text);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) { return new LogItem(in.readLong(), in.readInt(), in.readString()); }

        @Override
        public LogItem[] newArray(int size) { return new LogItem[size]; }
    };
}
