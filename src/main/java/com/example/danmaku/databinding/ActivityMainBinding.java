/*
 * View binding for the activity_main layout. Its root is a DrawerLayout containing a FrameLayout
 * container, a LinearLayout tab bar, four LinearLayout tabs and four ImageViews. inflate builds
 * the view tree and passes it to bind, which looks up every required child by ID and throws if any
 * is absent. A constructed binding therefore has every field set.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout bottomTabBar;

  /**
   * Refers to the same object as rootView.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView ivHome;

  @NonNull
  public final ImageView ivMine;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ImageView ivSquare;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final LinearLayout tabMine;

  @NonNull
  public final LinearLayout tabSetting;

  @NonNull
  public final LinearLayout tabSquare;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout bottomTabBar,
      @NonNull DrawerLayout drawerLayout, @NonNull FrameLayout fragmentContainer,
      @NonNull ImageView ivHome, @NonNull ImageView ivMine, @NonNull ImageView ivSetting,
      @NonNull ImageView ivSquare, @NonNull LinearLayout tabHome, @NonNull LinearLayout tabMine,
      @NonNull LinearLayout tabSetting, @NonNull LinearLayout tabSquare) {
    this.rootView = rootView;
    this.bottomTabBar = bottomTabBar;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.ivHome = ivHome;
    this.ivMine = ivMine;
    this.ivSetting = ivSetting;
    this.ivSquare = ivSquare;
    this.tabHome = tabHome;
    this.tabMine = tabMine;
    this.tabSetting = tabSetting;
    this.tabSquare = tabSquare;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the root by hand afterwards. A null parent with
    // attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID here first, so when a lookup fails, the code after the block knows
    // which ID was missing.
    int id;
    // A labeled block: break jumps straight to the exception and skips the return.
    missingId: {
      id = R.id.bottom_tab_bar;
      // findChildViewById searches below rootView, not the root itself.
      LinearLayout bottomTabBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomTabBar == null) {
        break missingId;
      }

      // The root view itself is the drawer layout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // The cast just above throws ClassCastException, before any further lookup, if the layout's
      // root isn't a DrawerLayout.
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iv_home;
      ImageView ivHome = ViewBindings.findChildViewById(rootView, id);
      if (ivHome == null) {
        break missingId;
      }

      id = R.id.iv_mine;
      ImageView ivMine = ViewBindings.findChildViewById(rootView, id);
      if (ivMine == null) {
        break missingId;
      }

      id = R.id.iv_setting;
      ImageView ivSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivSetting == null) {
        break missingId;
      }

      id = R.id.iv_square;
      ImageView ivSquare = ViewBindings.findChildViewById(rootView, id);
      if (ivSquare == null) {
        break missingId;
      }

      id = R.id.tab_home;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tab_mine;
      LinearLayout tabMine = ViewBindings.findChildViewById(rootView, id);
      if (tabMine == null) {
        break missingId;
      }

      id = R.id.tab_setting;
      LinearLayout tabSetting = ViewBindings.findChildViewById(rootView, id);
      if (tabSetting == null) {
        break missingId;
      }

      id = R.id.tab_square;
      LinearLayout tabSquare = ViewBindings.findChildViewById(rootView, id);
      if (tabSquare == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, bottomTabBar, drawerLayout,
          fragmentContainer, ivHome, ivMine, ivSetting, ivSquare, tabHome, tabMine, tabSetting,
          tabSquare);
    }
    // getResourceName turns the numeric ID into its full name for the message, for example
    // com.example.danmaku:id/tab_home.
    String missingId = rootView.getResources().getResourceName(id);
    // Any missing view fails the whole bind, and no partial binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
