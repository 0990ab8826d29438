/*
 * Opens the settings screen through the drawer and checks that its controls write straight into
 * the static ConnectInfo fields. A connection started afterwards against a local IWanServer must
 * carry those values, and values stored at connect time must come back after a new launch. The
 * connection test starts and stops the tunnel with the same floating button and waits for the
 * connection thread to end before the server closes.
 */
package com.pelvafen.android.iwanvpn.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.pelvafen.android.iwanvpn.ConnectionTest;
import com.pelvafen.android.iwanvpn.MainApplication;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;
import com.pelvafen.android.iwanvpn.iWanVpnClient;
import com.pelvafen.android.iwanvpn.stubs.IWanServer;
import com.pelvafen.android.iwanvpn.stubs.Phone;
import com.pelvafen.android.iwanvpn.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Collections;

/** Settings go into the next connection and, with the server, survive a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static iWanVpnClient openSettings() {
        iWanVpnClient activity = Phone.launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_gallery, 0);
        Phone.waitFor(() -> activity.findViewById(R.id.mtu) != null, 3000);
        return activity;
    }

    /**
     * Points the static connection fields at the loopback address and the given port, with the
     * credentials the test's server is built with.
     */
    private static void useServer(int port) {
        ConnectInfo.mServerName = "127.0.0.1";
        ConnectInfo.mServerPort = port;
        ConnectInfo.mUserName = "carol";
        ConnectInfo.mPassword = "pw";
    }

    @Test
    public void nextConnectionUsesMtuAndEncryption() throws Exception {
        iWanVpnClient activity = openSettings();
        activity.findViewById(R.id.unencrypted).performClick();
        activity.findViewById(R.id.keep).performClick();
        ((EditText) activity.findViewById(R.id.mtu)).setText("1300");
        // The clicks are expected to reach ConnectInfo straight away, before any connection.
        assertFalse(ConnectInfo.mEncrypted);
        assertTrue(ConnectInfo.gKeepAlive);

        // Port 0 lets the system pick a free UDP port, read back with getPort().
        try (IWanServer server = new IWanServer(0, "carol", "pw")) {
            useServer(server.getPort());
            // With a null prepare result, Robolectric's VpnService.prepare returns null, meaning
            // consent is already given, so the button can connect without a consent activity.
            ShadowVpnService.setPrepareResult(null);
            activity.findViewById(R.id.fab).performClick();
            MainApplication app = MainApplication.getInstance();
            assertTrue(Phone.waitFor(() -> app.isConnected, 10000));
            // The server records the MTU and encryption of the client's last OPEN, so these show
            // what the client actually sent.
            assertEquals(1300, server.openMtu);
            assertFalse(server.openEncrypt);
            // The tunnel built on the device side is expected to use the same MTU.
            assertEquals(1300, ShadowVpnServiceBuilder.last.mtu);
            activity.findViewById(R.id.fab).performClick();
            // The second tap is expected to end the connection; the test waits up to 10 s for its
            // thread to finish before the try block closes the server.
            assertTrue(Phone.waitFor(() -> !ConnectionTest.connectionThreadAlive(), 10000));
        }
    }

    @Test
    public void emptyMtuFallsBackTo1420() {
        iWanVpnClient activity = openSettings();
        ((EditText) activity.findViewById(R.id.mtu)).setText("1200");
        ((EditText) activity.findViewById(R.id.mtu)).setText("");
        // The field is set to 1200 and then emptied, so 1420 here comes from the empty text rather
        // than from a field that was never changed.
        assertEquals(1420, ConnectInfo.mMtu);
    }

    @Test
    public void serverSettingsAndWhitelistSurviveRestart() {
        iWanVpnClient first = Phone.launch();
        useServer(40999);
        ConnectInfo.mEncrypted = false;
        ConnectInfo.mMtu = 1280;
        ConnectInfo.mUsingWhitelist = true;
        ConnectInfo.mPackages = Collections.singleton("org.example.mail");
        // The tap is expected to store the server, credentials, encryption, MTU and whitelist;
        // only the second launch checks them.
        first.findViewById(R.id.fab).performClick();

        // Every field is overwritten with a different value before relaunching, so the asserted
        // values can only come back from storage, not from static fields left over.
        ConnectInfo.mServerName = "";
        ConnectInfo.mServerPort = 0;
        ConnectInfo.mEncrypted = true;
        ConnectInfo.mMtu = 1420;
        ConnectInfo.mUsingWhitelist = false;
        ConnectInfo.mPackages = Collections.emptySet();
        Phone.launch();
        assertEquals("127.0.0.1", ConnectInfo.mServerName);
        assertEquals(40999, ConnectInfo.mServerPort);
        assertEquals("carol", ConnectInfo.mUserName);
        assertFalse(ConnectInfo.mEncrypted);
        assertEquals(1280, ConnectInfo.mMtu);
        assertTrue(ConnectInfo.mUsingWhitelist);
        assertEquals(Collections.singleton("org.example.mail"), ConnectInfo.mPackages);
    }
}
