/*
 * Small static helpers: the device's per-app memory class, a clock string for a time span, and the
 * path handed to media decoders.
 */
package com.meltelin.fireair.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

public class Utils
{
    /**
     * The memory class of the device, in MB.
     */
    public static int getMemoryClass(Context context)
    {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on; e.g. 3723000 ms gives "1:02:03".
     */
    public static String stringForTime(int timeMs)
    {
        // Integer division drops the part below a second; e.g. 59999 ms gives 59 s, shown as
        // "00:59".
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped at a day: 90000000 ms gives 25 hours, 0 minutes, 0 seconds, shown
        // as "25:00:00".
        int hours = totalSeconds / 3600;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The path that the media decoders open for a media file; local paths open as they are.
     */
    public static String convertMediaPath(String path)
    {
        return path;
    }
}
