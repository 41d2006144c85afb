package com.alrino.speedycraftmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alrino.speedycraftmobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.5.12";
  public static final int VERSION_CODE = 307339;
}
