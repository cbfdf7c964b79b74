/*
 * Stand-in for the old LibVLC Android API (org.videolan.libvlc), the video renderer: the player
 * view that LibVLC tells the video size once it is known.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
