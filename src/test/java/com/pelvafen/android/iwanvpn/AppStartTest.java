/*
 * Starts the main activity under Robolectric and checks its first screen: the toolbar title, the
 * six drawer entries, a connect button in the disconnected state, and a config database that
 * answers queries.
 */
package com.pelvafen.android.iwanvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensWithToolbarDrawerFabAndStatus() {
        // setupActivity drives the activity through create, start and resume, so the views below
        // are already laid out.
        iWanVpnClient activity = Robolectric.setupActivity(iWanVpnClient.class);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.menu_home), toolbar.getTitle().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The drawer must hold exactly the six entries checked by id below.
        assertEquals(6, drawer.size());
        for (int id : new int[]{R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow,
                R.id.nav_status, R.id.nav_config, R.id.nav_log}) {
            assertNotNull(drawer.findItem(id));
        }
        ExtendedFloatingActionButton fab = activity.findViewById(R.id.fab);
        // With no connection the floating button offers to connect and the status shows the
        // disconnected text.
        assertEquals(activity.getString(R.string.connect), fab.getText().toString());
        TextView status = activity.findViewById(R.id.connect_state);
        assertEquals(activity.getString(R.string.disconnectedStatus), status.getText().toString());
        // Opening the DAO and getting a non-null list shows that the database file and schema
        // opened on startup.
        assertNotNull(MainApplication.getInstance().getConfigDatabase().configDao().queryAllConfig());
    }
}
