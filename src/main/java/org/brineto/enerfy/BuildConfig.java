package org.brineto.enerfy;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "eu.brineto.sdc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app12";
  public static final int VERSION_CODE = 717;
  public static final String VERSION_NAME = "1.0.717";
}
