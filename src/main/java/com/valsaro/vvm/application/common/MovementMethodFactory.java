/*
 * Picks the movement method for text with clickable links according to the running platform level.
 */
package com.valsaro.vvm.application.common;

import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

public class MovementMethodFactory {

    private MovementMethodFactory() {

    }

    public static MovementMethod get() {

        MovementMethod movementMethod;

        // From API 21 on, the shared SelectableMovementMethod is returned; below that, the stock
        // LinkMovementMethod singleton.
        if (Build.VERSION.SDK_INT >= 21) {
            movementMethod = SelectableMovementMethod.getInstance();
        } else {
            movementMethod = LinkMovementMethod.getInstance();
        }

        return movementMethod;
    }
}
