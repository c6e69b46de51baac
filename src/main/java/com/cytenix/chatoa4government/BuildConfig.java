package com.cytenix.chatoa4government;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cytenix.chatoa4government";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "9.3.0";
  // Fields from default config.
  public static final int VERSION_CODE = 930;
}
