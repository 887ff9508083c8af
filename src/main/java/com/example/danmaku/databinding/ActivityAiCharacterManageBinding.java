/*
 * Wraps an inflated activity_ai_character_manage layout in an object whose public final fields
 * point at fifteen of its descendant views, so callers skip their own id lookups. Control runs
 * from either inflate overload into bind, which finds every required view by id and only then
 * calls the private constructor. Callers that already hold an inflated root call bind directly.
 * The root itself stays private and is handed back by getRoot, and no reference changes after
 * construction.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityAiCharacterManageBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts the view it receives to FrameLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnBatchDeleteChars;

  @NonNull
  public final TextView btnBatchManage;

  @NonNull
  public final TextView btnBatchMoveChars;

  @NonNull
  public final TextView btnBatchSelectAllChars;

  @NonNull
  public final TextView btnEnable;

  @NonNull
  public final TextView btnNewGroup;

  @NonNull
  public final FrameLayout fragmentContainerSearch;

  @NonNull
  public final ImageView ivSelectAllTick;

  @NonNull
  public final FrameLayout llActionButtons;

  @NonNull
  public final LinearLayout llBatchManageBar;

  @NonNull
  public final LinearLayout llGroupsContainer;

  @NonNull
  public final LinearLayout llMainContent;

  @NonNull
  public final ConstraintLayout llMainLayout;

  @NonNull
  public final LinearLayout llSelectAll;

  @NonNull
  public final NestedScrollView nsvGroups;

  private ActivityAiCharacterManageBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnBatchDeleteChars, @NonNull TextView btnBatchManage,
      @NonNull TextView btnBatchMoveChars, @NonNull TextView btnBatchSelectAllChars,
      @NonNull TextView btnEnable, @NonNull TextView btnNewGroup,
      @NonNull FrameLayout fragmentContainerSearch, @NonNull ImageView ivSelectAllTick,
      @NonNull FrameLayout llActionButtons, @NonNull LinearLayout llBatchManageBar,
      @NonNull LinearLayout llGroupsContainer, @NonNull LinearLayout llMainContent,
      @NonNull ConstraintLayout llMainLayout, @NonNull LinearLayout llSelectAll,
      @NonNull NestedScrollView nsvGroups) {
    this.rootView = rootView;
    this.btnBatchDeleteChars = btnBatchDeleteChars;
    this.btnBatchManage = btnBatchManage;
    this.btnBatchMoveChars = btnBatchMoveChars;
    this.btnBatchSelectAllChars = btnBatchSelectAllChars;
    this.btnEnable = btnEnable;
    this.btnNewGroup = btnNewGroup;
    this.fragmentContainerSearch = fragmentContainerSearch;
    this.ivSelectAllTick = ivSelectAllTick;
    this.llActionButtons = llActionButtons;
    this.llBatchManageBar = llBatchManageBar;
    this.llGroupsContainer = llGroupsContainer;
    this.llMainContent = llMainContent;
    this.llMainLayout = llMainLayout;
    this.llSelectAll = llSelectAll;
    this.nsvGroups = nsvGroups;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container
   * and the caller is left to place it.
   */
  @NonNull
  public static ActivityAiCharacterManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, even when attachToParent is true, so that parent
   * only supplies the root's layout params; the root is then added with addView before binding.
   * When attachToParent is true, parent must not be null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityAiCharacterManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_ai_character_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds a binding around an already inflated tree, which is how both inflate overloads finish;
   * the view must be the root of this layout, not one of its children.
   */
  @NonNull
  public static ActivityAiCharacterManageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes the resource id into id before searching, so breaking out of this labeled
    // block leaves id naming the view that came back null. Lookups run in field order, so if
    // several views are absent only the first in that order is reported.
    missingId: {
      id = R.id.btn_batch_delete_chars;
      TextView btnBatchDeleteChars = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchDeleteChars == null) {
        break missingId;
      }

      id = R.id.btn_batch_manage;
      TextView btnBatchManage = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchManage == null) {
        break missingId;
      }

      id = R.id.btn_batch_move_chars;
      TextView btnBatchMoveChars = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchMoveChars == null) {
        break missingId;
      }

      id = R.id.btn_batch_select_all_chars;
      TextView btnBatchSelectAllChars = ViewBindings.findChildViewById(rootView, id);
      if (btnBatchSelectAllChars == null) {
        break missingId;
      }

      id = R.id.btn_enable;
      TextView btnEnable = ViewBindings.findChildViewById(rootView, id);
      if (btnEnable == null) {
        break missingId;
      }

      id = R.id.btn_new_group;
      TextView btnNewGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnNewGroup == null) {
        break missingId;
      }

      id = R.id.fragment_container_search;
      FrameLayout fragmentContainerSearch = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerSearch == null) {
        break missingId;
      }

      id = R.id.iv_select_all_tick;
      ImageView ivSelectAllTick = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectAllTick == null) {
        break missingId;
      }

      id = R.id.ll_action_buttons;
      FrameLayout llActionButtons = ViewBindings.findChildViewById(rootView, id);
      if (llActionButtons == null) {
        break missingId;
      }

      id = R.id.ll_batch_manage_bar;
      LinearLayout llBatchManageBar = ViewBindings.findChildViewById(rootView, id);
      if (llBatchManageBar == null) {
        break missingId;
      }

      id = R.id.ll_groups_container;
      LinearLayout llGroupsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llGroupsContainer == null) {
        break missingId;
      }

      id = R.id.ll_main_content;
      LinearLayout llMainContent = ViewBindings.findChildViewById(rootView, id);
      if (llMainContent == null) {
        break missingId;
      }

      id = R.id.ll_main_layout;
      ConstraintLayout llMainLayout = ViewBindings.findChildViewById(rootView, id);
      if (llMainLayout == null) {
        break missingId;
      }

      id = R.id.ll_select_all;
      LinearLayout llSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (llSelectAll == null) {
        break missingId;
      }

      id = R.id.nsv_groups;
      NestedScrollView nsvGroups = ViewBindings.findChildViewById(rootView, id);
      if (nsvGroups == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed; the cast throws ClassCastException if
      // rootView is not a FrameLayout.
      return new ActivityAiCharacterManageBinding((FrameLayout) rootView, btnBatchDeleteChars,
          btnBatchManage, btnBatchMoveChars, btnBatchSelectAllChars, btnEnable, btnNewGroup,
          fragmentContainerSearch, ivSelectAllTick, llActionButtons, llBatchManageBar,
          llGroupsContainer, llMainContent, llMainLayout, llSelectAll, nsvGroups);
    }
    // getResourceName turns the numeric id into its full resource name for the message, so a
    // layout lacking a view fails here at bind time rather than later through a null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
