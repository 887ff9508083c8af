/*
 * Binds the group-selection dialog layout, a FrameLayout root with a title, a ScrollView, a
 * RadioGroup, and cancel and confirm TextViews, to final typed fields. The inflate methods create
 * the views and delegate to bind. bind resolves the five IDs in a fixed order and either returns a
 * fully populated instance or throws with the resource name of the first ID not found. Callers can
 * rely on every field being non-null.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogSquareSelectGroupBinding implements ViewBinding {
  /**
   * Returned by getRoot as a FrameLayout, the type bind casts the incoming root to.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final RadioGroup rgGroups;

  @NonNull
  public final ScrollView scrollGroups;

  @NonNull
  public final TextView tvTitle;

  private DialogSquareSelectGroupBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnConfirm, @NonNull RadioGroup rgGroups,
      @NonNull ScrollView scrollGroups, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.rgGroups = rgGroups;
    this.scrollGroups = scrollGroups;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSquareSelectGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent-derived LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSquareSelectGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because the third argument is false, root is the inflated top view rather than the parent,
    // which is the view bind must receive. A true attachToParent with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.dialog_square_select_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSquareSelectGroupBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      // rg_groups and scroll_groups are both searched from rootView. Whether the RadioGroup sits
      // inside the ScrollView does not affect the lookup.
      id = R.id.rg_groups;
      RadioGroup rgGroups = ViewBindings.findChildViewById(rootView, id);
      if (rgGroups == null) {
        break missingId;
      }

      id = R.id.scroll_groups;
      ScrollView scrollGroups = ViewBindings.findChildViewById(rootView, id);
      if (scrollGroups == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Runs only after all five lookups succeeded. A root that is not a FrameLayout fails this
      // cast.
      return new DialogSquareSelectGroupBinding((FrameLayout) rootView, btnCancel, btnConfirm,
          rgGroups, scrollGroups, tvTitle);
    }
    // The message names only the first failing ID. If both rg_groups and tv_title are missing,
    // only rg_groups is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
