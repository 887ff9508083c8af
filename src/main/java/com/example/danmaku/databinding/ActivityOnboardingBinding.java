/*
 * Wraps an inflated activity_onboarding view tree and holds a typed, final reference to each
 * required view, so callers reach them without doing their own lookups. Both inflate methods build
 * the tree from the layout resource and hand it to bind. bind looks up every required id under the
 * root in a fixed order and builds the instance only when all of them are found. The first id that
 * comes back null stops the search and raises a NullPointerException naming that resource, so a
 * partly bound object is never returned.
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
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;
import com.google.android.flexbox.FlexboxLayout;

/**
 * 引导页布局绑定类。
 *
 * ActivityOnboardingBinding: activity_onboarding布局
 */
public final class ActivityOnboardingBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot. bind casts the incoming view to ConstraintLayout,
     * so a layout whose root has another type fails there with a ClassCastException.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView btnOnboardingComplete;

    @NonNull
    public final TextView btnOnboardingNext;

    @NonNull
    public final CardView cardAvatar;

    @NonNull
    public final EditText etOnboardingBirth;

    @NonNull
    public final EditText etOnboardingNickname;

    @NonNull
    public final FrameLayout flGenderFemale;

    @NonNull
    public final FrameLayout flGenderMale;

    /**
     * Not looked up by id: bind assigns the root view itself here, so this field and getRoot
     * return the same object.
     */
    @NonNull
    public final ConstraintLayout onboardingRoot;

    @NonNull
    public final FlexboxLayout flexOnboardingInterests;

    @NonNull
    public final ImageView ivOnboardingAvatar;

    @NonNull
    public final LinearLayout llGender;

    @NonNull
    public final NestedScrollView svInterests;

    @NonNull
    public final TextView tvLabelBirth;

    @NonNull
    public final TextView tvLabelGender;

    @NonNull
    public final TextView tvLabelNickname;

    @NonNull
    public final TextView tvOnboardingSkip;

    @NonNull
    public final TextView tvStep1Title;

    @NonNull
    public final TextView tvStep2Title;

    /**
     * The last id that bind checks; only when this lookup is also non-null does bind build an
     * instance.
     */
    @NonNull
    public final ViewFlipper vfOnboarding;

    /**
     * Private, so instances come only from bind, which has already null-checked every argument;
     * the constructor just stores them.
     */
    private ActivityOnboardingBinding(@NonNull ConstraintLayout rootView,
                                      @NonNull TextView btnOnboardingComplete,
                                      @NonNull TextView btnOnboardingNext,
                                      @NonNull CardView cardAvatar,
                                      @NonNull EditText etOnboardingBirth,
                                      @NonNull EditText etOnboardingNickname,
                                      @NonNull FrameLayout flGenderFemale,
                                      @NonNull FrameLayout flGenderMale,
                                      @NonNull FlexboxLayout flexOnboardingInterests,
                                      @NonNull ImageView ivOnboardingAvatar,
                                      @NonNull LinearLayout llGender,
                                      @NonNull ConstraintLayout onboardingRoot,
                                      @NonNull NestedScrollView svInterests,
                                      @NonNull TextView tvLabelBirth,
                                      @NonNull TextView tvLabelGender,
                                      @NonNull TextView tvLabelNickname,
                                      @NonNull TextView tvOnboardingSkip,
                                      @NonNull TextView tvStep1Title,
                                      @NonNull TextView tvStep2Title,
                                      @NonNull ViewFlipper vfOnboarding) {
        this.rootView = rootView;
        this.btnOnboardingComplete = btnOnboardingComplete;
        this.btnOnboardingNext = btnOnboardingNext;
        this.cardAvatar = cardAvatar;
        this.etOnboardingBirth = etOnboardingBirth;
        this.etOnboardingNickname = etOnboardingNickname;
        this.flGenderFemale = flGenderFemale;
        this.flGenderMale = flGenderMale;
        this.onboardingRoot = onboardingRoot;
        this.flexOnboardingInterests = flexOnboardingInterests;
        this.ivOnboardingAvatar = ivOnboardingAvatar;
        this.llGender = llGender;
        this.svInterests = svInterests;
        this.tvLabelBirth = tvLabelBirth;
        this.tvLabelGender = tvLabelGender;
        this.tvLabelNickname = tvLabelNickname;
        this.tvOnboardingSkip = tvOnboardingSkip;
        this.tvStep1Title = tvStep1Title;
        this.tvStep2Title = tvStep2Title;
        this.vfOnboarding = vfOnboarding;
    }

    /**
     * Narrows the ViewBinding return type to ConstraintLayout, so callers get the root without a
     * cast.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and attachToParent false, so the returned root has no parent
     * and the caller must place it in a window or view.
     */
    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent is passed to the inflater only so that the root's layout parameters are generated
     * from it, and attaching is then done separately with addView. When attachToParent is true,
     * parent must be non-null because addView is called on it directly.
     */
    @NonNull
    public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // With attachToRoot false, LayoutInflater returns the layout root rather than parent. bind
        // needs that, because it casts the view it receives to ConstraintLayout.
        View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing id throws after the root has already been added
        // to parent.
        return bind(root);
    }

    @NonNull
    public static ActivityOnboardingBinding bind(@NonNull View rootView) {
        // Holds the id tried most recently. Each step assigns it before its lookup, so when
        // control leaves the nest it still equals the id that came back null, and that id is what
        // the error message reports.
        int id;
        id = R.id.btn_onboarding_complete;
        // findChildViewById searches rootView's children for the id and yields null when nothing
        // matches. The cast to TextView throws ClassCastException if the view under that id has
        // another type.
        TextView btnOnboardingComplete = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (btnOnboardingComplete != null) {
            id = R.id.btn_onboarding_next;
            TextView btnOnboardingNext = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (btnOnboardingNext != null) {
                id = R.id.card_avatar;
                CardView cardAvatar = (CardView) ViewBindings.findChildViewById(rootView, id);
                if (cardAvatar != null) {
                    id = R.id.et_onboarding_birth;
                    EditText etOnboardingBirth = (EditText) ViewBindings.findChildViewById(rootView, id);
                    if (etOnboardingBirth != null) {
                        id = R.id.et_onboarding_nickname;
                        EditText etOnboardingNickname = (EditText) ViewBindings.findChildViewById(rootView, id);
                        if (etOnboardingNickname != null) {
                            id = R.id.fl_gender_female;
                            FrameLayout flGenderFemale = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                            if (flGenderFemale != null) {
                                id = R.id.fl_gender_male;
                                FrameLayout flGenderMale = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                if (flGenderMale != null) {
                                    id = R.id.flex_onboarding_interests;
                                    FlexboxLayout flexOnboardingInterests = (FlexboxLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (flexOnboardingInterests != null) {
                                        id = R.id.iv_onboarding_avatar;
                                        ImageView ivOnboardingAvatar = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                        if (ivOnboardingAvatar != null) {
                                            id = R.id.ll_gender;
                                            LinearLayout llGender = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                            if (llGender != null) {
                                                // The root itself becomes onboardingRoot through a
                                                // plain cast, with no lookup or null check. id still
                                                // holds ll_gender at this point, which does no harm
                                                // because this step cannot yield null.
                                                ConstraintLayout onboardingRoot = (ConstraintLayout) rootView;
                                                id = R.id.sv_interests;
                                                NestedScrollView svInterests = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
                                                if (svInterests != null) {
                                                    id = R.id.tv_label_birth;
                                                    TextView tvLabelBirth = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                    if (tvLabelBirth != null) {
                                                        id = R.id.tv_label_gender;
                                                        TextView tvLabelGender = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                        if (tvLabelGender != null) {
                                                            id = R.id.tv_label_nickname;
                                                            TextView tvLabelNickname = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (tvLabelNickname != null) {
                                                                id = R.id.tv_onboarding_skip;
                                                                TextView tvOnboardingSkip = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                if (tvOnboardingSkip != null) {
                                                                    id = R.id.tv_step1_title;
                                                                    TextView tvStep1Title = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                    if (tvStep1Title != null) {
                                                                        id = R.id.tv_step2_title;
                                                                        TextView tvStep2Title = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (tvStep2Title != null) {
                                                                            id = R.id.vf_onboarding;
                                                                            ViewFlipper vfOnboarding = (ViewFlipper) ViewBindings.findChildViewById(rootView, id);
                                                                            if (vfOnboarding != null) {
                                                                                // Reached only when all eighteen id lookups have
                                                                                // succeeded; onboardingRoot is the one field not
                                                                                // found by id.
                                                                                return new ActivityOnboardingBinding((ConstraintLayout) rootView, btnOnboardingComplete, btnOnboardingNext, cardAvatar, etOnboardingBirth, etOnboardingNickname, flGenderFemale, flGenderMale, flexOnboardingInterests, ivOnboardingAvatar, llGender, onboardingRoot, svInterests, tvLabelBirth, tvLabelGender, tvLabelNickname, tvOnboardingSkip, tvStep1Title, tvStep2Title, vfOnboarding);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Control falls through to here from whichever check failed. Example: if tv_label_gender
        // is absent, lookups one to twelve succeed and id is set to R.id.tv_label_gender. That
        // lookup returns null, every enclosing if is skipped, and getResourceName turns the id
        // into a name of the form package:id/tv_label_gender.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null keeps bind's @NonNull return type true on every path
        // that returns.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
