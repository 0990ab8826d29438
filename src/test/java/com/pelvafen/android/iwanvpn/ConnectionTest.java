/*
 * Drives full sessions through the UI against an IWanServer on the local machine: connecting from
 * the home button or the floating button, echoing packets through the tunnel, watching status
 * counters, disconnecting from each control, and a rejected login that shows up on the log screen.
 * Each test starts from a launched activity with a cleared log and no recorded VPN builder, and
 * tearDown waits for the connection thread to end before the next test. Threads are recognised by
 * the name iWanVpnService gives them.
 */
package com.pelvafen.android.iwanvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.pelvafen.android.iwanvpn.bean.ConnectInfo;
import com.pelvafen.android.iwanvpn.stubs.IWanServer;
import com.pelvafen.android.iwanvpn.stubs.Phone;
import com.pelvafen.android.iwanvpn.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

/** Connect, relay, disconnect, status and log, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private IWanServer server;
    private iWanVpnClient activity;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        // The server is given port 0, and the tests read the port actually in use back with
        // getPort.
        server = new IWanServer(0, "alice", "secret");
        // A null prepare result means VPN consent is already granted, so connecting shows no
        // system dialog.
        ShadowVpnService.setPrepareResult(null);
        // Cleared so a test can tell whether a tunnel was built during it.
        ShadowVpnServiceBuilder.last = null;
        // The log buffer is shared and static, so it is emptied before each test's log checks.
        CommonInfo.logStr.setLength(0);
        activity = Phone.launch();
        app = MainApplication.getInstance();
    }

    @After
    public void tearDown() {
        // A connected session is ended through the floating button, and the wait lets the thread
        // finish before the server closes and the next test begins.
        if (app.isConnected) {
            activity.findViewById(R.id.fab).performClick();
        }
        Phone.waitFor(() -> !connectionThreadAlive(), 10000);
        server.close();
    }

    /** Whether an iWanVpnConnection thread still runs. */
    public static boolean connectionThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("iWanVpnThread") && t.isAlive());
    }

    private void fillHome(String password) {
        ((TextView) activity.findViewById(R.id.et_server)).setText("127.0.0.1");
        ((TextView) activity.findViewById(R.id.et_port)).setText(String.valueOf(server.getPort()));
        ((TextView) activity.findViewById(R.id.et_username)).setText("alice");
        ((TextView) activity.findViewById(R.id.et_password)).setText(password);
    }

    private void openFromDrawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    private int destination() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment_content_main2)
                .getCurrentDestination().getId();
    }

    /**
     * Offsets follow the IPv4 and ICMP layout: bytes 12 to 15 are the source and 16 to 19 the
     * destination, byte 20 is the ICMP type, where 0 means echo reply, and the payload starts at
     * byte 28 after the 8-byte ICMP header. The reply must come from the gateway to the client and
     * carry the request's payload unchanged.
     */
    private static void assertEchoReply(byte[] request, byte[] reply) {
        assertEquals(request.length, reply.length);
        assertEquals(0, reply[20]);
        assertArrayEquals(IWanServer.GATEWAY_IP, Arrays.copyOfRange(reply, 12, 16));
        assertArrayEquals(IWanServer.CLIENT_IP, Arrays.copyOfRange(reply, 16, 20));
        assertArrayEquals(Arrays.copyOfRange(request, 28, request.length),
                Arrays.copyOfRange(reply, 28, reply.length));
    }

    @Test
    public void homeButtonConnectsRelaysAndFabDisconnects() throws Exception {
        // This run has encryption turned off.
        ConnectInfo.mEncrypted = false;
        fillHome("secret");
        activity.findViewById(R.id.btn_connect).performClick();

        // A successful connect also moves the app to the status screen.
        assertTrue(Phone.waitFor(() -> app.isConnected && destination() == R.id.nav_status, 10000));
        ExtendedFloatingActionButton fab = activity.findViewById(R.id.fab);
        assertEquals(activity.getString(R.string.disconnect), fab.getText().toString());
        // Checks the address and prefix that the VPN builder received for the tunnel.
        assertEquals("10.8.0.2/32", ShadowVpnServiceBuilder.last.address);

        byte[] request = Phone.echoRequest(IWanServer.GATEWAY_IP, 84);
        assertEchoReply(request, Phone.sendThroughTunnel(request, 5000));

        // the status screen counts time and traffic each second
        Button status = activity.findViewById(R.id.connect_button);
        // Waits for at least three counted seconds and for traffic in both directions.
        assertTrue(Phone.waitFor(() -> app.connectedTime >= 3 && app.uplinkTraffic > 0
                && app.downlinkTraffic > 0, 10000));
        assertTrue(Phone.waitFor(() -> status.getText().toString().startsWith("00:00:0"), 3000));
        assertTrue(((TextView) activity.findViewById(R.id.text_send)).getText().toString()
                .startsWith(activity.getString(R.string.uploadTotal)));

        // The floating button now disconnects; the thread must end, the flag clear, and both
        // labels return to their disconnected text.
        fab.performClick();
        assertTrue(Phone.waitFor(() -> !connectionThreadAlive(), 10000));
        assertFalse(app.isConnected);
        assertEquals(activity.getString(R.string.connect), fab.getText().toString());
        assertEquals(activity.getString(R.string.disconnectedStatus),
                ((Button) activity.findViewById(R.id.connect_state)).getText().toString());
    }

    @Test
    public void fabConnectsEncryptedAnswersHeartbeatsAndStatusButtonDisconnects() throws Exception {
        // The floating button connects from ConnectInfo directly, so the values are set here
        // instead of through the home form.
        ConnectInfo.mServerName = "127.0.0.1";
        ConnectInfo.mServerPort = server.getPort();
        ConnectInfo.mUserName = "alice";
        ConnectInfo.mPassword = "secret";
        ConnectInfo.mEncrypted = true;
        ConnectInfo.mMtu = 1420;
        activity.findViewById(R.id.fab).performClick();
        assertTrue(Phone.waitFor(() -> app.isConnected, 10000));

        byte[] small = Phone.echoRequest(IWanServer.GATEWAY_IP, 100);
        assertEchoReply(small, Phone.sendThroughTunnel(small, 5000));
        // too large for one packet within the MTU: the reply comes back in two IPFRAG pieces
        byte[] large = Phone.echoRequest(IWanServer.GATEWAY_IP, 1416);
        // The reassembled reply must match the request just as the small one did.
        assertEchoReply(large, Phone.sendThroughTunnel(large, 5000));
        assertTrue(Phone.waitFor(() -> server.echoes.get() >= 1, 5000));
        // Closing the server must reach the client as a close message, which shows up in the log.
        server.close();
        assertTrue(Phone.waitFor(() -> CommonInfo.logStr.toString().contains("Received Server Close message"), 3000));

        openFromDrawer(R.id.nav_status);
        assertTrue(Phone.waitFor(() -> activity.findViewById(R.id.connect_button) != null, 3000));
        // The status screen's button disconnects and the app returns to home.
        activity.findViewById(R.id.connect_button).performClick();
        assertTrue(Phone.waitFor(() -> !connectionThreadAlive() && destination() == R.id.nav_home, 10000));
        assertFalse(app.isConnected);
        assertEquals(activity.getString(R.string.disconnectedStatus),
                ((Button) activity.findViewById(R.id.connect_state)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRejectedAndLogShowsIt() {
        fillHome("wrong");
        activity.findViewById(R.id.btn_connect).performClick();

        // A bad password ends the thread without connecting, and the error text is logged.
        assertTrue(Phone.waitFor(() -> !connectionThreadAlive()
                && CommonInfo.logStr.toString().contains("Username or password error."), 10000));
        assertFalse(app.isConnected);
        // No VPN builder was used, so no tunnel was set up.
        assertNull(ShadowVpnServiceBuilder.last);

        // The log screen shows the shared log buffer, so the same error appears there.
        openFromDrawer(R.id.nav_log);
        assertTrue(Phone.waitFor(() -> activity.findViewById(R.id.et_logs) != null, 3000));
        TextView log = activity.findViewById(R.id.et_logs);
        assertTrue(Phone.waitFor(() -> log.getText().toString().contains("Username or password error."), 3000));
        // its second button stops the refresh
        activity.findViewById(R.id.btn_clear).performClick();
        // Logged after the refresh stopped, then waited on with a condition that is never true, so
        // the test pauses about 2.5 seconds; the line must not appear on screen.
        Log.i("ConnectionTest", "after stop");
        Phone.waitFor(() -> false, 2500);
        assertFalse(log.getText().toString().contains("after stop"));
    }
}
