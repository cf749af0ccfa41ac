/*
 * Confirms deleting all voicemails from one sender. newInstance stores the sender name and message
 * count as arguments, and onCreate reads them back. onCreateDialog queries the Inbox table for the
 * sender's locked messages and subtracts them from the count shown on the delete button. Delete
 * dismisses the dialog and hands the name to MainActivity.doPositiveClick; cancel only dismisses.
 */
package com.gardeza.service.vvm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVMConstants;

public class GroupDeleteDialogFragment extends DialogFragment {
    private int mCount;
    private String mName;
    private Uri MESSAGE_URI = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI,
            "Inbox");

    /**
     * Values go into the arguments Bundle so the fragment can read them again if it is recreated.
     */
    static GroupDeleteDialogFragment newInstance(String name, int count) {
        GroupDeleteDialogFragment f = new GroupDeleteDialogFragment();

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("count", count);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCount = getArguments().getInt("count");
        mName = getArguments().getString("name");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Example: a count of 5 with 2 locked messages shows the delete label followed by 3 on the
        // button, and appends the lock notice to the message.
        int lockCount = checkLockCount();
        mCount = mCount - lockCount;
        String message = getString(R.string.group_delete_alert, mName);
        String deleteText = getString(R.string.delete_label) + " " + mCount;
        if (lockCount > 0) {
            message = message + getString(R.string.group_delete_lock_alert);
        }

        final LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_view, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.group_delete_alert_title);
        ((TextView) dialogView.findViewById(R.id.message)).setText(message);

        dialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button okButton = (Button) dialogView.findViewById(R.id.ok_button);
        okButton.setText(deleteText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must be a MainActivity; the cast happens when the button is
                // pressed.
                dialog.dismiss();
                ((MainActivity) getActivity()).doPositiveClick(mName);
            }
        });

        // Neither back nor a touch outside closes it; only the two buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private int checkLockCount() {
        int rtn = 0;
        // Counts rows whose SENDER equals the name and LOCKED is 1; a null cursor counts as 0.
        Cursor voicemails = getActivity().getContentResolver().query(MESSAGE_URI, null,
                "SENDER = ?  AND LOCKED = ?",
                new String[] {
                        mName,
                        "1"
                }, null);
        if (voicemails != null) {
            rtn = voicemails.getCount();
            voicemails.close();
        }
        return rtn;
    }
}
