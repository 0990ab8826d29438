/*
 * Installs two packages into Robolectric's package manager, opens the whitelist screen from the
 * drawer and works it as a user would: the header toolbar toggles the whitelist, a checkbox on the
 * second tab chooses an app, and the first tab is expected to list only chosen apps. After leaving
 * and reopening the screen, it connects to a local IWanServer and checks that the built tunnel
 * allows just the chosen package, then toggles the whitelist off again. row() finds list rows
 * through the fragment tree, since the lists are pages of a ViewPager.
 */
package com.pelvafen.android.iwanvpn.ui.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Collections;

/** The whitelist toggle and the chosen apps, which the tunnel then allows alone. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {

    /**
     * Registers a package with a fixed label through the shadow package manager, so it appears in
     * app lists without a real install.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Finds a row by its label on one pager page, or gives null if the page or row is not shown
     * yet; the tests pass it to Phone.waitFor until it is non-null.
     */
    private static View row(iWanVpnClient activity, int page, String label) {
        Fragment shown = activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment_content_main2)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        // Pages are found by the tag androidx's FragmentPagerAdapter gives them:
        // android:switcher:, the pager's view id, a colon, then the item id, which by default is
        // the page position.
        Fragment pageFragment = shown.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + page);
        RecyclerView list = pageFragment == null ? null : (RecyclerView) pageFragment.getView();
        // A page fragment can outlive its pager when the screen is left and reopened; its list
        // counts only if it sits in the pager now on screen, so no row is read from a stale view.
        if (list == null || list.getParent() != activity.findViewById(R.id.vp_content)) {
            return null;
        }
        // Only rows currently laid out as children are searched, so a row scrolled out of view
        // reads as null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.tv_label)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void chosenAppsAreTheOnlyOnesTheTunnelAllows() throws Exception {
        install("org.example.mail", "Mail");
        install("org.example.maps", "Maps");
        iWanVpnClient activity = Phone.launch();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_slideshow, 0);
        assertTrue(Phone.waitFor(() -> activity.findViewById(R.id.tl_head) != null, 3000));

        Toolbar head = activity.findViewById(R.id.tl_head);
        // One tap on the header turns the whitelist on and changes its title to the fixed text
        // asserted below.
        head.performClick();
        assertTrue(ConnectInfo.mUsingWhitelist);
        assertEquals("已启用白名单", head.getTitle().toString());

        ((TabLayout) activity.findViewById(R.id.tab_title)).getTabAt(1).select();
        assertTrue(Phone.waitFor(() -> row(activity, 1, "Maps") != null, 3000));
        // Ticking Maps on page 1 makes it the only chosen package.
        row(activity, 1, "Maps").findViewById(R.id.cb_app).performClick();
        assertEquals(Collections.singleton("org.example.maps"), ConnectInfo.mPackages);

        ((TabLayout) activity.findViewById(R.id.tab_title)).getTabAt(0).select();
        assertTrue(Phone.waitFor(() -> row(activity, 0, "Maps") != null, 3000));
        // Page 0 lists Maps, now chosen, but not Mail, which was never ticked.
        assertEquals(null, row(activity, 0, "Mail"));

        // leave the screen and come back: the new pager shows the pages again
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_home, 0);
        // vp_content being gone means the whitelist screen has been replaced before it is opened
        // again.
        assertTrue(Phone.waitFor(() -> activity.findViewById(R.id.vp_content) == null, 3000));
        drawer.getMenu().performIdentifierAction(R.id.nav_slideshow, 0);
        assertTrue(Phone.waitFor(() -> row(activity, 0, "Maps") != null, 3000));

        try (IWanServer server = new IWanServer(0, "dave", "pw")) {
            ConnectInfo.mServerName = "127.0.0.1";
            ConnectInfo.mServerPort = server.getPort();
            ConnectInfo.mUserName = "dave";
            ConnectInfo.mPassword = "pw";
            // A null prepare result lets the connect tap go straight to the tunnel without the
            // consent activity.
            ShadowVpnService.setPrepareResult(null);
            activity.findViewById(R.id.fab).performClick();
            MainApplication app = MainApplication.getInstance();
            assertTrue(Phone.waitFor(() -> app.isConnected, 10000));
            // The tunnel's allowed apps are exactly the one ticked package, as a list of one.
            assertEquals(Collections.singletonList("org.example.maps"), ShadowVpnServiceBuilder.last.allowedApps);
            activity.findViewById(R.id.fab).performClick();
            assertTrue(Phone.waitFor(() -> !ConnectionTest.connectionThreadAlive(), 10000));
        }
        ((Toolbar) activity.findViewById(R.id.tl_head)).performClick();
        // A second tap on the header turns the whitelist off again.
        assertFalse(ConnectInfo.mUsingWhitelist);
    }
}
