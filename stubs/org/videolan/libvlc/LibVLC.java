/*
 * Stand-in for the old LibVLC Android API (org.videolan.libvlc), the video renderer. It decodes and
 * draws nothing; it keeps the player's state and raises the player's events through EventHandler:
 * - playMRL(mrl) and play() raise Playing (260) for an MRL of a stream scheme it knows, else
 *   EncounteredError (266). playMRL stops what is playing first; play() replays the last MRL.
 * - stop() raises Stopped (262) when something was playing. No Vout event is raised.
 * - While playing, the audio and subtitle (SPU) maps hold "Disable" (id -1) and one track, keyed
 *   by track id; otherwise they are empty, never null. A set*Track of an id in its map is kept.
 * - attachSurface tells the player the video size, from a worker thread.
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.view.Surface;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LibVLC {
    private static final List<String> STREAM_SCHEMES = Arrays.asList("http", "https", "udp", "rtp", "rtsp", "mms");
    private static final int VIDEO_WIDTH = 720;
    private static final int VIDEO_HEIGHT = 576;
    private static final int TRACK_DISABLE = -1;
    private static final int AUDIO_TRACK_ID = 1;
    private static final int SPU_TRACK_ID = 2;

    private String mMrl;
    private boolean mPlaying;
    private final Map<Integer, String> mAudioTracks = new LinkedHashMap<Integer, String>();
    private final Map<Integer, String> mSpuTracks = new LinkedHashMap<Integer, String>();
    private int mAudioTrack = TRACK_DISABLE;
    private int mSpuTrack = TRACK_DISABLE;

    LibVLC() {
    }

    /**
     * The surface is ignored and nothing is drawn, unlike LibVLC, which renders video into it. The
     * size reported is always 720 by 576, at 1:1, whatever the stream.
     */
    public void attachSurface(Surface surface, final IVideoPlayer player) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                player.setSurfaceSize(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
            }
        }).start();
    }

    /** Nothing is drawn, so there is nothing to let go. */
    public void detachSurface() {
    }

    public void playMRL(String mrl) {
        stop();
        mMrl = mrl;
        start();
    }

    /** Replays the last MRL; does nothing while playing or before any playMRL. */
    public void play() {
        if (!mPlaying && mMrl != null) {
            start();
        }
    }

    public void stop() {
        if (mPlaying) {
            mPlaying = false;
            clearTracks();
            raise(EventHandler.MediaPlayerStopped);
        }
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public Map<Integer, String> getAudioTrackDescription() {
        return new LinkedHashMap<Integer, String>(mAudioTracks);
    }

    public int getAudioTrack() {
        return mAudioTrack;
    }

    /** @return 0 when the track id is one of the map's, else -1 and the selection stays. */
    public int setAudioTrack(int index) {
        if (!mAudioTracks.containsKey(index)) {
            return -1;
        }
        mAudioTrack = index;
        return 0;
    }

    public Map<Integer, String> getSpuTrackDescription() {
        return new LinkedHashMap<Integer, String>(mSpuTracks);
    }

    /** @return 0 when the track id is one of the map's, else -1 and the selection stays. */
    public int setSpuTrack(int index) {
        if (!mSpuTracks.containsKey(index)) {
            return -1;
        }
        mSpuTrack = index;
        return 0;
    }

    private void start() {
        if (!canPlay(mMrl)) {
            raise(EventHandler.MediaPlayerEncounteredError);
            return;
        }
        // Every stream gets these same fixed tracks, while LibVLC lists the tracks the stream
        // really carries.
        mAudioTracks.put(TRACK_DISABLE, "Disable");
        mAudioTracks.put(AUDIO_TRACK_ID, "Track 1");
        mSpuTracks.put(TRACK_DISABLE, "Disable");
        mSpuTracks.put(SPU_TRACK_ID, "Track 1");
        mAudioTrack = AUDIO_TRACK_ID;
        mSpuTrack = TRACK_DISABLE;
        mPlaying = true;
        raise(EventHandler.MediaPlayerPlaying);
    }

    private void clearTracks() {
        mAudioTracks.clear();
        mSpuTracks.clear();
        mAudioTrack = TRACK_DISABLE;
        mSpuTrack = TRACK_DISABLE;
    }

    /** A stream MRL: a scheme the player knows, then "://" and a place. */
    private static boolean canPlay(String mrl) {
        // Only network schemes pass, so a local file MRL raises EncounteredError here, though
        // LibVLC plays local media too.
        int end = mrl == null ? -1 : mrl.indexOf("://");
        return end > 0 && mrl.length() > end + 3
                && STREAM_SCHEMES.contains(mrl.substring(0, end).toLowerCase(Locale.US));
    }

    /**
     * Events are raised on the calling thread before playMRL, play or stop returns, whereas LibVLC
     * raises them later from its own threads.
     */
    private static void raise(int event) {
        EventHandler.getInstance().callback(event, new Bundle());
    }
}
