/*
 * Builds the "VVM disabled" alert from a custom layout with two buttons. One button only dismisses
 * the dialog; the other dismisses it and opens SettingsActivity. The dismiss button's label
 * depends on which activity asks for the dialog, and for any other context the method returns
 * null, so callers must handle a null result.
 */
package com.gardeza.service.vvm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

public class VVMDisabledDialogFactory {

    public static Dialog getDialog(final Context outerContext, String message) {

        View messageView = LayoutInflater.from(outerContext).inflate(
                R.layout.dialog_view, null);

        // The dialog is created before the listeners are attached so that both listeners can
        // capture this final reference and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(outerContext).setView(messageView).create();

        TextView textView = (TextView)messageView.findViewById(R.id.title);
        textView.setText(R.string.vvm_disabled);

        textView = (TextView)messageView.findViewById(R.id.message);
        textView.setText(message);

        // The ok_button view acts as the dismiss button; its label is set further down, depending
        // on the caller.
        Button cancelButton = (Button)messageView.findViewById(R.id.ok_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings({ "unused", "unqualified-field-access" })
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        // The cancel_button view is relabelled and used as the button that opens settings.
        Button goToButton = (Button) messageView.findViewById(R.id.cancel_button);
        goToButton.setText(R.string.menu_settings);
        goToButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings({ "unused", "unqualified-field-access" })
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(outerContext, SettingsActivity.class);
                outerContext.startActivity(intent);
            }
        });

        // MainActivity gets the "continue" label, and both greetings screens get "not now".
        if (outerContext instanceof MainActivity) {
            cancelButton.setText(R.string.vvm_continue);
        } else if (outerContext instanceof GreetingViewActivity) {
            cancelButton.setText(R.string.not_now);
        } else if (outerContext instanceof GreetingsActivity) {
            cancelButton.setText(R.string.not_now);
        } else {
            Log.d("VVMDisabledDialogFactory", "Error - unknown outerContext");
            // The dialog already built is discarded and the caller receives null.
            return null;
        }

        return dialog;
    }
}
