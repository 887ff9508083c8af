/*
 * Provides typed, non-null access to the ten child views of the version-update dialog layout: an
 * icon, title, version and log TextViews, a force-update badge, a CheckBox, later and update
 * TextViews, and a nested LinearLayout that holds buttons. Callers inflate the layout through
 * either inflate overload, or pass an existing root to bind. bind checks the ten IDs one by one in
 * a fixed order and throws on the first one it cannot find. Only when all ten are found does it
 * call the private constructor, so a constructed binding has no null fields. getRoot returns the
 * LinearLayout root.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogVersionUpdateBinding implements ViewBinding {
  /**
   * Distinct from layoutButtons: this is the layout's top view, and the other is a LinearLayout
   * found below it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnLater;

  @NonNull
  public final TextView btnUpdate;

  @NonNull
  public final CheckBox cbSkip7Days;

  @NonNull
  public final ImageView ivUpdateIcon;

  /**
   * Resolved by the same child search as the TextViews, so it may sit at any depth under the root.
   */
  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final TextView tvCurrentVersion;

  @NonNull
  public final TextView tvForceUpdateBadge;

  @NonNull
  public final TextView tvNewVersion;

  @NonNull
  public final TextView tvUpdateLog;

  @NonNull
  public final TextView tvUpdateTitle;

  private DialogVersionUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView btnLater,
      @NonNull TextView btnUpdate, @NonNull CheckBox cbSkip7Days, @NonNull ImageView ivUpdateIcon,
      @NonNull LinearLayout layoutButtons, @NonNull TextView tvCurrentVersion,
      @NonNull TextView tvForceUpdateBadge, @NonNull TextView tvNewVersion,
      @NonNull TextView tvUpdateLog, @NonNull TextView tvUpdateTitle) {
    this.rootView = rootView;
    this.btnLater = btnLater;
    this.btnUpdate = btnUpdate;
    this.cbSkip7Days = cbSkip7Days;
    this.ivUpdateIcon = ivUpdateIcon;
    this.layoutButtons = layoutButtons;
    this.tvCurrentVersion = tvCurrentVersion;
    this.tvForceUpdateBadge = tvForceUpdateBadge;
    this.tvNewVersion = tvNewVersion;
    this.tvUpdateLog = tvUpdateLog;
    this.tvUpdateTitle = tvUpdateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVersionUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller must place the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVersionUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps inflate's return value as the dialog's own root, and addView performs
    // any requested attach. The parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_version_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVersionUpdateBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // These IDs match the field names exactly, for example cbSkip7Days, so an error message shows
    // the field name directly.
    missingId: {
      id = R.id.btnLater;
      TextView btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      TextView btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.cbSkip7Days;
      CheckBox cbSkip7Days = ViewBindings.findChildViewById(rootView, id);
      if (cbSkip7Days == null) {
        break missingId;
      }

      id = R.id.ivUpdateIcon;
      ImageView ivUpdateIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivUpdateIcon == null) {
        break missingId;
      }

      // A LinearLayout is expected here as well. A view of another class under this ID throws
      // ClassCastException instead of reaching the missing-view error.
      id = R.id.layoutButtons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.tvCurrentVersion;
      TextView tvCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentVersion == null) {
        break missingId;
      }

      id = R.id.tvForceUpdateBadge;
      TextView tvForceUpdateBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvForceUpdateBadge == null) {
        break missingId;
      }

      id = R.id.tvNewVersion;
      TextView tvNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvNewVersion == null) {
        break missingId;
      }

      id = R.id.tvUpdateLog;
      TextView tvUpdateLog = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateLog == null) {
        break missingId;
      }

      id = R.id.tvUpdateTitle;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      // All ten children passed their null checks before this point. The root itself must be a
      // LinearLayout, or the cast throws.
      return new DialogVersionUpdateBinding((LinearLayout) rootView, btnLater, btnUpdate,
          cbSkip7Days, ivUpdateIcon, layoutButtons, tvCurrentVersion, tvForceUpdateBadge, tvNewVersion,
          tvUpdateLog, tvUpdateTitle);
    }
    // Lookup order decides which ID is reported. For example, if btnUpdate and tvUpdateLog are
    // both missing, the check stops at btnUpdate, second of the ten, and the remaining eight are
    // skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
