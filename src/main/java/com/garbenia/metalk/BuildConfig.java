package com.garbenia.metalk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garbenia.metalk";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.7.1";
  public static final int VERSION_CODE = 261;
}
