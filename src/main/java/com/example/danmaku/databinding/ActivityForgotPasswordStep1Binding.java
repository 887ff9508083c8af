/*
 * Wraps the inflated forgot-password step-one layout, whose root must be a FrameLayout, in an
 * object that exposes nineteen of its descendant views as final fields. Both inflate overloads
 * build the view tree from R.layout.activity_forgot_password_step1 and hand it to bind. bind looks
 * each view up by ID in a fixed order and calls the private constructor only when every lookup has
 * succeeded. A caller that already holds an inflated tree can call bind directly. Each instance
 * holds references into exactly one view tree.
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

public final class ActivityForgotPasswordStep1Binding implements ViewBinding {
  /**
   * This is the object that was passed to bind, narrowed to FrameLayout by the cast in bind, and
   * getRoot returns it unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is non-null in a returned binding, because bind throws before construction
   * if any lookup returned null.
   */
  @NonNull
  public final ImageView btnConfirm;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final EditText etConfirmPassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final EditText etVerification;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivBackground;

  @NonNull
  public final ImageView ivConfirmPasswordToggle;

  @NonNull
  public final ImageView ivNewPasswordToggle;

  @NonNull
  public final ImageView ivTitleForget;

  @NonNull
  public final ImageView ivTopStar1;

  @NonNull
  public final ImageView ivTopStar2;

  @NonNull
  public final LinearLayout llInputForm;

  @NonNull
  public final FrameLayout llTopNav;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final NestedScrollView svContent;

  @NonNull
  public final TextView tvGetVerification;

  @NonNull
  public final TextView tvTitleChangePassword;

  /**
   * Private, so bind is the only way to get an instance, and bind has already checked each
   * argument against null; the constructor itself stores the references without checking them.
   */
  private ActivityForgotPasswordStep1Binding(@NonNull FrameLayout rootView,
      @NonNull ImageView btnConfirm, @NonNull ConstraintLayout container,
      @NonNull EditText etConfirmPassword, @NonNull EditText etNewPassword,
      @NonNull EditText etPhone, @NonNull EditText etVerification, @NonNull ImageView ivBack,
      @NonNull ImageView ivBackground, @NonNull ImageView ivConfirmPasswordToggle,
      @NonNull ImageView ivNewPasswordToggle, @NonNull ImageView ivTitleForget,
      @NonNull ImageView ivTopStar1, @NonNull ImageView ivTopStar2,
      @NonNull LinearLayout llInputForm, @NonNull FrameLayout llTopNav,
      @NonNull ProgressBar pbLoading, @NonNull NestedScrollView svContent,
      @NonNull TextView tvGetVerification, @NonNull TextView tvTitleChangePassword) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.container = container;
    this.etConfirmPassword = etConfirmPassword;
    this.etNewPassword = etNewPassword;
    this.etPhone = etPhone;
    this.etVerification = etVerification;
    this.ivBack = ivBack;
    this.ivBackground = ivBackground;
    this.ivConfirmPasswordToggle = ivConfirmPasswordToggle;
    this.ivNewPasswordToggle = ivNewPasswordToggle;
    this.ivTitleForget = ivTitleForget;
    this.ivTopStar1 = ivTopStar1;
    this.ivTopStar2 = ivTopStar2;
    this.llInputForm = llInputForm;
    this.llTopNav = llTopNav;
    this.pbLoading = pbLoading;
    this.svContent = svContent;
    this.tvGetVerification = tvGetVerification;
    this.tvTitleChangePassword = tvTitleChangePassword;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgotPasswordStep1Binding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false returns a detached root whose layout parameters come from no
    // container, so the caller must place it in the window or a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotPasswordStep1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because with true the inflater would return
    // parent instead of the new layout root and bind would then search the wrong view; parent is
    // still used to give the root matching layout parameters.
    View root = inflater.inflate(R.layout.activity_forgot_password_step1, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is attached, so if a lookup fails, the exception is thrown while
    // the root is already in parent.
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one from inflate, as long as it contains all nineteen IDs
   * below and has a FrameLayout root.
   */
  @NonNull
  public static ActivityForgotPasswordStep1Binding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // The first null lookup jumps past the return to the exception code below, with id still
    // holding the failed ID; reaching the end of the block means all nineteen views were found.
    missingId: {
      // Only the first missing view is reported: if both et_phone and iv_back were absent, the
      // message would name et_phone, because it is checked earlier.
      id = R.id.btn_confirm;
      ImageView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.et_confirm_password;
      EditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.et_new_password;
      EditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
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

      id = R.id.iv_confirm_password_toggle;
      ImageView ivConfirmPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivConfirmPasswordToggle == null) {
        break missingId;
      }

      id = R.id.iv_new_password_toggle;
      ImageView ivNewPasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (ivNewPasswordToggle == null) {
        break missingId;
      }

      id = R.id.iv_title_forget;
      ImageView ivTitleForget = ViewBindings.findChildViewById(rootView, id);
      if (ivTitleForget == null) {
        break missingId;
      }

      id = R.id.iv_top_star_1;
      ImageView ivTopStar1 = ViewBindings.findChildViewById(rootView, id);
      if (ivTopStar1 == null) {
        break missingId;
      }

      id = R.id.iv_top_star_2;
      ImageView ivTopStar2 = ViewBindings.findChildViewById(rootView, id);
      if (ivTopStar2 == null) {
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

      id = R.id.tv_get_verification;
      TextView tvGetVerification = ViewBindings.findChildViewById(rootView, id);
      if (tvGetVerification == null) {
        break missingId;
      }

      id = R.id.tv_title_change_password;
      TextView tvTitleChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleChangePassword == null) {
        break missingId;
      }

      // The cast happens only after every lookup has succeeded, so a tree whose root is not a
      // FrameLayout passes all ID checks and then fails here with ClassCastException.
      return new ActivityForgotPasswordStep1Binding((FrameLayout) rootView, btnConfirm, container,
          etConfirmPassword, etNewPassword, etPhone, etVerification, ivBack, ivBackground,
          ivConfirmPasswordToggle, ivNewPasswordToggle, ivTitleForget, ivTopStar1, ivTopStar2,
          llInputForm, llTopNav, pbLoading, svContent, tvGetVerification, tvTitleChangePassword);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, so the message
    // names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers of bind and inflate never receive a partly populated binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
