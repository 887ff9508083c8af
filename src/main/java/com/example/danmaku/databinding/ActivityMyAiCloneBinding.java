/*
 * Binds the activity_my_ai_clone layout, whose root must be a FrameLayout, and exposes six
 * descendant views as final fields. inflate builds the tree and passes it to bind, which checks
 * each ID in turn and throws on the first one it cannot find, so a returned binding never holds a
 * null field.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityMyAiCloneBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llAddOtherClone;

  @NonNull
  public final LinearLayout llAiClone;

  @NonNull
  public final FrameLayout topBar;

  @NonNull
  public final TextView tvAiCloneRow;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; bind is the only caller, and it passes the root after casting it to FrameLayout.
   */
  private ActivityMyAiCloneBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivBack,
      @NonNull LinearLayout llAddOtherClone, @NonNull LinearLayout llAiClone,
      @NonNull FrameLayout topBar, @NonNull TextView tvAiCloneRow, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.llAddOtherClone = llAddOtherClone;
    this.llAiClone = llAiClone;
    this.topBar = topBar;
    this.tvAiCloneRow = tvAiCloneRow;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyAiCloneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyAiCloneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the return value the layout root, which bind needs;
    // attaching, when asked for, happens through addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_my_ai_clone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyAiCloneBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // Six lookups run from iv_back to tv_title; a null result breaks out with id still naming the
    // missing view, and the code after the block turns it into an exception.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_add_other_clone;
      LinearLayout llAddOtherClone = ViewBindings.findChildViewById(rootView, id);
      if (llAddOtherClone == null) {
        break missingId;
      }

      id = R.id.ll_ai_clone;
      LinearLayout llAiClone = ViewBindings.findChildViewById(rootView, id);
      if (llAiClone == null) {
        break missingId;
      }

      id = R.id.top_bar;
      FrameLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_ai_clone_row;
      TextView tvAiCloneRow = ViewBindings.findChildViewById(rootView, id);
      if (tvAiCloneRow == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all six views exist; the FrameLayout cast can still throw
      // ClassCastException for a tree with a different root type.
      return new ActivityMyAiCloneBinding((FrameLayout) rootView, ivBack, llAddOtherClone,
          llAiClone, topBar, tvAiCloneRow, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message holds the full resource name of the first missing ID, not its number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
