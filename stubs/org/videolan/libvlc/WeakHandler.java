/*
 * Stand-in for the old LibVLC Android API (org.videolan.libvlc), the video renderer: a Handler of
 * the creating thread's looper that holds its owner weakly, so a pending message doesn't keep a
 * finished activity alive.
 */
package org.videolan.libvlc;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }

    /** Null once the owner has been collected. */
    public T getOwner() {
        return mOwner.get();
    }
}
