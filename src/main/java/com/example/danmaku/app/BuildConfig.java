package com.example.danmaku.app;

/** 推送 SDK 配置（Gradle 生成类的形式；Maven 构建下手写）。AppId 为占位值：非空时各注册流程会执行。 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.example.danmaku.app";
  public static final String BUILD_TYPE = "debug";
  public static final String HUAWEI_PUSH_APP_ID = "HUAWEI_PUSH_APP_ID_PLACEHOLDER";
  public static final String HONOR_PUSH_APP_ID = "HONOR_PUSH_APP_ID_PLACEHOLDER";
  public static final String XIAOMI_PUSH_APP_ID = "XIAOMI_PUSH_APP_ID_PLACEHOLDER";
  public static final String XIAOMI_PUSH_APP_KEY = "XIAOMI_PUSH_APP_KEY_PLACEHOLDER";
  public static final String OPPO_PUSH_APP_KEY = "OPPO_PUSH_APP_KEY_PLACEHOLDER";
  public static final String OPPO_PUSH_APP_SECRET = "OPPO_PUSH_APP_SECRET_PLACEHOLDER";
}
