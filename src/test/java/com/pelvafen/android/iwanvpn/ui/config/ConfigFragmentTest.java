/*
 * Fills the config database with three rows, launches the app and opens the config list from the
 * drawer. The tests then check the list's order and row titles, and where tapping a row, its
 * remove icon or the add button leads. Results are read from the nav controller's current
 * destination and from the home screen's server field and toolbar title, each polled with
 * Phone.waitFor up to 3000 ms.
 */
package com.pelvafen.android.iwanvpn.ui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pelvafen.android.iwanvpn.MainApplication;
import com.pelvafen.android.iwanvpn.R;
import com.pelvafen.android.iwanvpn.iWanVpnClient;
import com.pelvafen.android.iwanvpn.stubs.Phone;
import com.pelvafen.android.iwanvpn.ui.config.dao.ConfigDao;
import com.pelvafen.android.iwanvpn.ui.config.entity.ConfigInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved configs, newest first; modify, remove and add from the list. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {
    private ConfigDao dao;
    private iWanVpnClient activity;

    @Before
    public void setUp() {
        dao = MainApplication.getInstance().getConfigDatabase().configDao();
        for (int id = 1; id <= 3; id++) {
            ConfigInfo c = new ConfigInfo();
            c.id = id;
            // Row 2 gets no name, to cover the title format without one.
            c.name = id == 2 ? null : "cfg" + id;
            c.serverName = "s" + id + ".example.org";
            c.serverPort = 1000 + id;
            c.username = "u" + id;
            c.password = "p";
            dao.insertConfig(c);
        }
        activity = Phone.launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_config, 0);
        // Waits up to 3000 ms for the list to hold all three rows before any test runs.
        Phone.waitFor(() -> rows() != null && rows().getChildCount() == 3, 3000);
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.rv_linear);
    }

    /**
     * Reads the title at a child position, which is the row's place on screen, not the config id.
     */
    private String title(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.tv_title)).getText().toString();
    }

    private int destination() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment_content_main2)
                .getCurrentDestination().getId();
    }

    @Test
    public void listsNewestFirstAndTapOpensModify() {
        // Newest first puts id 3 at the top; the title is name, three spaces, then server:port,
        // and a row without a name (id 2) shows only server:port.
        assertEquals("cfg3   s3.example.org:1003", title(0));
        assertEquals("s2.example.org:1002", title(1));

        // Taps the second row, id 2, which should open home in modify mode filled from that row.
        rows().getChildAt(1).performClick();
        assertTrue(Phone.waitFor(() -> destination() == R.id.nav_home
                && activity.findViewById(R.id.et_server) != null, 3000));
        assertEquals("s2.example.org", ((EditText) activity.findViewById(R.id.et_server)).getText().toString());
        assertEquals(activity.getString(R.string.modifyConfig),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void removeIconDeletesRowAndAddButtonOpensAdd() {
        // The view with id iv_add in a row is its remove icon; row 0 holds config 3.
        View remove = rows().getChildAt(0).findViewById(R.id.iv_add);
        remove.performClick();
        // a second tap, and one on the row, while it is still animating out
        remove.performClick();
        ((View) remove.getParent()).performClick();
        // The delete reaches the database at once, while the list is waited on until the row has
        // gone.
        assertNull(dao.getConfigById(3));
        assertTrue(Phone.waitFor(() -> rows().getChildCount() == 2, 3000));
        // Config 2 moves up to the first row.
        assertEquals("s2.example.org:1002", title(0));

        // The add button opens home with an empty server field and the add title.
        activity.findViewById(R.id.btn_add).performClick();
        assertTrue(Phone.waitFor(() -> destination() == R.id.nav_home
                && activity.findViewById(R.id.et_server) != null, 3000));
        assertEquals("", ((EditText) activity.findViewById(R.id.et_server)).getText().toString());
        assertEquals(activity.getString(R.string.addConfig),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
