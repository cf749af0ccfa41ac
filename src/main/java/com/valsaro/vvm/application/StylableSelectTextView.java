/*
 * Highlights the current selection by moving one ForegroundColorSpan to cover it just before each
 * draw.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valsaro.vvm.application.common.MovementMethodFactory;

/**
 * A TextView that marks the current text selection with a ForegroundColorSpan.
 */
public class StylableSelectTextView extends TextView {

	private int mLastStart;
	private int mLastEnd;

	/**
	 * A single span instance is reused, so removing it before re-adding keeps at most one
	 * highlight in the text.
	 */
	protected CharacterStyle mSelectionTextStyle = new ForegroundColorSpan(Color.BLACK);


	public StylableSelectTextView(Context context){
		super(context);
		init();
	}

	public StylableSelectTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public StylableSelectTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	protected void init(){
		setMovementMethod(MovementMethodFactory.get());
	}

	@Override
	public boolean onPreDraw() {
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();

		// Negative offsets, meaning no selection, and reversed ranges are skipped, leaving the
		// previous span in place. The span is rewritten only when start or end differs from the
		// last pass, for example a move from 2..5 to 2..8.
		if ((selStart >= 0) && (selEnd >= 0) && (selStart <= selEnd)) {
			if ((mLastStart != selStart) || (mLastEnd != selEnd)) {

				mLastStart = selStart;
				mLastEnd = selEnd;

				// The cast assumes the text buffer is Spannable.
				Spannable text = (Spannable)getText();
				text.removeSpan(mSelectionTextStyle);
				text.setSpan(mSelectionTextStyle, selStart, selEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return callSuperOnPreDraw();
	}

	/**
	 * Protected so a subclass can change how the parent's onPreDraw is called.
	 */
	protected boolean callSuperOnPreDraw(){
		return super.onPreDraw();
	}
}
