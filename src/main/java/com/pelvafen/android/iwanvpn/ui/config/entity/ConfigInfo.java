/*
 * One saved server profile stored as a ConfigInfo row; the caller assigns id, and isdefault marks
 * the profile HomeFragment loads.
 */
package com.pelvafen.android.iwanvpn.ui.config.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 一条服务器连接配置
 */
@Entity
public class ConfigInfo {
    @PrimaryKey
    public int id;
    public String name;
    public String serverName;
    public int serverPort;
    public String username;
    public String password;
    public boolean encrypted;
    public boolean keepalive;
    public int mtu;
    public boolean isdefault;
}
