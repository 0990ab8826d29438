/*
 * Runs the VPN session on a worker thread. A start command builds an iWanVpnConnection from the
 * current ConnectInfo values and swaps it in as the connection thread; the STOP action or
 * destruction interrupts that thread. When the connection reports that it stopped, the service
 * clears MainApplication's connected flag and stops itself.
 */
package com.pelvafen.android.iwanvpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.PowerManager;

import com.pelvafen.android.iwanvpn.bean.ConnectInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * VPN服务：START 在新线程中建立 iWanVpnConnection，STOP 结束连接线程并停止服务
 */
public class iWanVpnService extends VpnService {
    public static final String ACTION_STOP = "com.pelvafen.android.iwanvpn.STOP";
    private static final String TAG = "iWanVpnService";

    public ConnectivityManager cm;
    private PendingIntent mConfigureIntent;
    private PowerManager.WakeLock wakeLock;
    /**
     * Each connection gets the next id, starting at 1, so consecutive connections can be told
     * apart.
     */
    private final AtomicInteger mNextConnectionId = new AtomicInteger(1);
    private Thread mConnectionThread;

    @Override
    public void onCreate() {
        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The partial wake lock is handed to every connection to keep the CPU running while the
        // screen is off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iWanVpn:connection");
        // 点击系统VPN设置中的本应用时打开主界面
        mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, iWanVpnClient.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, is not a stop request and falls through to
        // connect.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
        connect();
        // START_STICKY lets the system restart the service after it is killed; that restart
        // arrives with a null intent and reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
    }

    /**
     * 用新的连接线程替换当前线程
     */
    public void reConnect() {
        connect();
    }

    private void connect() {
        // Parameters are read from ConnectInfo at this moment, so a later change needs reConnect
        // to apply.
        final iWanVpnConnection connection = new iWanVpnConnection(this,
                mNextConnectionId.getAndIncrement(), ConnectInfo.mServerName,
                ConnectInfo.mServerPort, ConnectInfo.mUserName, ConnectInfo.mPassword,
                null, 0, ConnectInfo.mUsingWhitelist, ConnectInfo.mPackages,
                ConnectInfo.mEncrypted, ConnectInfo.mMtu, wakeLock);
        connection.setConfigureIntent(mConfigureIntent);
        connection.setOnEstablishListener(tunInterface ->
                Log.i(TAG, "Tunnel established, mtu " + CommonInfo.sdwan.si_peermtu
                        + ", ip " + CommonInfo.sdwan.si_ip));
        // Runs when the connection ends by itself, so the UI flag and the service both follow it.
        connection.setOnStopListener(() -> {
            MainApplication.getInstance().isConnected = false;
            stopSelf();
        });
        // The thread name is fixed; tests find the live connection by it.
        setConnectionThread(new Thread(connection, "iWanVpnThread"));
    }

    private void disconnect() {
        setConnectionThread(null);
    }

    /**
     * Synchronized so two callers cannot both start threads while only one old thread gets
     * interrupted. Interrupting only asks the old thread to stop, so it can still run briefly
     * after the new one starts.
     */
    private synchronized void setConnectionThread(Thread thread) {
        if (mConnectionThread != null) {
            mConnectionThread.interrupt();
        }
        mConnectionThread = thread;
        if (thread != null) {
            thread.start();
        }
    }
}
