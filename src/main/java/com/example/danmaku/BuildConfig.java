package com.example.danmaku;

/** 构建配置（Gradle 生成类的形式；Maven 构建下手写）。 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.example.danmaku";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "3.9.7";
  /** Google Play 应用内更新（本构建不使用） */
  public static final boolean USE_PLAY_IN_APP_UPDATE = false;
  /** 启动页检查版本并弹出更新弹窗 */
  public static final boolean SHOW_SPLASH_VERSION_UPDATE_DIALOG = true;
  /** AI 分身入口 */
  public static final boolean ENABLE_AI_CLONE = true;
  /** 角色生成走 bots/chat/completions */
  public static final boolean AI_CHARACTER_USE_BOT_API = false;
  /** 跳过登录后基础信息引导 */
  public static final boolean SKIP_POST_LOGIN_ONBOARDING = false;
}
