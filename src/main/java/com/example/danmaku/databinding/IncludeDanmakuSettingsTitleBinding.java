/*
 * Binds the danmaku settings title layout, whose only bound view is an ImageView with id tv_title.
 * inflate adds the layout's views straight into the given parent and then binds against that
 * parent, so getRoot returns the parent itself.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class IncludeDanmakuSettingsTitleBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView tvTitle;

  private IncludeDanmakuSettingsTitleBinding(@NonNull View rootView, @NonNull ImageView tvTitle) {
    this.rootView = rootView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeDanmakuSettingsTitleBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check throws a NullPointerException labelled parent before any inflation
    // happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate always attaches to parent, which is why this method has no attach
    // flag and why the binding's root is the parent.
    inflater.inflate(R.layout.include_danmaku_settings_title, parent);
    return bind(parent);
  }

  @NonNull
  public static IncludeDanmakuSettingsTitleBinding bind(@NonNull View rootView) {
    int id = R.id.tv_title;
    // tv_title must be a descendant of rootView; a match on rootView itself is not found.
    ImageView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new IncludeDanmakuSettingsTitleBinding(rootView, tvTitle);
  }
}
