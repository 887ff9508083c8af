/*
 * Wraps the custom-interest dialog layout in one object that holds a typed, non-null reference to
 * each of its views: a LinearLayout root, a title, a text field and two TextView buttons. Both
 * inflate overloads lead into bind. bind resolves every required child by ID and either builds the
 * instance through the private constructor or throws, naming the first ID it could not find. A
 * caller therefore never gets a binding with a missing view.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogOnboardingCustomInterestBinding implements ViewBinding {
  /**
   * Private, and reachable only through getRoot, which returns it as a LinearLayout rather than a
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCustomCancel;

  @NonNull
  public final TextView btnCustomConfirm;

  @NonNull
  public final EditText etCustomInterest;

  @NonNull
  public final TextView tvCustomInterestTitle;

  private DialogOnboardingCustomInterestBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCustomCancel, @NonNull TextView btnCustomConfirm,
      @NonNull EditText etCustomInterest, @NonNull TextView tvCustomInterestTitle) {
    this.rootView = rootView;
    this.btnCustomCancel = btnCustomCancel;
    this.btnCustomConfirm = btnCustomConfirm;
    this.etCustomInterest = etCustomInterest;
    this.tvCustomInterestTitle = tvCustomInterestTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOnboardingCustomInterestBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes get no parent LayoutParams, and the caller
    // must attach the view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOnboardingCustomInterestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument makes inflate return the layout's own root instead of the parent, which
    // bind needs. The parent is still used to build LayoutParams, and attaching happens below.
    // Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_onboarding_custom_interest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOnboardingCustomInterestBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btn_custom_cancel;
      TextView btnCustomCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomCancel == null) {
        break missingId;
      }

      id = R.id.btn_custom_confirm;
      TextView btnCustomConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnCustomConfirm == null) {
        break missingId;
      }

      id = R.id.et_custom_interest;
      EditText etCustomInterest = ViewBindings.findChildViewById(rootView, id);
      if (etCustomInterest == null) {
        break missingId;
      }

      id = R.id.tv_custom_interest_title;
      TextView tvCustomInterestTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomInterestTitle == null) {
        break missingId;
      }

      return new DialogOnboardingCustomInterestBinding((LinearLayout) rootView, btnCustomCancel,
          btnCustomConfirm, etCustomInterest, tvCustomInterestTitle);
    }
    // Reached only through a break, with id still holding the failed lookup. For example, a layout
    // without the cancel button reports a name ending in id/btn_custom_cancel, and the later views
    // are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
