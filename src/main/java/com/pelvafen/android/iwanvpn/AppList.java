/*
 * Builds a list of installed apps, each with icon, label and package name, and caches it in static
 * fields. Repeat calls with the same filter flag return the same list object without asking the
 * package manager again. A call with the other flag value discards the cache and rebuilds it, so a
 * caller holding the old list keeps its own copy.
 */
package com.pelvafen.android.iwanvpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelvafen.android.iwanvpn.bean.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppList {
    private static ArrayList<AppInfo> appBeanList;
    private static boolean appBeanListFiltered;

    public static ArrayList<AppInfo> getAllAppInfo(Context mContext,
            boolean filterSystem) {
        // The cache key is only the flag, so apps installed or removed after the list is built are
        // not seen until a call with the other flag value.
        if (appBeanList != null && appBeanListFiltered == filterSystem) {
            return appBeanList;
        }
        appBeanList = new ArrayList<>();
        appBeanListFiltered = filterSystem;

        PackageManager mPackageManager = mContext.getPackageManager();
        List<PackageInfo> packageList = mPackageManager.getInstalledPackages(0);
        AppInfo mAppInfo;
        for (PackageInfo pInfo : packageList) {
            mAppInfo = new AppInfo();

            mAppInfo.setIcon(pInfo.applicationInfo.loadIcon(mPackageManager));
            mAppInfo.setLabel(
                    mPackageManager.getApplicationLabel(pInfo.applicationInfo)
                            .toString());

            mAppInfo.setPackage_name(pInfo.applicationInfo.packageName);
            Log.i(" ", mAppInfo.getPackage_name());
            // System apps are left out only when filtering is requested
            if (((pInfo.applicationInfo.flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0) && filterSystem) {

            } else {
                appBeanList.add(mAppInfo);
            }
        }

        return appBeanList;
    }
}
