package com.pelvafen.android.iwanvpn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelvafen.android.myapplication";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.3";
  public static final int VERSION_CODE = 19;
}
