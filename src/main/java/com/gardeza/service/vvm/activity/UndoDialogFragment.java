/*
 * Shows a frameless dialog at the bottom of the screen that reports how many voicemails were
 * deleted and offers to undo the deletion. The final decision goes to an UndoHandler: the Undo
 * button calls undoDelete, while cancelling, the 10-second timer posted in onStart and
 * deleteAndGoAway call doDelete. The ids travel in the arguments bundle, but the handler is only
 * held in a field and must be set through newInstance or setUndoHandler. goAway and onCancel
 * remove the pending timer so it cannot fire after the dialog has been handled.
 */
package com.gardeza.service.vvm.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;

/**
 * The toast-like dialog that has an undo button to undo the deletion of voicemail messages.
 *
 */
public class UndoDialogFragment extends DialogFragment {

    /**
     * Both callbacks receive the same id array that was given to newInstance.
     */
    public interface UndoHandler {
        /** call doDelete if this toast is cancelled or the time elapses */
        public void doDelete(String[] ids);
        /** call undoDelete if Undo is clicked */
        public void undoDelete(String[] ids);
    }

    private String[] mIdList;
    /**
     * Not saved in the arguments, so a fragment recreated by the framework has a null handler
     * until setUndoHandler is called; every caller of this field checks for null first.
     */
    private UndoHandler mUndoer;
    private Handler mHandler = new Handler();
    /**
     * Current timeout runnable; it is replaced in each onStart and removed by goAway and onCancel.
     */
    private Runnable mDismissTask;

    public UndoDialogFragment() {
        super();
    }

    public static UndoDialogFragment newInstance(String[] idlist, UndoHandler handler) {
        UndoDialogFragment f = new UndoDialogFragment();
        Bundle b = new Bundle();
        b.putStringArray("idList", idlist);
        // The ids go in the arguments so they survive recreation of the fragment; the handler
        // cannot be stored this way.
        f.setArguments(b);
        f.setUndoHandler(handler);
        return f;
    }

    public void setUndoHandler(UndoHandler handler) {
        mUndoer = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIdList = getArguments().getStringArray("idList");

        // Theme 0 lets the framework choose the default theme for the no-frame style.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.toast_layout, container);
        View undoButton = v.findViewById(R.id.undo_buttoncontainer);

        getDialog().getWindow().setGravity(Gravity.BOTTOM);

        TextView msg = (TextView) v.findViewById(R.id.undo_toast_message);

        // update messages to reflect the changes
        int messageCount = mIdList.length;
        Resources res = getActivity().getResources();
        // The count is passed both as the plural selector and as the format argument; for example,
        // 3 ids pick the plural form for 3 and insert "3" into it.
        String formattedMessage = res.getQuantityString(R.plurals.delete_info_message,
                messageCount, messageCount);
        msg.setText(formattedMessage);

        WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
        // With BOTTOM gravity, y is the offset up from the bottom edge.
        windowParams.y = 16; // Distance to Anchor (bottom of screen)
        getDialog().getWindow().setAttributes(windowParams);

        getDialog().setCanceledOnTouchOutside(true);

        // If the layout has no undo container, the dialog can only be cancelled or time out.
        if (undoButton != null)
          undoButton.setOnClickListener(new View.OnClickListener() {
            /** guards against handling repeated clicks (e.g. fast double-clicking) */
            boolean dismissed = false;
            @Override
            public void onClick(View v) {
                // The flag belongs to this single listener instance, so only the first click calls
                // undoDelete.
                if (!dismissed) {
                    dismissed = true;
                    Log.d("UndoDialog", "Button clicked");
                    if (mUndoer != null) {
                        mUndoer.undoDelete(mIdList);
                        FlurryAgent.logEvent("Undo delete used");
                        Log.d("VVM_Analytics", "UndoDialogFragment.java Undo delete used");
                    }
                    goAway();
                }
            }
        });
        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mUndoer != null) {
            // Cancelling (back key or a touch outside) counts as accepting the deletion.
            mUndoer.doDelete(mIdList);
        }

        if (mDismissTask != null) {
            mHandler.removeCallbacks(mDismissTask);
        }
    }

    /**
     * The timer is removed before dismissing; otherwise, after an undo, it would still fire and
     * call doDelete.
     */
    public void goAway() {
        if (mDismissTask != null) {
            mHandler.removeCallbacks(mDismissTask);
        }
        dismiss();
    }

    /**
     * Commits the deletion at once and then closes the dialog the same way the Undo path does.
     */
    public void deleteAndGoAway() {
        if (mUndoer != null) {
            mUndoer.doDelete(mIdList);
        }
        goAway();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("UndoDialog", "Start delay");
        // onStart can run again when the fragment is restarted; any earlier timer is dropped and a
        // fresh 10-second window begins.
        if (mDismissTask != null) {
            mHandler.removeCallbacks(mDismissTask);
        }

        /* It is now too late to undo the delete */
        mDismissTask = new Runnable() {
            @Override
            public void run() {
                if (mUndoer != null) {
                    mUndoer.doDelete(mIdList);
                }
                dismiss();
            }
        };
        /* Dismiss after 10 seconds */
        mHandler.postDelayed(mDismissTask, 10000);
    }

}
