/*
 * Static connection parameters shared by the screens, the VPN service and the connection thread;
 * iWanVpnService reads them each time it builds a connection, so edits take effect only on the
 * next connect.
 */
package com.pelvafen.android.iwanvpn.bean;

import com.pelvafen.android.iwanvpn.CommonInfo;

import java.util.Collections;
import java.util.Set;

/**
 * 当前连接使用的参数，界面、服务和连接线程共用
 */
public class ConnectInfo {
    public static String mServerName = "";
    public static int mServerPort = 0;
    public static String mUserName = "";
    public static String mPassword = "";

    public static boolean mEncrypted = true;
    public static int mMtu = CommonInfo.MTU;
    public static boolean gKeepAlive = false;
    // 设置页面改过加密、MTU或保持连接，尚未随配置保存
    public static boolean isChangeEncrypt_MTU_keepAlive = false;

    public static boolean mUsingWhitelist = false;
    /**
     * Starts as an immutable empty set; callers replace the reference with a new set rather than
     * adding to it.
     */
    public static Set<String> mPackages = Collections.emptySet();

    // 上次连接使用的本地端口，重连时复用
    public static int mLocalport = 0;
    public static int mLocalportUseCount = 0;
}
