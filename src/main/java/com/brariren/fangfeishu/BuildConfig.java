package com.brariren.fangfeishu;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.brariren.fangfeishu";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0-debug";
  public static final String DEFAULT_API_ORIGIN = "https://api.service.example";
}
