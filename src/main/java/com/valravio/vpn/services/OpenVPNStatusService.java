/*
 * Relays VPN events from the in-process w listeners to remote clients that bind to this service.
 * onCreate registers the service as the byte-count, log and state listener. Each listener callback
 * posts a Message to the shared static handler, which broadcasts it to every registered h client.
 * A new client immediately receives the latest ConnectionState, plus a pipe from which a
 * background thread streams the log items captured at that moment. clients, currentStatus and
 * handler are static, so they outlive any one service instance; onDestroy unregisters the
 * listeners and kills the callback list.
 */
package com.valravio.vpn.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Pair;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.TrafficHistory;
import de.blinkt.openvpn.core.g;
import de.blinkt.openvpn.core.h;
import de.blinkt.openvpn.core.q;
import de.blinkt.openvpn.core.w;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Class responsible for providing callbacks & such about OpenVPN to other processes (such as the UI process)
 */
public class OpenVPNStatusService extends Service implements w.c, w.a_2, w.d {
    /**
     * Snapshot of one state update; it travels as the Message object and is kept in currentStatus
     * so that a client registering later can be sent it.
     */
    static class ConnectionState {
        public String state;
        int resId;
        public String message;
        public ConnectionStatus level;

        ConnectionState(String state, String message, int resId, ConnectionStatus level) {
            this.state = state;
            this.resId = resId;
            this.message = message;
            this.level = level;
        }
    }

    /**
     * RemoteCallbackList tracks client binders and drops them when their process dies; every
     * broadcast over it must be bracketed by beginBroadcast and finishBroadcast.
     */
    static final RemoteCallbackList<h> clients = new RemoteCallbackList<>();
    static ConnectionState currentStatus;

    private static void sendStatus(h callback, ConnectionState status) throws RemoteException {
        callback.a(status.state, status.message, status.resId, status.level);
    }

    @Override
    public void a(final long in, final long out, long diffIn, long diffOut) {
        // Only the running totals are forwarded; diffIn and diffOut are dropped. Boxing into a
        // Pair lets the handler cast msg.obj back to Pair<Long, Long>.
        handler.obtainMessage(102, Pair.create(in, out)).sendToTarget();
    }

    @Override
    public void a(LogItem logItem) {
        handler.obtainMessage(100, logItem).sendToTarget();
    }

    @Override
    public void a(String state, String msg, int resid, ConnectionStatus level) {
        // Stored before posting, so a client that registers before this broadcast runs still
        // receives the state through the binder's initial send.
        currentStatus = new ConnectionState(state, msg, resid, level);
        handler.obtainMessage(101, currentStatus).sendToTarget();
    }

    @Override
    public void g(String version) {
        handler.obtainMessage(103, version).sendToTarget();
    }

    /**
     * Static and holding only a weak reference, so the handler kept in a static field does not
     * keep a destroyed service alive.
     */
    private static class StatusHandler extends Handler {
        WeakReference<OpenVPNStatusService> serviceRef = null;

        private void setService(OpenVPNStatusService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages posted before setService runs, or after the service is collected, are
            // dropped without being delivered.
            if(serviceRef == null || serviceRef.get() == null)
                return;  // Object is garbage collected
            OpenVPNStatusService service = serviceRef.get();
            // clients is static, so this is the same list the binder registers into.
            RemoteCallbackList<h> clients = service.clients;

            // beginBroadcast snapshots the current clients. Each what code (100 log, 101 state,
            // 102 bytes, 103 version) must match the value posted by the corresponding listener
            // method.
            int count = clients.beginBroadcast();
            for(int i = 0; i < count; ++i) {
                try {
                    h client = clients.getBroadcastItem(i);
                    switch(msg.what) {
                        // byte count
                        case 102: {
                            Pair<Long, Long> data = (Pair<Long, Long>) msg.obj;
                            client.a(data.first /*inBytes*/, data.second /*outBytes*/);
                        }
                        break;
                        // log item
                        case 100:
                            client.a((LogItem) msg.obj);
                            break;
                        // connected version
                        case 103:
                            client.a((String) msg.obj);
                            break;
                        // state update
                        case 101: {
                            OpenVPNStatusService.sendStatus(client, (ConnectionState) msg.obj);
                        } break;
                    }
                }
                catch(RemoteException e) {
                    // The RemoteCallbackList will clean this up eventually
                }
            }
            // Must follow every beginBroadcast; otherwise the next beginBroadcast throws
            // IllegalStateException.
            clients.finishBroadcast();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * initializes this class.
     */
    private static final StatusHandler handler = new StatusHandler();

    private static final g.a_2 binder = new g.a_2() {

        @Override
        public ParcelFileDescriptor a(h callback) throws RemoteException {
            // The log snapshot is taken before the client is registered; entries logged after
            // registration reach the client through the broadcast path instead.
            final LogItem[] logItems = w.g();

            // Sends the last known state synchronously, so the client does not wait for the next
            // state change.
            if(currentStatus != null)
                sendStatus(callback, currentStatus);

            clients.register(callback);

            try {
                // pipe[0] is returned to the caller for reading; pipe[1] belongs to the writer
                // thread, which closes it.
                final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();

                new Thread("pushLogs") {
                    @Override
                    public void run() {
                        DataOutputStream DOP = new DataOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]));
                        try {
                            // Blocks while w.a is false until another thread notifies w.b; on an
                            // interrupt the exception goes to w.a and writing proceeds anyway.
                            synchronized (w.b) {
                                if(!w.a)
                                    w.b.wait();
                            }
                        } catch (InterruptedException e) {
                            w.a(e);
                        }

                        try {

                            // Each record is a 2-byte big-endian length followed by that many
                            // bytes from li.a(). For example, a 40-byte item is written as 0x0028
                            // and then its 40 bytes.
                            for (LogItem li : logItems) {
                                byte[] buf = li.a();
                                DOP.writeShort(buf.length);
                                DOP.write(buf);
                            }
                            // A length of 0x7FFF tells the reader that no more records follow.
                            DOP.writeShort(0x7FFF);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Closing the AutoCloseOutputStream closes pipe[1], so the reader
                                // sees end-of-file even after an IOException.
                                DOP.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }.start();
                return pipe[0];

            } catch (IOException e) {
                e.printStackTrace();
                // On API 15 and later, a pipe failure is reported to the caller as a
                // RemoteException carrying the message; on older versions the caller receives
                // null.
                if (Build.VERSION.SDK_INT>=15) {
                    throw new RemoteException(e.getMessage());
                }
                return null;
            }
        }

        @Override
        public void b(h callback) throws RemoteException {
            // After unregister, broadcasts no longer reach this client; until then the list keeps
            // it until its process dies.
            clients.unregister(callback);
        }

        @Override
        public String a() throws RemoteException {
            return w.c();
        }

        @Override
        public void a(String pkgName, int apiVersion, String permission) throws RemoteException {
            q.a(pkgName, apiVersion, permission);
        }


        @Override
        public TrafficHistory b() throws RemoteException {
            // Hands out the shared TrafficHistory field w.c itself.
            return w.c;
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same static binder object.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        w.a((w.c)this);
        w.a((w.a_2)this);
        w.a((w.d)this);
        // Points the static handler at this instance; messages it handles before this call are
        // discarded.
        handler.setService(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        w.b((w.c)this);
        w.b((w.a_2)this);
        w.b((w.d)this);
        // kill unregisters every client and disables the static list, so later register calls on
        // it are refused.
        clients.kill();
    }


}
