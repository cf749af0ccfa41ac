/*
 * Builds a confirmation dialog that reports the feature as disabled and styles the marked parts of
 * the message. The primary button opens the system app-details settings screen for this package
 * and finishes the activity. The secondary button closes the activity together with the activities
 * below it that share its affinity. The message is turned into styled text by passing
 * Utility.applyStyle a map from the "@" marker to a bold span and a colored span.
 */
package com.valsaro.vvm.application.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VVMDisabledPermissionDialogFactory {

	/**
	 * Key in the style map handed to Utility.applyStyle; package-private so code in this package
	 * can use the same marker.
	 */
	static final String STYLE_MARKER = "@";

	@SuppressWarnings("CodeBlock2Expr")
	public Dialog getDialog(final Activity activity, String message) {

		return new ConfirmationDialogBuilder(activity)
				.setTitle(activity.getText(R.string.vvm_disabled))
				.setMessage(createSpannableText(activity, message))
				.setPrimaryButton(activity.getText(R.string.menu_settings), () -> {
					settingsClick(activity);
				})
				.setSecondaryButton(activity.getText(R.string.dialog_request_permissions_button_exit), () -> {
					continueClick(activity);
				})
				.create();
	}

	protected void continueClick(final Activity activity) {
		// finishAffinity finishes this activity and the activities below it in the same task that
		// share its affinity.
		ActivityCompat.finishAffinity(activity);
	}

	protected void settingsClick(final Activity activity) {
		final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		// NEW_TASK with CLEAR_TASK starts the settings screen in a fresh task. The activity is
		// then finished, so returning does not land back on this dialog.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);

		activity.startActivity(intent);
		activity.finish();
	}

	@NonNull
	SpannableString createSpannableText(final Context activity, final String message) {

		// Exactly two spans are applied to marked text: the color resource as foreground color,
		// and bold.
		final Set<CharacterStyle> tmobileStyles = new HashSet<>(2);
		tmobileStyles.add(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.tmus_magenta)));
		tmobileStyles.add(new StyleSpan(Typeface.BOLD));

		final Map<String, Set<CharacterStyle>> styles = new HashMap<>(1);
		styles.put(STYLE_MARKER, tmobileStyles);

		// The styled result is wrapped in a SpannableString so the dialog receives spannable text.
		return new SpannableString(Utility.applyStyle(message, styles));
	}

	/**
	 * Builds a plain AlertDialog around a supplied view; protected so subclasses can supply their
	 * own.
	 */
	protected AlertDialog createAlertDialog(Activity activity, View dialogView) {
		return new AlertDialog.Builder(activity).setView(dialogView).create();
	}

}
