/*
 * Binds the profile screen layout to typed view references. inflate builds the view tree from the
 * fragment_profile layout and hands its root to bind. bind looks up twenty-nine child views by id
 * and passes them, with the root, to the private constructor. Callers either call inflate or call
 * bind on a tree that was already inflated, and both give one object whose public final fields are
 * all set and non-null. Lookup stops at the first id that is not found, and bind then throws a
 * NullPointerException naming that id, so a partly filled binding is never returned.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

/**
 * Holds one reference per bound view. Because the constructor is private, instances come only from
 * bind, and each instance is tied to the single view tree it was bound against.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * The layout's outermost view, held privately and exposed only through getRoot. bind casts
   * whatever view it is given to ScrollView, so a root of another type fails with
   * ClassCastException, but only after every child lookup has succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Field type follows the prefix: btn and tv fields are TextViews, iv fields are ImageViews and
   * ll fields are LinearLayouts. Each field is the view whose id is the snake_case form of its
   * name, so btnCheckin is the view with R.id.btn_checkin.
   */
  @NonNull
  public final TextView btnCheckin;

  @NonNull
  public final TextView btnCopyContact;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivPointsIcon;

  @NonNull
  public final ImageView ivPromotionIcon;

  @NonNull
  public final ImageView ivRewardIcon;

  @NonNull
  public final ImageView ivSettingsBadge;

  /**
   * The nine ll fields are references to live containers in the tree, so changing a container's
   * children or visibility through them changes what is on screen.
   */
  @NonNull
  public final LinearLayout llBusiness;

  @NonNull
  public final LinearLayout llContactUs;

  @NonNull
  public final LinearLayout llMyAiClone;

  @NonNull
  public final LinearLayout llPointsContainer;

  @NonNull
  public final LinearLayout llProfileCheckinSection;

  @NonNull
  public final LinearLayout llPromotionBanner;

  @NonNull
  public final LinearLayout llSettings;

  @NonNull
  public final LinearLayout llShare;

  @NonNull
  public final LinearLayout llSubmitFeedback;

  @NonNull
  public final TextView tvBusinessEmail;

  @NonNull
  public final TextView tvContactNumber;

  @NonNull
  public final TextView tvCountdown;

  @NonNull
  public final TextView tvJoinDays;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvPointsPlus;

  @NonNull
  public final TextView tvPromotionSubtitle;

  @NonNull
  public final TextView tvPromotionTitle;

  @NonNull
  public final TextView tvTodayReward;

  @NonNull
  public final TextView tvTotalCheckin;

  @NonNull
  public final TextView tvUserTag;

  @NonNull
  public final TextView tvViewPromotion;

  /**
   * Only stores its arguments and does no checks of its own. The NonNull annotations on the fields
   * hold because bind rejects every null before it calls this.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull TextView btnCheckin,
      @NonNull TextView btnCopyContact, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivPointsIcon, @NonNull ImageView ivPromotionIcon,
      @NonNull ImageView ivRewardIcon, @NonNull ImageView ivSettingsBadge,
      @NonNull LinearLayout llBusiness, @NonNull LinearLayout llContactUs,
      @NonNull LinearLayout llMyAiClone, @NonNull LinearLayout llPointsContainer,
      @NonNull LinearLayout llProfileCheckinSection, @NonNull LinearLayout llPromotionBanner,
      @NonNull LinearLayout llSettings, @NonNull LinearLayout llShare,
      @NonNull LinearLayout llSubmitFeedback, @NonNull TextView tvBusinessEmail,
      @NonNull TextView tvContactNumber, @NonNull TextView tvCountdown, @NonNull TextView tvJoinDays,
      @NonNull TextView tvNickname, @NonNull TextView tvPoints, @NonNull TextView tvPointsPlus,
      @NonNull TextView tvPromotionSubtitle, @NonNull TextView tvPromotionTitle,
      @NonNull TextView tvTodayReward, @NonNull TextView tvTotalCheckin,
      @NonNull TextView tvUserTag, @NonNull TextView tvViewPromotion) {
    this.rootView = rootView;
    this.btnCheckin = btnCheckin;
    this.btnCopyContact = btnCopyContact;
    this.ivAvatar = ivAvatar;
    this.ivPointsIcon = ivPointsIcon;
    this.ivPromotionIcon = ivPromotionIcon;
    this.ivRewardIcon = ivRewardIcon;
    this.ivSettingsBadge = ivSettingsBadge;
    this.llBusiness = llBusiness;
    this.llContactUs = llContactUs;
    this.llMyAiClone = llMyAiClone;
    this.llPointsContainer = llPointsContainer;
    this.llProfileCheckinSection = llProfileCheckinSection;
    this.llPromotionBanner = llPromotionBanner;
    this.llSettings = llSettings;
    this.llShare = llShare;
    this.llSubmitFeedback = llSubmitFeedback;
    this.tvBusinessEmail = tvBusinessEmail;
    this.tvContactNumber = tvContactNumber;
    this.tvCountdown = tvCountdown;
    this.tvJoinDays = tvJoinDays;
    this.tvNickname = tvNickname;
    this.tvPoints = tvPoints;
    this.tvPointsPlus = tvPointsPlus;
    this.tvPromotionSubtitle = tvPromotionSubtitle;
    this.tvPromotionTitle = tvPromotionTitle;
    this.tvTodayReward = tvTodayReward;
    this.tvTotalCheckin = tvTotalCheckin;
    this.tvUserTag = tvUserTag;
    this.tvViewPromotion = tvViewPromotion;
  }

  /**
   * Narrows the return type of ViewBinding.getRoot to ScrollView, so callers can use scrolling
   * methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach. The root's layout attributes therefore get no parent to
   * build layout params from, which suits callers that add the view somewhere themselves later.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. Passing parent
    // still lets it build layout params for the root that match the parent's type, and the attach
    // itself is done separately below.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root whether or not it was attached, so the lookups work the same way
    // in both cases.
    return bind(root);
  }

  /**
   * Accepts any view tree built from this layout. Lookups go through
   * ViewBindings.findChildViewById, which searches the views below rootView rather than rootView
   * itself.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported after the block.
    int id;
    // Reaching the end of this block always returns a binding. The only way out without one is
    // break missingId, which lands on the throw after the block.
    missingId: {
      // Lookups run in a fixed order, alphabetical by id name, and stop at the first miss. If both
      // btn_checkin and iv_avatar are absent, only btn_checkin is reported.
      id = R.id.btn_checkin;
      TextView btnCheckin = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckin == null) {
        break missingId;
      }

      id = R.id.btn_copy_contact;
      TextView btnCopyContact = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyContact == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_points_icon;
      ImageView ivPointsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPointsIcon == null) {
        break missingId;
      }

      id = R.id.iv_promotion_icon;
      ImageView ivPromotionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPromotionIcon == null) {
        break missingId;
      }

      id = R.id.iv_reward_icon;
      ImageView ivRewardIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRewardIcon == null) {
        break missingId;
      }

      id = R.id.iv_settings_badge;
      ImageView ivSettingsBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivSettingsBadge == null) {
        break missingId;
      }

      // The nine LinearLayout containers are looked up next, in the same first-miss-stops order.
      id = R.id.ll_business;
      LinearLayout llBusiness = ViewBindings.findChildViewById(rootView, id);
      if (llBusiness == null) {
        break missingId;
      }

      id = R.id.ll_contact_us;
      LinearLayout llContactUs = ViewBindings.findChildViewById(rootView, id);
      if (llContactUs == null) {
        break missingId;
      }

      id = R.id.ll_my_ai_clone;
      LinearLayout llMyAiClone = ViewBindings.findChildViewById(rootView, id);
      if (llMyAiClone == null) {
        break missingId;
      }

      id = R.id.ll_points_container;
      LinearLayout llPointsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llPointsContainer == null) {
        break missingId;
      }

      id = R.id.ll_profile_checkin_section;
      LinearLayout llProfileCheckinSection = ViewBindings.findChildViewById(rootView, id);
      if (llProfileCheckinSection == null) {
        break missingId;
      }

      id = R.id.ll_promotion_banner;
      LinearLayout llPromotionBanner = ViewBindings.findChildViewById(rootView, id);
      if (llPromotionBanner == null) {
        break missingId;
      }

      id = R.id.ll_settings;
      LinearLayout llSettings = ViewBindings.findChildViewById(rootView, id);
      if (llSettings == null) {
        break missingId;
      }

      id = R.id.ll_share;
      LinearLayout llShare = ViewBindings.findChildViewById(rootView, id);
      if (llShare == null) {
        break missingId;
      }

      id = R.id.ll_submit_feedback;
      LinearLayout llSubmitFeedback = ViewBindings.findChildViewById(rootView, id);
      if (llSubmitFeedback == null) {
        break missingId;
      }

      // The remaining thirteen lookups are TextViews. A view with the right id but a different
      // class does not come back as null; it fails with ClassCastException at the assignment,
      // because findChildViewById is generic in its return type.
      id = R.id.tv_business_email;
      TextView tvBusinessEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvBusinessEmail == null) {
        break missingId;
      }

      id = R.id.tv_contact_number;
      TextView tvContactNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvContactNumber == null) {
        break missingId;
      }

      id = R.id.tv_countdown;
      TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdown == null) {
        break missingId;
      }

      id = R.id.tv_join_days;
      TextView tvJoinDays = ViewBindings.findChildViewById(rootView, id);
      if (tvJoinDays == null) {
        break missingId;
      }

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tv_points_plus;
      TextView tvPointsPlus = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsPlus == null) {
        break missingId;
      }

      id = R.id.tv_promotion_subtitle;
      TextView tvPromotionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPromotionSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_promotion_title;
      TextView tvPromotionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPromotionTitle == null) {
        break missingId;
      }

      id = R.id.tv_today_reward;
      TextView tvTodayReward = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayReward == null) {
        break missingId;
      }

      id = R.id.tv_total_checkin;
      TextView tvTotalCheckin = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCheckin == null) {
        break missingId;
      }

      id = R.id.tv_user_tag;
      TextView tvUserTag = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTag == null) {
        break missingId;
      }

      // This is the last lookup. Once it passes, all twenty-nine views are known to be non-null.
      id = R.id.tv_view_promotion;
      TextView tvViewPromotion = ViewBindings.findChildViewById(rootView, id);
      if (tvViewPromotion == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after every child has been found. A root of the
      // wrong type is therefore reported as a ClassCastException, not as a missing id.
      return new FragmentProfileBinding((ScrollView) rootView, btnCheckin, btnCopyContact, ivAvatar,
          ivPointsIcon, ivPromotionIcon, ivRewardIcon, ivSettingsBadge, llBusiness, llContactUs,
          llMyAiClone, llPointsContainer, llProfileCheckinSection, llPromotionBanner, llSettings,
          llShare, llSubmitFeedback, tvBusinessEmail, tvContactNumber, tvCountdown, tvJoinDays,
          tvNickname, tvPoints, tvPointsPlus, tvPromotionSubtitle, tvPromotionTitle, tvTodayReward,
          tvTotalCheckin, tvUserTag, tvViewPromotion);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message ends
    // in something like id/tv_points rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means a caller never receives a binding with a null
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
