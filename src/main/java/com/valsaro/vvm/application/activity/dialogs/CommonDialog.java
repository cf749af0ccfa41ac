/*
 * Shows a non-cancelable message dialog with the app label as title and a single OK button. A
 * static flag shared by all instances records whether one is up. showDialog(true) reads and sets
 * the flag, so a second flagged request is dropped. Pressing OK or detaching from the window
 * clears it.
 */
package com.valsaro.vvm.application.activity.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.R;

public class CommonDialog extends Dialog {

    /**
     * Static, so one value covers every CommonDialog instance.
     */
    protected static boolean dialogShown;

    public CommonDialog(@NonNull Context context, String message) {
        super(context);

        // Window features must be requested before setContentView, hence this order.
        Window window = this.getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        setContentView(R.layout.dialog_view);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.vvm_application_label);

        TextView text = (TextView) findViewById(R.id.message);
        text.setText(message);

        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDialogShown(false);
                dismiss();
            }
        });

        findViewById(R.id.cancel_button).setVisibility(View.GONE);
        findViewById(R.id.button_divider).setVisibility(View.GONE);
    }

    /**
     * With false the flag is neither read nor set, so the dialog always shows. With true, a call
     * made while the flag is set returns without showing.
     */
    public void showDialog(boolean setShowFlag) {
        if (setShowFlag) {
            if (!dialogShown) {
                setDialogShown(true);
            } else {
                // CommonDialog shown
                return;
            }
        }
        show();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the flag on any removal, including dismissals that do not go through OK.
        setDialogShown(false);
    }

    private static void setDialogShown(boolean isShown) {
        CommonDialog.dialogShown = isShown;
    }
}
