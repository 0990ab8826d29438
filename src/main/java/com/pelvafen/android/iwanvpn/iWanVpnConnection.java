/*
 * Carries a device's IP traffic over a UDP tunnel to one remote server, on top of Android's
 * VpnService. The outer run() loop waits for an active network, then opens a DatagramChannel. It
 * protects and connects the channel, authenticates in handshake(), and builds the TUN interface in
 * configure(). The inner loop moves packets both ways, each with an 8-byte header, and calls
 * do_Timer() for heartbeats and a peer-silence timeout. Session data (state, sid, token, peer MTU,
 * address, DNS, encryption flags, last-heard time) lives in static fields of sdwan, sdwan_pkthdr,
 * si_stats and ConnectInfo, so it is shared by every instance. A separate scheduled executor
 * writes traffic rates and connected time into MainApplication once per second.
 */
package com.pelvafen.android.iwanvpn;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelvafen.android.iwanvpn.CommonInfo.sdwan;
import com.pelvafen.android.iwanvpn.CommonInfo.sdwan_pkthdr;
import com.pelvafen.android.iwanvpn.CommonInfo.si_stats;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Meant to run on its own thread; getTag() uses that thread's name as the log tag.
 */
public class iWanVpnConnection implements Runnable {
    private final VpnService mService;
    private final int mConnectionId;
    private final String mServerName;
    private final int mServerPort;
    private final String mUserName;
    private final String mPassword;
    private String mProxyHostName;
    private int mProxyHostPort;
    private final boolean mAllow;
    private final Set<String> mPackages;
    private final int mMtu;
    /**
     * Equals 32767; this sizes both the buffer for TUN reads and channel reads and the buffer for
     * building outgoing datagrams.
     */
    private static final int MAX_PACKET_SIZE = Short.MAX_VALUE;
    /**
     * Sixty attempts, each after a 100 ms sleep, so handshake() waits about six seconds before
     * reporting an AUTH timeout.
     */
    private static final int MAX_HANDSHAKE_ATTEMPTS = 2 * 30;
    /**
     * One millisecond; the non-blocking loop sleeps this long only when an iteration moved no data
     * in either direction.
     */
    private static final long IDLE_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(1);
    private static final long AUTH_RETRY_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(100);
    /**
     * Byte 0 is the message type and byte 1 the encryption flag; the receive check reads the sid
     * at offsets 2–3 and the token at 4–7.
     */
    private final int packetHeadLength = 8;

    private OnEstablishListener mOnEstablishListener;
    private PowerManager.WakeLock wakeLock;
    private OnStopListener mOnStopListener;
    /**
     * The first do_Timer() call only seeds oldRealtime and sends nothing.
     */
    private boolean isFirst = true;
    private static String REMOTE_SERVER_CONFIG_ERR = "REMOTE_SERVER_CONFIG_ERR";
    /**
     * In seconds; do_Timer() sends a heartbeat every 2000 ms, and the stats task updates rates
     * every second tick.
     */
    private final int heartbeatInterval = 2;
    /**
     * Static, so the heartbeat timing is shared by all instances.
     */
    private static long realtime = 0;
    private static long oldRealtime = 0;
    /**
     * Seconds of silence from the peer, measured against sdwan.si_ltime, after which do_Timer()
     * triggers a reconnect.
     */
    private int DATA_TIME_INTVAL = 30;

    private PendingIntent mConfigureIntent;

    /**
     * Recreated by heartbeat() for each connection; shut down on every exit or reconnect path.
     */
    ScheduledExecutorService heartbeatExecutor = null;

    public iWanVpnConnection(final VpnService service, final int connectionId,
                             final String serverName, final int serverPort, final String userName, final String password,
                             final String proxyHostName, final int proxyHostPort, boolean allow, final Set<String> packages,
                             boolean encrypted, final int mtu, final PowerManager.WakeLock wakeLock) {
        mService = service;
        mConnectionId = connectionId;
        mServerName = serverName;
        mServerPort = serverPort;
        mUserName = userName;
        mPassword = password;
        // If no proxy host or port is given, the field keeps its default (null or 0), and
        // configure() then skips the proxy.
        if (!TextUtils.isEmpty(proxyHostName)) {
            mProxyHostName = proxyHostName;
        }
        if (proxyHostPort > 0) {
            mProxyHostPort = proxyHostPort;
        }
        mAllow = allow;
        mPackages = packages;
        // This writes a static flag, so the last connection constructed decides it for all of
        // them.
        if (encrypted) {
            sdwan.si_encrypt = 1;
        } else {
            sdwan.si_encrypt = 0;
        }
        mMtu = mtu;
        this.wakeLock = wakeLock;
    }

    public interface OnEstablishListener {
        void onEstablish(ParcelFileDescriptor tunnelInterface);
    }

    public interface OnStopListener {
        void onStop();
    }

    /**
     * This is only read in configure(), so it must be set before the thread starts to take effect.
     */
    public void setConfigureIntent(PendingIntent intent) {
        mConfigureIntent = intent;
    }

    /**
     * The callback runs inside configure() while the thread holds mService's monitor.
     */
    public void setOnEstablishListener(OnEstablishListener listener) {
        mOnEstablishListener = listener;
    }

    public void setOnStopListener(OnStopListener listener) {
        mOnStopListener = listener;
    }

    @Override
    public void run() {
        try {
            Log.i(getTag(), "Starting.");
            while (true){
                // The cast requires the service to be an iWanVpnService, whose ConnectivityManager
                // is used here.
                ConnectivityManager cm = ((iWanVpnService)mService).cm;
                if (cm.getActiveNetwork() != null){
                    // The host name is resolved again on each attempt; if it cannot be resolved,
                    // connect fails and the failure becomes an IOException.
                    final SocketAddress serverAddress = new InetSocketAddress(mServerName, mServerPort);
                    // This returns only when a SocketException or GeneralSecurityException ended
                    // the attempt; the loop then retries after one second.
                    run(serverAddress);
                    Thread.sleep(1000);
                }else {
                    Log.i(getTag(), "There is no default network. Retry after a while.");
                    Thread.sleep(3000);
                }

            }
        } catch (IOException e) {
            if (heartbeatExecutor != null) {
                heartbeatExecutor.shutdown();
            }

            // The server rejected the open request (OPENREJECT), so the thread stops through the
            // stop listener instead of reconnecting.
            if (e.getCause() instanceof ReceiveMessage.PacketError && (CommonInfo.OPENREJECT.equals(((ReceiveMessage.PacketError) e.getCause()).getError()))) {
                Log.e(getTag(), "Username or password error.");
                if (mOnStopListener != null) {
                    mOnStopListener.onStop();
                }
                return;
            }
            Log.e(getTag(), "Connection failed, re-connect.");
            // For any other I/O failure, such as an AUTH timeout, reConnect() waits 5 s and asks
            // the service to reconnect; this thread then ends.
            reConnect();
        } catch (InterruptedException | IllegalArgumentException e) {
            if (heartbeatExecutor != null) {
                heartbeatExecutor.shutdown();
            }
            Log.e(getTag(), "Interrupted, exit.");
            // An IllegalArgumentException includes the REMOTE_SERVER_CONFIG_ERR wrapper thrown by
            // configure(), so a bad server configuration stops the VPN.
            if (e instanceof IllegalArgumentException && mOnStopListener != null) {
                mOnStopListener.onStop();
            }
        }

    }

    private boolean run(SocketAddress server) throws IOException, InterruptedException {
        boolean connected = false;
        ParcelFileDescriptor iface = null;
        try (DatagramChannel tunnel = DatagramChannel.open()) {
            // The static counter cycles 1, 2, 3: at 1 the channel takes a fresh ephemeral port; at
            // 2 and 3 it rebinds to the port recorded by the last handshake, and at 3 it resets to
            // 0.
            ConnectInfo.mLocalportUseCount++;
            if (ConnectInfo.mLocalportUseCount != 1) {
                tunnel.bind(new InetSocketAddress(ConnectInfo.mLocalport));
                if (ConnectInfo.mLocalportUseCount >= 3) {
                    ConnectInfo.mLocalportUseCount = 0;
                }
            }

            // protect() keeps the tunnel's own traffic out of the VPN routing; the
            // IllegalStateException is not among the exceptions the outer run() handles.
            if (!mService.protect(tunnel.socket())) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }
            try {
                tunnel.connect(server);
            } catch (UnresolvedAddressException e) {
                Log.i(getTag(), "Can not resolve the server name.");
                throw new IOException(e);
            }

            // Non-blocking mode makes read() return 0 when nothing has arrived; both the handshake
            // polling and the data loop rely on this.
            tunnel.configureBlocking(false);
            iface = handshake(tunnel);

            connected = true;
            Log.d(getTag(), "Connected.");

            // Both streams share the TUN descriptor: `in` yields packets from apps, and `out`
            // delivers packets decoded from the server.
            final FileInputStream in = new FileInputStream(iface.getFileDescriptor());
            final FileOutputStream out = new FileOutputStream(iface.getFileDescriptor());


            final ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET_SIZE);

            final ByteBuffer clntPkt = ByteBuffer.allocate(MAX_PACKET_SIZE);

            // This only starts the statistics task; the heartbeat packets themselves are sent by
            // do_Timer().
            heartbeat(tunnel);
            while (true) {
                boolean idle = true;

                int length = in.read(packet.array());

                if (length > 0) {
                    // The type byte and flag byte follow si_peerencypt: the encrypted-data type
                    // with flag 1, or the plain-data type otherwise.
                    if (sdwan.si_peerencypt == 1) {
                        clntPkt.put(CommonInfo.SDWAN_DATAENC);
                        clntPkt.put(sdwan.si_peerencypt);
                    } else {
                        clntPkt.put(CommonInfo.SDWAN_DATA);
                        clntPkt.put(sdwan.si_peerencypt);
                    }

                    clntPkt.put(sdwan_pkthdr.sidb);
                    clntPkt.put(sdwan_pkthdr.tokenb);

                    // The limit makes put() copy exactly the bytes read; any encryption happens in
                    // place in the backing array before that copy.
                    packet.limit(length);

                    if (sdwan.si_peerencypt == 1)
                        HandShakeHelper.sdwan_encrypt(mUserName, mPassword, packet.array(), length);

                    clntPkt.put(packet);
                    // The header is added to the length, so a 60-byte IP packet leaves as a
                    // 68-byte datagram; rewind sends it from offset 0.
                    clntPkt.limit(length + packetHeadLength);
                    clntPkt.rewind();
                    tunnel.write(clntPkt);
                    packet.clear();
                    clntPkt.clear();
                    // Both counters include the 8-byte header; they are volatile because the stats
                    // task reads them from another thread.
                    mBytesSent += length + packetHeadLength;
                    idle = false;
                }

                packet.clear();
                // Because the channel is connected, only datagrams from the server arrive here.
                length = tunnel.read(packet);
                if (length > 0) {
                    sdwan_sock_recv_core(out, packet.array(), length);
                    packet.clear();
                    mBytesReceived += length;
                    idle = false;
                }

                // Runs on every iteration, so heartbeat and timeout checks happen at the loop's
                // pace, about once per millisecond when idle.
                do_Timer(tunnel);

                if (idle) {
                    Thread.sleep(IDLE_INTERVAL_MS);
                }
            }
        } catch (SocketException | GeneralSecurityException e) {
            Log.e(getTag(), "Cannot use socket", e);
        } finally {
            // The interface is closed here; the channel is closed by the try-with-resources.
            if (iface != null) {
                try {
                    iface.close();
                } catch (IOException e) {
                    Log.e(getTag(), "Unable to close interface", e);
                }
            }
        }
        return connected;
    }

    private void sdwan_sock_recv_core(final FileOutputStream out, byte[] packet, int pktlen) throws
            IOException, NoSuchAlgorithmException {
        // Datagrams shorter than the header are dropped, so a 5-byte datagram is logged and
        // ignored.
        if (pktlen < packetHeadLength || pktlen > packet.length) {
            Log.e(getTag(), "Packet error, length: " + pktlen);
            return;
        }
        // Only in the SDWANCLNT_DATA state are headers checked for a matching sid and token; in
        // other states, such as SDWANCLNT_AUTH, they pass unchecked.
        if (sdwan.state == sdwan.ClientState.SDWANCLNT_DATA) {
            // The sid is accepted in either byte order, as sidb[0],sidb[1] or swapped.
            if (((packet[2] != sdwan_pkthdr.sidb[0]) || (packet[3] != sdwan_pkthdr.sidb[1])) &&
                    ((packet[3] != sdwan_pkthdr.sidb[0]) || (packet[2] != sdwan_pkthdr.sidb[1]))) {
                si_stats.panic_token++;
                Log.e(getTag(), "Error packet header sid.");
                return;
            }
            if (packet[4] != sdwan_pkthdr.tokenb[0] ||
                    packet[5] != sdwan_pkthdr.tokenb[1] ||
                    packet[6] != sdwan_pkthdr.tokenb[2] ||
                    packet[7] != sdwan_pkthdr.tokenb[3]) {
                si_stats.panic_token++;
                Log.e(getTag(), "Error packet header token.");
                return;
            }
        }
        switch (packet[0]) {
            case CommonInfo.SDWAN_ECHORES:
                // Every type except CLOSE refreshes si_ltime in whole seconds, which keeps the
                // do_Timer() timeout and the stats task active.
                sdwan.si_ltime = (new Date().getTime()) / 1000L;
                //Process Echo resp
                ReceiveMessage.sdwan_onECHORESP(packet, pktlen);
                break;
            case CommonInfo.SDWAN_DATA:
                sdwan.si_ltime = (new Date().getTime()) / 1000L;
                // The header is stripped before writing to TUN, so a 68-byte datagram yields 60
                // bytes.
                out.write(packet,packetHeadLength,pktlen-packetHeadLength);
                break;
            case CommonInfo.SDWAN_DATAENC:
                // The same helper and credentials as the send path run in place over all pktlen
                // bytes, before the header is skipped.
                HandShakeHelper.sdwan_encrypt(mUserName, mPassword, packet, pktlen);
                sdwan.si_ltime = (new Date().getTime()) / 1000L;
                out.write(packet,packetHeadLength,pktlen-packetHeadLength);
                break;
            case CommonInfo.SDWAN_IPFRAG:
                sdwan.si_ltime = (new Date().getTime()) / 1000L;
                ReceiveMessage.sdwan_onIPFRAG(packet, out);
                break;
            case CommonInfo.SDWAN_CLOSE:
                ReceiveMessage.sdwan_onCLOSE(packet, pktlen);
                break;
            default:
                Log.e(getTag(), "Packet error, type: " + packet[0] + " length: " + pktlen);
                break;
        }
    }

    private void do_Timer(DatagramChannel tunnel) {
        if (isFirst) {
            oldRealtime = SystemClock.elapsedRealtime();
            isFirst = false;
            return;
        }

        // With si_ltime at 1000 and the clock at 1031 s, 1031 > 1030 counts as a timeout;
        // reConnect() then blocks this thread for 5 s.
        if (((new Date().getTime()) / 1000L) > (sdwan.si_ltime + DATA_TIME_INTVAL)) {
            si_stats.panic_dataot++;
            Log.i(getTag(), "Peer DATA timeout.");
            reConnect();
        } else {

            // elapsedRealtime() is monotonic, so changes to the wall clock do not affect the
            // heartbeat spacing.
            realtime = SystemClock.elapsedRealtime();
            if ((realtime - oldRealtime) >= (heartbeatInterval * 1000)) {
                oldRealtime = realtime;
                if (wakeLock != null) {
                    // The wake lock is held for 1950 ms, so it lapses just before the next
                    // heartbeat is due.
                    wakeLock.acquire((heartbeatInterval * 1000) - 50);
                }

                try {
                    tunnel.write(HandShakeHelper.heartBeatToServer());
                } catch (IOException e) {
                    Log.e(getTag(), "Cannot send heartbeat.");
                }
            }
        }
    }

    private volatile long mBytesSent = 0;
    private volatile long mBytesReceived = 0;

    /**
     * This marks the app connected and resets connectedTime, then replaces any earlier executor.
     * The new task starts after 2 s and ticks every second.
     */
    private void heartbeat(DatagramChannel tunnel) {
        final MainApplication app = MainApplication.getInstance();
        app.connectedTime = 0;
        app.isConnected = true;
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdown();
            heartbeatExecutor = null;
        }
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();

        heartbeatExecutor.scheduleAtFixedRate(() -> {
            try {
                tickCount += 1;
                if (tickCount >= heartbeatInterval) {
                    // Rates change only while the peer was heard within the last 30 s; otherwise
                    // the previous values stay.
                    if ((sdwan.si_ltime + DATA_TIME_INTVAL) >= ((new Date().getTime()) / 1000L)) {
                        // The window is two ticks, so dividing by 256 equals bytes per second × 8
                        // / 1024: 51200 bytes in the window give 200.
                        app.upRate = (float) (mBytesSent - mBytesSentOld) / 256;
                        app.downRate = (float) (mBytesReceived - mBytesReceivedOld) / 256;
                        mBytesSentOld = mBytesSent;
                        mBytesReceivedOld = mBytesReceived;
                        app.uplinkTraffic = mBytesSentOld;
                        app.downlinkTraffic = mBytesReceived;
                    }
                    tickCount = 0;
                }

                // Counts seconds since heartbeat() started, whether or not the rates were updated.
                app.connectedTime += 1;
            } catch (Exception e) {
                Log.e(getTag(), "Cannot send heartbeat.");
            }
        }, heartbeatInterval, 1, TimeUnit.SECONDS);
    }

    /**
     * If the 5 s wait is interrupted, the interrupt flag is restored and no reconnect is
     * requested.
     */
    private void reConnect() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Log.e(getTag(), "Interrupted when re-connect.");
            Thread.currentThread().interrupt();
            return;
        }
        Log.i(getTag(), "After 5s, Re-connect now.");
        ((iWanVpnService) mService).reConnect();
        if (heartbeatExecutor != null) {
            heartbeatExecutor.shutdown();
            heartbeatExecutor = null;
        }
    }

    private int tickCount = 0;
    private long mBytesSentOld = 0;
    private long mBytesReceivedOld = 0;

    private void getIPbyDNS(DatagramChannel tunnel) throws IOException, InterruptedException {

        ByteBuffer packet = ByteBuffer.allocate(1024);

        // The query ID is the low 16 bits of the current time in milliseconds.
        long timeStamp = new Date().getTime();
        //两个字节的标识
        packet.putShort((short) (timeStamp & 0xffff));
        //标志：标准查询，期望递归
        packet.putShort((short) 0x100);
        //问题数
        packet.putShort((short) 1);
        //资源记录数
        packet.putShort((short) 0);
        //授权资源记录数
        packet.putShort((short) 0);
        //额外资源记录数
        packet.putShort((short) 0);

        //查询内容
        String[] ss = mServerName.split("\\.");
        // Each label is written as a length byte followed by its ASCII bytes, so "a.bc" becomes
        // 1,'a',2,'b','c', and then the terminating zero.
        if (ss.length != 0) {
            for (int i = 0; i < ss.length; i++) {
                packet.put((byte) (ss[i].length()));
                packet.put(ss[i].getBytes(StandardCharsets.US_ASCII));
            }
        }
        packet.put((byte) 0);

        packet.put((byte) 0);
        //查询类型为a
        packet.put((byte) 1);
        //查询地址为in
        packet.put((byte) 0);
        packet.put((byte) 1);

        // flip() limits the write to exactly the bytes that were put.
        packet.flip();

        tunnel.connect(new InetSocketAddress("114.114.114.114", 53));
        tunnel.configureBlocking(false);
        tunnel.write(packet);
        packet.clear();
        Thread.sleep(100);
        int r = tunnel.read(packet);
        if (r > 0) {
            byte[] a = packet.array();
            int length = 12;
            // Scans from the end of the 12-byte header to the zero that ends the echoed question
            // name.
            while (length < r && a[length] != 0) {
                length += 1;
            }
            packet.rewind();
            short p = packet.getShort();
            Log.d(getTag(), "ss:" + p);
            // Offsets from that zero: +1..+4 are the question type and class, +7..+10 the answer's
            // type A and class IN, +15..+16 a data length of 4, and +17..+20 the address.
            if ((a[length + 1] == 0x00) &&
                    (a[length + 2] == 0x01) &&
                    (a[length + 3] == 0x00) &&
                    (a[length + 4] == 0x01) &&
                    (a[length + 7] == 0x00) &&
                    (a[length + 8] == 0x01) &&
                    (a[length + 9] == 0x00) &&
                    (a[length + 10] == 0x01) &&
                    (a[length + 15] == 0x00) &&
                    (a[length + 16] == 0x04)
            ) {
                byte[] ips = new byte[4];
                ips[0] = a[length + 17];
                ips[1] = a[length + 18];
                ips[2] = a[length + 19];
                length += 20;
                ips[3] = a[length];
                InetAddress ia = InetAddress.getByAddress(ips);
                String ip = ia.getHostAddress();
                Log.d(getTag(), "Server IP:" + ip);
            }
        }

        // Disconnecting frees the channel from the DNS server address.
        tunnel.disconnect();
        Log.d(getTag(), "Send DNS Query.");
    }

    /**
     * Sets the AUTH state, sends the open packet, and records the local port for later rebinding.
     * It then polls every 100 ms for an accepted reply and builds the interface from it.
     */
    private ParcelFileDescriptor handshake(DatagramChannel tunnel)
            throws IOException, InterruptedException, GeneralSecurityException {
        // Authenticate and configure the virtual network interface.
        sdwan.state = sdwan.ClientState.SDWANCLNT_AUTH;

        ByteBuffer packet = ByteBuffer.allocate(1024);
        HandShakeHelper.generateOpenPacket(packet, mUserName, mPassword, mMtu);
        packet.flip();
        tunnel.write(packet);

        InetSocketAddress localAddress = (InetSocketAddress) tunnel.getLocalAddress();
        ConnectInfo.mLocalport = localAddress.getPort();

        Log.d(getTag(), "Local address: " + tunnel.getLocalAddress());
        packet.clear();

        for (int i = 0; i < MAX_HANDSHAKE_ATTEMPTS; ++i) {
            Thread.sleep(AUTH_RETRY_INTERVAL_MS);

            int r = tunnel.read(packet);
            if (r > 0) {
                // Replies that sdwan_onOPENACK does not accept are skipped, and polling continues.
                if (!ReceiveMessage.sdwan_onOPENACK(packet.array(), r)) {
                    continue;
                }
                return configure();
            }
        }
        // When every attempt is used up, the IOException sends the outer run() into its reconnect
        // path.
        si_stats.panic_authot++;
        Log.e(getTag(), "AUTH timeout.\n");
        throw new IOException("AUTH timeout.");
    }

    /**
     * Uses the peer MTU, address and DNS stored in sdwan by the accepted reply. It assigns a
     * single /32 address and routes all IPv4 traffic through the tunnel.
     */
    private ParcelFileDescriptor configure() throws UnknownHostException {
        VpnService.Builder builder = mService.new Builder();
        try {
            builder.setMtu(sdwan.si_peermtu);
            builder.addAddress(sdwan.si_ip, 32);
            builder.addRoute("0.0.0.0",0);
            // A missing or all-zero DNS value falls back to 114.114.114.114.
            if (TextUtils.isEmpty(sdwan.si_dns0) || sdwan.si_dns0.equals("0.0.0.0")) {
                sdwan.si_dns0 = "114.114.114.114";
            }
            builder.addDnsServer(sdwan.si_dns0);
        } catch (IllegalArgumentException e) {
            // The wrapper carries REMOTE_SERVER_CONFIG_ERR so that the outer run() stops the VPN
            // instead of retrying.
            throw new IllegalArgumentException(REMOTE_SERVER_CONFIG_ERR, e);
        }

        // Packages are restricted only when mAllow is true; names that are not installed are
        // logged and skipped.
        for (String packageName : mPackages) {
            try {
                if (mAllow) {
                    builder.addAllowedApplication(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(getTag(), "Package not available: " + packageName, e);
            }
        }
        builder.setSession(mServerName)
                .setConfigureIntent(mConfigureIntent);
        // The HTTP proxy is set only on API 29 and above, and only when a host was given; the port
        // stays 0 if none was supplied.
        if (!TextUtils.isEmpty(mProxyHostName) && Build.VERSION.SDK_INT >= 29) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(mProxyHostName, mProxyHostPort));
        }
        // Establishing the interface and notifying the listener happen under the service's
        // monitor, as one step with respect to other code locking it.
        synchronized (mService) {
            final ParcelFileDescriptor iface = builder.establish();
            if (mOnEstablishListener != null) {
                mOnEstablishListener.onEstablish(iface);

            }
            return iface;
        }
    }

    private final String getTag() {
        return Thread.currentThread().getName();
    }
}
