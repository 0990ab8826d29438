/*
 * Builds the client's OPEN handshake and echo request packets, plus byte helpers for AES, MD5, XOR
 * payload masking, hex and IPv4 text parsing. Both packet builders read shared session state from
 * CommonInfo: the encrypt flag for OPEN, and the session id and token bytes for the echo request.
 * Each packet starts with an eight-byte header followed by the MD5 of that header plus the two
 * vendor bytes 'm','w'. The echo buffer and the XOR key are static, so all callers share them.
 */
package com.pelvafen.android.iwanvpn;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HandShakeHelper {

    private  static final String  ALGORITHMSTR ="AES/ECB/NoPadding";

    /**
     * Every heartBeatToServer call reuses this buffer, so a returned buffer is overwritten by the
     * next call and must be sent first.
     */
    static ByteBuffer heartBeatPacket = ByteBuffer.allocate(1024);
    private static byte [] key;
    public static boolean hasKey = false;

    /**
     * Writes into openPacket from position 0 and leaves its position just after the last byte,
     * with the limit unchanged. For username "abc" the packet is 8 header + 16 digest + 4 MTU + 5
     * username + 18 password = 51 bytes, or 54 with the encrypt option.
     */
    public static ByteBuffer generateOpenPacket(ByteBuffer openPacket,
            String username, String password, int mtu)
            throws GeneralSecurityException {

        ((Buffer) openPacket).rewind();

        byte[] b_sdwan_hdr = makeBlankByteArray(8);
        b_sdwan_hdr[0] = CommonInfo.SDWAN_OPEN;
        b_sdwan_hdr[1] = CommonInfo.sdwan.si_encrypt;

        openPacket.put(b_sdwan_hdr);

        MessageDigest m1 = MessageDigest.getInstance("MD5");
        m1.update(b_sdwan_hdr);

        byte[] vendorCode = makeBlankByteArray(2);
        vendorCode[0] = 'm';
        vendorCode[1] = 'w';
        m1.update(vendorCode);
        openPacket.put(m1.digest());

        // The MTU option value is two bytes, high byte first: 1420 is 0x058C, so b_mtu becomes 03
        // 04 05 8C.
        byte[]b_mtu = makeBlankByteArray(4);
        b_mtu[0] = CommonInfo.SDWAN_MTU;
        b_mtu[1] = 4;
        byte [] mtuvalue={0,0,0,0,};
        for (int i = 0; i < 2; i++) {
            mtuvalue[i] = (byte)((mtu >> i*8) & 0xFF);
        }
        b_mtu[2] = mtuvalue[1];
        b_mtu[3] = mtuvalue[0];
        openPacket.put(b_mtu);

        byte[] b_username = makeBlankByteArray(2);
        b_username[0] = CommonInfo.SDWAN_USERNAME;
        // The length byte counts the two option bytes plus the name; a name longer than 253
        // characters wraps around in the byte cast.
        b_username[1] = (byte) (2 + username.length());
        openPacket.put(b_username);
        openPacket.put(username.getBytes(StandardCharsets.US_ASCII));

        // 0x12 is 18: two option bytes plus 16 bytes of encrypted password.
        byte[] b_password = new byte[] {CommonInfo.SDWAN_PASSWORD,0x12};
        openPacket.put(b_password);
        // digest() above reset m1, so the key is MD5 of "mw" followed by the username, a 16-byte
        // AES-128 key.
        m1.update(vendorCode);
        m1.update(username.getBytes(StandardCharsets.US_ASCII));

        byte[] encryptKey =m1.digest();
        // The password is zero-padded or cut to 32 bytes, two AES blocks. With ECB only the first
        // block is sent, so only the first 16 password bytes affect the packet.
        byte[]paddedPassword = Arrays.copyOf(password.getBytes(StandardCharsets.US_ASCII), 32);
        byte[] encryptedPassword = encrypt(paddedPassword, encryptKey);
        openPacket.put(encryptedPassword, 0, 16);
        if(CommonInfo.sdwan.si_encrypt==1)
        {
            openPacket.put(CommonInfo.SDWAN_ENCRYPT);
            openPacket.put((byte) 3);
            openPacket.put((byte) 1);
        }

        return openPacket;
    }

    public static byte[] makeBlankByteArray(int len) {
        return new byte[len];
    }
    /**
     * With NoPadding, doFinal throws unless the data length is a multiple of 16, and the key must
     * be 16, 24 or 32 bytes.
     */
    public static byte[] encrypt(byte[] data, byte[] privateKey) throws GeneralSecurityException
    {
        SecretKeySpec spec = new SecretKeySpec(privateKey, "AES");
        Cipher cipher = Cipher.getInstance(ALGORITHMSTR);
        cipher.init(Cipher.ENCRYPT_MODE, spec);
        return  cipher.doFinal(data);
    }

    /**
     * Reads two hex digits per byte; an odd trailing digit is dropped, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes=new byte[hexString.length() / 2];
        for (int i=0;i<bytes.length;i++) {
            String h1=hexString.substring(i*2,i*2+2);
            bytes[i]=(byte)Integer.parseInt(h1,16);
        }
        return bytes;
    }
    public static StringBuilder encodeHexString(byte[] bytes) {
        StringBuilder hexString=new StringBuilder();
        for (byte b : bytes) {
            String h=String.format("%02x", b);
            hexString.append(h);
        }
        return hexString;
    }

    /**
     * Returns the shared buffer flipped for reading: 8-byte header, 16-byte digest, 8-byte time
     * and 20 fixed bytes, 52 bytes in all.
     */
    public static ByteBuffer heartBeatToServer() {

        ((Buffer) heartBeatPacket).clear();
        byte[] b_sdwan_hdr = makeBlankByteArray(8);
        heartBeatPacket.put(CommonInfo.SDWAN_ECHOREQ);
        heartBeatPacket.put((byte) 0);
        heartBeatPacket.put(CommonInfo.sdwan_pkthdr.sidb);
        heartBeatPacket.put(CommonInfo.sdwan_pkthdr.tokenb);
        ((Buffer) heartBeatPacket).rewind();
        // Reads the header back so the digest covers exactly the eight bytes just written; this
        // leaves the position at 8, where the digest goes.
        heartBeatPacket.get(b_sdwan_hdr);

        try {
            MessageDigest m1 = MessageDigest.getInstance("MD5");
            m1.update(b_sdwan_hdr);
            byte[] vendorCode =  makeBlankByteArray(2);
            vendorCode[0] = 'm';
            vendorCode[1] = 'w';
            m1.update(vendorCode);
            heartBeatPacket.put(m1.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e("heartBeatToServer", "No NoSuchAlgorithmException: MD5");
            // If MD5 is unavailable, the buffer is returned with only the header written and not
            // flipped.
            return heartBeatPacket;
        }
        long ltime = System.nanoTime();
        // ByteBuffer writes big-endian by default, so reversing the bytes stores the time low byte
        // first.
        heartBeatPacket.putLong(Long.reverseBytes(ltime));

        heartBeatPacket.putInt(0);
        heartBeatPacket.put((byte) 0x40);
        heartBeatPacket.put((byte) 0x4b);
        heartBeatPacket.put((byte) 0x4c);
        heartBeatPacket.put((byte) 0);
        heartBeatPacket.putInt(0);
        heartBeatPacket.putInt(0);
        //S,D,R,T
        heartBeatPacket.put((byte) 0x53);
        heartBeatPacket.put((byte) 0x44);
        heartBeatPacket.put((byte) 0x52);
        heartBeatPacket.put((byte) 0x54);

        ((Buffer) heartBeatPacket).flip();
        return heartBeatPacket;
    }
    /**
     * XORs the first len bytes of data in place with the first eight bytes of MD5(name + passwd);
     * applying it twice restores the data. The key is computed on the first call and cached, so
     * later name and password arguments are ignored until hasKey is set to false.
     */
    public static void sdwan_encrypt(String name, String passwd, byte[]data,int len) throws NoSuchAlgorithmException {
        MessageDigest m1 = null;
        if(!hasKey)
        {
            m1 = MessageDigest.getInstance("MD5");
            m1.update((name+passwd).getBytes(StandardCharsets.US_ASCII));
            key = m1.digest();
            hasKey = true;
        }
        int i;
        for (i = 0; i < len; i++) {
            data[i] ^= key[(i % 8)];
        }

    }
    public static boolean isIPv4LiteralAddress(String string) {
        return textToNumericFormatV4(string) != null;
    }

    /** Parse a numeric IPv4 address like 1.2.3.4 */
    public static byte[] textToNumericFormatV4(String ipAddr) {
        // Accepts one to four dot-separated decimal parts, the last filling all remaining bytes:
        // "16909060" and "1.2.772" both give 1.2.3.4. Empty input or more than 15 characters gives
        // null.
        final byte[] ipAddrB=new byte[4];
        final int len = ipAddr.length();
        if (len == 0 || len > 15) return null;

        long currentAddress = 0;
        int quads = 0;
        boolean newOctet = true;

        for (int i = 0; i < len; i++) {
            final char c = ipAddr.charAt(i);
            if (c == '.') {
                // A dot is rejected at the start, after another dot, after a part above 255, or as
                // a fourth dot.
                if (newOctet || currentAddress < 0 || currentAddress > 255
                        || quads == 3) {
                    return null;
                }
                ipAddrB[quads]= (byte) (currentAddress&0xff);
                quads++;
                currentAddress = 0;
                newOctet = true;
            } else {
                int digit;
                if ((digit = Character.digit(c, 10))<0) {
                    return null;
                } else {
                    newOctet = false;
                    currentAddress *= 10;
                    currentAddress += digit;
                }
            }
        }

        // The last part must fit the bytes that are left, so with quads 1 it must be below 2^24. A
        // trailing dot also fails here.
        if (newOctet || currentAddress < 0 || currentAddress >= (1L << ((4 - quads) * 8))) {
            return null;
        }

        // Spreads the last part over the remaining bytes: "10.258" has quads 1, so bytes 1 to 3
        // become 0, 1, 2, giving 10.0.1.2.
        switch (quads) {
            case 0:
                ipAddrB[0]= (byte) ((currentAddress >>24)&0xff);
                ipAddrB[1]= (byte) ((currentAddress >>16)&0xff);
                ipAddrB[2]= (byte) ((currentAddress >>8)&0xff);
                break;
            case 1:
                ipAddrB[1]= (byte) ((currentAddress >>16)&0xff);
                ipAddrB[2]= (byte) ((currentAddress >>8)&0xff);
                break;
            case 2:
                ipAddrB[2]= (byte) ((currentAddress >>8)&0xff);
                break;
        }
        ipAddrB[3]= (byte) ((currentAddress >>0)&0xff);
        return ipAddrB;
    }

}
