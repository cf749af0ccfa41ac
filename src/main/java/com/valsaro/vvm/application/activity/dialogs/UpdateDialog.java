/*
 * Fragment dialog that shows a message under the app label, with only an OK button that dismisses
 * it. Back and outside touches do not close it. The message is read once in onCreateView, so set
 * it before showing. onStart and onStop report to InstrumentationCallbacks before calling the
 * superclass.
 */
package com.valsaro.vvm.application.activity.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;

public class UpdateDialog extends DialogFragment {

    /**
     * Null until setMessage is called, and TextView.setText(null) shows empty text.
     */
    protected String message;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_view, container, false);


        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.vvm_application_label);

        TextView text = (TextView) view.findViewById(R.id.message);
        text.setText(message);

        InstrumentationCallbacks.setOnClickListenerCalled(view.findViewById(R.id.ok_button),
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // The cancel button is hidden, leaving OK as the only way to close the dialog.
        view.findViewById(R.id.cancel_button)
            .setVisibility(View.GONE);

        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // Requested before the returned view becomes the dialog's content, which requestFeature
        // requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
    }
}
