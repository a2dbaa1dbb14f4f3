/*
 * Stand-in for the OpenVPN engine library's VPN status: the current state, the status log, and
 * the listeners for state, log and byte counts.
 */
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ph.flashvpn.app.R;

public class w {

    /** Log listener. */
    public interface c {
        void a(LogItem item);
    }

    /** Byte count listener. */
    public interface a_2 {
        void a(long inBytes, long outBytes, long diffIn, long diffOut);
    }

    /** State listener; g gets the connected VPN's name. */
    public interface d {
        void a(String state, String message, int resId, ConnectionStatus level);

        void g(String connectedVpn);
    }

    /** The log is ready; b is its lock. */
    public static boolean a = true;
    public static final Object b = new Object();
    public static final TrafficHistory c = new TrafficHistory();

    private static final List<LogItem> log = new ArrayList<>();
    private static final List<c> logListeners = new CopyOnWriteArrayList<>();
    private static final List<a_2> byteListeners = new CopyOnWriteArrayList<>();
    private static final List<d> stateListeners = new CopyOnWriteArrayList<>();

    private static String state = "NOPROCESS";
    private static String message = "";
    private static int resId = R.string.state_noprocess;
    private static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String connectedVpn;
    private static long inBytes, outBytes;

    public static void a(c listener) { logListeners.add(listener); }
    public static void b(c listener) { logListeners.remove(listener); }
    public static void a(a_2 listener) { byteListeners.add(listener); }
    public static void b(a_2 listener) { byteListeners.remove(listener); }

    /** Adds a state listener, which gets the current state at once. */
    public static void a(d listener) {
        stateListeners.add(listener);
        listener.a(state, message, resId, level);
    }

    public static void b(d listener) { stateListeners.remove(listener); }

    /** True while a connection is up or being made. */
    public static boolean a() {
        return level == ConnectionStatus.LEVEL_CONNECTED || level == ConnectionStatus.LEVEL_CONNECTING;
    }

    /** The last connected VPN's name. */
    public static String c() { return connectedVpn; }

    /** Clears the log. */
    public static synchronized void d() { log.clear(); }

    /** The current state's name. */
    public static String e() { return state; }

    /** The current state's string resource. */
    public static int f() { return resId; }

    public static synchronized LogItem[] g() { return log.toArray(new LogItem[0]); }

    public static void a(Throwable e) { log(0, e.toString()); }

    public static void log(int level, String text) {
        LogItem item = new LogItem(level, text);
        synchronized (w.class) {
            log.add(item);
        }
        for (c listener : logListeners)
            listener.a(item);
    }

    public static void updateState(String newState, String newMessage, int newResId, ConnectionStatus newLevel) {
        state = newState;
        message = newMessage;
        resId = newResId;
        level = newLevel;
        for (d listener : stateListeners)
            listener.a(state, message, resId, level);
    }

    public static void setConnectedVpn(String name) {
        connectedVpn = name;
        for (d listener : stateListeners)
            listener.g(name);
    }

    public static void updateByteCount(long in, long out) {
        long diffIn = in - inBytes, diffOut = out - outBytes;
        inBytes = in;
        outBytes = out;
        for (a_2 listener : byteListeners)
            listener.a(in, out, diffIn, diffOut);
    }
}
