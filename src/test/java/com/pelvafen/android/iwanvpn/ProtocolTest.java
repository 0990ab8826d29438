/*
 * Calls the relay's packet handlers directly with hand-built byte arrays, with no server or
 * network involved. reply() builds an OPENACK-shaped packet with a real MD5 digest, optionally
 * spoiled, and frag() builds IPFRAG pieces. The handlers leave their results in static fields of
 * CommonInfo, which the tests read back. Since the client state is static as well, setUp puts it
 * back to SDWANCLNT_AUTH before each test.
 */
package com.pelvafen.android.iwanvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** The rules the relay rests on: OPENACK parsing and its errors, IPFRAG reassembly, encryption. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The success test leaves the state at SDWANCLNT_DATA, and openAckErrors expects an
        // OPENACK to be refused in that state, so every test starts from AUTH.
        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_AUTH;
    }

    /**
     * Header is 8 bytes (type, flag 0, bytes 0,7, token 9,8,7,6), then a 16-byte MD5 over those 8
     * bytes followed by "mw", then each attribute value as one byte; with no attributes the packet
     * is 24 bytes. A bad digest differs only in the low bit of its first byte.
     */
    private static byte[] reply(int type, boolean goodDigest, int... attrs) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(256);
        b.put((byte) type).put((byte) 0).put(new byte[]{0, 7}).put(new byte[]{9, 8, 7, 6});
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(b.array(), 0, 8);
        md5.update("mw".getBytes(StandardCharsets.US_ASCII));
        byte[] digest = md5.digest();
        digest[0] ^= goodDigest ? 0 : 1;
        b.put(digest);
        for (int a : attrs) {
            b.put((byte) a);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void parse(byte[] p) throws IOException {
        // Passes the packet in a 1024-byte buffer padded with zeros, with its true length as a
        // separate argument.
        ReceiveMessage.sdwan_onOPENACK(Arrays.copyOf(p, 1024), p.length);
    }

    @Test
    public void openAckConfiguresTunnelAndSkipsUnknownAttributes() throws Exception {
        byte[] p = reply(0x12, true, 3, 4, 0x05, 0x14, 7, 6, 255, 255, 255, 0, 4, 6, 10, 8, 0, 9,
                6, 6, 10, 8, 0, 1, 5, 10, 10, 8, 0, 53, 0, 0, 0, 0, 8, 3, 1);
        assertTrue(ReceiveMessage.sdwan_onOPENACK(Arrays.copyOf(p, 1024), p.length));
        assertEquals(1300, CommonInfo.sdwan.si_peermtu);
        assertEquals("10.8.0.9", CommonInfo.sdwan.si_ip);
        assertEquals("10.8.0.1", CommonInfo.sdwan.si_gateway);
        assertEquals("10.8.0.53", CommonInfo.sdwan.si_dns0);
        assertEquals(1, CommonInfo.sdwan.si_peerencypt);
        // The token is expected to come from bytes 4 to 7 of the reply header.
        assertArrayEquals(new byte[]{9, 8, 7, 6}, CommonInfo.sdwan_pkthdr.tokenb);
        assertEquals(CommonInfo.sdwan.ClientState.SDWANCLNT_DATA, CommonInfo.sdwan.state);
    }

    @Test
    public void openAckErrors() throws Exception {
        try {
            parse(reply(0x11, true));
            fail("OPENREJ accepted");
        } catch (IOException e) {
            // A reply of type 0x11 with a valid digest is expected to throw, not to return false.
            assertEquals("OPENREJECTED", ((ReceiveMessage.PacketError) e.getCause()).getError());
        }
        try {
            // Attribute 4 with length 5 leaves only three address bytes, one short of an IPv4
            // address, and must raise a PacketError rather than be read.
            parse(reply(0x12, true, 4, 5, 10, 8, 0));
            fail("IP of the wrong length accepted");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof ReceiveMessage.PacketError);
        }
        // A spoiled digest and an OPENACK in the DATA state both give false instead of throwing;
        // 24 is the length of a reply with no attributes.
        assertFalse(ReceiveMessage.sdwan_onOPENACK(Arrays.copyOf(reply(0x12, false), 1024), 24));
        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_DATA;
        assertFalse(ReceiveMessage.sdwan_onOPENACK(Arrays.copyOf(reply(0x12, true), 1024), 24));
    }

    private static byte[] frag(int id, boolean last, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(2048);
        // The 8-byte header in big-endian order: type 0x22, flag 0, bytes 0,7 and token 9,8,7,6 as
        // in reply(), then the reassembly id.
        b.putInt(0x22000007).putInt(0x09080706).putInt(id);
        // Flags are stored little-endian: bit 0 marks the last piece and the length starts at bit
        // 15, with the offset left 0 in both pieces; for the 3-byte last piece, 1 | 3 << 15 =
        // 0x00018001, written as bytes 01 80 01 00.
        b.putInt(Integer.reverseBytes((last ? 1 : 0) | (data.length << 15)));
        return b.put(data).array();
    }

    @Test
    public void ipFragPiecesJoinInOrderWithinTheirTime() throws Exception {
        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_DATA;
        // The handler writes joined packets to this file, so the result can be read back as bytes.
        File tun = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(tun)) {
            // the last piece may come first
            ReceiveMessage.sdwan_onIPFRAG(frag(41, true, new byte[]{4, 5, 6}), out);
            ReceiveMessage.sdwan_onIPFRAG(frag(41, false, new byte[]{1, 2, 3}), out);
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Files.readAllBytes(tun.toPath()));

            // a piece later than 100 ms is dropped with its partner
            ReceiveMessage.sdwan_onIPFRAG(frag(42, false, new byte[]{7}), out);
            Thread.sleep(150);
            ReceiveMessage.sdwan_onIPFRAG(frag(42, true, new byte[]{8}), out);
            // Still only the six bytes of packet 41: neither piece of packet 42 was written.
            assertEquals(6, tun.length());
        }
    }

    @Test
    public void encryptionIsItsOwnInverseUnderTheUsersKey() throws Exception {
        byte[] plain = "an ip packet of some length".getBytes(StandardCharsets.US_ASCII);
        byte[] data = plain.clone();
        // hasKey is static, so it is cleared before and after to keep this result independent of
        // other tests.
        HandShakeHelper.hasKey = false;
        // The same call, under the same user and password, is applied in place twice; the first
        // must change the bytes and the second must restore them.
        HandShakeHelper.sdwan_encrypt("alice", "secret", data, data.length);
        assertFalse(Arrays.equals(plain, data));
        HandShakeHelper.sdwan_encrypt("alice", "secret", data, data.length);
        assertArrayEquals(plain, data);
        HandShakeHelper.hasKey = false;
    }
}
