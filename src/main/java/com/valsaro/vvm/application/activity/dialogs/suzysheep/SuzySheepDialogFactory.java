/*
 * Builds ready-to-show SuzySheepDialog instances for trial, subscription, voicemail-to-text and
 * about screens. Each public method creates a new dialog, reads every string from the caller's
 * Context resources, and sets the title, body, button text, linked text and visibility flags on
 * it. The shared instance has no state of its own, so the methods can be called in any order.
 * Customer-care wording is built from styled spans whose look depends on
 * Utility.shouldCustomerCareButtonFunction. Of these methods, only
 * getNotEligibleForSubscriptionsDialog makes that wording tappable, and it passes each tap to a
 * listener the caller supplies.
 */
package com.valsaro.vvm.application.activity.dialogs.suzysheep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.activity.AppVersionAndErrorInfo;

public class SuzySheepDialogFactory
{
	/* ***** static fields ***** */
    private static final SuzySheepDialogFactory instance = new SuzySheepDialogFactory();

    /* ***** methods ***** */
    public static SuzySheepDialogFactory getInstance()
    {
        return instance;
    }

    private SuzySheepDialogFactory()
    {
        // NO-OP
    }

	public SuzySheepDialog getYouAreEligibleDialog(@NonNull Context context)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_H1));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_H1_H5_SA1_3_1));
		dialog.setAllImagesVisible(true);
		dialog.setLinkedText(resources.getString(R.string.suzy_sheep_linked_text_maybe_later));
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_start_my_trial));
		dialog.setFooterVisible(true);
		return dialog;
	}

	public SuzySheepDialog getYourAccountProvidesAccessDialog(@NonNull Context context)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_H5));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_H1_H5_SA1_3_1));
		dialog.setAllImagesVisible(true);
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_got_it));
		dialog.setFooterVisible(true);
		return dialog;
	}

	public SuzySheepDialog getAboutDialog(@NonNull Context context,AppVersionAndErrorInfo info)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.about_dialog_title_text));
		dialog.setTitleFontStyle(Typeface.NORMAL);
		dialog.setText(resources.getString(R.string.about_text));
		// The label and the version are joined with one space, so info must not be null or this
		// call throws NullPointerException.
		dialog.setAppVersionText(resources.getString(R.string.about_app_version) + " " + info.getVersion());
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_ok));
		dialog.setTextGravity(Gravity.LEFT);
		dialog.setAreTCandPPVisible(true);
		dialog.setAppVersionVisible(true);
		// A null error becomes an empty string, so setErrorText never receives null.
		String error = info.getError()!=null?info.getError():"";
		dialog.setErrorText(error);
		dialog.setTitleHorizontalMargins(true);
		return dialog;
	}

	/**
	 * The body comes from textResId, so callers choose the message while the title and button stay
	 * fixed; an id that is not a string resource makes getString throw
	 * Resources.NotFoundException.
	 */
	public SuzySheepDialog getYouAreAllSetDialog(@NonNull Context context, int textResId)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_H1_1_H4_1_2_1_SA1_1_2_SA1_3_2));
		dialog.setText(resources.getString(textResId));
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_got_it));
		return dialog;
	}

	public SuzySheepDialog getSorryToSeeYouGoDialog(@NonNull Context context, int textResId)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_2_2_SA1_4_2));
		dialog.setText(resources.getString(textResId));
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_got_it));
		return dialog;
	}

	public SuzySheepDialog getNoWorriesDialog(@NonNull Context context)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_H1_2));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_H1_2_H4_1_1));
		dialog.setLinkedText(resources.getString(R.string.suzy_sheep_linked_text_start_30_day_trial));
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_got_it));
		return dialog;
	}

	public SuzySheepDialog getVoicemailToTextDialog(@NonNull Context context, boolean isCanceled)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_3_1));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_H1_H5_SA1_3_1));
		// A canceled account gets customer-care linked text and no button text; otherwise it gets
		// the upgrade button and no linked text.
		if(isCanceled)
		{
			SpannableStringBuilder linkedText = getCallCareSpannableString(context, resources);
			dialog.setLinkedText(linkedText);
		}
		else
		{
			dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_upgrade_account));
		}
		dialog.setAllImagesVisible(true);
		dialog.setFooterVisible(true);
		return dialog;
	}

	/**
	 * Joins two styled segments with a space: an italic description in subtitle style, then the
	 * care action text. The result has no ClickableSpan, so it only changes how the text looks.
	 */
	@NonNull
	private SpannableStringBuilder getCallCareSpannableString(@NonNull Context context, @NonNull Resources resources)
	{
		final SpannableStringBuilder spannableText = new SpannableStringBuilder();

		// Customer care description text
		SpannableString spannableString = new SpannableString(resources.getString(R.string.suzy_sheep_button_customer_care_description));
		// The span covers the whole segment, from 0 to length(), so all of the description takes
		// the subtitle appearance.
		spannableString.setSpan(new TextAppearanceSpan(context, R.style.VVMAccountSettingItem_SubTitle), 0, spannableString.length(), 0);
		spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), 0);
		spannableText.append(spannableString);

		// Without this space the description and the action text would run together.
		spannableText.append(new SpannableString(" "));

		// The action segment follows the same rule as the care buttons elsewhere: true gives
		// accent style in bold, false gives subtitle style in italic, so it looks like the
		// description.
		boolean clickable = Utility.shouldCustomerCareButtonFunction(context);
		int linkStyle = clickable ? R.style.VVMAccountSettingAction_Accent : R.style.VVMAccountSettingItem_SubTitle;
		int linkTextStyle = clickable ? Typeface.BOLD : Typeface.ITALIC;

		// Call customer care text
		spannableString = new SpannableString(resources.getString(R.string.suzy_sheep_button_customer_care_action));
		spannableString.setSpan(new TextAppearanceSpan(context, linkStyle), 0, spannableString.length(), 0);
		spannableString.setSpan(new StyleSpan(linkTextStyle), 0, spannableString.length(), 0);
		spannableText.append(spannableString);

		return spannableText;
	}

	public SuzySheepDialog getYourAccountProvidesVoicemailToTextView(@NonNull Context context)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_5));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_H1_H5_SA1_3_1));
		dialog.setLinkedText(resources.getString(R.string.suzy_sheep_linked_text_downgrade_account));
		dialog.setAllImagesVisible(true);
		dialog.setFooterVisible(true);
		return dialog;
	}

	/**
	 * isDeletePending picks only the title and isCancelled adds only the care linked text. No
	 * button text is set in any case, and the footer is hidden while a single image is shown.
	 */
	public SuzySheepDialog getYourTrialProvidesVoicemailToTextView(@NonNull Context context, boolean isDeletePending, boolean isCancelled)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();

		if(isDeletePending)
		{
			dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_6));
		}
		else
		{
			dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_4));
		}

		dialog.setText(resources.getString(R.string.suzy_sheep_text_SA1_6));
		if(isCancelled)
		{
			SpannableStringBuilder linkedText = getCallCareSpannableString(context, resources);
			dialog.setLinkedText(linkedText);
		}
		dialog.setSingleImageVisible(true);
		dialog.setFooterVisible(false);
		return dialog;
	}

	public SuzySheepDialog getSayItAintSoDialog(@NonNull Context context, boolean isDeletePending)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_4_1_SA1_5_1));
		// Both branches set the same downgrade button, so isDeletePending changes only the body
		// text.
		if(isDeletePending)
		{
			dialog.setText(resources.getString(R.string.suzy_sheep_text_SA1_5_1));
			dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_downgrade_account));
		}
		else
		{
			dialog.setText(resources.getString(R.string.suzy_sheep_text_SA1_4_1));
			dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_downgrade_account));
		}
		dialog.setLinkedText(resources.getString(R.string.suzy_sheep_linked_text_nevermind));
		return dialog;
	}

	public SuzySheepDialog getCallCareForChangesDialog(@NonNull Context context)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_1_1));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_SA1_1_1));
		// When care calls cannot be made, no button text is set at all, and the dialog keeps only
		// its body and the nevermind link.
		if (Utility.shouldCustomerCareButtonFunction(context))
		{
			dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_call_customer_care));
		}
		dialog.setLinkedText(resources.getString(R.string.suzy_sheep_linked_text_nevermind));
		return dialog;
	}

	public SuzySheepDialog getAreYouSureYouWantToCancelDialog(@NonNull Context context, int numberOfDays)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA1_2_1));
		// getQuantityString picks the plural form from numberOfDays and also inserts it as the
		// format argument; in English, 1 selects the singular entry and 5 the plural one.
		dialog.setText(resources.getQuantityString(R.plurals.suzy_sheep_text_SA1_2_1, numberOfDays, numberOfDays));
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_end_trial));
		dialog.setLinkedText(resources.getString(R.string.suzy_sheep_linked_text_nevermind));
		return dialog;
	}

	public SuzySheepDialog getNoAccountDetailsDialog(@NonNull Context context)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SA0_0));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_SA0_0));
		// Same rule as above: without working care calls, this dialog gets no button text at all.
		if (Utility.shouldCustomerCareButtonFunction(context))
		{
			dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_call_customer_care));
		}
		return dialog;
	}

	public SuzySheepDialog getNotEligibleForSubscriptionsDialog(@NonNull Context context, @NonNull final View.OnClickListener callCustomerCareHandler)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SV1_3));
		boolean clickable = Utility.shouldCustomerCareButtonFunction(context);
		String callCareString = resources.getString(R.string.suzy_sheep_button_customer_care_action);
		// The action text is formatted into the body and then found again by position. For
		// example, if it is 9 characters long and starts at index 21, the spans cover 21 to 30.
		// The formatted body must contain the action text for these indexes to be valid.
		String text = resources.getString(R.string.suzy_sheep_text_SV1_4, callCareString);
		int indexOfCallCareString = text.lastIndexOf(callCareString);
		int endOfCallCareString = indexOfCallCareString + callCareString.length();
		SpannableString spannableText = new SpannableString(text);
		// When care calls cannot be made, the body is shown with no spans, so the action words
		// look and act like plain text.
		if (clickable)
		{
			spannableText.setSpan(new TextAppearanceSpan(context, R.style.VVMAccountSettingAction_Accent), indexOfCallCareString, endOfCallCareString, 0);
			spannableText.setSpan(new StyleSpan(Typeface.BOLD), indexOfCallCareString, endOfCallCareString, 0);
			// All three spans cover the same range, so the styled words are exactly the ones that
			// respond to taps.
			spannableText.setSpan(new ClickableSpan()
			{
				@Override
				public void updateDrawState(@NonNull TextPaint ds)
				{
					super.updateDrawState(ds);
					// ClickableSpan underlines its text by default; turning that off leaves only
					// the accent colour and bold to mark the link.
					ds.setUnderlineText(false);
				}

				@Override
				public void onClick(@NonNull View view)
				{
					// customer care
					callCustomerCareHandler.onClick(view);
				}
			}, indexOfCallCareString, endOfCallCareString, 0);
		}
		dialog.setSpannableText(spannableText);
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_got_it));
		return dialog;
	}

	public SuzySheepDialog getEligibleForSubscriptionsDialog(@NonNull Context context)
	{
		SuzySheepDialog dialog = new SuzySheepDialog();
		Resources resources = context.getResources();
		dialog.setTitle(resources.getString(R.string.suzy_sheep_title_SV1_3));
		dialog.setText(resources.getString(R.string.suzy_sheep_text_SV1_3));
		dialog.setButtonText(resources.getString(R.string.suzy_sheep_button_my_account));
		dialog.setLinkedText(resources.getString(R.string.suzy_sheep_linked_text_nevermind));
		return dialog;
	}
}
