/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair.remotetv): what sends keys and
 * text to the box's remote-TV server, and moves and scrolls its pointer.
 */
package android.softwinner.fireair.remotetv;

import com.google.anymote.Key;

public interface ICommandSender {
    void keyPress(Key.Code keycode);

    void key(Key.Code keycode, Key.Action action);

    void string(String text);

    /** Moves the box's pointer by this many pixels. */
    void moveRelative(int dx, int dy);

    /** Scrolls the box's screen by this many pixels. */
    void scroll(int dx, int dy);
}
