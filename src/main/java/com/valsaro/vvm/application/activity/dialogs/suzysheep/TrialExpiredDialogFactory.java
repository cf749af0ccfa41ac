/*
 * Builds trial-expiry dialogs from string resource ids through the nested TrailExpiredDialog, and
 * showTrialExpiredDialog links three of them into one flow. The first dialog's button leads to
 * learnMore, to a confirmation dialog, or to callCare, depending on the two flags, while its
 * linked text opens a "no worries" dialog. Every dialog is created and given its listener before
 * the first one is shown, so each listener can refer to the next dialog. DialogAction is the
 * caller's hook, and a null action makes the button taps only dismiss.
 */
package com.valsaro.vvm.application.activity.dialogs.suzysheep;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;

public class TrialExpiredDialogFactory
{
	/* ***** static fields ***** */
    private static final TrialExpiredDialogFactory instance = new TrialExpiredDialogFactory();

    /* ***** methods ***** */
    public static TrialExpiredDialogFactory getInstance()
    {
        return instance;
    }

    private TrialExpiredDialogFactory()
    {
        // NO-OP
    }

	public SuzySheepDialog getTrialExpiredDialog(@NonNull Context context, boolean isUpgradeEligible)
	{
		if (isUpgradeEligible)
		{
			return new TrailExpiredDialog( context, R.string.suzy_sheep_title_H4_1, R.string.suzy_sheep_text_H4_1, R.string.suzy_sheep_button_upgrade_account, R.string.suzy_sheep_linked_text_maybe_later);
		}
		else
		{
			// If care calls cannot be made, the id 0 goes in, and the five-argument constructor
			// turns it into empty button text.
			return new TrailExpiredDialog( context, R.string.suzy_sheep_title_H4_3, R.string.suzy_sheep_text_H4_3,
					Utility.shouldCustomerCareButtonFunction(context) ? R.string.suzy_sheep_button_call_customer_care : 0, R.string.suzy_sheep_linked_text_maybe_later);
		}
	}

	public SuzySheepDialog getSuzySheepTrialDialog(@NonNull Context context)
	{
		return new TrailExpiredDialog( context, R.string.suzy_sheep_title_H4_3, R.string.suzy_sheep_text_H4_2, R.string.suzy_sheep_button_learn_more, R.string.suzy_sheep_linked_text_maybe_later);
	}

	public SuzySheepDialog getConfirmSubscriptionDialog(@NonNull Context context)
	{
		return new TrailExpiredDialog( context, R.string.suzy_sheep_title_H4_1_2, R.string.suzy_sheep_text_H4_1_2, R.string.suzy_sheep_button_confirm,
                R.string.suzy_sheep_linked_text_nevermind);
	}

	/**
	 * Uses the four-argument constructor, so this dialog has a button but no linked text.
	 */
	public SuzySheepDialog getYouAreAllSetDialog(@NonNull Context context)
	{
        return new TrailExpiredDialog( context, R.string.suzy_sheep_title_H1_1_H4_1_2_1_SA1_1_2_SA1_3_2, R.string.suzy_sheep_text_H4_1_2_1,
                R.string.suzy_sheep_button_got_it);
	}

	public SuzySheepDialog getNoWorriesDialog(@NonNull Context context)
	{
        return new TrailExpiredDialog( context, R.string.suzy_sheep_title_H4_1_1, R.string.suzy_sheep_text_H1_2_H4_1_1, R.string.suzy_sheep_button_got_it);
	}

	public void showTrialExpiredDialog(final @NonNull Activity context, final boolean isSuzySheep, final boolean isUpgradeEligible, final DialogAction action)
	{
		// The follow-up dialogs are built first because the listeners below use them as final
		// locals.
		final SuzySheepDialog confirmDialog = getConfirmSubscriptionDialog(context);
		confirmDialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener()
		{
			@Override
			public void onDialogButtonClick()
			{
				confirmDialog.dismiss();
				if ( action != null )
				{
					action.upgradeAccount();
				}
			}

			@Override
			public void onDialogLinkedTextClick()
			{
				confirmDialog.dismiss();
			}
		});

		final SuzySheepDialog noWorriesDialog = getNoWorriesDialog(context);
		noWorriesDialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener()
		{
			@Override
			public void onDialogButtonClick()
			{
				noWorriesDialog.dismiss();
			}

			@Override
			public void onDialogLinkedTextClick()
			{
				noWorriesDialog.dismiss();
			}
		});

		final SuzySheepDialog trialExpiredDialog;
		// Only the combination of eligible and isSuzySheep gets the learn-more dialog; all other
		// cases depend on eligibility alone.
		if (isUpgradeEligible && isSuzySheep)
		{
			trialExpiredDialog = getSuzySheepTrialDialog( context );
		}
		else
		{
			trialExpiredDialog = getTrialExpiredDialog( context, isUpgradeEligible );
		}

		trialExpiredDialog.setDialogActionListener(new SuzySheepDialog.OnDialogActionListener()
		{
			@Override
			public void onDialogButtonClick()
			{
				trialExpiredDialog.dismiss();

				// Worked paths: eligible and isSuzySheep calls learnMore; eligible only shows the
				// confirm dialog, whose button then calls upgradeAccount; not eligible calls
				// callCare.
				if ( action != null )
				{
					if ( isUpgradeEligible )
					{
						if ( isSuzySheep )
						{
							action.learnMore();
						}
						else
						{
							confirmDialog.show(context);
						}
					}
					else
					{
						action.callCare();
					}
				}
			}

			@Override
			public void onDialogLinkedTextClick()
			{
				trialExpiredDialog.dismiss();
				// The linked text always leads to the "no worries" dialog, whatever the flags are.
				noWorriesDialog.show(context);
			}
		});

		trialExpiredDialog.show(context);
	}

    public interface DialogAction
	{
		void upgradeAccount();
		void learnMore();
		void callCare();
	}

	/**
	 * Both constructors read their strings at once through the given context. The five-argument
	 * form treats a button id of 0 or less as no button, while the four-argument form leaves the
	 * linked text unset.
	 */
	public static class TrailExpiredDialog extends SuzySheepDialog
	{
		public TrailExpiredDialog(@NonNull Context context, @StringRes int titleResId, @StringRes int textResId, @StringRes int buttonResId, @StringRes int linkedTextResId)
		{
			final Resources resources = context.getResources();
			setTitle( resources.getString(titleResId) );
			setText( resources.getString(textResId) );
			setButtonText( buttonResId > 0 ? resources.getString(buttonResId) : "" );
			setLinkedText( resources.getString(linkedTextResId) );
		}

		public TrailExpiredDialog(@NonNull Context context, @StringRes int titleResId, @StringRes int textResId, @StringRes int buttonResId)
		{
			final Resources resources = context.getResources();
			setTitle( resources.getString(titleResId) );
			setText( resources.getString(textResId) );
			setButtonText( resources.getString(buttonResId) );
		}
	}
}
