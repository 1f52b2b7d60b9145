package com.talveto.pos;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.talveto.pos.stallumi";

  public static final String BUILD_TYPE = "standalone";

  public static final String ACCOUNT_SERVICE_URL = "https://app.accounts.example";

  public static final String DEFAULT_BUSINESS_NAME = "Your business";

  public static final int LOCAL_POS_PORT = 8875;

  public static final int VERSION_CODE = 29;

  public static final String VERSION_NAME = "1.9.8-stally-beta-standalone";
}
