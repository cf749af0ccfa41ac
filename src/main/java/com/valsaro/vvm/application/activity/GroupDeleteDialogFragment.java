/*
 * Builds a confirmation dialog for deleting every voicemail from one sender. newInstance stores
 * the sender name and message count as arguments, and onCreate reads them back. onCreateDialog
 * queries the provider's Inbox for that sender's locked messages and subtracts them from the count
 * shown on the delete button. Confirming passes the sender name to the hosting MainActivity's
 * doPositiveClick; the fragment itself deletes nothing.
 */
package com.valsaro.vvm.application.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;

public class GroupDeleteDialogFragment extends DialogFragment {

    private static final String KEY_COUNT = "count";
    private static final String KEY_NAME = "name";

    private int mCount;
    private String mName;
    private Uri MESSAGE_URI = Uri.withAppendedPath(
            VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");

    static GroupDeleteDialogFragment newInstance(String name, int count) {
        GroupDeleteDialogFragment f = new GroupDeleteDialogFragment();

        // Supply the sender name and message count as arguments.
        Bundle args = new Bundle();
        args.putString(KEY_NAME, name);
        args.putInt(KEY_COUNT, count);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; a fragment created any other way has none.
        mCount = getArguments().getInt(KEY_COUNT);
        mName = getArguments().getString(KEY_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final GroupDeleteDialogFragment dialog = this;
        int lockedCount = checkLockCount();
        // e.g. 5 messages with 2 locked give 3, and the button reads the delete label followed by
        // " 3".
        mCount = mCount - lockedCount;
        String groupDeleteText = getString(R.string.group_delete_alert, mName);
        String deleteLabel = getString(R.string.delete_label) + " " + mCount;

        if (lockedCount > 0) {
            // The lock note is appended only when at least one message will be kept.
            groupDeleteText += getString(R.string.group_delete_lock_alert);
        }

        return new ConfirmationDialogBuilder(getActivity())
            .setTitle(getText(R.string.group_delete_alert_title))
            .setMessage(groupDeleteText)
            .setPrimaryButton(deleteLabel,
                                () -> {
                                    // The host must be a MainActivity, or this cast throws
                                    // ClassCastException.
                                    MainActivity mainActivity = (MainActivity)dialog.requireActivity();
                                    mainActivity.doPositiveClick(mName);
                                })
            .create();
    }

    private int checkLockCount() {
        int count = 0;

        ContentResolver cr = getActivity().getContentResolver();
        // Counts rows whose SENDER equals the name and whose LOCKED column is "1"; a null cursor
        // counts as 0, and the cursor is closed after counting.
        Cursor cur = cr.query(MESSAGE_URI, null, "SENDER = ?  AND LOCKED = ?", new String[] {
                mName, "1"
        }, null);

        if (cur != null) {
            count = cur.getCount();
            cur.close();
        }

        return count;
    }
}
