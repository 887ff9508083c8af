/*
 * Binds the activity_password_login view tree, whose root must be a FrameLayout, to typed final
 * fields for twelve required views. inflate builds the tree and passes it to bind, which resolves
 * each id in turn inside a labeled block and builds the instance only if every lookup is non-null.
 * The first missing view breaks out of the block, and the id left in the local variable is turned
 * into a resource name for the thrown NullPointerException.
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
 * 密码登录页布局绑定类。
 *
 * ActivityPasswordLoginBinding: activity_password_login布局
 */
public final class ActivityPasswordLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to FrameLayout only after all lookups succeed,
   * so a root of another type throws ClassCastException at that last step.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnLogin;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final ImageView ivTogglePassword;

  @NonNull
  public final LinearLayout llInputForm;

  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final NestedScrollView svContent;

  @NonNull
  public final TextView tvForgetPassword;

  /**
   * Private, so instances come only from bind after each argument has been checked against null.
   */
  private ActivityPasswordLoginBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnLogin,
      @NonNull ConstraintLayout container, @NonNull EditText etPassword,
      @NonNull EditText etPhone, @NonNull ImageView ivBack, @NonNull ImageView ivBackground,
      @NonNull ImageView ivTogglePassword, @NonNull LinearLayout llInputForm,
      @NonNull FrameLayout llTopNav, @NonNull ProgressBar pbLoading,
      @NonNull NestedScrollView svContent, @NonNull TextView tvForgetPassword) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.container = container;
    this.etPassword = etPassword;
    this.etPhone = etPhone;
    this.ivBack = ivBack;
    this.ivBackground = ivBackground;
    this.ivTogglePassword = ivTogglePassword;
    this.llInputForm = llInputForm;
    this.llTopNav = llTopNav;
    this.pbLoading = pbLoading;
    this.svContent = svContent;
    this.tvForgetPassword = tvForgetPassword;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPasswordLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only to generate the root's layout parameters unless attachToParent is true. In
   * that case parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static ActivityPasswordLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the layout root rather than parent, which is
    // what bind expects.
    View root = inflater.inflate(R.layout.activity_password_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPasswordLoginBinding bind(@NonNull View rootView) {
    // Assigned before each lookup, so after a break it names the view that was missing.
    int id;
    // Each break missingId jumps past the return straight to the throw. Lookups run in field
    // order, so if both et_password and et_phone are missing, the error names et_password.
    missingId: {
      id = R.id.btn_login;
      // The target type is inferred from the assignment, so a view of another type under this id
      // causes a ClassCastException rather than a null.
      ImageView btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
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

      id = R.id.iv_toggle_password;
      ImageView ivTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (ivTogglePassword == null) {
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

      id = R.id.tv_forget_password;
      TextView tvForgetPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgetPassword == null) {
        break missingId;
      }

      // Reached only when all twelve lookups have succeeded.
      return new ActivityPasswordLoginBinding((FrameLayout) rootView, btnLogin, container,
          etPassword, etPhone, ivBack, ivBackground, ivTogglePassword, llInputForm, llTopNav,
          pbLoading, svContent, tvForgetPassword);
    }
    // getResourceName gives a name of the form package:id/entry, for example ending in
    // id/tv_forget_password when that is the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
