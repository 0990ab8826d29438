/*
 * Stand-in for the device's VPN interface, which Robolectric lacks: a shadow of
 * VpnService.Builder (registered in robolectric.properties) that records what the app configures
 * and whose establish() hands out a file in place of the tun device (reads return -1 at its end,
 * writes append the packets that the app delivers to the phone).
 */
package com.pelvafen.android.iwanvpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that established the newest interface, and that interface's file. */
    public static volatile ShadowVpnServiceBuilder last;
    public static volatile File tun;

    @RealObject
    private VpnService.Builder realBuilder;
    public int mtu;
    public String address;
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // The real setMtu throws IllegalArgumentException below 1; this one stores any value.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        this.address = address + "/" + prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Unlike the real establish, this never returns null for an unprepared app.
        File file = File.createTempFile("tun", ".dev");
        file.deleteOnExit();
        tun = file;
        last = this;
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
