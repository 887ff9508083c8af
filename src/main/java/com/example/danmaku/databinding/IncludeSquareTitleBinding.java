/*
 * Binds the square title layout, whose only bound view is an ImageView with id tv_square_title.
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

public final class IncludeSquareTitleBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView tvSquareTitle;

  private IncludeSquareTitleBinding(@NonNull View rootView, @NonNull ImageView tvSquareTitle) {
    this.rootView = rootView;
    this.tvSquareTitle = tvSquareTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeSquareTitleBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check throws a NullPointerException labelled parent before any inflation
    // happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate always attaches to parent, so this method has no attach flag and
    // the binding's root is the parent.
    inflater.inflate(R.layout.include_square_title, parent);
    return bind(parent);
  }

  @NonNull
  public static IncludeSquareTitleBinding bind(@NonNull View rootView) {
    int id = R.id.tv_square_title;
    // tv_square_title must be a descendant of rootView; otherwise the exception names it.
    ImageView tvSquareTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvSquareTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new IncludeSquareTitleBinding(rootView, tvSquareTitle);
  }
}
