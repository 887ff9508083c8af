/*
 * Binds the birth date wheel dialog: inflate loads R.layout.dialog_onboarding_birth_wheel and bind
 * looks up cancel and confirm TextViews, three NumberPickers and a title TextView under a
 * LinearLayout root. It creates the binding only when all six are found. A missing id throws a
 * NullPointerException naming it, and a root that is not a LinearLayout fails the cast in bind.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogOnboardingBirthWheelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBirthCancel;

  @NonNull
  public final TextView btnBirthConfirm;

  /**
   * The three pickers are bound without any range or value setup; min, max and wrap settings must
   * come from the layout or the caller.
   */
  @NonNull
  public final NumberPicker npDay;

  @NonNull
  public final NumberPicker npMonth;

  @NonNull
  public final NumberPicker npYear;

  @NonNull
  public final TextView tvBirthTitle;

  private DialogOnboardingBirthWheelBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBirthCancel, @NonNull TextView btnBirthConfirm,
      @NonNull NumberPicker npDay, @NonNull NumberPicker npMonth, @NonNull NumberPicker npYear,
      @NonNull TextView tvBirthTitle) {
    this.rootView = rootView;
    this.btnBirthCancel = btnBirthCancel;
    this.btnBirthConfirm = btnBirthConfirm;
    this.npDay = npDay;
    this.npMonth = npMonth;
    this.npYear = npYear;
    this.tvBirthTitle = tvBirthTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOnboardingBirthWheelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOnboardingBirthWheelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here; attachment happens below, so parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_onboarding_birth_wheel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOnboardingBirthWheelBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    // Lookups run cancel, confirm, day, month, year, title; the first null ends the block, so only
    // that id is reported even if later ones are also absent.
    missingId: {
      id = R.id.btn_birth_cancel;
      TextView btnBirthCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnBirthCancel == null) {
        break missingId;
      }

      id = R.id.btn_birth_confirm;
      TextView btnBirthConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnBirthConfirm == null) {
        break missingId;
      }

      id = R.id.np_day;
      NumberPicker npDay = ViewBindings.findChildViewById(rootView, id);
      if (npDay == null) {
        break missingId;
      }

      id = R.id.np_month;
      NumberPicker npMonth = ViewBindings.findChildViewById(rootView, id);
      if (npMonth == null) {
        break missingId;
      }

      id = R.id.np_year;
      NumberPicker npYear = ViewBindings.findChildViewById(rootView, id);
      if (npYear == null) {
        break missingId;
      }

      id = R.id.tv_birth_title;
      TextView tvBirthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBirthTitle == null) {
        break missingId;
      }

      // The root is cast only here, so a root of another class throws ClassCastException after all
      // six children were already found.
      return new DialogOnboardingBirthWheelBinding((LinearLayout) rootView, btnBirthCancel,
          btnBirthConfirm, npDay, npMonth, npYear, tvBirthTitle);
    }
    // Turns the saved id into its full name, for example com.example.danmaku:id/np_year, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
