/*
 * Fragment dialog that shows progress, cannot be cancelled and has no title. It shows an optional
 * message line, which is read only in onCreateView, so setMessage must be called before the view
 * is created.
 */
package com.valsaro.vvm.application.activity.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valsaro.vvm.application.R;

public class ProgressDialog extends DialogFragment {
    /**
     * Empty by default, which hides the message view.
     */
    private String progressMessage = "";

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);

        setCancelable(false);

        // Here the dialog window is set up before the returned view becomes its content, which
        // requestFeature requires.
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        TextView textView = (TextView) view.findViewById(R.id.progressMessage);
        textView.setText(progressMessage);
        // Null or empty text hides the TextView, so a message-less dialog leaves no blank line.
        textView.setVisibility(TextUtils.isEmpty(progressMessage) ? View.GONE : View.VISIBLE);

        return view;
    }

    public void setMessage(String message) {
        this.progressMessage = message;
    }

}
