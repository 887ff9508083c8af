/*
 * Binds the views of the item_group_expandable layout to typed final fields: a frame, an edit text
 * paired with a text view, four images and a linear layout. The inflate overloads create the tree
 * from the layout resource and delegate to bind. bind checks each of the eight children in the
 * order written and either returns the holder or throws for the first ID it could not find. All
 * fields are final and set only in the private constructor, so one holder stays tied to one view
 * tree.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * No public constructor exists, so callers obtain instances through bind or inflate.
 */
@SuppressWarnings("all")
public final class ItemGroupExpandableBinding implements ViewBinding {
  /**
   * This is the root given to bind, cast to LinearLayout, and getRoot returns the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout cardGroupHeader;

  @NonNull
  public final EditText etGroupName;

  @NonNull
  public final ImageView ivEditGroup;

  @NonNull
  public final ImageView ivExpandArrow;

  @NonNull
  public final ImageView ivGroupCheck;

  @NonNull
  public final ImageView ivGroupDelete;

  @NonNull
  public final LinearLayout llCharactersContainer;

  @NonNull
  public final TextView tvGroupName;

  /**
   * This assigns the views that bind has already found non-null. There is no validation here.
   */
  private ItemGroupExpandableBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout cardGroupHeader, @NonNull EditText etGroupName,
      @NonNull ImageView ivEditGroup, @NonNull ImageView ivExpandArrow,
      @NonNull ImageView ivGroupCheck, @NonNull ImageView ivGroupDelete,
      @NonNull LinearLayout llCharactersContainer, @NonNull TextView tvGroupName) {
    this.rootView = rootView;
    this.cardGroupHeader = cardGroupHeader;
    this.etGroupName = etGroupName;
    this.ivEditGroup = ivEditGroup;
    this.ivExpandArrow = ivExpandArrow;
    this.ivGroupCheck = ivGroupCheck;
    this.ivGroupDelete = ivGroupDelete;
    this.llCharactersContainer = llCharactersContainer;
    this.tvGroupName = tvGroupName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupExpandableBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupExpandableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater. Passing false lets parent supply layout
    // params, and the explicit addView below does the attach, so a null parent with attachToParent
    // true throws NullPointerException.
    View root = inflater.inflate(R.layout.item_group_expandable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupExpandableBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the first missing view can be reported.
    int id;
    // On any null lookup, control breaks out of this block to the error path, with id holding the
    // ID that failed. If et_group_name is absent, only card_group_header has resolved, id stays
    // R.id.et_group_name, and the remaining six views are not searched.
    missingId: {
      id = R.id.card_group_header;
      FrameLayout cardGroupHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardGroupHeader == null) {
        break missingId;
      }

      id = R.id.et_group_name;
      EditText etGroupName = ViewBindings.findChildViewById(rootView, id);
      if (etGroupName == null) {
        break missingId;
      }

      id = R.id.iv_edit_group;
      ImageView ivEditGroup = ViewBindings.findChildViewById(rootView, id);
      if (ivEditGroup == null) {
        break missingId;
      }

      id = R.id.iv_expand_arrow;
      ImageView ivExpandArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandArrow == null) {
        break missingId;
      }

      id = R.id.iv_group_check;
      ImageView ivGroupCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupCheck == null) {
        break missingId;
      }

      id = R.id.iv_group_delete;
      ImageView ivGroupDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupDelete == null) {
        break missingId;
      }

      id = R.id.ll_characters_container;
      LinearLayout llCharactersContainer = ViewBindings.findChildViewById(rootView, id);
      if (llCharactersContainer == null) {
        break missingId;
      }

      id = R.id.tv_group_name;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout for this cast to succeed. Otherwise
      // ClassCastException is thrown here.
      return new ItemGroupExpandableBinding((LinearLayout) rootView, cardGroupHeader, etGroupName,
          ivEditGroup, ivExpandArrow, ivGroupCheck, ivGroupDelete, llCharactersContainer,
          tvGroupName);
    }
    // Only a break reaches this point. The resource name of the failed ID goes into the message,
    // and the exception means no partly built holder is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
