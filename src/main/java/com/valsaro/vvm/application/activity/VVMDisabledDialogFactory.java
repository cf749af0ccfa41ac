/*
 * Builds an alert dialog that shows a fixed disabled title and a caller-supplied message. One
 * button only dismisses the dialog. A second, underlined button dismisses it and then opens
 * SettingsActivity. A static flag records whether such a dialog is showing. Every dismissal clears
 * the flag, but setting it to true is left to callers. settingsClick and createDialog are
 * overridable hooks, so subclasses can change the settings action or how the dialog is built.
 */
package com.valsaro.vvm.application.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;

public class VVMDisabledDialogFactory {
	/**
	 * Static, so one flag is shared by every factory instance and every dialog it builds.
	 */
	private static boolean dialogVisible = false;
	
	public static boolean isDialogVisible() {
		return VVMDisabledDialogFactory.dialogVisible;
	}

	public static void setDialogVisible(boolean pDialogVisible) {
		VVMDisabledDialogFactory.dialogVisible = pDialogVisible;
	}
	
	public Dialog getDialog(final Context outerContext, String message) {
		final AlertDialog dialog;

        //Create a dialog from the VVM Disabled dialog view
        final View view = LayoutInflater.from(outerContext).inflate(R.layout.dialog_view, null);
        // The inflated view is looked up after the dialog is created, so every findViewById below
        // works on the same view the dialog shows.
        dialog = createDialog(outerContext, view);

        //Update the dialog with the message passed in and the proper button text based on the context passed in
        ((TextView)view.findViewById(R.id.title)).setText(R.string.vvm_disabled);
        ((TextView)view.findViewById(R.id.message)).setText(message);
        
        Button btn = (Button)view.findViewById(R.id.ok_button); 
        InstrumentationCallbacks.setOnClickListenerCalled(btn, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
        });

        Button cancelButton = ((Button)view.findViewById(R.id.cancel_button));
        // The layout's cancel button is reused as the settings button, so it gets the settings
        // label.
        cancelButton.setText(R.string.menu_settings);
        
        // OR-ing in UNDERLINE_TEXT_FLAG adds the underline and keeps the paint flags already set.
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing first fires the dismiss listener, which clears the visibility flag
				// before settings opens.
				dialog.dismiss();
				settingsClick(dialog, outerContext);
			}
        });
        
        // Back-key cancels, button clicks and programmatic dismissals all end here, so the flag is
        // cleared on every close path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        	@Override
			public void onDismiss(DialogInterface dialog) {
        		VVMDisabledDialogFactory.setDialogVisible(false);
			}
		});
        
        //TODO: Consider adding class and making discrete
        if (outerContext instanceof MainActivity) {
        	// Only MainActivity gets the continue label; every other context, including the two
        	// activity types named, gets the not-now label.
        	btn.setText(R.string.vvm_continue);
        } else if (outerContext instanceof GreetingViewActivity) {
        	btn.setText(R.string.not_now);
        }else if (outerContext instanceof GreetingsActivity) {
            btn.setText(R.string.not_now);
        }else {
        	btn.setText(R.string.not_now);
        }
        // A touch outside cannot close the dialog, so the user must pick a button or press back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
	
	protected void settingsClick(final AlertDialog dialog, final Context outerContext) {
		outerContext.startActivity(new Intent(outerContext, SettingsActivity.class));
	}
	
	public AlertDialog createDialog(Context outerContext, View dialogView) {
		return new AlertDialog.Builder(outerContext)
		.setView(dialogView)
		.create();
	}
}
