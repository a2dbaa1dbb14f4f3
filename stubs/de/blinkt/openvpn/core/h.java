/*
 * Stand-in for the OpenVPN engine library's status callback of another process.
 */
package de.blinkt.openvpn.core;

import android.os.IInterface;
import android.os.RemoteException;

public interface h extends IInterface {
    void a(LogItem item) throws RemoteException;

    void a(String state, String message, int resId, ConnectionStatus level) throws RemoteException;

    void a(long inBytes, long outBytes) throws RemoteException;

    void a(String connectedVpn) throws RemoteException;
}
