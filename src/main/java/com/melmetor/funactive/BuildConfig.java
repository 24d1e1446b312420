package com.melmetor.funactive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melmetor.funactive";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 70016;
  public static final String VERSION_NAME = "7.0.16";
}
