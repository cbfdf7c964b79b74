/*
 * Catches all typing while it has focus. Claiming to be a text editor makes the soft keyboard
 * attach to it, and key events and committed text go to the Interceptor rather than to any text
 * field. With no interceptor set, keys take their usual path and committed text is dropped.
 */
package com.meltelin.fireair.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * A focusable view that takes the soft keyboard's input for itself: each key goes to the
 * interceptor once (BACK before the keyboard can close on it), and the text the keyboard commits
 * goes to it one character at a time.
 */
public class ImeInterceptView extends View {

	public interface Interceptor {
		boolean onKeyEvent(KeyEvent event);

		boolean onSymbol(char c);
	}

	private Interceptor mInterceptor;

	public ImeInterceptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setInterceptor(Interceptor interceptor) {
		mInterceptor = interceptor;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// When the interceptor returns false, BACK goes on as usual, so the keyboard or the
		// activity still handles it.
		if (mInterceptor != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& mInterceptor.onKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// BACK is skipped here so it is never offered a second time.
		if (mInterceptor != null && event.getKeyCode() != KeyEvent.KEYCODE_BACK
				&& mInterceptor.onKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
		// Extract UI is turned off so that in landscape the keyboard does not cover the screen
		// with its own edit field.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				for (int i = 0; mInterceptor != null && i < text.length(); i++) {
					mInterceptor.onSymbol(text.charAt(i));
				}
				return true;
			}
		};
	}
}
