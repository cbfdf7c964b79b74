/*
 * Stand-in for the old LibVLC Android API (org.videolan.libvlc), the video renderer: gives the one
 * shared player of the process, made on first use.
 */
package org.videolan.libvlc;

import android.content.Context;

public class Util {
    private static LibVLC sInstance;

    /** The stand-in player needs nothing from the device, so it never fails to start. */
    public static synchronized LibVLC getLibVlcInstance(Context context) throws LibVlcException {
        if (sInstance == null) {
            sInstance = new LibVLC();
        }
        return sInstance;
    }
}
