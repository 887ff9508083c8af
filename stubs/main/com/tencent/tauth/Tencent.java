// Stand-in for the QQ open SDK (not served by any registry): a plain local sign-in service.
// login() signs in a made-up QQ user: it posts to the listener, on the main thread, a JSONObject
// with openid, access_token (both numbered by a process-wide counter) and expires_in, which a
// backend stand-in can treat as a QQ user. Results never come back through activities here, so
// onActivityResultData/handleResultData have nothing to deliver.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
  private static final AtomicInteger SIGN_INS = new AtomicInteger();
  private static final long EXPIRES_IN_SECONDS = 7776000L;

  private String accessToken;
  private String openId;
  private long expiresAtMs;

  public static Tencent createInstance(String appId, Context context) {
    return appId == null || appId.isEmpty() ? null : new Tencent();
  }

  public static void setIsPermissionGranted(boolean granted, String model) {}

  public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    return false;
  }

  public static boolean handleResultData(Intent data, IUiListener listener) {
    return false;
  }

  public static void resetTargetAppInfoCache() {}

  public static void resetQQAppInfoCache() {}

  public static void resetTimAppInfoCache() {}

  public boolean isQQInstalled(Context context) {
    return true;
  }

  /** Returns 0 (sign-in started); the listener hears the result once the caller's turn ends. */
  public int login(Activity activity, String scope, IUiListener listener) {
    int n = SIGN_INS.incrementAndGet();
    JSONObject response = new JSONObject();
    try {
      response.put("openid", "qq_openid_" + n);
      response.put("access_token", "qq_token_" + n);
      response.put("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
    return 0;
  }

  public void logout(Context context) {
    accessToken = null;
    openId = null;
    expiresAtMs = 0L;
  }

  public boolean isSessionValid() {
    return accessToken != null && openId != null && System.currentTimeMillis() < expiresAtMs;
  }

  public void setAccessToken(String token, String expiresInSeconds) {
    accessToken = token;
    expiresAtMs = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000L;
  }

  public void setOpenId(String openId) {
    this.openId = openId;
  }
}
