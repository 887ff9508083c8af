/*
 * Binds the views of the item_generated_character_square layout to typed final fields: a text view
 * labelled as a button, a frame, two images, a linear layout and three text views. inflate builds
 * the view tree from the layout resource and always finishes by calling bind. bind resolves the
 * eight children one after another and stops at the first ID it cannot find, so the caller gets
 * either a fully populated holder or an exception naming that ID.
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

/**
 * bind is the only path to an instance, because the constructor is private.
 */
@SuppressWarnings("all")
public final class ItemGeneratedCharacterSquareBinding implements ViewBinding {
  /**
   * This holds the view passed to bind after its cast to LinearLayout, and getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final FrameLayout flCharacterAvatarClick;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivGender;

  @NonNull
  public final LinearLayout llCharacterInfoClick;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTag;

  /**
   * This only stores the views. Non-null arguments are guaranteed by bind's checks rather than by
   * anything here.
   */
  private ItemGeneratedCharacterSquareBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAdd, @NonNull FrameLayout flCharacterAvatarClick,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivGender,
      @NonNull LinearLayout llCharacterInfoClick, @NonNull TextView tvDescription,
      @NonNull TextView tvName, @NonNull TextView tvTag) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.flCharacterAvatarClick = flCharacterAvatarClick;
    this.ivAvatar = ivAvatar;
    this.ivGender = ivGender;
    this.llCharacterInfoClick = llCharacterInfoClick;
    this.tvDescription = tvDescription;
    this.tvName = tvName;
    this.tvTag = tvTag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGeneratedCharacterSquareBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a container leaves the root unattached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGeneratedCharacterSquareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false even when attachToParent is true, so attaching is done by the
    // addView call below. A true flag with a null parent fails there with NullPointerException.
    View root = inflater.inflate(R.layout.item_generated_character_square, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGeneratedCharacterSquareBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the first missing view can be reported.
    int id;
    // Each failed lookup breaks out of this block past the return, with id set to the ID just
    // tried. If iv_gender were missing, btn_add, fl_character_avatar_click and iv_avatar would
    // resolve, id would remain R.id.iv_gender, and the four later views would not be searched.
    missingId: {
      id = R.id.btn_add;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.fl_character_avatar_click;
      FrameLayout flCharacterAvatarClick = ViewBindings.findChildViewById(rootView, id);
      if (flCharacterAvatarClick == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_gender;
      ImageView ivGender = ViewBindings.findChildViewById(rootView, id);
      if (ivGender == null) {
        break missingId;
      }

      id = R.id.ll_character_info_click;
      LinearLayout llCharacterInfoClick = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterInfoClick == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_tag;
      TextView tvTag = ViewBindings.findChildViewById(rootView, id);
      if (tvTag == null) {
        break missingId;
      }

      // This succeeds only if the layout's root is a LinearLayout. Any other root type throws
      // ClassCastException here, not the missing-view exception.
      return new ItemGeneratedCharacterSquareBinding((LinearLayout) rootView, btnAdd,
          flCharacterAvatarClick, ivAvatar, ivGender, llCharacterInfoClick, tvDescription, tvName,
          tvTag);
    }
    // This runs only after a break. The ID is converted to its resource name so the message is
    // readable, and throwing prevents a holder with null fields from escaping.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
