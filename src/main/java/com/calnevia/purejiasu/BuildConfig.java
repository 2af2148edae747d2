package com.calnevia.purejiasu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnevia.purejiasu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rambutan";
  public static final int VERSION_CODE = 200020;
  public static final String VERSION_NAME = "2.0.2";
  public static final boolean IS_GOOGLE_PLAY = false;
  public static final String VIEW_VERSION = "1.0.0";
}
