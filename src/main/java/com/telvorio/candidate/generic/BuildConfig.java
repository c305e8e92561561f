package com.telvorio.candidate.generic;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvorio.accelerate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "accelerate";
  public static final int VERSION_CODE = 303131;
  public static final String VERSION_NAME = "3.3.13";
}
