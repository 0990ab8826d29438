/*
 * Stand-in for the parts of the phone that Robolectric leaves to its caller: the launcher that
 * opens the app, Android delivering the intents that the app passes to startService to one
 * running service instance, the main thread running, and the other apps that send packets
 * through the tun device (ShadowVpnServiceBuilder's file) and read what comes back.
 */
package com.pelvafen.android.iwanvpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.pelvafen.android.iwanvpn.iWanVpnClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Phone {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;

    private Phone() {
    }

    /** Opens the launcher activity, as tapping the app's icon does. */
    public static iWanVpnClient launch() {
        return Robolectric.buildActivity(iWanVpnClient.class).setup().get();
    }

    /** Hands each intent that the app started a service with to that service's one instance. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliverServiceIntents() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            services.clear();
            servicesApp = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // startId is always 1, unlike Android, which gives each start of a service a new,
            // rising id.
            controller.withIntent(intent).startCommand(0, 1);
            if (shadowOf((Service) controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
            }
        }
    }

    /** Runs the main thread and the started services until the condition holds; false on time-out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            deliverServiceIntents();
            // the phone's clock moves with real time
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** An ICMP echo request from the tunnel's address to dst, with size bytes in all. */
    public static byte[] echoRequest(byte[] dst, int size) {
        ByteBuffer p = ByteBuffer.allocate(size);
        p.put((byte) 0x45).put((byte) 0).putShort((short) size).putInt(0);
        p.put((byte) 64).put((byte) 1).putShort((short) 0);
        p.put(IWanServer.CLIENT_IP).put(dst);
        // Both checksums stay 0, where a phone's IP stack fills them in.
        p.put((byte) 8).put((byte) 0).putShort((short) 0).putShort((short) 1).putShort((short) 1);
        while (p.hasRemaining()) {
            p.put((byte) p.position());
        }
        return p.array();
    }

    /**
     * Sends a packet into the tunnel, as an app on the phone does, and returns what the tunnel
     * delivers back within the time, or an empty array.
     */
    public static byte[] sendThroughTunnel(byte[] ip, long millis) throws IOException {
        int before = (int) ShadowVpnServiceBuilder.tun.length();
        try (FileOutputStream out = new FileOutputStream(ShadowVpnServiceBuilder.tun, true)) {
            out.write(ip);
        }
        waitFor(() -> ShadowVpnServiceBuilder.tun.length() > before + ip.length, millis);
        byte[] all = Files.readAllBytes(ShadowVpnServiceBuilder.tun.toPath());
        return Arrays.copyOfRange(all, Math.min(all.length, before + ip.length), all.length);
    }
}
