/*
 * The chained setters only store values; create() inflates a fresh view and AlertDialog and
 * applies them. One builder can therefore produce several dialogs, and later setter calls do not
 * change a dialog already created. Each view is looked up by id and skipped when absent. The
 * message keeps its spans and becomes tappable when it carries ClickableSpans, and the secondary
 * button is drawn underlined.
 */
package com.valsaro.vvm.application.activity.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.StyleRes;
import android.support.v4.widget.TextViewCompat;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;

/**
 * Fluent builder of the app's confirmation dialog: an AlertDialog showing R.layout.dialog_view with
 * an optional title, a message, a primary button (ok_button) and a secondary button (cancel_button).
 * Both buttons are shown by default and dismiss the dialog before their listener runs. A button
 * keeps the layout's default label (R.string.okay_action, R.string.cancel_label) unless a text is
 * set.
 */
public class ConfirmationDialogBuilder {

    /**
     * Called when a dialog button is clicked, after the dialog is dismissed.
     */
    public interface OnClickListener {
        void onClick();
    }

    private final Context mContext;

    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * 0, the default, leaves the layout's message style; 0 is never a valid style resource.
     */
    private int mTextAppearance;

    /**
     * Null keeps the layout's label; setUpButton sets text only when it is non-null.
     */
    private CharSequence mPrimaryButtonText;
    private OnClickListener mPrimaryButtonClickListener;
    private boolean mShowPrimaryButton = true;

    private CharSequence mSecondaryButtonText;
    private OnClickListener mSecondaryButtonClickListener;
    private boolean mShowSecondaryButton = true;

    public ConfirmationDialogBuilder(Context context) {
        mContext = context;
    }

    /**
     * @param title the title; null shows the dialog without a title
     */
    public ConfirmationDialogBuilder setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    public ConfirmationDialogBuilder setMessage(CharSequence message) {
        mMessage = message;
        return this;
    }

    /**
     * @param textAppearance style applied to the message text
     */
    public ConfirmationDialogBuilder setTextAppearance(@StyleRes int textAppearance) {
        mTextAppearance = textAppearance;
        return this;
    }

    public ConfirmationDialogBuilder setPrimaryButton(CharSequence text, OnClickListener listener) {
        mPrimaryButtonText = text;
        mPrimaryButtonClickListener = listener;
        return this;
    }

    /**
     * Only the listener changes; a text set earlier with setPrimaryButton stays.
     */
    public ConfirmationDialogBuilder setPrimaryButtonClickListener(OnClickListener listener) {
        mPrimaryButtonClickListener = listener;
        return this;
    }

    /**
     * false hides the button and also the divider.
     */
    public ConfirmationDialogBuilder setShowPrimaryButton(boolean show) {
        mShowPrimaryButton = show;
        return this;
    }

    /**
     * A null text keeps the layout's label; a null listener makes the button only dismiss the
     * dialog.
     */
    public ConfirmationDialogBuilder setSecondaryButton(CharSequence text, OnClickListener listener) {
        mSecondaryButtonText = text;
        mSecondaryButtonClickListener = listener;
        return this;
    }

    public ConfirmationDialogBuilder setSecondaryButtonText(CharSequence text) {
        mSecondaryButtonText = text;
        return this;
    }

    public ConfirmationDialogBuilder setSecondaryButtonClickListener(OnClickListener listener) {
        mSecondaryButtonClickListener = listener;
        return this;
    }

    public ConfirmationDialogBuilder setShowSecondaryButton(boolean show) {
        mShowSecondaryButton = show;
        return this;
    }

    /**
     * Builds the dialog; it is not shown yet.
     */
    public AlertDialog create() {
        // A new view is inflated on each create() call, with no parent because the dialog takes it
        // through setView.
        final View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_view, null);
        // The dialog exists before the buttons are wired because their click listeners dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setView(dialogView).create();

        final TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        if (titleView != null) {
            // A null title hides the view; an empty but non-null title keeps it visible with no
            // text.
            if (mTitle != null) {
                titleView.setText(mTitle);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        final TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        if (messageView != null) {
            // The style is applied only when one was set.
            if (mTextAppearance != 0) {
                TextViewCompat.setTextAppearance(messageView, mTextAppearance);
            }
            messageView.setText(mMessage);
            // Without LinkMovementMethod, taps on ClickableSpans do nothing, so it is set only for
            // messages that contain them.
            if (hasClickableText(mMessage)) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        final TextView primaryButton = (TextView) dialogView.findViewById(R.id.ok_button);
        setUpButton(dialog, primaryButton, mShowPrimaryButton, mPrimaryButtonText, mPrimaryButtonClickListener);

        final TextView secondaryButton = (TextView) dialogView.findViewById(R.id.cancel_button);
        if (secondaryButton != null) {
            // The underline flag is ORed into the existing paint flags, so flags already set stay.
            secondaryButton.setPaintFlags(secondaryButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        setUpButton(dialog, secondaryButton, mShowSecondaryButton, mSecondaryButtonText, mSecondaryButtonClickListener);

        // The divider separates the two buttons, so it is shown only when both are.
        final View divider = dialogView.findViewById(R.id.button_divider);
        if (divider != null) {
            divider.setVisibility(mShowPrimaryButton && mShowSecondaryButton ? View.VISIBLE : View.GONE);
        }

        return dialog;
    }

    private static void setUpButton(final AlertDialog dialog, TextView button, boolean show,
                                    CharSequence text, final OnClickListener listener) {
        // A layout without this button id leaves nothing to set up.
        if (button == null) {
            return;
        }
        // A hidden button gets no click listener.
        if (!show) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        // With a null text the label the layout defines stays.
        if (text != null) {
            button.setText(text);
        }
        InstrumentationCallbacks.setOnClickListenerCalled(button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so it closes even when there
                // is no listener or the listener throws.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
    }

    private static boolean hasClickableText(CharSequence text) {
        // Example: a SpannableString holding a URLSpan (a ClickableSpan) gives true; a plain
        // String or a null message gives false, since null is not an instance of Spanned.
        return text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class).length > 0;
    }
}
