/*
 * Binds the activity_login_new layout, rooted in a FrameLayout, by inflating it and then resolving
 * eleven descendant views by ID into final fields. inflate always delegates to bind, and bind
 * constructs the object only after every lookup has returned a view, so code holding a binding can
 * use each field without null checks. bind also accepts a tree inflated elsewhere, as long as it
 * has the same IDs and root type.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityLoginNewBinding implements ViewBinding {
  /**
   * getRoot returns this unchanged; it is typed as FrameLayout because bind casts the root view to
   * that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnPasswordLogin;

  @NonNull
  public final FrameLayout btnPhoneLogin;

  @NonNull
  public final FrameLayout btnQqLogin;

  @NonNull
  public final FrameLayout btnWechatLogin;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final LinearLayout llLoginButtons;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final NestedScrollView svContent;

  @NonNull
  public final TextView tvAgreementText;

  @NonNull
  public final TextView tvCompanyName;

  /**
   * Called only from bind, after each argument has been checked against null.
   */
  private ActivityLoginNewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout btnPasswordLogin, @NonNull FrameLayout btnPhoneLogin,
      @NonNull FrameLayout btnQqLogin, @NonNull FrameLayout btnWechatLogin,
      @NonNull ConstraintLayout container, @NonNull ImageView ivBackground,
      @NonNull LinearLayout llLoginButtons, @NonNull ProgressBar pbLoading,
      @NonNull NestedScrollView svContent, @NonNull TextView tvAgreementText,
      @NonNull TextView tvCompanyName) {
    this.rootView = rootView;
    this.btnPasswordLogin = btnPasswordLogin;
    this.btnPhoneLogin = btnPhoneLogin;
    this.btnQqLogin = btnQqLogin;
    this.btnWechatLogin = btnWechatLogin;
    this.container = container;
    this.ivBackground = ivBackground;
    this.llLoginButtons = llLoginButtons;
    this.pbLoading = pbLoading;
    this.svContent = svContent;
    this.tvAgreementText = tvAgreementText;
    this.tvCompanyName = tvCompanyName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginNewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the returned root is detached and gets no layout parameters
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so that inflate returns the layout's own root rather
    // than parent; attaching is then done by the explicit addView call.
    View root = inflater.inflate(R.layout.activity_login_new, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true, because it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginNewBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // The checks run in the listed order, from btn_password_login to tv_company_name; the first
    // miss skips the constructor call and leaves id set to that view's ID.
    missingId: {
      id = R.id.btn_password_login;
      FrameLayout btnPasswordLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnPasswordLogin == null) {
        break missingId;
      }

      id = R.id.btn_phone_login;
      FrameLayout btnPhoneLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnPhoneLogin == null) {
        break missingId;
      }

      id = R.id.btn_qq_login;
      FrameLayout btnQqLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnQqLogin == null) {
        break missingId;
      }

      id = R.id.btn_wechat_login;
      FrameLayout btnWechatLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnWechatLogin == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.iv_background;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.ll_login_buttons;
      LinearLayout llLoginButtons = ViewBindings.findChildViewById(rootView, id);
      if (llLoginButtons == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.sv_content;
      NestedScrollView svContent = ViewBindings.findChildViewById(rootView, id);
      if (svContent == null) {
        break missingId;
      }

      id = R.id.tv_agreement_text;
      TextView tvAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementText == null) {
        break missingId;
      }

      id = R.id.tv_company_name;
      TextView tvCompanyName = ViewBindings.findChildViewById(rootView, id);
      if (tvCompanyName == null) {
        break missingId;
      }

      // Because the cast comes last, a root of another type fails with ClassCastException only
      // after all eleven IDs have been found.
      return new ActivityLoginNewBinding((FrameLayout) rootView, btnPasswordLogin, btnPhoneLogin,
          btnQqLogin, btnWechatLogin, container, ivBackground, llLoginButtons, pbLoading, svContent,
          tvAgreementText, tvCompanyName);
    }
    // The numeric id is resolved to its resource name so the message names the view that was not
    // found, for example one ending in id/btn_qq_login if that view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
