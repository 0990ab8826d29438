/*
 * Handles server datagrams received by the SDWAN client, gated on the shared
 * CommonInfo.sdwan.state. An OPENACK is accepted only in the AUTH state: its 8-byte header is
 * checked against an MD5 digest, then its attribute list fills in the session's MTU, addresses,
 * DNS and flags, and the state moves to DATA. A CLOSE is verified the same way and moves DATA to
 * CLOSED. IP fragments arriving in the DATA state are held in a small set of time-limited slots
 * and written to the given output stream once a fragment with the same id arrives. Rejected or
 * malformed packets bump counters in CommonInfo.si_stats.
 */
package com.pelvafen.android.iwanvpn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

public class ReceiveMessage {
    //接收到数据报，分发处理

    private static final int fragQueueCapacity = 8;
    /**
     * Milliseconds, compared against differences of Date.getTime(). A slot older than this counts
     * as expired, both when a matching fragment arrives and when a free slot is sought.
     */
    private static final int fragTimeOut = 100; //fragment 超过100ms没到齐，丢弃
    /**
     * Slots for pending fragments, created lazily by onFrag with fragQueueCapacity entries.
     * Between calls a slot holds at most one waiting fragment, because a match is flushed and
     * cleared at once.
     */
    private static ArrayList<LinkedList<IPfrag>> IPfragsQueue = new ArrayList<LinkedList<IPfrag>>();
    /**
     * Reassembly buffer reused by every flush and overwritten each time. Two fragments of at most
     * 2047 bytes each fit in its 4096 bytes.
     */
    private static ByteBuffer ipData = ByteBuffer.wrap(new byte[4096]);

    /**
     * One fragment parsed from a datagram: a 16-byte header followed by the payload.
     */
    private static class IPfrag {
        public int id;
        public int offset;
        public int eop;
        public int length;
        public byte[] data;
        public final long insertTime;

        public IPfrag(byte[] buff) {
            data = new byte[2048];
            ByteBuffer packet = ByteBuffer.wrap(buff);
            int typeEncryptSid = packet.getInt();
            int token = packet.getInt();
            id = packet.getInt();
            // Integer.reverseBytes turns the big-endian read into the little-endian value of these
            // four bytes. The shifts take bit 0 as eop, bits 2-14 as offset and bits 15-25 as
            // length. For example, the value 0x00080001 gives eop 1, offset 0 and length 16.
            int flag_offset_len = Integer.reverseBytes(packet.getInt());
            eop = (flag_offset_len << 31) >>> 31;
            offset = (flag_offset_len << 17) >>> 19;
            length = (flag_offset_len << 6) >>> 21;
            // length is at most 2047, so it fits in the 2048-byte data array. A datagram shorter
            // than 16 + length bytes makes this get throw BufferUnderflowException.
            packet.get(data, 0, length);
            // Wall-clock arrival time in ms, used by onFrag to age out slots.
            insertTime = new Date().getTime();
        }
    }

    /**
     * Reads the next four bytes from the packet's current position, advancing it, and formats them
     * as a dotted IPv4 string. Callers rely on that advance to step through attributes.
     */
    private static String getIPfromByte(ByteBuffer packet) throws UnknownHostException {
        byte[] addr = new byte[4];
        packet.get(addr);
        return InetAddress.getByAddress(addr).getHostAddress();
    }

    /**
     * Returns true only when the MD5 of the header followed by a fixed two-byte suffix equals the
     * 16 received digest bytes exactly.
     */
    private static boolean sdwan_pktverify(byte[] header, byte[] digest) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(header);
        byte[] vendorCode = HandShakeHelper.makeBlankByteArray(2);
        vendorCode[0] = 'm';
        vendorCode[1] = 'w';
        digester.update(vendorCode);
        byte[] hashdata = digester.digest();

        return Arrays.equals(hashdata, digest);
    }

    /**
     * Returns true after switching the session to DATA. It returns false without throwing when the
     * state isn't AUTH, the digest doesn't match, or the type is neither OPENACK nor OPENREJ. A
     * rejection or a malformed attribute is counted in panic_open and rethrown as IOException. len
     * is the datagram's byte count and bounds the attribute loop.
     */
    public static boolean sdwan_onOPENACK(byte[] buff, int len) throws IOException {
        if (CommonInfo.sdwan.state != CommonInfo.sdwan.ClientState.SDWANCLNT_AUTH) {
            CommonInfo.si_stats.panic_pktverify++;
            return false;
        }

        ByteBuffer packet = ByteBuffer.wrap(buff);
        CommonInfo.sdwan_pkthdr.type = packet.get();
        CommonInfo.sdwan_pkthdr.encrypt = packet.get();
        packet.get(CommonInfo.sdwan_pkthdr.sidb);
        packet.get(CommonInfo.sdwan_pkthdr.tokenb);
        // The header fields were parsed into CommonInfo.sdwan_pkthdr above. Rewinding re-reads the
        // same first 8 bytes as one block for the digest check and leaves the position at 24,
        // where attributes begin.
        packet.rewind();
        byte[] header = new byte[8];
        packet.get(header);
        byte[] digest = new byte[16];
        packet.get(digest);

        boolean pktverified;
        try {
            pktverified = sdwan_pktverify(header, digest);
            if (!pktverified) {
                CommonInfo.si_stats.panic_pktverify++;
                return false;
            }

            if (CommonInfo.sdwan_pkthdr.type == CommonInfo.SDWAN_OPENREJ) {    //OPENREJECT
                CommonInfo.si_stats.openrejcnt++;
                throw new PacketError(CommonInfo.OPENREJECT);
            } else if (CommonInfo.sdwan_pkthdr.type == CommonInfo.SDWAN_OPENACK) {  //OPENACK
                // Each attribute is a type byte, then a length byte that counts those two bytes
                // too, then attr_len - 2 value bytes. For example, MTU has attr_len 4 and a 2-byte
                // value.
                while (packet.position() < len) {
                    byte attr = packet.get();
                    // attr_len is a signed byte, so a length above 127 reads as negative. Known
                    // types then fail their exact-length check, and unknown ones fail the < 2
                    // check.
                    byte attr_len = packet.get();
                    switch (attr) {
                        case CommonInfo.SDWAN_MTU:    //PEERMTU
                            if (attr_len != 4) {
                                throw new PacketError();
                            }
                            CommonInfo.sdwan.si_peermtu = packet.getShort();
                            break;
                        case CommonInfo.SDWAN_IP:    //IP
                            if (attr_len != 6) {
                                throw new PacketError();
                            }
                            CommonInfo.sdwan.si_ip = getIPfromByte(packet);
                            break;
                        case CommonInfo.SDWAN_GATEWAY:    //GATEWAY
                            if (attr_len != 6) {
                                throw new PacketError();
                            }
                            CommonInfo.sdwan.si_gateway = getIPfromByte(packet);
                            break;
                        case CommonInfo.SDWAN_DNS:    //DNS
                            if (attr_len != 10) {
                                throw new PacketError();
                            }
                            CommonInfo.sdwan.si_dns0 = getIPfromByte(packet);
                            CommonInfo.sdwan.si_dns1 = getIPfromByte(packet);
                            break;
                        case CommonInfo.SDWAN_ENCRYPT:    //PEERENCRYPT
                            if (attr_len != 3) {
                                throw new PacketError();
                            }
                            CommonInfo.sdwan.si_peerencypt = packet.get();
                            break;
                        case CommonInfo.SDWAN_DUPPKT:    //PEERDUPPKT
                            if (attr_len != 3) {
                                throw new PacketError();
                            }
                            CommonInfo.sdwan.si_peerduppkt = packet.get();
                            break;
                        default:    //其余不识别的都是无用选项，跳过即可
                            if (attr_len < 2) {
                                throw new PacketError();
                            }
                            // Skips the value bytes; attr_len 2 skips nothing.
                            packet.position(packet.position() + attr_len - 2);
                            break;
                    }
                }
            } else
                return false;

        } catch (PacketError | UnknownHostException | NoSuchAlgorithmException packetError) {
            CommonInfo.si_stats.panic_open++;
            throw new IOException("OPENACK packet error.", packetError);
        }

        // Reached only when the OPENACK branch finished without error; si_ltime is stored in
        // seconds.
        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_DATA;
        CommonInfo.sdwan.si_ltime = new Date().getTime() / 1000;
        CommonInfo.sdwan.si_lastdial = CommonInfo.sdwan.si_ltime;
        CommonInfo.si_stats.openackcnt++;

        return true;
    }

    /**
     * Acts only in the DATA state. The 8-byte header and 16-byte digest are verified as in
     * sdwan_onOPENACK, but no attributes are read. Failures are counted in panic_pktverify and
     * return silently.
     */
    public static void sdwan_onCLOSE(byte[] buff, int len) throws NoSuchAlgorithmException {
        boolean pktverified;

        if (CommonInfo.sdwan.state != CommonInfo.sdwan.ClientState.SDWANCLNT_DATA) {
            CommonInfo.si_stats.panic_pktverify++;
            return;
        }

        ByteBuffer packet = ByteBuffer.wrap(buff);
        byte[] header = new byte[8];
        packet.get(header);
        byte[] digest = new byte[16];
        packet.get(digest);
        pktverified = sdwan_pktverify(header, digest);
        if (!pktverified) {
            CommonInfo.si_stats.panic_pktverify++;
            return;
        }

        CommonInfo.sdwan.state = CommonInfo.sdwan.ClientState.SDWANCLNT_CLOSED;
        CommonInfo.si_stats.closedcnt++;

        Log.i("iWan", "Received Server Close message");

    }

    public static void sdwan_onECHORESP(byte[] buff, int len) {
        // 尚未实现
    }

    public static void sdwan_onIPFRAG(byte[] buff, FileOutputStream out) throws IOException {
        if (CommonInfo.sdwan.state != CommonInfo.sdwan.ClientState.SDWANCLNT_DATA) {
            CommonInfo.si_stats.panic_pktverify++;
            return;
        }
        onFrag(buff, out);
    }

    /**
     * Pairs fragments by id. If a slot holds one fragment with the same id that is no older than
     * fragTimeOut, the new fragment goes first when its eop is 0 and last otherwise, and both
     * payloads are written to out back to back; the offset field plays no part in ordering. If the
     * stored fragment has expired, the slot is cleared and the new fragment is dropped as well.
     * With no match, the fragment is stored in a free or expired slot.
     */
    private static void onFrag(byte[] buff, FileOutputStream out) throws IOException {
        if (IPfragsQueue.size() == 0) {
            for (int i = 0; i < fragQueueCapacity; i++) {
                LinkedList<IPfrag> queue = new LinkedList<IPfrag>();
                IPfragsQueue.add(queue);
            }
        }
        IPfrag temp = new IPfrag(buff);
        boolean isFlushOK = false;
        Date date = new Date();
        for (LinkedList<IPfrag> queue : IPfragsQueue) {
            //获得一个id和temp相同的队列
            if (queue.size() == 1 && queue.get(0).id == temp.id) {
                if (date.getTime() - queue.get(0).insertTime > fragTimeOut) {
                    isFlushOK = true;
                    queue.clear();
                    break;  //超时了，该发送包全丢弃
                } else {    //100ms内，所有frag达齐，拼接末尾
                    if (temp.eop == 0) {
                        queue.addFirst(temp);
                    } else {
                        queue.add(temp);
                    }
                }
                // offset ends as the total number of bytes copied, which is exactly how many bytes
                // are written to out.
                int offset = 0;
                ipData.clear();
                for (int j = 0; j < queue.size(); j++) {
                    IPfrag frag = queue.get(j);
                    ipData.put(frag.data, 0, frag.length);
                    offset += frag.length;
                }
                ipData.flip();
                isFlushOK = true;
                out.write(ipData.array(), 0, offset);
                queue.clear();
                break;  //将所有队列里的frag拼装有序并写入文件
            }
        }
        if (!isFlushOK) {
            // Scans every slot and clears expired ones along the way. added ends as the
            // highest-index slot that is empty or expired; if none is found, the fragment is
            // dropped after a log line.
            int added = -1;
            for (int i = 0; i < IPfragsQueue.size(); i++) {
                LinkedList<IPfrag> queue = IPfragsQueue.get(i);
                if (queue.size() == 0) {
                    added = i;
                } else {
                    if (date.getTime() - queue.get(0).insertTime > fragTimeOut) {
                        queue.clear();
                        added = i;
                    }
                }
            }
            if (added >= 0) {
                IPfragsQueue.get(added).add(temp);
            } else {
                Log.d("onIPFRAG", "No space，discard.");
            }
        }

    }

     /**
      * Signals a malformed or rejected OPENACK. The message string is set only by the one-argument
      * constructor, so getError returns null otherwise.
      */
     static class PacketError extends Exception {
        private String error;

        public PacketError() {

        }

        public PacketError(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }
    }
}
