/*
 * Stand-in for the device's socket protection, which Robolectric lacks for datagram sockets: a
 * shadow of VpnService (registered in robolectric.properties) whose protect(DatagramSocket)
 * succeeds, as it does on a phone for the app's own VPN. Everything else is Robolectric's
 * ShadowVpnService.
 */
package com.pelvafen.android.iwanvpn.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

/**
 * Always succeeds; a device's VpnService may return false.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
