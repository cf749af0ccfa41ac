/*
 * Handles touches on a TextView's links: a press highlights the whole link span and a release
 * fires its onClick. Every other touch, and any press or release that does not land on a link, is
 * passed to Touch for ordinary scrolling and selection.
 */
package com.valsaro.vvm.application.common;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

// Link movement method that selects a link on press and falls back to plain touch handling
// so the rest of the text stays selectable.
public class SelectableMovementMethod extends LinkMovementMethod {

    /**
     * Single shared instance, created lazily on the first getInstance call.
     */
    private static SelectableMovementMethod sInstance;

    private SelectableMovementMethod() {
    }

    public static SelectableMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new SelectableMovementMethod();
        }

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // Only press and release are matched against links; moves and cancels go straight to
        // Touch.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves the touch point from view coordinates into layout coordinates by removing
            // padding and then adding scroll. Example: a tap at x=50 with 10 px of left padding
            // and 30 px of horizontal scroll gives layout x=70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // An empty range at the offset finds the spans covering that character; if several
            // overlap, only the first is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                // Consuming the event keeps Touch from also acting on a link tap.
                return true;
            }
        }

        return Touch.onTouchEvent(widget, buffer, event);
    }
}
