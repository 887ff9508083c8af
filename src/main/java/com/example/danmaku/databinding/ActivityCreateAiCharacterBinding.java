/*
 * Wraps an inflated activity_create_ai_character layout in an object holding final references to
 * ten of its views, including an EditText, a RecyclerView and several LinearLayout containers.
 * Either inflate overload inflates the layout and hands the root to bind. bind finds every
 * required view by id and calls the private constructor only once all are present; getRoot returns
 * the FrameLayout root.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class ActivityCreateAiCharacterBinding implements ViewBinding {
  /**
   * bind casts whatever view it gets to FrameLayout, so this field only ever holds a FrameLayout
   * root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnGenerating;

  @NonNull
  public final LinearLayout btnQuickGenerate;

  @NonNull
  public final EditText etCharacterInput;

  @NonNull
  public final ImageView ivGeneratingAnimation;

  @NonNull
  public final LinearLayout llDefaultButtons;

  @NonNull
  public final LinearLayout llGroupSelector;

  @NonNull
  public final LinearLayout llGroupSelectorContainer;

  @NonNull
  public final RecyclerView rvCharacterList;

  @NonNull
  public final TextView tvAiGeneratedTip;

  @NonNull
  public final TextView tvGroupName;

  /**
   * Private, so the only way to get an instance is through bind, which passes just non-null views.
   */
  private ActivityCreateAiCharacterBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnGenerating, @NonNull LinearLayout btnQuickGenerate,
      @NonNull EditText etCharacterInput, @NonNull ImageView ivGeneratingAnimation,
      @NonNull LinearLayout llDefaultButtons, @NonNull LinearLayout llGroupSelector,
      @NonNull LinearLayout llGroupSelectorContainer, @NonNull RecyclerView rvCharacterList,
      @NonNull TextView tvAiGeneratedTip, @NonNull TextView tvGroupName) {
    this.rootView = rootView;
    this.btnGenerating = btnGenerating;
    this.btnQuickGenerate = btnQuickGenerate;
    this.etCharacterInput = etCharacterInput;
    this.ivGeneratingAnimation = ivGeneratingAnimation;
    this.llDefaultButtons = llDefaultButtons;
    this.llGroupSelector = llGroupSelector;
    this.llGroupSelectorContainer = llGroupSelectorContainer;
    this.rvCharacterList = rvCharacterList;
    this.tvAiGeneratedTip = tvAiGeneratedTip;
    this.tvGroupName = tvGroupName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument overload with no parent, leaving the root unattached and without
   * container layout params.
   */
  @NonNull
  public static ActivityCreateAiCharacterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is inflated against parent only for its layout params and attached afterwards with
   * addView when attachToParent is true; in that case parent must not be null.
   */
  @NonNull
  public static ActivityCreateAiCharacterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_create_ai_character, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateAiCharacterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every step records its id first, so when a lookup returns null the break exits with id
    // naming that view. Lookups follow field order, so only the earliest missing view is reported.
    missingId: {
      id = R.id.btn_generating;
      LinearLayout btnGenerating = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerating == null) {
        break missingId;
      }

      id = R.id.btn_quick_generate;
      LinearLayout btnQuickGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickGenerate == null) {
        break missingId;
      }

      id = R.id.et_character_input;
      EditText etCharacterInput = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterInput == null) {
        break missingId;
      }

      id = R.id.iv_generating_animation;
      ImageView ivGeneratingAnimation = ViewBindings.findChildViewById(rootView, id);
      if (ivGeneratingAnimation == null) {
        break missingId;
      }

      id = R.id.ll_default_buttons;
      LinearLayout llDefaultButtons = ViewBindings.findChildViewById(rootView, id);
      if (llDefaultButtons == null) {
        break missingId;
      }

      id = R.id.ll_group_selector;
      LinearLayout llGroupSelector = ViewBindings.findChildViewById(rootView, id);
      if (llGroupSelector == null) {
        break missingId;
      }

      id = R.id.ll_group_selector_container;
      LinearLayout llGroupSelectorContainer = ViewBindings.findChildViewById(rootView, id);
      if (llGroupSelectorContainer == null) {
        break missingId;
      }

      id = R.id.rv_character_list;
      RecyclerView rvCharacterList = ViewBindings.findChildViewById(rootView, id);
      if (rvCharacterList == null) {
        break missingId;
      }

      id = R.id.tv_ai_generated_tip;
      TextView tvAiGeneratedTip = ViewBindings.findChildViewById(rootView, id);
      if (tvAiGeneratedTip == null) {
        break missingId;
      }

      id = R.id.tv_group_name;
      TextView tvGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupName == null) {
        break missingId;
      }

      // Runs only after all ten lookups succeed; a root that is not a FrameLayout makes the cast
      // throw ClassCastException.
      return new ActivityCreateAiCharacterBinding((FrameLayout) rootView, btnGenerating,
          btnQuickGenerate, etCharacterInput, ivGeneratingAnimation, llDefaultButtons,
          llGroupSelector, llGroupSelectorContainer, rvCharacterList, tvAiGeneratedTip, tvGroupName);
    }
    // The numeric id is turned into its resource name so the NullPointerException says which
    // required view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
