/*
 * Stand-in for the old LibVLC Android API (org.videolan.libvlc), the video renderer: the one event
 * bus of the player. Each event goes to every registered Handler as a Message whose data Bundle
 * holds the int "event" (the codes below) and any values of that event.
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
    public static final int MediaPlayerPlaying = 0x104;
    public static final int MediaPlayerStopped = 0x106;
    public static final int MediaPlayerEncounteredError = 0x10a;

    private static final EventHandler sInstance = new EventHandler();

    private final ArrayList<Handler> mHandlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return sInstance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    /** Raised by LibVLC; each Handler gets the event on its own thread. */
    synchronized void callback(int event, Bundle b) {
        b.putInt("event", event);
        for (Handler handler : mHandlers) {
            Message msg = Message.obtain();
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
