/*
 * Stand-in for the iWan SD-WAN server, which can't be had here. A small working UDP server on
 * 127.0.0.1, written from the packet formats that HandShakeHelper, ReceiveMessage and
 * iWanVpnConnection fix: it checks the OPEN digest and password the way the client computes them,
 * answers OPENACK or OPENREJ, answers ECHOREQ with ECHORES, answers an ICMP echo request to its
 * gateway address with the echo reply (DATAENC when the client asked for encryption, two IPFRAG
 * pieces when the reply does not fit the client's MTU), and sends CLOSE when it shuts down.
 *
 * Run by itself: java stubs/com/pelvafen/android/iwanvpn/stubs/IWanServer.java PORT USER PASSWORD
 */
package com.pelvafen.android.iwanvpn.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class IWanServer implements Closeable {
    static final byte USERNAME = 0x01, PASSWORD = 0x02, MTU = 0x03, IP = 0x04, DNS = 0x05,
            GATEWAY = 0x06, ENCRYPT = 0x08;
    static final byte OPENREJ = 0x11, OPENACK = 0x12, OPEN = 0x13, DATA = 0x14, ECHOREQ = 0x15,
            ECHORES = 0x16, CLOSE = 0x17, DATAENC = 0x18, IPFRAG = 0x22;
    /** The address handed to the client, and the server's own end of the tunnel. */
    public static final byte[] CLIENT_IP = {10, 8, 0, 2};
    public static final byte[] GATEWAY_IP = {10, 8, 0, 1};

    private final DatagramSocket socket;
    private final String user;
    private final String password;
    private final Map<SocketAddress, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSid = new AtomicInteger(1);
    private final AtomicInteger nextFragId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    /** For a run to read: ECHORES sent, the MTU and encryption of the last OPEN. */
    public final AtomicInteger echoes = new AtomicInteger();
    public volatile int openMtu;
    public volatile boolean openEncrypt;

    private static class Session {
        byte[] sid;
        byte[] token;
        boolean encrypt;
        int mtu;
    }

    public IWanServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "iWanServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(in);
                handle(Arrays.copyOf(buf, in.getLength()), in.getSocketAddress());
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                if (!socket.isClosed()) {
                    System.err.println("iWanServer: " + e);
                }
            }
        }
    }

    private void handle(byte[] p, SocketAddress from) throws IOException, GeneralSecurityException {
        if (p.length < 8) {
            return;
        }
        if (p[0] == OPEN) {
            onOpen(p, from);
            return;
        }
        Session s = sessions.get(from);
        if (s == null || !Arrays.equals(Arrays.copyOfRange(p, 2, 4), s.sid)
                || !Arrays.equals(Arrays.copyOfRange(p, 4, 8), s.token)) {
            return;
        }
        if (p[0] == ECHOREQ && p.length >= 24 && digestOk(p)) {
            byte[] res = p.clone();
            res[0] = ECHORES;
            res[1] = 0;
            putDigest(res);
            send(res, from);
            echoes.incrementAndGet();
        } else if (p[0] == DATA || p[0] == DATAENC) {
            byte[] ip = Arrays.copyOfRange(p, 8, p.length);
            if (p[0] == DATAENC) {
                xor(ip);
            }
            onIp(s, ip, from);
        }
    }

    private void onOpen(byte[] p, SocketAddress from) throws IOException, GeneralSecurityException {
        if (p.length < 24 || !digestOk(p)) {
            return;
        }
        String name = null;
        byte[] pass = null;
        Session s = new Session();
        s.mtu = 1420;
        for (int i = 24; i + 2 <= p.length && p[i + 1] >= 2 && i + p[i + 1] <= p.length; i += p[i + 1]) {
            byte[] value = Arrays.copyOfRange(p, i + 2, i + p[i + 1]);
            if (p[i] == MTU && value.length == 2) {
                s.mtu = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
            } else if (p[i] == USERNAME) {
                name = new String(value, StandardCharsets.US_ASCII);
            } else if (p[i] == PASSWORD) {
                pass = value;
            } else if (p[i] == ENCRYPT && value.length == 1) {
                s.encrypt = value[0] == 1;
            }
        }
        openMtu = s.mtu;
        openEncrypt = s.encrypt;
        boolean ok = user.equals(name) && pass != null && Arrays.equals(pass, passwordProof(name));
        ByteBuffer out = ByteBuffer.allocate(64);
        s.sid = new byte[]{0, (byte) nextSid.getAndIncrement()};
        s.token = new byte[4];
        random.nextBytes(s.token);
        out.put(ok ? OPENACK : OPENREJ).put((byte) (s.encrypt ? 1 : 0)).put(s.sid).put(s.token);
        out.put(new byte[16]);
        if (ok) {
            out.put(MTU).put((byte) 4).putShort((short) s.mtu);
            out.put(IP).put((byte) 6).put(CLIENT_IP);
            out.put(GATEWAY).put((byte) 6).put(GATEWAY_IP);
            out.put(DNS).put((byte) 10).put(GATEWAY_IP).put(new byte[4]);
            if (s.encrypt) {
                out.put(ENCRYPT).put((byte) 3).put((byte) 1);
            }
            sessions.put(from, s);
        }
        byte[] reply = Arrays.copyOf(out.array(), out.position());
        putDigest(reply);
        send(reply, from);
        System.out.println("iWanServer: " + (ok ? "OPENACK to " : "OPENREJ to ") + name
                + " mtu " + s.mtu + (s.encrypt ? " encrypted" : ""));
    }

    /** The 16 password bytes of OPEN: the password, padded to 32 bytes, under AES keyed by MD5("mw" + name). */
    private byte[] passwordProof(String name) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(new byte[]{'m', 'w'});
        byte[] key = md5.digest(name.getBytes(StandardCharsets.US_ASCII));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] padded = Arrays.copyOf(password.getBytes(StandardCharsets.US_ASCII), 32);
        return Arrays.copyOf(aes.doFinal(padded), 16);
    }

    /** Answers an ICMP echo request sent to the gateway; other packets are dropped. */
    private void onIp(Session s, byte[] ip, SocketAddress from) throws IOException {
        int hl = (ip[0] & 0x0f) * 4;
        if (ip.length < hl + 8 || (ip[0] >> 4) != 4 || ip[9] != 1 || ip[hl] != 8
                || !Arrays.equals(Arrays.copyOfRange(ip, 16, 20), GATEWAY_IP)) {
            return;
        }
        byte[] reply = ip.clone();
        System.arraycopy(ip, 16, reply, 12, 4);
        System.arraycopy(ip, 12, reply, 16, 4);
        reply[hl] = 0;
        checksum(reply, hl + 2, hl, reply.length);
        checksum(reply, 10, 0, hl);
        if (8 + reply.length <= s.mtu) {
            byte[] pkt = header(s.encrypt ? DATAENC : DATA, s, reply.length);
            byte[] payload = reply.clone();
            if (s.encrypt) {
                xor(payload);
            }
            System.arraycopy(payload, 0, pkt, 8, payload.length);
            send(pkt, from);
            return;
        }
        // Two IPFRAG pieces: header, id, then flags (bit 0 last piece, bits 2-14 offset, bits
        // 15-25 length) in little-endian order, then the piece itself.
        int id = nextFragId.getAndIncrement();
        int half = reply.length / 2;
        for (int piece = 0; piece < 2; piece++) {
            int offset = piece == 0 ? 0 : half;
            int length = piece == 0 ? half : reply.length - half;
            ByteBuffer frag = ByteBuffer.allocate(16 + length);
            frag.put(header(IPFRAG, s, 0), 0, 8).putInt(id);
            frag.putInt(Integer.reverseBytes(piece | (offset << 2) | (length << 15)));
            frag.put(reply, offset, length);
            send(frag.array(), from);
        }
    }

    private byte[] header(byte type, Session s, int extra) {
        byte[] p = new byte[8 + extra];
        p[0] = type;
        p[1] = (byte) (s.encrypt ? 1 : 0);
        System.arraycopy(s.sid, 0, p, 2, 2);
        System.arraycopy(s.token, 0, p, 4, 4);
        return p;
    }

    private void xor(byte[] data) {
        try {
            byte[] key = MessageDigest.getInstance("MD5")
                    .digest((user + password).getBytes(StandardCharsets.US_ASCII));
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % 8];
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void checksum(byte[] p, int at, int from, int to) {
        p[at] = 0;
        p[at + 1] = 0;
        long sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((p[i] & 0xff) << 8) | (i + 1 < to ? p[i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        p[at] = (byte) (~sum >> 8);
        p[at + 1] = (byte) ~sum;
    }

    private static MessageDigest headerDigest(byte[] p) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(p, 0, 8);
        md5.update(new byte[]{'m', 'w'});
        return md5;
    }

    private static boolean digestOk(byte[] p) throws GeneralSecurityException {
        return Arrays.equals(headerDigest(p).digest(), Arrays.copyOfRange(p, 8, 24));
    }

    private static void putDigest(byte[] p) throws GeneralSecurityException {
        System.arraycopy(headerDigest(p).digest(), 0, p, 8, 16);
    }

    private void send(byte[] p, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(p, p.length, to));
    }

    /** Sends CLOSE to every client, then stops. */
    @Override
    public void close() {
        for (Map.Entry<SocketAddress, Session> e : sessions.entrySet()) {
            try {
                byte[] p = header(CLOSE, e.getValue(), 16);
                putDigest(p);
                send(p, e.getKey());
            } catch (IOException | GeneralSecurityException ignored) {
                // the client is gone already
            }
        }
        socket.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 3) {
            System.err.println("usage: IWanServer PORT USER PASSWORD");
            System.exit(2);
        }
        IWanServer server = new IWanServer(Integer.parseInt(args[0]), args[1], args[2]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("iWanServer: listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
