/*
 * Shows a frameless dialog at the bottom of the screen that says how many items were deleted and
 * gives the user a short window to undo. newInstance puts the ids in the arguments and attaches
 * the handler; onCreate reads the ids back, onCreateView builds the message and the undo click,
 * and onStart schedules a timed task. That task, a cancel, or deleteAndGoAway commits the delete
 * through doDelete. A click on the undo area calls undoDelete instead. mDismissTask and mHandler
 * are shared by all these paths so that each of them can remove the pending commit before the
 * dialog closes.
 */
package com.valsaro.vvm.application.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;

public class UndoDialogFragment extends DialogFragment {
    private final static String TAG = "UndoDialog";
    /**
     * Delay in milliseconds before the delete is committed automatically: 10000 ms is 10 seconds.
     */
    private static final long DISMISS_DELAY = 10000;
    private static final String LIST_ARG = "idList";
    private Runnable mDismissTask;
    private String[] mIdList;
    /**
     * The handler is kept only in this field, not in the arguments, so a fragment the system
     * recreates has it null until setUndoHandler is called again; every callback path checks for
     * null.
     */
    private UndoHandler mUndoer;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the timed task runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Creates the dialog for the given ids and attaches the undo handler.
     */
    public static UndoDialogFragment newInstance(String[] idList, UndoHandler undoer) {
        UndoDialogFragment f = new UndoDialogFragment();

        Bundle args = new Bundle();
        args.putStringArray(LIST_ARG, idList);
        f.setArguments(args);
        f.setUndoHandler(undoer);

        return f;
    }

    public void setUndoHandler(UndoHandler undoer) {
        mUndoer = undoer;
    }

    // methods for passing the deletion chores around. "doDelete" is for the default action (timeout or "next delete"),
    // "undoDelete" is for the undo.
    public interface UndoHandler {
        /**
         * Do the default deletion thing on the ids
         */
        void doDelete(String[] idList);

        /**
         * Undo it
         */
        void undoDelete(String[] idList);
    }
      

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ids come from the arguments, which survive recreation, so onCreateView can always
        // take their length.
        mIdList = getArguments().getStringArray(LIST_ARG);

        // STYLE_NO_FRAME together with theme 0 keeps the default dialog theme while dropping the
        // frame.
        int style = DialogFragment.STYLE_NO_FRAME;
        setStyle(style, 0);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // a goofy layout trick to get the dialog border, but align on the bottom.
        View undoToastLayout = inflater.inflate(R.layout.toast_layout, container);
        View btnContainer = undoToastLayout.findViewById(R.id.undo_buttoncontainer);

        // move it to the bottom of the screen
	    getDialog().getWindow().setGravity(Gravity.BOTTOM);
        TextView message = (TextView) undoToastLayout.findViewById(R.id.undo_toast_message);
        int listSize = mIdList.length;
        // The count both picks the plural form and fills the format argument; for 3 ids it picks
        // the plural's "other" form and inserts 3.
        String qty = getActivity().getResources().getQuantityString(R.plurals.delete_info_message, listSize, Integer.valueOf(listSize));
        message.setText(qty);
        // move it up the screen a bit
        WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
        // With BOTTOM gravity, y is the offset up from the bottom edge: 0x10 is 16 pixels.
        wlp.y = 0x10;
        getDialog().getWindow().setAttributes(wlp);
        getDialog().setCanceledOnTouchOutside(true);

        if (btnContainer != null){
            InstrumentationCallbacks.setOnClickListenerCalled(btnContainer, new View.OnClickListener() {
                // Per-listener flag, so repeated taps before the dialog closes call undoDelete
                // only once.
                boolean dismissed = false;

                @Override
                public void onClick(View v) {
                    if (!dismissed) {
                        dismissed = true;
                        VVMLog.d(TAG, "Button clicked");
                        if (mUndoer != null) {
                            // undo the delete
                            mUndoer.undoDelete(mIdList);
                            ExternalLogger.logEvent("Undo delete used");
                            VVMLog.d("VVM_Analytics", "UndoDialogFragment.java Undo delete used");
                        }
                        goAway();
                    }
                }
            });
        }
        return undoToastLayout;
    }

    /**
     * executed on cancel, which makes the delete concrete
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancel comes from the back key or a touch outside, both enabled above, and counts as
        // accepting the delete.
        if (mUndoer != null) {
            mUndoer.doDelete(mIdList);
        }

        if (mDismissTask != null) {
            mHandler.removeCallbacks(mDismissTask);
        }
    } 

    /**
     * Removing the pending task first keeps an undone delete from being committed later. dismiss()
     * does not go through onCancel, so doDelete is not called here.
     */
    public void goAway() {
        if (mDismissTask != null) {
            mHandler.removeCallbacks(mDismissTask);
        }
        dismiss();
    }
    
    /**
     * Commits the delete at once instead of waiting out the delay, then closes the dialog through
     * goAway.
     */
    public void deleteAndGoAway() {
        if (mUndoer != null) {
            // let's real-time delete the stuff
             mUndoer.doDelete(mIdList);
        }
        goAway();
    }

    @Override
    public void onStart() {
        super.onStart();
        VVMLog.d(TAG, "Start delay");

        // onStart can run again after onStop, so the earlier task is removed and the 10-second
        // window starts over instead of two commits being queued.
        if (mDismissTask != null) {
            mHandler.removeCallbacks(mDismissTask);
        }

        mDismissTask = new Runnable() {

            @Override
            public void run() {
                if (mUndoer != null) {
                    mUndoer.doDelete(mIdList);
                }
                // dismiss rather than cancel, so onCancel does not run doDelete a second time.
                dismiss();
            }
        };
        mHandler.postDelayed(mDismissTask, DISMISS_DELAY);
    }
}
