/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): the phone's control point for
 * a box's DLNA renderer (type 8). Every call is carried out by the renderer (FireairDevice) on the
 * SDK's thread and answered there: error 0 on success, -1 on failure (no renderer, or no media).
 */
package android.softwinner.fireair;

public class FireairMediaController {
    private final FireairManager mManager;
    private volatile OnActionResponseListener mListener;

    FireairMediaController(FireairManager manager) {
        mManager = manager;
    }

    public void setOnResponseListener(OnActionResponseListener listener) {
        mListener = listener;
    }

    public void setAVTransportURI(final FireairDevice dmr, final String uri, final String meta) {
        act(dmr, () -> {
            dmr.load(uri, meta);
            return true;
        }, (l, error) -> l.onSetAVTransportURIResult(error, dmr));
    }

    /** The renderer queues the media; the listener has no answer for it. */
    public void setNextAVTransportURI(final FireairDevice dmr, final String uri, String meta) {
        act(dmr, () -> {
            dmr.nextUri = uri;
            return true;
        }, null);
    }

    public void play(final FireairDevice dmr) {
        act(dmr, () -> dmr.uri != null && changeTransport(dmr, "PLAYING"), (l, error) -> {
            l.onPlayResult(error, dmr);
            if (error == 0)
                l.onPlayStateChanged(dmr, "PLAYING");
        });
    }

    public void pause(final FireairDevice dmr) {
        act(dmr, () -> dmr.uri != null && changeTransport(dmr, "PAUSED_PLAYBACK"), (l, error) -> {
            l.onPauseResult(error, dmr);
            if (error == 0)
                l.onPlayStateChanged(dmr, "PAUSED_PLAYBACK");
        });
    }

    public void stop(final FireairDevice dmr) {
        act(dmr, () -> changeTransport(dmr, "STOPPED"), (l, error) -> {
            l.onStopResult(error, dmr);
            if (error == 0)
                l.onPlayStateChanged(dmr, "STOPPED");
        });
    }

    public void seek(final FireairDevice dmr, final int positionMs) {
        act(dmr, () -> {
            if (dmr.uri != null)
                dmr.seekTo(positionMs);
            return dmr.uri != null;
        }, (l, error) -> l.onSeekResult(error, dmr));
    }

    /** Absolute, 0 to 100. */
    public void setVolume(final FireairDevice dmr, final int volume) {
        act(dmr, () -> {
            dmr.volume = Math.max(0, Math.min(100, volume));
            return true;
        }, (l, error) -> {
            l.onSetVolumeResult(error, dmr);
            if (error == 0)
                l.onVolumeChanged(dmr, dmr.volume);
        });
    }

    public void getVolume(final FireairDevice dmr) {
        act(dmr, () -> true, (l, error) -> l.onGetVolumeResult(error, dmr, error == 0 ? dmr.volume : 0));
    }

    /** Turns the picture by the degrees given, e.g. -90; the listener has no answer for it. */
    public void rotate(final FireairDevice dmr, final int degrees) {
        act(dmr, () -> {
            dmr.rotation = ((dmr.rotation + degrees) % 360 + 360) % 360;
            return true;
        }, null);
    }

    /** Zooms in (1) or out (-1) a step; the listener has no answer for it. */
    public void scale(final FireairDevice dmr, final int step) {
        act(dmr, () -> {
            dmr.scale += step;
            return true;
        }, null);
    }

    public void getPositionInfo(final FireairDevice dmr) {
        act(dmr, () -> true, (l, error) -> l.onGetPositionInfoResult(error, dmr,
                error == 0 ? new PositionInfo(dmr.getPositionMs(), dmr.getDurationMs()) : null));
    }

    /** The box shows it is playing shared media while its renderer plays, and leaves it on stop. */
    private boolean changeTransport(FireairDevice dmr, String state) {
        dmr.setPlaying(state);
        if ("PLAYING".equals(state) && dmr.getDeviceState() != FireairDevice.STATE_SHARE_PLAYING)
            mManager.setDeviceState(dmr, FireairDevice.STATE_SHARE_PLAYING);
        else if ("STOPPED".equals(state) && dmr.getDeviceState() == FireairDevice.STATE_SHARE_PLAYING)
            mManager.setDeviceState(dmr, FireairDevice.STATE_DISCONNECTED);
        return true;
    }

    private interface Step {
        boolean apply();
    }

    private interface Answer {
        void give(OnActionResponseListener listener, int error);
    }

    private void act(final FireairDevice dmr, final Step step, final Answer answer) {
        mManager.post(() -> {
            boolean ok = dmr != null && dmr.getDeviceType() == 8 && step.apply();
            OnActionResponseListener listener = mListener;
            if (listener != null && answer != null)
                answer.give(listener, ok ? 0 : -1);
        });
    }

    public interface OnActionResponseListener {
        void onGetMediaInfoResult(int error, FireairDevice mr);

        void onGetTransportInfoResult(int error, FireairDevice mr, TransportInfo ti);

        void onGetPositionInfoResult(int error, FireairDevice mr, PositionInfo pi);

        void onGetCurrentTransportActionsResult(int error, FireairDevice mr);

        void onSetAVTransportURIResult(int error, FireairDevice mr);

        void onPlayResult(int error, FireairDevice mr);

        void onPauseResult(int error, FireairDevice mr);

        void onStopResult(int error, FireairDevice mr);

        void onSeekResult(int error, FireairDevice mr);

        void onPlayStateChanged(FireairDevice fd, String state);

        void onVolumeChanged(FireairDevice fd, int value);

        void onGetVolumeResult(int error, FireairDevice mr, int value);

        void onGetMuteResult(int error, FireairDevice mr);

        void onSetVolumeResult(int error, FireairDevice mr);

        void onSetMuteResult(int error, FireairDevice mr);
    }

    public static class PositionInfo {
        private final int mPositionMs;
        private final int mDurationMs;

        PositionInfo(int positionMs, int durationMs) {
            mPositionMs = positionMs;
            mDurationMs = durationMs;
        }

        public int getPositionInMillis() {
            return mPositionMs;
        }

        public int getDurationInMillis() {
            return mDurationMs;
        }
    }

    /** No call of the app asks for the transport info, so it carries nothing here. */
    public static class TransportInfo {
    }
}
