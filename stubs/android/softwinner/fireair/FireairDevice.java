/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): one component of a box on the
 * network, e.g. its DLNA renderer (type 8) or its remote-TV server (type 64). The box is played by
 * this object: it keeps what it receives, so a test can read it, and its renderer works out the
 * play position from the time since play.
 */
package android.softwinner.fireair;

import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.anymote.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FireairDevice {
    // States, in the order of the app's device_state_* strings; 8 ends a mirror session on a sink.
    static final int STATE_DISCONNECTED = 1;
    static final int STATE_CONNECTED = 3;
    static final int STATE_SHARE_PLAYING = 4;
    static final int STATE_RECEIVING_MIRROR = 5;
    static final int STATE_SENDING_MIRROR = 6;
    static final int STATE_MIRROR_ENDED = 8;

    private static final Pattern DIDL_DURATION = Pattern.compile("duration=\"(\\d+):(\\d+):(\\d+)(?:\\.(\\d{1,3}))?");

    private final String mName;
    private final String mIp;
    private final int mType;
    volatile int mState = STATE_DISCONNECTED;

    /** What the box received through the remote control, one line each: "key KEYCODE_HOME DOWN", "keyPress KEYCODE_ENTER", "string text", "move 3 -2", "scroll 0 5". */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** The box's answer to "RequireWifiData"; null answers nothing. */
    public volatile Messages.DataList wifiData;
    /** The networks (items 2..n of wifiData) the box keeps back while its Wi-Fi is off. */
    private final List<Messages.DataItem> mNetworksWhileOff = new ArrayList<Messages.DataItem>();

    /** The renderer's media, the media queued after it, and its settings. */
    public volatile String uri;
    public volatile String nextUri;
    public volatile int volume = 50;
    public volatile int rotation;
    public volatile int scale;
    public volatile String transportState = "NO_MEDIA_PRESENT";
    private int mDurationMs;
    private long mPositionMs;
    private long mPlayingSince = -1;

    FireairDevice(String name, String ip, int type) {
        mName = name;
        mIp = ip;
        mType = type;
    }

    public String getDeviceName() {
        return mName;
    }

    public String getIp() {
        return mIp;
    }

    public int getDeviceType() {
        return mType;
    }

    public int getDeviceState() {
        return mState;
    }

    /**
     * The renderer takes new media, stopped at its start and neither turned nor zoomed; its length
     * comes from the DIDL res duration.
     */
    synchronized void load(String mediaUri, String meta) {
        uri = mediaUri;
        nextUri = null;
        Matcher m = DIDL_DURATION.matcher(meta == null ? "" : meta);
        mDurationMs = !m.find() ? 0 : ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                + Integer.parseInt(m.group(3))) * 1000 + (m.group(4) == null ? 0 : Integer.parseInt((m.group(4) + "00").substring(0, 3)));
        mPositionMs = 0;
        mPlayingSince = -1;
        rotation = 0;
        scale = 0;
        transportState = "STOPPED";
    }

    synchronized void setPlaying(String state) {
        mPositionMs = getPositionMs();
        mPlayingSince = "PLAYING".equals(state) ? SystemClock.elapsedRealtime() : -1;
        if ("STOPPED".equals(state))
            mPositionMs = 0;
        transportState = state;
    }

    synchronized void seekTo(int positionMs) {
        mPositionMs = positionMs;
        if (mPlayingSince >= 0)
            mPlayingSince = SystemClock.elapsedRealtime();
    }

    /** The time played since the start, held at the end of the media. */
    synchronized int getPositionMs() {
        long position = mPositionMs + (mPlayingSince < 0 ? 0 : SystemClock.elapsedRealtime() - mPlayingSince);
        return (int) (mDurationMs > 0 ? Math.min(position, mDurationMs) : position);
    }

    synchronized int getDurationMs() {
        return mDurationMs;
    }

    /** The box switches its Wi-Fi: item 1 takes the new state, and the networks are listed only while it is on. */
    synchronized void setWifiEnabled(boolean enabled) {
        List<Messages.DataItem> items = new ArrayList<Messages.DataItem>(wifiData.getItemList());
        List<Messages.DataItem> networks = items.subList(2, items.size());
        if (enabled) {
            networks.addAll(mNetworksWhileOff);
            mNetworksWhileOff.clear();
        } else {
            mNetworksWhileOff.addAll(networks);
            networks.clear();
        }
        items.set(1, new Messages.DataItem(new String[0],
                new int[] {enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED}));
        wifiData = new Messages.DataList(items);
    }

    /** The box joins a network: item 0 names it as connected. */
    synchronized void joinWifi(String ssid) {
        List<Messages.DataItem> items = new ArrayList<Messages.DataItem>(wifiData.getItemList());
        items.set(0, new Messages.DataItem(new String[] {NetworkInfo.DetailedState.CONNECTED.name(), ssid}, new int[0]));
        wifiData = new Messages.DataList(items);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FireairDevice))
            return false;
        FireairDevice d = (FireairDevice) o;
        return mType == d.mType && TextUtils.equals(mName, d.mName) && TextUtils.equals(mIp, d.mIp);
    }

    @Override
    public int hashCode() {
        return (String.valueOf(mName) + '@' + mIp).hashCode() * 31 + mType;
    }
}
