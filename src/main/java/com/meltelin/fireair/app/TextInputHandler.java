/*
 * Forwards typing to the box through ICommandSender: printable characters go as one-character
 * strings and DEL goes as a key press. A local copy of the typed text is kept in step and shown in
 * the optional display. setDisplay may come before or after typing; it shows the text so far.
 */
package com.meltelin.fireair.app;

import android.content.Context;
import android.softwinner.fireair.remotetv.ICommandSender;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.anymote.Key;

/**
 * Types on the box: each character goes as text, DEL as its key. The display shows what has been
 * typed so far.
 */
public final class TextInputHandler {
	private final ICommandSender mCommands;
	private final StringBuilder mTyped = new StringBuilder();
	private TextView mDisplay;

	public TextInputHandler(Context context, ICommandSender commands) {
		mCommands = commands;
	}

	public void setDisplay(TextView display) {
		mDisplay = display;
		show();
	}

	/** Takes DEL and the keys that type a character, on their down event; false for other keys. */
	public boolean handleKey(KeyEvent event) {
		boolean del = event.getKeyCode() == KeyEvent.KEYCODE_DEL;
		int unicode = event.getUnicodeChar();
		if (!del && unicode == 0) {
			return false;
		}
		// Only the down event sends; the up event is still consumed, so a key is never sent twice.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (del) {
				mCommands.keyPress(Key.Code.KEYCODE_DEL);
				if (mTyped.length() > 0) {
					mTyped.setLength(mTyped.length() - 1);
				}
				show();
			} else {
				handleChar((char) unicode);
			}
		}
		return true;
	}

	public boolean handleChar(char c) {
		mCommands.string(String.valueOf(c));
		mTyped.append(c);
		show();
		return true;
	}

	private void show() {
		if (mDisplay != null) {
			mDisplay.setText(mTyped);
		}
	}
}
