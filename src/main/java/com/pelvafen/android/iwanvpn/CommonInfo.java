/*
 * Holds the constants and process-wide mutable state shared by the VPN client: the one-byte codes
 * of the tunnel protocol, the current packet header fields, traffic and error counters, and the
 * session state. Every mutable field is static, so there is one session per process, and any class
 * in the package can read or change it.
 */
package com.pelvafen.android.iwanvpn;

public class CommonInfo {
    public static final int MTU = 1420;

    /**
     * Option codes 0x01 to 0x09 tag the type-length-value fields inside an OPEN packet;
     * HandShakeHelper writes the username, password, MTU and encrypt options.
     */
    public static final byte SDWAN_USERNAME = 0x01;
    public static final byte SDWAN_PASSWORD = 0x02;
    public static final byte SDWAN_MTU = 0x03;
    public static final byte SDWAN_IP = 0x04;
    public static final byte SDWAN_DNS = 0x05;
    public static final byte SDWAN_GATEWAY = 0x06;
    public static final byte SDWAN_NETMASK = 0x07;
    public static final byte SDWAN_ENCRYPT = 0x08;
    public static final byte SDWAN_DUPPKT = 0x09;

    /**
     * Packet type codes go in the first byte of the eight-byte header. They are hex and not in
     * order: DATA is 0x14, and DATAENCDUP is 0x20, right after 0x19. A new code must be checked
     * against the whole set.
     */
    public static final byte SDWAN_OPENREJ = 0x11;
    public static final byte SDWAN_OPENACK = 0x12;
    public static final byte SDWAN_OPEN = 0x13;

    public static final byte SDWAN_ECHOREQ = 0x15;
    public static final byte SDWAN_ECHORES = 0x16;

    public static final byte SDWAN_CLOSE = 0x17;

    public static final byte SDWAN_DATA = 0x14;
    public static final byte SDWAN_DATAENC = 0x18;
    public static final byte SDWAN_DATADUP = 0x19;

    public static final byte SDWAN_DATAENCDUP = 0x20;
    public static final byte SDWAN_IWANSR = 0x21;
    public static final byte SDWAN_IPFRAG = 0x22;

    public static final String ACTION = "ACTION";
    public static final  String OPENREJECT= "OPENREJECTED";
    public static final String CONFIGID = "CONFIGID";

    /**
     * StringBuffer is synchronized, so appends made from different threads do not corrupt each
     * other.
     */
    public static final StringBuffer logStr =  new StringBuffer();
    /**
     * Header fields held as static state; heartBeatToServer copies the two sidb bytes and then the
     * four tokenb bytes into bytes 2 to 7 of each echo request.
     */
    public static class sdwan_pkthdr{
        public static int sid;
        public  static byte encrypt;
        public  static byte type;
        public  static byte[] sidb = new byte[2];
        public  static long token;
        public  static byte[] tokenb = new byte[4];
    }

    public static class si_stats{
        static long rxdnscnt;
        static long sock_txpkts;
        static long sock_rxpkts;
        static long txdnscnt;
        static long tun_rxpkts;
        static long tun_txpkts;
        static long panic_authot;
        static long panic_dns;
        static long panic_dataot;
        static long panic_token;
        static long panic_open;
        static long panic_pktverify;         //verify packet crc failure
        static long panic_pktdest;
        static long panic_txdrop;
        static long panic_pkttype;

        static long openrejcnt;
        static long openackcnt;
        static long echoreqcnt;
        static long echorespcnt;
        static long closedcnt;
        static long opencnt;
    }

    public static class sdwan {
        static ClientState state;
        static int si_peermtu;
        static String si_dns1;
        static String si_dns0;
        static String si_gateway;
        static String si_ip;

        static long si_lastdial;
        static long si_ltime;

        /**
         * Read by generateOpenPacket, where it becomes header byte 1; a value of 1 also adds the
         * encrypt option to the OPEN packet.
         */
        static byte si_encrypt;
        static byte si_peerencypt;
        static int si_peerduppkt;
        enum ClientState {
            SDWANCLNT_FREE,
            SDWANCLNT_ALLOC,
            SDWANCLNT_INIT,
            SDWANCLNT_INIT1, /* ready for OPEN */
            SDWANCLNT_AUTH, /* auth in progress */
            SDWANCLNT_DATA, /* data mode */
            SDWANCLNT_CLOSED,    /* peer initiate close */
            SDWANCLNT_ACTIVE_CLOSED, /* local close,but still open tun/socket */
        }


    }

}
