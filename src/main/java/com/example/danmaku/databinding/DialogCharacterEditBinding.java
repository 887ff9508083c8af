/*
 * Binds the character edit dialog layout to typed view references: inflate loads
 * R.layout.dialog_character_edit and hands the result to bind. Bind looks up each child by its
 * R.id constant and, only when every lookup succeeds, passes them all to the private constructor.
 * The resulting object holds final public fields, so callers read views directly instead of
 * searching the tree themselves. The root must be a FrameLayout, and it is stored twice, as
 * rootView and as dialogBackground. If any id is absent from the inflated tree, bind throws
 * instead of returning a partial binding.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Every field is final and set once in the constructor, and no method changes which view a field
 * refers to, though the views themselves stay mutable.
 */
public final class DialogCharacterEditBinding implements ViewBinding {
  /**
   * Returned by getRoot; the same FrameLayout instance also sits in dialogBackground, so either
   * field reaches the top of the tree.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as a TextView, so only TextView and View methods are available on it even though its
   * id starts with btn_.
   */
  @NonNull
  public final TextView btnEditAvatar;

  /**
   * First of the twelve ImageViews whose ids start with color_; each is looked up separately in
   * bind, so a new color view in the layout is reachable here only with its own field, constructor
   * parameter and lookup.
   */
  @NonNull
  public final ImageView colorBlack;

  @NonNull
  public final ImageView colorBlue;

  @NonNull
  public final ImageView colorBrightPurple;

  @NonNull
  public final ImageView colorDarkPurple;

  @NonNull
  public final ImageView colorLightBlue;

  @NonNull
  public final ImageView colorMagenta;

  @NonNull
  public final ImageView colorMint;

  @NonNull
  public final ImageView colorOrange;

  @NonNull
  public final ImageView colorRed;

  @NonNull
  public final ImageView colorTeal;

  @NonNull
  public final ImageView colorWhite;

  @NonNull
  public final ImageView colorYellow;

  /**
   * Not found by id: bind casts the root view itself into this field, so it is the same object as
   * rootView and getRoot().
   */
  @NonNull
  public final FrameLayout dialogBackground;

  /**
   * The eight EditText fields are the editable inputs; this class never reads or writes their
   * text.
   */
  @NonNull
  public final EditText etCharacterAppearance;

  @NonNull
  public final EditText etCharacterBehavior;

  @NonNull
  public final EditText etCharacterCatchphrase;

  @NonNull
  public final EditText etCharacterHobbies;

  @NonNull
  public final EditText etCharacterLabel;

  @NonNull
  public final EditText etCharacterName;

  @NonNull
  public final EditText etCharacterSetting;

  @NonNull
  public final EditText etCharacterSpeechStyle;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivFollowSystemColor;

  /**
   * Gender options come as parallel triples: an ImageView here, a LinearLayout llGender* and a
   * TextView tvGender*, each found under its own id.
   */
  @NonNull
  public final ImageView ivGenderFemale;

  @NonNull
  public final ImageView ivGenderMale;

  @NonNull
  public final ImageView ivGenderOther;

  /**
   * The ll* containers are found by id like any other view; bind does not check that an EditText
   * actually sits inside its matching ll* container.
   */
  @NonNull
  public final LinearLayout llCharacterAppearance;

  @NonNull
  public final LinearLayout llCharacterBehavior;

  @NonNull
  public final LinearLayout llCharacterCatchphrase;

  @NonNull
  public final LinearLayout llCharacterHobbies;

  @NonNull
  public final LinearLayout llCharacterLabel;

  @NonNull
  public final LinearLayout llCharacterSetting;

  @NonNull
  public final LinearLayout llCharacterSpeechStyle;

  @NonNull
  public final LinearLayout llCustomDanmakuColor;

  @NonNull
  public final LinearLayout llGenderFemale;

  @NonNull
  public final LinearLayout llGenderMale;

  @NonNull
  public final LinearLayout llGenderOther;

  /**
   * Found among the root's descendants, so it is a different view from getRoot() even though
   * NestedScrollView is itself a FrameLayout subclass.
   */
  @NonNull
  public final NestedScrollView svDialogContent;

  /**
   * Bound like every other view, so this hint must exist in the layout whether or not the caller
   * ever shows it.
   */
  @NonNull
  public final TextView tvCharacterReadonlyHint;

  @NonNull
  public final TextView tvCharacterSettingHint;

  @NonNull
  public final TextView tvCharacterSettingsTitle;

  @NonNull
  public final TextView tvGenderFemale;

  @NonNull
  public final TextView tvGenderMale;

  @NonNull
  public final TextView tvGenderOther;

  /**
   * tvNameCount and tvSettingCount are plain TextViews; nothing here updates them from
   * etCharacterName or etCharacterSetting.
   */
  @NonNull
  public final TextView tvNameCount;

  @NonNull
  public final TextView tvSettingCount;

  private DialogCharacterEditBinding(@NonNull FrameLayout rootView, @NonNull TextView btnEditAvatar,
      @NonNull ImageView colorBlack, @NonNull ImageView colorBlue, @NonNull ImageView colorBrightPurple,
      @NonNull ImageView colorDarkPurple, @NonNull ImageView colorLightBlue,
      @NonNull ImageView colorMagenta, @NonNull ImageView colorMint, @NonNull ImageView colorOrange,
      @NonNull ImageView colorRed, @NonNull ImageView colorTeal, @NonNull ImageView colorWhite,
      @NonNull ImageView colorYellow, @NonNull FrameLayout dialogBackground,
      @NonNull EditText etCharacterAppearance, @NonNull EditText etCharacterBehavior,
      @NonNull EditText etCharacterCatchphrase, @NonNull EditText etCharacterHobbies,
      @NonNull EditText etCharacterLabel, @NonNull EditText etCharacterName,
      @NonNull EditText etCharacterSetting, @NonNull EditText etCharacterSpeechStyle,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivClose, @NonNull ImageView ivFollowSystemColor,
      @NonNull ImageView ivGenderFemale, @NonNull ImageView ivGenderMale,
      @NonNull ImageView ivGenderOther, @NonNull LinearLayout llCharacterAppearance,
      @NonNull LinearLayout llCharacterBehavior, @NonNull LinearLayout llCharacterCatchphrase,
      @NonNull LinearLayout llCharacterHobbies, @NonNull LinearLayout llCharacterLabel,
      @NonNull LinearLayout llCharacterSetting, @NonNull LinearLayout llCharacterSpeechStyle,
      @NonNull LinearLayout llCustomDanmakuColor, @NonNull LinearLayout llGenderFemale,
      @NonNull LinearLayout llGenderMale, @NonNull LinearLayout llGenderOther,
      @NonNull NestedScrollView svDialogContent, @NonNull TextView tvCharacterReadonlyHint,
      @NonNull TextView tvCharacterSettingHint, @NonNull TextView tvCharacterSettingsTitle,
      @NonNull TextView tvGenderFemale, @NonNull TextView tvGenderMale,
      @NonNull TextView tvGenderOther, @NonNull TextView tvNameCount,
      @NonNull TextView tvSettingCount) {
    // Plain assignments in field order; no argument is checked, and only references are stored, so
    // each field points to the very view inside the inflated tree.
    this.rootView = rootView;
    this.btnEditAvatar = btnEditAvatar;
    this.colorBlack = colorBlack;
    this.colorBlue = colorBlue;
    this.colorBrightPurple = colorBrightPurple;
    this.colorDarkPurple = colorDarkPurple;
    this.colorLightBlue = colorLightBlue;
    this.colorMagenta = colorMagenta;
    this.colorMint = colorMint;
    this.colorOrange = colorOrange;
    this.colorRed = colorRed;
    this.colorTeal = colorTeal;
    this.colorWhite = colorWhite;
    this.colorYellow = colorYellow;
    this.dialogBackground = dialogBackground;
    this.etCharacterAppearance = etCharacterAppearance;
    this.etCharacterBehavior = etCharacterBehavior;
    this.etCharacterCatchphrase = etCharacterCatchphrase;
    this.etCharacterHobbies = etCharacterHobbies;
    this.etCharacterLabel = etCharacterLabel;
    this.etCharacterName = etCharacterName;
    this.etCharacterSetting = etCharacterSetting;
    this.etCharacterSpeechStyle = etCharacterSpeechStyle;
    this.ivAvatar = ivAvatar;
    this.ivClose = ivClose;
    this.ivFollowSystemColor = ivFollowSystemColor;
    this.ivGenderFemale = ivGenderFemale;
    this.ivGenderMale = ivGenderMale;
    this.ivGenderOther = ivGenderOther;
    this.llCharacterAppearance = llCharacterAppearance;
    this.llCharacterBehavior = llCharacterBehavior;
    this.llCharacterCatchphrase = llCharacterCatchphrase;
    this.llCharacterHobbies = llCharacterHobbies;
    this.llCharacterLabel = llCharacterLabel;
    this.llCharacterSetting = llCharacterSetting;
    this.llCharacterSpeechStyle = llCharacterSpeechStyle;
    this.llCustomDanmakuColor = llCustomDanmakuColor;
    this.llGenderFemale = llGenderFemale;
    this.llGenderMale = llGenderMale;
    this.llGenderOther = llGenderOther;
    this.svDialogContent = svDialogContent;
    this.tvCharacterReadonlyHint = tvCharacterReadonlyHint;
    this.tvCharacterSettingHint = tvCharacterSettingHint;
    this.tvCharacterSettingsTitle = tvCharacterSettingsTitle;
    this.tvGenderFemale = tvGenderFemale;
    this.tvGenderMale = tvGenderMale;
    this.tvGenderOther = tvGenderOther;
    this.tvNameCount = tvNameCount;
    this.tvSettingCount = tvSettingCount;
  }

  /**
   * Narrows ViewBinding.getRoot's View return type to FrameLayout, so callers can use FrameLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCharacterEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so this path never reaches
    // parent.addView.
    return inflate(inflater, null, false);
  }

  /**
   * Inflation and attachment are split: parent is passed to the inflater only for layout params,
   * and attachment, if asked for, happens afterwards through addView.
   */
  @NonNull
  public static DialogCharacterEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; with a non-null parent the inflater still uses it to
    // build the root's LayoutParams, so the root keeps the layout_width and layout_height it
    // declares.
    View root = inflater.inflate(R.layout.dialog_character_edit, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attachment, so when attachToParent is true a missing id throws with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Validates and wraps an already inflated tree; rootView must be a FrameLayout and must hold
   * every listed id among its descendants, or this throws instead of returning null.
   */
  @NonNull
  public static DialogCharacterEditBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    // Only a pass with no break reaches the return inside; lookups run in the order below and stop
    // at the first failure, so with both color_red and tv_name_count absent the error names
    // color_red.
    missingId: {
      // Each step assigns id before searching, because the error path reads id after the break;
      // swapping these two lines would report the previous view's id.
      id = R.id.btn_edit_avatar;
      // findChildViewById searches only rootView's descendants, never rootView itself, and returns
      // null when nothing matches or rootView is not a ViewGroup; a match of the wrong class fails
      // with ClassCastException at this assignment rather than through the null check.
      TextView btnEditAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnEditAvatar == null) {
        break missingId;
      }

      id = R.id.color_black;
      ImageView colorBlack = ViewBindings.findChildViewById(rootView, id);
      if (colorBlack == null) {
        break missingId;
      }

      id = R.id.color_blue;
      ImageView colorBlue = ViewBindings.findChildViewById(rootView, id);
      if (colorBlue == null) {
        break missingId;
      }

      id = R.id.color_bright_purple;
      ImageView colorBrightPurple = ViewBindings.findChildViewById(rootView, id);
      if (colorBrightPurple == null) {
        break missingId;
      }

      id = R.id.color_dark_purple;
      ImageView colorDarkPurple = ViewBindings.findChildViewById(rootView, id);
      if (colorDarkPurple == null) {
        break missingId;
      }

      id = R.id.color_light_blue;
      ImageView colorLightBlue = ViewBindings.findChildViewById(rootView, id);
      if (colorLightBlue == null) {
        break missingId;
      }

      id = R.id.color_magenta;
      ImageView colorMagenta = ViewBindings.findChildViewById(rootView, id);
      if (colorMagenta == null) {
        break missingId;
      }

      id = R.id.color_mint;
      ImageView colorMint = ViewBindings.findChildViewById(rootView, id);
      if (colorMint == null) {
        break missingId;
      }

      id = R.id.color_orange;
      ImageView colorOrange = ViewBindings.findChildViewById(rootView, id);
      if (colorOrange == null) {
        break missingId;
      }

      id = R.id.color_red;
      ImageView colorRed = ViewBindings.findChildViewById(rootView, id);
      if (colorRed == null) {
        break missingId;
      }

      id = R.id.color_teal;
      ImageView colorTeal = ViewBindings.findChildViewById(rootView, id);
      if (colorTeal == null) {
        break missingId;
      }

      id = R.id.color_white;
      ImageView colorWhite = ViewBindings.findChildViewById(rootView, id);
      if (colorWhite == null) {
        break missingId;
      }

      id = R.id.color_yellow;
      ImageView colorYellow = ViewBindings.findChildViewById(rootView, id);
      if (colorYellow == null) {
        break missingId;
      }

      // Not looked up: the root itself is cast, so a root that is not a FrameLayout throws
      // ClassCastException here, after the color lookups have already succeeded.
      FrameLayout dialogBackground = (FrameLayout) rootView;

      id = R.id.et_character_appearance;
      EditText etCharacterAppearance = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterAppearance == null) {
        break missingId;
      }

      id = R.id.et_character_behavior;
      EditText etCharacterBehavior = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterBehavior == null) {
        break missingId;
      }

      id = R.id.et_character_catchphrase;
      EditText etCharacterCatchphrase = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterCatchphrase == null) {
        break missingId;
      }

      id = R.id.et_character_hobbies;
      EditText etCharacterHobbies = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterHobbies == null) {
        break missingId;
      }

      id = R.id.et_character_label;
      EditText etCharacterLabel = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterLabel == null) {
        break missingId;
      }

      // Checked after the label field and before the setting field; this order decides which id
      // the error reports when several are absent.
      id = R.id.et_character_name;
      EditText etCharacterName = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterName == null) {
        break missingId;
      }

      id = R.id.et_character_setting;
      EditText etCharacterSetting = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterSetting == null) {
        break missingId;
      }

      id = R.id.et_character_speech_style;
      EditText etCharacterSpeechStyle = ViewBindings.findChildViewById(rootView, id);
      if (etCharacterSpeechStyle == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.iv_follow_system_color;
      ImageView ivFollowSystemColor = ViewBindings.findChildViewById(rootView, id);
      if (ivFollowSystemColor == null) {
        break missingId;
      }

      id = R.id.iv_gender_female;
      ImageView ivGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderFemale == null) {
        break missingId;
      }

      id = R.id.iv_gender_male;
      ImageView ivGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderMale == null) {
        break missingId;
      }

      id = R.id.iv_gender_other;
      ImageView ivGenderOther = ViewBindings.findChildViewById(rootView, id);
      if (ivGenderOther == null) {
        break missingId;
      }

      // Each container is searched from rootView, not from a sibling, so moving it deeper in the
      // layout does not affect binding; if an id appears twice, the first match in traversal order
      // is bound.
      id = R.id.ll_character_appearance;
      LinearLayout llCharacterAppearance = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterAppearance == null) {
        break missingId;
      }

      id = R.id.ll_character_behavior;
      LinearLayout llCharacterBehavior = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterBehavior == null) {
        break missingId;
      }

      id = R.id.ll_character_catchphrase;
      LinearLayout llCharacterCatchphrase = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterCatchphrase == null) {
        break missingId;
      }

      id = R.id.ll_character_hobbies;
      LinearLayout llCharacterHobbies = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterHobbies == null) {
        break missingId;
      }

      id = R.id.ll_character_label;
      LinearLayout llCharacterLabel = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterLabel == null) {
        break missingId;
      }

      id = R.id.ll_character_setting;
      LinearLayout llCharacterSetting = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterSetting == null) {
        break missingId;
      }

      id = R.id.ll_character_speech_style;
      LinearLayout llCharacterSpeechStyle = ViewBindings.findChildViewById(rootView, id);
      if (llCharacterSpeechStyle == null) {
        break missingId;
      }

      id = R.id.ll_custom_danmaku_color;
      LinearLayout llCustomDanmakuColor = ViewBindings.findChildViewById(rootView, id);
      if (llCustomDanmakuColor == null) {
        break missingId;
      }

      id = R.id.ll_gender_female;
      LinearLayout llGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (llGenderFemale == null) {
        break missingId;
      }

      id = R.id.ll_gender_male;
      LinearLayout llGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (llGenderMale == null) {
        break missingId;
      }

      id = R.id.ll_gender_other;
      LinearLayout llGenderOther = ViewBindings.findChildViewById(rootView, id);
      if (llGenderOther == null) {
        break missingId;
      }

      id = R.id.sv_dialog_content;
      NestedScrollView svDialogContent = ViewBindings.findChildViewById(rootView, id);
      if (svDialogContent == null) {
        break missingId;
      }

      id = R.id.tv_character_readonly_hint;
      TextView tvCharacterReadonlyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterReadonlyHint == null) {
        break missingId;
      }

      id = R.id.tv_character_setting_hint;
      TextView tvCharacterSettingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterSettingHint == null) {
        break missingId;
      }

      id = R.id.tv_character_settings_title;
      TextView tvCharacterSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCharacterSettingsTitle == null) {
        break missingId;
      }

      id = R.id.tv_gender_female;
      TextView tvGenderFemale = ViewBindings.findChildViewById(rootView, id);
      if (tvGenderFemale == null) {
        break missingId;
      }

      id = R.id.tv_gender_male;
      TextView tvGenderMale = ViewBindings.findChildViewById(rootView, id);
      if (tvGenderMale == null) {
        break missingId;
      }

      id = R.id.tv_gender_other;
      TextView tvGenderOther = ViewBindings.findChildViewById(rootView, id);
      if (tvGenderOther == null) {
        break missingId;
      }

      id = R.id.tv_name_count;
      TextView tvNameCount = ViewBindings.findChildViewById(rootView, id);
      if (tvNameCount == null) {
        break missingId;
      }

      id = R.id.tv_setting_count;
      TextView tvSettingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingCount == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; rootView is cast again for the rootView
      // parameter, which cannot fail because the same cast already passed for dialogBackground.
      return new DialogCharacterEditBinding((FrameLayout) rootView, btnEditAvatar, colorBlack,
          colorBlue, colorBrightPurple, colorDarkPurple, colorLightBlue, colorMagenta, colorMint,
          colorOrange, colorRed, colorTeal, colorWhite, colorYellow, dialogBackground,
          etCharacterAppearance, etCharacterBehavior, etCharacterCatchphrase, etCharacterHobbies,
          etCharacterLabel, etCharacterName, etCharacterSetting, etCharacterSpeechStyle, ivAvatar,
          ivClose, ivFollowSystemColor, ivGenderFemale, ivGenderMale, ivGenderOther,
          llCharacterAppearance, llCharacterBehavior, llCharacterCatchphrase, llCharacterHobbies,
          llCharacterLabel, llCharacterSetting, llCharacterSpeechStyle, llCustomDanmakuColor,
          llGenderFemale, llGenderMale, llGenderOther, svDialogContent, tvCharacterReadonlyHint,
          tvCharacterSettingHint, tvCharacterSettingsTitle, tvGenderFemale, tvGenderMale,
          tvGenderOther, tvNameCount, tvSettingCount);
    }
    // getResourceName gives the full package:type/entry form, for example
    // com.example.danmaku:id/tv_name_count when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never hold a binding with an unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
