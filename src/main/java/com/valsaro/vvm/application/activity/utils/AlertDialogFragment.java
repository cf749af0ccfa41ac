package com.valsaro.vvm.application.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Class to show AlertDialog inside fragment.
 *
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG = AlertDialogFragment.class.getCanonicalName();
    private Dialog alertDialog;
    private DialogParameters parameters;

    /**
     * Builds the dialog from the parameters once and reuses it afterwards.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is cached while the fragment stays with the same activity; after a configuration
        // change the Dialog is rebuilt from parameters for the new activity, so changes to parameters
        // take effect only when the dialog is built.
        if (alertDialog == null || alertDialog.getOwnerActivity() != getActivity()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Parameters must have been set before the dialog is created, otherwise this
            // dereference throws; Builder.create always sets them.
            if (parameters.getView() != null) {
                if (parameters.getView().getParent() instanceof ViewGroup) {
                    ((ViewGroup) parameters.getView().getParent()).removeView(parameters.getView());
                }
                builder.setView(parameters.getView());
            }
            // A null Boolean means cancelable was never chosen, so the AlertDialog default is left
            // in place rather than forcing false.
            if (parameters.isCancelable() != null) {
                builder.setCancelable(parameters.isCancelable());
            }
            alertDialog = builder.create();
        }
        return alertDialog;
    }

    /**
     * Set the parameters used to build this Dialog.
     * @param dialogParameters instance
     */
    public void setDialogParameters(final DialogParameters dialogParameters) {
        this.parameters = dialogParameters;
    }

    /**
     * show Dialog in Fragment
     */
    public void show() {
        FragmentActivity fragmentActivity = parameters.getFragmentActivity();
        // Showing is silently skipped when there is no host activity, so callers get no signal
        // that nothing appeared.
        if (fragmentActivity != null && fragmentActivity.getSupportFragmentManager() != null) {
            show(fragmentActivity.getSupportFragmentManager(), TAG);
        }
    }

    /**
     * Sets whether the dialog is canceled when touched outside the window's
     * bounds. If setting to true, the dialog is set to be cancelable if not
     * already set.
     *
     * @param canceledOnTouchOutside Whether the dialog should be canceled when touched outside the window.
     */
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        // getDialog is null until onCreateDialog has run, so calling this before show has no
        // effect and is not remembered for later.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    /**
     * Sets the host activity that initiates the dialog. <p>The purpose of
     * this API is to help managing the dialogs and their behaviors,
     * (e.g. saving and restoring the dialog states, associating this
     * dialog with a different activity when re-creating it, etc.)
     *
     * @param activity the host activity responsible for this dialog
     */
    public void setOwnerActivity(final Activity activity) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOwnerActivity(activity);
        }
    }

    /**
     * Simple check whether this Dialog is shown to end user.
     * @return true if the dialog is currently showing.
     */
    public boolean isShowing() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * The system calls this when the fragment is destroying its view.
     * <p/>
     * This is need to repair behavior of {@link Dialog} owned by DialogFragment and with set true retain instance of
     * {@link DialogFragment} . There is a problem inside {@link Dialog} class
     * To monitor the {@link DialogFragment} for configuration changes there is a {@link android.os.Message} sent to dismiss
     * the dialog on activity creation. This process is handled inside {@link Dialog#onAttachedToWindow()} and
     * {@link Dialog#onDetachedFromWindow()} methods<br/>
     * <p/>
     * This override is needed because any dialog displayed and then closed on configuration change
     * and then set {@link DialogFragment#setRetainInstance(boolean)} to true will send a message
     * to close itself on activity creation
     */
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message only for retained fragments keeps a dialog that survived a
        // configuration change from being dismissed when the new activity attaches it.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        // The message must be cleared before the superclass tears down the view, because that
        // teardown is what would send it.
        super.onDestroyView();
    }

    /**
     * Various getters/setter of {@link DialogFragment} fields.
     */
    private static class DialogParameters {
        /**
         * Host activity of dialog.
        */
        private FragmentActivity fragmentActivity;

        /**
         * Custom view to content to be displayed inside this Dialog @see {@link AlertDialogFragment.Builder#setView(View)} .
        */
        private View view;

        /**
         * Flag indicate does this {@link AlertDialogFragment} set as Cancelable or no. @see
         * {@link AlertDialogFragment.Builder#setCancelable(boolean)}.
         */
        private Boolean cancelable;

        View getView() {
            return view;
        }

        void setView(final View view) {
            this.view = view;
        }

        FragmentActivity getFragmentActivity() {
            return fragmentActivity;
        }

        void setFragmentActivity(final FragmentActivity fragmentActivity) {
            this.fragmentActivity = fragmentActivity;
        }

        Boolean isCancelable() {
            return cancelable;
        }

        void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }
    }

    /**
     * Custom builder class to layout {@link AlertDialogFragment#parameters}.
     */
    public static class Builder {
        /**
         * instance of {@link DialogParameters}.
         */
        private final DialogParameters parameters = new DialogParameters();

        /**
         * Initialize {@link Builder}.
         * @param fragmentActivity dialog host activity
         */
        public Builder(FragmentActivity fragmentActivity) {
            parameters.setFragmentActivity(fragmentActivity);
        }

        /**
         * Set view with custom content to be displayed inside this Dialog. If
         * view != null then all params, like title, message, etc would not display.
         * @param view custom view
         * @return current instance of {@link Builder}.
         */
        public Builder setView(View view) {
            this.parameters.setView(view);
            return this;
        }

        /**
         * Set flag for provide comportment of touch outside to child
         * @param cancelable flag ( true - touch outside cancel , false - else)
         * @return current instance of {@link Builder}.
         */
        public Builder setCancelable(boolean cancelable) {
            this.parameters.setCancelable(Boolean.valueOf(cancelable));
            return this;
        }

        /**
         * Build created instance of {@link AlertDialogFragment}
         * @return created instance of {@link AlertDialogFragment}
         */
        public AlertDialogFragment create() {
            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            // Retaining the instance is what lets the cached dialog and the onDestroyView
            // workaround apply; without it both are rebuilt on each configuration change.
            alertDialogFragment.setRetainInstance(true);
            // The Builder's parameter object is shared, not copied, so calling a setter on the
            // Builder after create still changes this fragment's parameters for later builds of
            // the dialog.
            alertDialogFragment.setDialogParameters(parameters);
            return alertDialogFragment;
        }
    }
}
