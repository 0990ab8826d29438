/*
 * Stand-in for the phone's launcher and screen: Robolectric hosts the app here, so this opens the
 * launcher activity iWanVpnClient and prints what its screen shows. Given a server
 * (-Diwan.server=HOST:PORT -Diwan.user=... -Diwan.password=...), it then types them into the home
 * screen, taps its connect button, pings the gateway through the tunnel and disconnects, printing
 * each screen. Run: mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.pelvafen.android.iwanvpn.stubs;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.pelvafen.android.iwanvpn.CommonInfo;
import com.pelvafen.android.iwanvpn.MainApplication;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.iWanVpnClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        iWanVpnClient activity = Phone.launch();
        show(activity);
        String server = System.getProperty("iwan.server");
        if (server == null) {
            return;
        }
        // the user grants the VPN consent dialog
        ShadowVpnService.setPrepareResult(null);
        ((TextView) activity.findViewById(R.id.et_server)).setText(server.split(":")[0]);
        ((TextView) activity.findViewById(R.id.et_port)).setText(server.split(":")[1]);
        ((TextView) activity.findViewById(R.id.et_username)).setText(System.getProperty("iwan.user"));
        ((TextView) activity.findViewById(R.id.et_password)).setText(System.getProperty("iwan.password"));
        activity.findViewById(R.id.btn_connect).performClick();
        MainApplication app = MainApplication.getInstance();
        Phone.waitFor(() -> app.isConnected, 10000);
        // The phone's clock and services move only while waitFor runs; a condition that never
        // holds runs them the full 3000 ms, so the next screen shows the settled state.
        Phone.waitFor(() -> false, 3000);
        show(activity);
        if (app.isConnected) {
            byte[] reply = Phone.sendThroughTunnel(Phone.echoRequest(IWanServer.GATEWAY_IP, 84), 5000);
            // Byte 20 is the ICMP type after a 20-byte IPv4 header; 0 means echo reply, and
            // nothing else in the reply is checked.
            System.out.println("ping 10.8.0.1: " + (reply.length > 20 && reply[20] == 0
                    ? "echo reply, " + reply.length + " bytes" : "no reply"));
            activity.findViewById(R.id.fab).performClick();
            Phone.waitFor(() -> false, 2000);
            show(activity);
        }
        System.out.println("log:\n" + CommonInfo.logStr);
    }

    private static void show(iWanVpnClient activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("toolbar: " + toolbar.getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            items.append(drawer.getItem(i).getTitle()).append(i + 1 < drawer.size() ? ", " : "");
        }
        System.out.println("drawer: " + items);
        System.out.println("fab: " + ((TextView) activity.findViewById(R.id.fab)).getText());
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.connect_state)).getText());
        TextView time = activity.findViewById(R.id.connect_button);
        if (time != null) {
            System.out.println("status screen: " + time.getText().toString().replace("\n\n", " ")
                    + ", " + ((TextView) activity.findViewById(R.id.text_send)).getText()
                    + ", " + ((TextView) activity.findViewById(R.id.text_receive)).getText());
        }
    }
}
