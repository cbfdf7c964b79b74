/*
 * Full-screen keyboard that sends text and keys to a remote TV through the ICommandSender taken
 * from FireairManager. An ImeInterceptView catches key events and typed symbols. Back, Search and
 * Enter are handled here, and everything else goes to a TextInputHandler that echoes characters
 * into a feedback TextView. A TouchHandler on the same view forwards touch input in multitouch
 * pointer mode.
 */
package com.meltelin.fireair.app;

import android.app.Activity;
import android.os.Bundle;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.remotetv.ICommandSender;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.anymote.Key;
import com.meltelin.fireair.R;
import com.meltelin.fireair.ui.ImeInterceptView;

public final class KeyboardActivity extends Activity {
    private ICommandSender commands = FireairManager.getInstance(this).getRemotetvController();
    /**
     * Shares the same command sender as the touch handler, so text and pointer input go to the
     * same remote controller.
     */
    private final TextInputHandler textInputHandler = new TextInputHandler(this, commands);

    private ImeInterceptView view;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.keyboard);

        view = (ImeInterceptView) findViewById(R.id.keyboard);
        view.requestFocus();

        view.setInterceptor(new ImeInterceptView.Interceptor() {
            @Override
            public boolean onKeyEvent(KeyEvent event) {
                // Intercepted keys bypass the activity's normal dispatch, so they are reported as
                // user interaction by hand.
                onUserInteraction();
                // Only key-down events of these three codes are handled here; key-up events and
                // all other codes fall through to the text handler.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        finish();
                        return true;
                    case KeyEvent.KEYCODE_SEARCH:
                        commands.keyPress(Key.Code.KEYCODE_SEARCH);
                        return true;
                    case KeyEvent.KEYCODE_ENTER:
                        // Enter is sent to the remote and also closes the keyboard, while Search
                        // is sent and the keyboard stays open.
                        commands.keyPress(Key.Code.KEYCODE_ENTER);
                        finish();
                        return true;
                    }
                }
                return textInputHandler.handleKey(event);
            }

            @Override
            public boolean onSymbol(char c) {
                onUserInteraction();
                textInputHandler.handleChar(c);
                // Returns false after forwarding, so the view's own handling of the symbol still
                // runs.
                return false;
            }
        });

        textInputHandler.setDisplay((TextView) findViewById(R.id.text_feedback_chars));
        new TouchHandler(view, TouchHandler.Mode.POINTER_MULTITOUCH, commands);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Pressing the trackball closes the keyboard, and the event is still passed on to the
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }
        return super.onTrackballEvent(event);
    }

}
