/*
 * Binds the activity_phone_login view tree, whose root must be a FrameLayout, to typed final
 * fields for twelve required views. inflate creates the tree from the layout resource and passes
 * it to bind. bind checks each id in a fixed order inside a labeled block and builds the instance
 * only if every one is found. The first missing view breaks out to a NullPointerException carrying
 * that view's resource name, so a partly populated binding is never returned.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * 验证码登录页布局绑定类。
 *
 * ActivityPhoneLoginBinding: activity_phone_login布局
 */
public final class ActivityPhoneLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the incoming view to FrameLayout only at construction, so a
   * root of another type fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnLogin;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etVerification;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final LinearLayout llInputForm;

  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final TextView notReceiveVerification;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final NestedScrollView svContent;

  @NonNull
  public final TextView tvGetVerification;

  /**
   * Private, so instances come only from bind, which has checked every argument against null
   * first.
   */
  private ActivityPhoneLoginBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnLogin,
      @NonNull ConstraintLayout container, @NonNull EditText etPhone,
      @NonNull EditText etVerification, @NonNull ImageView ivBack, @NonNull ImageView ivBackground,
      @NonNull LinearLayout llInputForm, @NonNull FrameLayout llTopNav,
      @NonNull TextView notReceiveVerification, @NonNull ProgressBar pbLoading,
      @NonNull NestedScrollView svContent, @NonNull TextView tvGetVerification) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.container = container;
    this.etPhone = etPhone;
    this.etVerification = etVerification;
    this.ivBack = ivBack;
    this.ivBackground = ivBackground;
    this.llInputForm = llInputForm;
    this.llTopNav = llTopNav;
    this.notReceiveVerification = notReceiveVerification;
    this.pbLoading = pbLoading;
    this.svContent = svContent;
    this.tvGetVerification = tvGetVerification;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout parameters for the inflated root. If attachToParent is true, parent
   * must also be non-null because addView is called on it.
   */
  @NonNull
  public static ActivityPhoneLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout root rather than parent, which bind
    // relies on when casting.
    View root = inflater.inflate(R.layout.activity_phone_login, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so if a view is missing, the exception is thrown after the
      // root is already in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneLoginBinding bind(@NonNull View rootView) {
    // Assigned before each lookup; after a break it still holds the id whose lookup returned null.
    int id;
    // Each break missingId jumps past the return to the throw. Lookups follow field order, so if
    // et_verification and tv_get_verification are both absent, only et_verification is reported.
    missingId: {
      id = R.id.btn_login;
      // The target type is taken from the variable, so a view of another type under btn_login
      // raises ClassCastException rather than yielding null.
      ImageView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.et_verification;
      EditText etVerification = ViewBindings.findChildViewById(rootView, id);
      if (etVerification == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_background;
      ImageView ivBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivBackground == null) {
        break missingId;
      }

      id = R.id.ll_input_form;
      LinearLayout llInputForm = ViewBindings.findChildViewById(rootView, id);
      if (llInputForm == null) {
        break missingId;
      }

      id = R.id.ll_top_nav;
      FrameLayout llTopNav = ViewBindings.findChildViewById(rootView, id);
      if (llTopNav == null) {
        break missingId;
      }

      id = R.id.not_receive_verification;
      TextView notReceiveVerification = ViewBindings.findChildViewById(rootView, id);
      if (notReceiveVerification == null) {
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

      id = R.id.tv_get_verification;
      TextView tvGetVerification = ViewBindings.findChildViewById(rootView, id);
      if (tvGetVerification == null) {
        break missingId;
      }

      // Reached only when all twelve lookups have succeeded.
      return new ActivityPhoneLoginBinding((FrameLayout) rootView, btnLogin, container, etPhone,
          etVerification, ivBack, ivBackground, llInputForm, llTopNav, notReceiveVerification,
          pbLoading, svContent, tvGetVerification);
    }
    // getResourceName turns the failing id into a name of the form package:id/entry, which is
    // appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
