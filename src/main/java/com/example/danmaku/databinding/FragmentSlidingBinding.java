/*
 * Binds the fragment_sliding layout to typed fields: a FrameLayout root holding two ImageViews and
 * two TextViews. Both inflate overloads inflate the layout, optionally add it to a parent, and
 * hand the root to bind. bind looks up each child by id in a fixed order and builds the binding
 * only once all four are found. If a view is absent, bind throws a NullPointerException that names
 * the first id it could not find. getRoot returns the same FrameLayout that bind received.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class FragmentSlidingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivAppBackground;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvFutureSupport;

  /**
   * Private, so bind is the only way to get an instance, and only after all four child lookups
   * have succeeded.
   */
  private FragmentSlidingBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivAppBackground,
      @NonNull ImageView ivAppIcon, @NonNull TextView tvAppName,
      @NonNull TextView tvFutureSupport) {
    this.rootView = rootView;
    this.ivAppBackground = ivAppBackground;
    this.ivAppIcon = ivAppIcon;
    this.tvAppName = tvAppName;
    this.tvFutureSupport = tvFutureSupport;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSlidingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout params generated from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSlidingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout root rather than the parent; a
    // non-null parent still supplies the layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.fragment_sliding, parent, false);
    if (attachToParent) {
      // When attachToParent is true, the parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSlidingBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so the throw after the block can name the view that
    // was missing.
    int id;
    // Any break leaves this labeled block, skips the return, and falls through to the throw.
    missingId: {
      id = R.id.iv_app_background;
      ImageView ivAppBackground = ViewBindings.findChildViewById(rootView, id);
      if (ivAppBackground == null) {
        break missingId;
      }

      id = R.id.iv_app_icon;
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_future_support;
      TextView tvFutureSupport = ViewBindings.findChildViewById(rootView, id);
      if (tvFutureSupport == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type would throw
      // ClassCastException here.
      return new FragmentSlidingBinding((FrameLayout) rootView, ivAppBackground, ivAppIcon,
          tvAppName, tvFutureSupport);
    }
    // getResourceName yields the full "package:type/entry" form, e.g.
    // com.example.danmaku:id/tv_app_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
