package com.solvolia.threeds.widget;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.solvolia.threeds.widget";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nonIDCX";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.3.9";
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.solvolia.threeds.widget";
}
