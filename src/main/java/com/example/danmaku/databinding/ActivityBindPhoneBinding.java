/*
 * Wraps an inflated activity_bind_phone layout in an object holding final references to twelve of
 * its views, among them two EditText inputs and a ProgressBar. Both inflate overloads end in bind,
 * which looks each view up by id and builds the binding only if every lookup succeeds; getRoot
 * returns the FrameLayout root. References are set once in the private constructor and never
 * reassigned.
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

public final class ActivityBindPhoneBinding implements ViewBinding {
  /**
   * Must be a FrameLayout, since bind casts the view it is given to that type without checking.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnSubmit;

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

  private ActivityBindPhoneBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnSubmit,
      @NonNull ConstraintLayout container, @NonNull EditText etPhone,
      @NonNull EditText etVerification, @NonNull ImageView ivBack, @NonNull ImageView ivBackground,
      @NonNull LinearLayout llInputForm, @NonNull FrameLayout llTopNav,
      @NonNull TextView notReceiveVerification, @NonNull ProgressBar pbLoading,
      @NonNull NestedScrollView svContent, @NonNull TextView tvGetVerification) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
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

  /**
   * Delegates with a null parent and attachToParent false, so the root comes back detached and
   * without container layout params.
   */
  @NonNull
  public static ActivityBindPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent to the inflater while keeping its attach flag false lets the root take layout
   * params from parent; it is then attached by addView only if asked. A null parent with
   * attachToParent true fails at addView.
   */
  @NonNull
  public static ActivityBindPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_bind_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBindPhoneBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it holding the first missing view's id; with
    // both EditText views missing, for example, et_phone is reported because it is searched before
    // et_verification.
    missingId: {
      id = R.id.btn_submit;
      ImageView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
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

      // Only reached when none of the twelve lookups broke out; the cast to FrameLayout throws
      // ClassCastException for any other root type.
      return new ActivityBindPhoneBinding((FrameLayout) rootView, btnSubmit, container, etPhone,
          etVerification, ivBack, ivBackground, llInputForm, llTopNav, notReceiveVerification,
          pbLoading, svContent, tvGetVerification);
    }
    // The full resource name from getResourceName goes into the message, turning a layout lacking
    // a required view into an immediate NullPointerException instead of a binding with a null
    // field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
