/*
 * Drives the home screen of the launched app under Robolectric and checks both its fields and the
 * static ConnectInfo values it fills. Rows go straight into the config database through the DAO
 * before launch. openHome then navigates to the home destination with an action and a config id to
 * pick its mode. Each press of connect is checked for which row becomes default, what ConnectInfo
 * holds, and whether the VPN consent activity is started.
 */
package com.pelvafen.android.iwanvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.EditText;

import androidx.navigation.Navigation;

import com.pelvafen.android.iwanvpn.bean.ConnectInfo;
import com.pelvafen.android.iwanvpn.stubs.Phone;
import com.pelvafen.android.iwanvpn.ui.config.dao.ConfigDao;
import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen's three modes, saving the default config, refusing an empty field. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private ConfigDao dao;
    private iWanVpnClient activity;

    /**
     * Builds a row whose fields all derive from the id, so assertions can be checked by
     * arithmetic: id 2 gives port 4002, user2/pass2, MTU 1402 and no encryption (even id), while
     * id 1 gives port 4001, user1/pass1 and encryption on.
     */
    static ConfigInfo config(int id, String name, String server) {
        ConfigInfo c = new ConfigInfo();
        c.id = id;
        c.name = name;
        c.serverName = server;
        c.serverPort = 4000 + id;
        c.username = "user" + id;
        c.password = "pass" + id;
        c.encrypted = id % 2 == 1;
        c.mtu = 1400 + id;
        return c;
    }

    @Before
    public void setUp() {
        // The flag is static and lives on across tests in the same JVM, so it is cleared first;
        // the first test then expects encryption and MTU in ConnectInfo to match the default row.
        ConnectInfo.isChangeEncrypt_MTU_keepAlive = false;
        dao = MainApplication.getInstance().getConfigDatabase().configDao();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Navigates to the home destination with the mode in ACTION and the row id in CONFIGID; the
     * tests use 2 with an existing id for modify and 1 with id 0 for add.
     */
    private void openHome(int action, int configId) {
        Bundle args = new Bundle();
        args.putInt(CommonInfo.ACTION, action);
        args.putInt(CommonInfo.CONFIGID, configId);
        Navigation.findNavController(activity, R.id.nav_host_fragment_content_main2).navigate(R.id.nav_home, args);
        Phone.waitFor(() -> true, 0);
    }

    @Test
    public void showsDefaultConfigAndSavesItAsDefaultOnConnect() {
        dao.insertConfig(config(1, "office", "vpn.example.org"));
        dao.insertDefaultConfig(config(2, "home", "10.0.0.2"));
        // Launching after both inserts lets the home screen show the row stored as default (id 2),
        // not the plain insert (id 1).
        activity = Phone.launch();

        assertEquals("home", text(R.id.et_name));
        assertEquals("4002", text(R.id.et_port));
        assertFalse(ConnectInfo.mEncrypted);
        assertEquals(1402, ConnectInfo.mMtu);

        // modify mode loads the row by id; connecting makes it the default
        openHome(2, 1);
        assertEquals("vpn.example.org", text(R.id.et_server));
        activity.findViewById(R.id.btn_connect).performClick();
        // Row 1, edited in modify mode, has taken the default flag over from row 2.
        assertEquals(1, dao.getDefaultConfig().id);
        assertEquals("vpn.example.org", ConnectInfo.mServerName);
        assertEquals(4001, ConnectInfo.mServerPort);
        assertEquals("user1", ConnectInfo.mUserName);
        assertEquals("pass1", ConnectInfo.mPassword);
    }

    @Test
    public void addModeStartsBlankAndRefusesAnEmptyField() {
        dao.insertDefaultConfig(config(5, "lab", "lab.example.org"));
        activity = Phone.launch();
        openHome(1, 0);
        assertEquals("", text(R.id.et_server));

        ((EditText) activity.findViewById(R.id.et_server)).setText("new.example.org");
        ((EditText) activity.findViewById(R.id.et_port)).setText("443");
        ((EditText) activity.findViewById(R.id.et_username)).setText("bob");
        // Server, port and username are filled but the password is left empty, so this press is
        // expected to be refused.
        activity.findViewById(R.id.btn_connect).performClick();
        EditText password = activity.findViewById(R.id.et_password);
        assertEquals(activity.getString(R.string.required), password.getError().toString());
        // The only other row is id 5, so the test expects a new row to be saved under id 6; null
        // here means nothing was written.
        assertNull(dao.getConfigById(6));
        // No activity was started for a result, so the refused press never reached the VPN consent
        // step.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        password.setText("pw");
        activity.findViewById(R.id.btn_connect).performClick();
        ConfigInfo saved = dao.getConfigById(6);
        assertEquals("new.example.org", saved.serverName);
        assertTrue(saved.isdefault);
        // Only one row stays default: saving the new row clears the flag on row 5.
        assertFalse(dao.getConfigById(5).isdefault);
        // the VPN consent dialog comes up
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
