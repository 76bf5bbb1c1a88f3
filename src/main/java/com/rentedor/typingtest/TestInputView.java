/*
 * The typing test's input field. It forwards each selection change to its TypingTest host and, on
 * draw, forces the soft keyboard open until the input method reports it shown. Replay mode removes
 * the key listener and stops the keyboard requests. The hosting context must be a TypingTest, cast
 * in the constructor.
 */
package com.rentedor.typingtest;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TestInputView extends EditText {
	
	private TypingTest test;
	private boolean keyboardShown;
	private boolean replayMode;

	public TestInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.test = (TypingTest)context;
	}
	
	public void setReplayMode() {
		System.out.println("SET REPLAY MODE");
		setKeyListener(null);
		replayMode = true;
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!keyboardShown && !replayMode) {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm!= null) {
				boolean result = imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
				System.out.println("showSoftInput == " + result);
				// Set only on success, so later draws keep retrying.
				if (result) keyboardShown = result;
			}
			else {
				System.out.println("imm = " + imm);
			}
		}
	}
	
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// The superclass constructor can fire this before test is assigned.
		if (test != null) test.onSelectionChanged(selStart, selEnd);
	}

}
