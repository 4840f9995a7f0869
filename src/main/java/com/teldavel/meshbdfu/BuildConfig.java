package com.teldavel.meshbdfu;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.teldavel.meshbdfu";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.1";
  public static final String MESHB_APP_VERSION_NAME = "debug-v3.1.(1)";
}
