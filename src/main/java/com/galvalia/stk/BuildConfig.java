package com.galvalia.stk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galvalia.stk";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.4.0";
  public static final boolean DEMO_MODE = true;
  public static final String GATEWAY_BOOK_ID = "YOUR_GATEWAY_BOOK_ID";
  public static final String API_BASE_URL = "https://gateway.example/";
  public static final String GATEWAY_CLIENT_ID = "YOUR_GATEWAY_CLIENT_ID";
  public static final String GATEWAY_CLIENT_SECRET = "";
  public static final String GATEWAY_TOKEN = "";
  public static final String UPDATE_URL = "https://updates.example/";
}
