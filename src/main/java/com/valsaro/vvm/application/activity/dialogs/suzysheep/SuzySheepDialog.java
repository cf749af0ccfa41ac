/*
 * Configurable full-width fragment dialog: callers set text, visibility flags and a listener
 * through setters, then call show(activity). onCreateView reads those fields once to fill in the
 * views and show or hide them, so setters called afterwards do not change a displayed dialog. Taps
 * on the action button and the linked text go to the OnDialogActionListener. The three legal links
 * open URLs from string resources through ACTION_VIEW intents. onStart stretches the window to the
 * full width.
 */
package com.valsaro.vvm.application.activity.dialogs.suzysheep;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.common.UserCustomerType;

public class SuzySheepDialog extends DialogFragment {

    /**
     * Callback for the two interactive elements; when a SpannableStringBuilder was set, the
     * linked-text view calls onDialogButtonClick rather than onDialogLinkedTextClick.
     */
    public interface OnDialogActionListener {
        void onDialogButtonClick();
        void onDialogLinkedTextClick();
    }

    private static final String TAG = SuzySheepDialog.class.getSimpleName();

    /**
     * Every click handler calls this directly, so it has to be set before the dialog can be
     * tapped.
     */
    private OnDialogActionListener dialogActionListener;

    private String title = "";
    private String text = "";
    private String errorText = "";
    private String appVersionText = "";
    /**
     * Any nonzero value, such as Gravity.START, goes to setGravity unchanged.
     */
    private int textGravity = 0; // 0 means centered horizontally
    private boolean areAllImagesVisible = false;
    private boolean isSingleImageVisible = false;
    private boolean isFooterVisible = false;
    private boolean areTitleHorizontalMarginsVisible = true;
    private boolean isAppVersionVisible = false;
    private boolean areTCandPPVisible = false;
    /**
     * Passed as the style argument of setTypeface, so Typeface.NORMAL, BOLD, ITALIC or
     * BOLD_ITALIC.
     */
    private int titleFontStyle = Typeface.BOLD;
    private String linkedText = "";
    private String buttonText = "";
    /**
     * When set, replaces the plain body text and makes its spans clickable.
     */
    private SpannableString spannableText;
    /**
     * When set, takes over the linked-text view and also hides the action button.
     */
    private SpannableStringBuilder linkedTextBuilder;

    public void setDialogActionListener(final OnDialogActionListener dialogActionListener) {
        this.dialogActionListener = dialogActionListener;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.suzy_sheep_dialog, container, false);

        setCancelable(false);

        // getDialog() can be null if the fragment is not shown as a dialog, hence the check.
        // Features must be requested before the view becomes the dialog content.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        final TextView titleText = (TextView) root.findViewById(R.id.suzy_sheep_dialog_title);
        final Space titleLeftMargin = (Space) root.findViewById(R.id.suzy_sheep_title_left_margin);
        final Space titleRightMargin = (Space) root.findViewById(R.id.suzy_sheep_title_right_margin);

        final TextView bodyText = (TextView) root.findViewById(R.id.suzy_sheep_dialog_text);
        final TextView linkText = (TextView) root.findViewById(R.id.suzy_sheep_dialog_linked_text);

        final TextView premiumText = (TextView) root.findViewById(R.id.suzy_sheep_premium_text);
        final TextView termsPolicyText = (TextView) root.findViewById(R.id.suzy_sheep_pp);
        final TextView privacyCenterText = (TextView) root.findViewById(R.id.suzy_sheep_pc);
        final TextView doNotSellMyInfoText = (TextView) root.findViewById(R.id.suzy_sheep_dns);
        final TextView appVersionText = (TextView) root.findViewById(R.id.suzy_sheep_app_version);
        final TextView errorText = (TextView)root.findViewById(R.id.suzy_sheep_error_text);

        final LinearLayout footerLayout = root.findViewById(R.id.suzy_sheep_dialog_footer_container);
        final Button actionButton = (Button) root.findViewById(R.id.suzy_sheep_button);
        final LinearLayout imagesLayout = root.findViewById(R.id.suzy_sheep_images_layout);
        final LinearLayout singleImageLayout = root.findViewById(R.id.suzy_sheep_single_image_layout);
        final LinearLayout termsAndPolicyLayout = root.findViewById(R.id.suzy_sheep_tc_and_pp_layout);

        premiumText.setTypeface(premiumText.getTypeface(), Typeface.BOLD);
        titleText.setTypeface(titleText.getTypeface(), titleFontStyle);
        actionButton.setTypeface(actionButton.getTypeface(), Typeface.BOLD);

        bodyText.setGravity(textGravity == 0 ? Gravity.CENTER_HORIZONTAL : textGravity);
        titleText.setText(title);
        bodyText.setText(text);
        // Parsed as HTML, so tags such as <b> render as markup; the result may be replaced by
        // linkedTextBuilder below.
        linkText.setText(Html.fromHtml(linkedText));
        actionButton.setText(buttonText);
        errorText.setText(this.errorText);
        appVersionText.setText(this.appVersionText);
        // The description is set only when there is version text; otherwise TalkBack falls back to
        // the visible text.
        if (!TextUtils.isEmpty(this.appVersionText)) {
            // For AppVersion particle "-M", added extra space, to force correct TalkBack pronunciation
            appVersionText.setContentDescription(this.appVersionText.replace("-M", "-M "));
        }

        titleLeftMargin.setVisibility(areTitleHorizontalMarginsVisible ? View.VISIBLE : View.GONE);
        titleRightMargin.setVisibility(areTitleHorizontalMarginsVisible ? View.VISIBLE : View.GONE);
        titleText.setVisibility(!TextUtils.isEmpty(title)  ? View.VISIBLE : View.GONE);
        // The button shows only when no linked-text builder is set and the button text is
        // non-empty. For example, a builder plus "OK" still hides it.
        actionButton.setVisibility(linkedTextBuilder == null && !buttonText.isEmpty() ?
                View.VISIBLE : View.GONE);
        imagesLayout.setVisibility(areAllImagesVisible ? View.VISIBLE : View.GONE);
        singleImageLayout.setVisibility(isSingleImageVisible ? View.VISIBLE : View.GONE);
        footerLayout.setVisibility(isFooterVisible ? View.VISIBLE : View.GONE);
        // This may be overridden further down when a builder is present.
        linkText.setVisibility(linkedText.isEmpty() ? View.GONE : View.VISIBLE);
        errorText.setVisibility(this.errorText.isEmpty() ? View.GONE : View.VISIBLE);
        appVersionText.setVisibility(isAppVersionVisible ? View.VISIBLE : View.GONE);
        termsAndPolicyLayout.setVisibility(areTCandPPVisible ? View.VISIBLE : View.GONE);

        // Runs after the plain setText above, so the spannable body wins; LinkMovementMethod makes
        // its ClickableSpans respond to taps.
        if (spannableText != null) {
            bodyText.setText(spannableText);
            bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // With a builder the linked text is always visible, whatever linkedText holds. Its taps
        // are reported as button clicks, taking the place of the hidden action button.
        if (linkedTextBuilder != null) {
            linkText.setVisibility(View.VISIBLE);
            linkText.setText(linkedTextBuilder, TextView.BufferType.SPANNABLE);
            InstrumentationCallbacks.setOnClickListenerCalled(linkText, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialogActionListener.onDialogButtonClick();
                }
            });
        } else {
            InstrumentationCallbacks.setOnClickListenerCalled(linkText, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialogActionListener.onDialogLinkedTextClick();
                }
            });
        }

        InstrumentationCallbacks.setOnClickListenerCalled(actionButton, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialogActionListener.onDialogButtonClick();
            }
        });

        // Each legal link resolves its URL from a string resource at tap time and hands it to
        // whatever handles ACTION_VIEW.
        InstrumentationCallbacks.setOnClickListenerCalled(termsPolicyText, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.suzy_sheep_about_url_privacy_policy))));
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(privacyCenterText, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.suzy_sheep_about_url_privacy_center))));
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(doNotSellMyInfoText, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // One customer type has its own do-not-sell URL resource; every other type shares
                // the second one.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(
                                Utility.getUserCustomerType(getActivity()) == UserCustomerType.SPRINT_XP ?
                                        R.string.suzy_sheep_about_url_dns_sprint :
                                        R.string.suzy_sheep_about_url_dns_t_mobile))));
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();

        // Runs after super.onStart, once the dialog window has been shown. Width becomes
        // MATCH_PARENT instead of the default dialog width, while height still follows the
        // content.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setSpannableText(final SpannableString spannableText) {
        this.spannableText = spannableText;
    }

    /**
     * Independent of the single-image flag; both layouts can be shown together.
     */
    public void setAllImagesVisible(final boolean allImagesVisible) {
        areAllImagesVisible = allImagesVisible;
    }

    public void setLinkedText(final String linkedText) {
        this.linkedText = linkedText;
    }

    /**
     * Unlike the String overload, this changes click routing and hides the action button. If both
     * are set, the builder's content is what the linked-text view ends up showing.
     */
    public void setLinkedText(final SpannableStringBuilder builder) {
        this.linkedTextBuilder = builder;
    }

    public void setFooterVisible(final boolean footerVisible) {
        isFooterVisible = footerVisible;
    }

    public void setButtonText(final String buttonText) {
        this.buttonText = buttonText;
    }

    public void setTextGravity(final int textGravity) {
        this.textGravity = textGravity;
    }

    public void setErrorText(final String errorText) {
        this.errorText = errorText;
    }

    public void setTitleHorizontalMargins(final boolean titleHorizontalMargins) {
        areTitleHorizontalMarginsVisible = titleHorizontalMargins;
    }

    public void setSingleImageVisible(final boolean singleImageVisible) {
        isSingleImageVisible = singleImageVisible;
    }

    /**
     * The version line's visibility depends only on this flag, not on whether setAppVersionText
     * supplied text.
     */
    public void setAppVersionVisible(final boolean visible) {
        isAppVersionVisible = visible;
    }

    public void setAreTCandPPVisible(final boolean areTCandPPVisible) {
        this.areTCandPPVisible = areTCandPPVisible;
    }

    public void setAppVersionText(final String appVersion) {
        this.appVersionText = appVersion;
    }

    public void setTitleFontStyle(final int fontStyle) {
        titleFontStyle = fontStyle;
    }

    /**
     * Shows only on an activity that is non-null and not finishing. Exceptions from the
     * FragmentManager, such as showing after state was saved, are caught and logged instead of
     * propagating.
     */
    public void show(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            try {
                // getTag() is null until the fragment has been added, so a first show adds it
                // without a tag.
                super.show(activity.getFragmentManager(), getTag());
            } catch (Exception e) {
                VVMLog.w(TAG, "Failed to show dialog.", e);
            }
        } else {
            // The log names which condition blocked the show, NULL or Finished.
            VVMLog.d(TAG, String.format("Skip showing dialog on %s Activity.",
                    activity == null ? "NULL" : "Finished"));
        }
    }

    @Override
    public void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
    }
}
