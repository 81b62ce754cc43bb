package com.dratavia.ideallife;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.dratavia.devtool";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.1.1";
  public static final boolean ENABLE_UPDATE = true;
  public static final String ENVIRONMENT = "UAT";
  public static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
}
