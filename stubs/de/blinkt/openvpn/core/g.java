/*
 * Stand-in for the OpenVPN engine library's status service interface, with its binder a_2.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface g extends IInterface {
    /** Registers the callback; the pipe carries the status log. */
    ParcelFileDescriptor a(h callback) throws RemoteException;

    void b(h callback) throws RemoteException;

    /** The last connected VPN. */
    String a() throws RemoteException;

    void a(String packageName, int apiVersion, String permission) throws RemoteException;

    TrafficHistory b() throws RemoteException;

    /**
     * Unlike a generated AIDL Stub, it has no onTransact, so calls from other processes are not
     * dispatched to it.
     */
    abstract class a_2 extends Binder implements g {
        @Override
        public IBinder asBinder() { return this; }
    }
}
