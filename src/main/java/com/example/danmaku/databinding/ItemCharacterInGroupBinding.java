/*
 * Binds the views of the item_character_in_group layout to typed final fields, so callers reach
 * the checkbox, the three images, the content row and the three text views without repeated ID
 * lookups. Both inflate overloads produce a root view and pass it to bind. bind resolves each
 * child by ID in a fixed order, then either builds the holder or throws an exception that names
 * the first ID it could not find. A holder reflects exactly the one view tree it was bound from,
 * because every field is set once in the private constructor.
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

/**
 * The constructor is private, so instances come only from bind, which both inflate overloads also
 * go through.
 */
@SuppressWarnings("all")
public final class ItemCharacterInGroupBinding implements ViewBinding {
  /**
   * This is the view handed to bind, cast to LinearLayout. getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbBatchSelect;

  @NonNull
  public final ImageView ivCharacterAvatar;

  @NonNull
  public final ImageView ivCharacterEnable;

  @NonNull
  public final ImageView ivCharacterGender;

  @NonNull
  public final LinearLayout llCharacterContent;

  @NonNull
  public final TextView tvCharacterDescription;

  @NonNull
  public final TextView tvCharacterName;

  @NonNull
  public final TextView tvCharacterTag;

  /**
   * Every argument is already resolved and non-null, because bind performs all the null checks
   * before calling here.
   */
  private ItemCharacterInGroupBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbBatchSelect,
      @NonNull ImageView ivCharacterAvatar, @NonNull ImageView ivCharacterEnable,
      @NonNull ImageView ivCharacterGender, @NonNull LinearLayout llCharacterContent,
      @NonNull TextView tvCharacterDescription, @NonNull TextView tvCharacterName,
      @NonNull TextView tvCharacterTag) {
    this.rootView = rootView;
    this.cbBatchSelect = cbBatchSelect;
    this.ivCharacterAvatar = ivCharacterAvatar;
    this.ivCharacterEnable = ivCharacterEnable;
    this.ivCharacterGender = ivCharacterGender;
    this.llCharacterContent = llCharacterContent;
    this.tvCharacterDescription = tvCharacterDescription;
    this.tvCharacterName = tvCharacterName;
    this.tvCharacterTag = tvCharacterTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCharacterInGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterInGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // This passes false even when attaching, so the inflater uses parent only to build layout
    // params, and the attach happens explicitly below. When attachToParent is true, parent must be
    // non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_character_in_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCharacterInGroupBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the first missing view can be reported.
    int id;
    // A break from this labeled block skips the return and lands on the error path, with id still
    // holding the ID of the lookup that failed. For example, if iv_character_enable is absent, the
    // two earlier lookups succeed, id is left as R.id.iv_character_enable, and the later five
    // views are never searched.
    missingId: {
      id = R.id.cb_batch_select;
      CheckBox cbBatchSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbBatchSelect == null) {
        break missingId;
      }

      id = R.id.iv_character_avatar;
      ImageView ivCharacterAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterAvatar == null) {
        break missingId;
      }

      id = R.id.iv_character_enable;
      ImageView ivCharacterEnable = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterEnable == null) {
        break missingId;
      }

      id = R.id.iv_character_gender;
      ImageView ivCharacterGender = ViewBindings.findChildViewById(rootView, id);
      if (ivCharacterGender == null) {
        break missingId;
      }

      id = R.id.ll_character_content;
      LinearLayout llCharacterContent = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterContent == null) {
        break missingId;
      }

      id = R.id.tv_character_description;
      TextView tvCharacterDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterDescription == null) {
        break missingId;
      }

      id = R.id.tv_character_name;
      TextView tvCharacterName = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterName == null) {
        break missingId;
      }

      id = R.id.tv_character_tag;
      TextView tvCharacterTag = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterTag == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout. Any other root type throws
      // ClassCastException here instead of the missing-view error.
      return new ItemCharacterInGroupBinding((LinearLayout) rootView, cbBatchSelect,
          ivCharacterAvatar, ivCharacterEnable, ivCharacterGender, llCharacterContent,
          tvCharacterDescription, tvCharacterName, tvCharacterTag);
    }
    // This is reached only through a break. getResourceName turns the numeric ID into its resource
    // name for the message, and no partial holder is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
