/*
 * Binds the permission-notice dialog layout, a LinearLayout root with title, message and neutral
 * TextViews and negative and positive Buttons, to final typed fields. inflate creates the view
 * tree and hands its root to bind. bind looks up each of the five children in a fixed order and
 * calls the private constructor only when all of them are found; otherwise it throws. Every public
 * field is therefore non-null once an instance exists. getRoot returns the root that was passed to
 * bind.
 */
package com.example.danmaku.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.danmaku.R;

public final class DialogPermissionNoticeBinding implements ViewBinding {
  /**
   * Returned by getRoot with its LinearLayout type, so callers can use it directly as dialog
   * content without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPermissionNoticeNegative;

  @NonNull
  public final Button btnPermissionNoticePositive;

  @NonNull
  public final TextView tvPermissionNoticeMessage;

  @NonNull
  public final TextView tvPermissionNoticeNeutral;

  @NonNull
  public final TextView tvPermissionNoticeTitle;

  private DialogPermissionNoticeBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnPermissionNoticeNegative, @NonNull Button btnPermissionNoticePositive,
      @NonNull TextView tvPermissionNoticeMessage, @NonNull TextView tvPermissionNoticeNeutral,
      @NonNull TextView tvPermissionNoticeTitle) {
    this.rootView = rootView;
    this.btnPermissionNoticeNegative = btnPermissionNoticeNegative;
    this.btnPermissionNoticePositive = btnPermissionNoticePositive;
    this.tvPermissionNoticeMessage = tvPermissionNoticeMessage;
    this.tvPermissionNoticeNeutral = tvPermissionNoticeNeutral;
    this.tvPermissionNoticeTitle = tvPermissionNoticeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermissionNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to calling the three-argument overload with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view separately keeps root pointing at the
    // layout's top view. A true attach flag requires a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.dialog_permission_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermissionNoticeBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // The labelled block lets any failed lookup jump past the return with break, so all five
    // checks share one error path.
    missingId: {
      id = R.id.btn_permission_notice_negative;
      Button btnPermissionNoticeNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissionNoticeNegative == null) {
        break missingId;
      }

      id = R.id.btn_permission_notice_positive;
      Button btnPermissionNoticePositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPermissionNoticePositive == null) {
        break missingId;
      }

      id = R.id.tv_permission_notice_message;
      TextView tvPermissionNoticeMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionNoticeMessage == null) {
        break missingId;
      }

      id = R.id.tv_permission_notice_neutral;
      TextView tvPermissionNoticeNeutral = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionNoticeNeutral == null) {
        break missingId;
      }

      id = R.id.tv_permission_notice_title;
      TextView tvPermissionNoticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionNoticeTitle == null) {
        break missingId;
      }

      // bind requires a LinearLayout root: any other root type fails this cast with
      // ClassCastException, even when every child was found.
      return new DialogPermissionNoticeBinding((LinearLayout) rootView, btnPermissionNoticeNegative,
          btnPermissionNoticePositive, tvPermissionNoticeMessage, tvPermissionNoticeNeutral,
          tvPermissionNoticeTitle);
    }
    // Only the first missing view is reported, following the order negative, positive, message,
    // neutral, title. If both the message and the title are absent, the error names only
    // tv_permission_notice_message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
