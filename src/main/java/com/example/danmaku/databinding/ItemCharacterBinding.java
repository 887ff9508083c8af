/*
 * Binds one character item layout: a LinearLayout root holding nine child views, which are three
 * ImageViews, four TextViews, a FrameLayout and a LinearLayout. inflate builds the tree and hands
 * its root to bind. bind finds each child by id in a fixed order and builds the binding only when
 * all nine exist. The overload that takes a parent lets the caller supply the parent for layout
 * params while deciding separately whether to attach.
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
 * Each instance belongs to one inflated item. Binding against a different tree gives a different
 * instance, and no state is shared between instances.
 */
public final class ItemCharacterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAdd;

  /**
   * flCharacterAvatarClick and llCharacterInfoClick are containers rather than leaf views, so a
   * listener set on either one covers everything inside it.
   */
  @NonNull
  public final FrameLayout flCharacterAvatarClick;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivFavorite;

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

  private ItemCharacterBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
      @NonNull FrameLayout flCharacterAvatarClick, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivFavorite, @NonNull ImageView ivGender,
      @NonNull LinearLayout llCharacterInfoClick, @NonNull TextView tvDescription,
      @NonNull TextView tvName, @NonNull TextView tvTag) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.flCharacterAvatarClick = flCharacterAvatarClick;
    this.ivAvatar = ivAvatar;
    this.ivFavorite = ivFavorite;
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
  public static ItemCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, but a given parent still shapes the root's
    // layout params. When attachToParent is true, addView attaches the view, and parent must then
    // be non-null.
    View root = inflater.inflate(R.layout.item_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCharacterBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // The only way out of this block without a binding is break missingId, which leads to the
    // throw below.
    missingId: {
      // The first miss ends the lookups. If tv_name and tv_tag are both absent, id holds
      // R.id.tv_name when the block is left, and only that name is reported.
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

      id = R.id.iv_favorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.iv_gender;
      // A view with the right id but the wrong class throws ClassCastException at the assignment
      // instead of coming back null.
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

      // The LinearLayout cast runs only after all nine children are found, so a root of another
      // type throws ClassCastException here rather than the missing-id error.
      return new ItemCharacterBinding((LinearLayout) rootView, btnAdd, flCharacterAvatarClick,
          ivAvatar, ivFavorite, ivGender, llCharacterInfoClick, tvDescription, tvName, tvTag);
    }
    // getResourceName gives the readable package:type/entry form of the id for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
