/*
 * Gives typed access to the privacy-policy dialog layout: a LinearLayout root holding title and
 * content TextViews, a CheckBox, and agree and disagree Buttons. The static inflate methods
 * produce a view tree and pass its root to bind. bind resolves each child by ID, stops at the
 * first one it cannot find, and then throws with that ID's resource name. When all five are
 * present, the private constructor stores them in public final fields, and getRoot returns the
 * root.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogPrivacyPolicyBinding implements ViewBinding {
  /**
   * Set once by the constructor. Its static type fixes what getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPrivacyAgree;

  @NonNull
  public final Button btnPrivacyDisagree;

  @NonNull
  public final CheckBox cbPrivacyConfirm;

  @NonNull
  public final TextView tvPrivacyContent;

  @NonNull
  public final TextView tvPrivacyTitle;

  private DialogPrivacyPolicyBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnPrivacyAgree, @NonNull Button btnPrivacyDisagree,
      @NonNull CheckBox cbPrivacyConfirm, @NonNull TextView tvPrivacyContent,
      @NonNull TextView tvPrivacyTitle) {
    this.rootView = rootView;
    this.btnPrivacyAgree = btnPrivacyAgree;
    this.btnPrivacyDisagree = btnPrivacyDisagree;
    this.cbPrivacyConfirm = cbPrivacyConfirm;
    this.tvPrivacyContent = tvPrivacyContent;
    this.tvPrivacyTitle = tvPrivacyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without parent LayoutParams. The caller decides where it
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets inflate return the inflated top view itself. The optional attach step
    // then adds it to the parent, which must be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_privacy_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyPolicyBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btn_privacy_agree;
      Button btnPrivacyAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyAgree == null) {
        break missingId;
      }

      id = R.id.btn_privacy_disagree;
      Button btnPrivacyDisagree = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacyDisagree == null) {
        break missingId;
      }

      // The lookup's result is assigned to a CheckBox. A view under this ID of another class fails
      // with ClassCastException rather than being reported as missing.
      id = R.id.cb_privacy_confirm;
      CheckBox cbPrivacyConfirm = ViewBindings.findChildViewById(rootView, id);
      if (cbPrivacyConfirm == null) {
        break missingId;
      }

      id = R.id.tv_privacy_content;
      TextView tvPrivacyContent = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyContent == null) {
        break missingId;
      }

      id = R.id.tv_privacy_title;
      TextView tvPrivacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyTitle == null) {
        break missingId;
      }

      // Reached only when all five lookups returned non-null, which is what makes the @NonNull
      // fields hold. The root must be a LinearLayout for the cast.
      return new DialogPrivacyPolicyBinding((LinearLayout) rootView, btnPrivacyAgree,
          btnPrivacyDisagree, cbPrivacyConfirm, tvPrivacyContent, tvPrivacyTitle);
    }
    // The message gives the full resource name of the first missing ID in the lookup order, for
    // example one ending in id/btn_privacy_agree when the agree button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
