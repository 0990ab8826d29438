/*
 * Holds one installed app's icon, display label and package name; AppsFragment shows the icon and
 * label and checks the package name against ConnectInfo.mPackages.
 */
package com.pelvafen.android.iwanvpn.bean;

import android.graphics.drawable.Drawable;

/**
 * 已安装应用的图标、名称和包名
 */
public class AppInfo {
    private Drawable icon;
    private String label;
    private String package_name;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }
}
