package com.alterel.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alterel.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tse_standard";
  public static final int VERSION_CODE = 1500;
  public static final String VERSION_NAME = "2.10";
}
