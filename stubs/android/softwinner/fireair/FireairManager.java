/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): the process's entry to the
 * boxes on the network. Discovery reads the devices from the JVM setting fireair.devices, e.g.
 * -Dfireair.devices="Living room@127.0.0.1:8,64,128,256;Bedroom@127.0.0.2:8", one component
 * (8 renderer, 64 remote TV, 128 mirror source, 256 mirror sink) per listed type. Callbacks come
 * on the SDK's own thread, one at a time, in order.
 */
package android.softwinner.fireair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FireairManager {
    /** 127.0.0.1 as the platform gives an IPv4 address in an int, low byte first. */
    private static final int LOOPBACK_IP = 0x0100007F;
    static volatile FireairManager sInstance;

    private final Context mContext;
    private final ExecutorService mSdkThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FireairSDK");
        thread.setDaemon(true);
        return thread;
    });
    private final List<FireairDevice> mFound = new ArrayList<FireairDevice>();
    private volatile DeviceListener mDeviceListener;
    private final List<OnDeviceStateListener> mStateListeners = new CopyOnWriteArrayList<OnDeviceStateListener>();
    private final List<OnSettingChangeListener> mSettingListeners = new CopyOnWriteArrayList<OnSettingChangeListener>();
    private final FireairRemotetvController mRemotetvController = new FireairRemotetvController(this);
    private final DataSender mDataSender = new DataSender();
    private volatile List<FireairDevice> mSendMirrorDevices = new ArrayList<FireairDevice>();
    private volatile boolean mSendingMirror;
    private volatile FireairDevice mReceiveMirrorDevice;
    private volatile FireairMirrorCallback mMirrorCallback;

    private FireairManager(Context context) {
        mContext = context;
    }

    /**
     * The first call keeps its context and reads nothing from it yet: an activity's field
     * initialiser may call this before the activity has its base context. The application context
     * is taken where it is used. Later calls do not touch theirs.
     */
    public static synchronized FireairManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new FireairManager(context);
        return sInstance;
    }

    void post(Runnable task) {
        mSdkThread.execute(task);
    }

    void setDeviceState(final FireairDevice device, final int state) {
        post(() -> {
            device.mState = state;
            for (OnDeviceStateListener listener : mStateListeners)
                listener.OnDeviceStateChanged(device, state);
        });
    }

    /** Told of each component that discovery finds or loses, on the SDK's thread. */
    public interface DeviceListener {
        void onDeviceAdded(FireairDevice device);

        void onDeviceRemoved(FireairDevice device);
    }

    public void setDeviceListener(DeviceListener listener) {
        mDeviceListener = listener;
    }

    /** Looks for the devices again; the listener hears of those that came or went since the last search. */
    public void search() {
        post(() -> {
            List<FireairDevice> found = new ArrayList<FireairDevice>();
            for (String entry : System.getProperty("fireair.devices", "").split(";")) {
                int at = entry.lastIndexOf('@');
                int colon = entry.indexOf(':', at + 1);
                if (at < 0 || colon < 0)
                    continue;
                for (String type : entry.substring(colon + 1).split(","))
                    found.add(new FireairDevice(entry.substring(0, at).trim(), entry.substring(at + 1, colon).trim(),
                            Integer.parseInt(type.trim())));
            }
            DeviceListener listener = mDeviceListener;
            for (FireairDevice device : new ArrayList<FireairDevice>(mFound)) {
                if (!found.contains(device) && mFound.remove(device) && listener != null)
                    listener.onDeviceRemoved(device);
            }
            for (FireairDevice device : found) {
                if (!mFound.contains(device) && mFound.add(device) && listener != null)
                    listener.onDeviceAdded(device);
            }
        });
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Listeners hear of each change of the phone's connectivity, on the main thread. */
    public void registerSettingChangeListener(OnSettingChangeListener listener) {
        if (mSettingListeners.isEmpty()) {
            mContext.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean connected = isNetworkAvailable();
                    for (OnSettingChangeListener l : mSettingListeners)
                        l.OnNetworkSettingChange(connected);
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        mSettingListeners.add(listener);
    }

    public void registerDeviceStateListener(OnDeviceStateListener listener) {
        mStateListeners.add(listener);
    }

    public void unregisterDeviceStateListener(OnDeviceStateListener listener) {
        mStateListeners.remove(listener);
    }

    public FireairRemotetvController getRemotetvController() {
        return mRemotetvController;
    }

    public FireairMediaController getMediaController() {
        return new FireairMediaController(this);
    }

    public FireairMediaServer createMediaServer(String name, String uuid) {
        return new FireairMediaServer(name, uuid);
    }

    public void destroyMediaServer(FireairMediaServer server) {
        server.stop();
    }

    /** Sending this phone's screen: the sinks show they are being sent to, and leave it (8) when it stops. */
    public void setSendMirrorDevices(List<FireairDevice> devices) {
        mSendMirrorDevices = new ArrayList<FireairDevice>(devices);
    }

    public void startMirrorSend() {
        mSendingMirror = true;
        for (FireairDevice sink : mSendMirrorDevices)
            setDeviceState(sink, FireairDevice.STATE_SENDING_MIRROR);
    }

    public void stopMirrorSend() {
        if (mSendingMirror) {
            mSendingMirror = false;
            for (FireairDevice sink : mSendMirrorDevices)
                setDeviceState(sink, FireairDevice.STATE_MIRROR_ENDED);
        }
    }

    /** Receiving a source's screen: the source connects back, then the session asks for a surface. */
    public void setReceiveMirrorDevice(FireairDevice device) {
        mReceiveMirrorDevice = device;
    }

    public void setCallbacks(FireairMirrorCallback callback) {
        mMirrorCallback = callback;
    }

    public void mirrorSinkRequestReceive() {
        final FireairDevice source = mReceiveMirrorDevice;
        if (source == null)
            return;
        setDeviceState(source, FireairDevice.STATE_RECEIVING_MIRROR);
        post(() -> {
            FireairMirrorCallback callback = mMirrorCallback;
            if (callback != null)
                callback.sinkConnectedCallback(source.getDeviceName(), LOOPBACK_IP);
        });
    }

    /** The stand-in has no video to draw; its session only takes the surface, which may wait for it. */
    public void mirrorSinkSetupSession(String ssName, int localIp) {
        final FireairMirrorCallback callback = mMirrorCallback;
        if (callback == null)
            return;
        Thread session = new Thread(() -> callback.requestDisplaySurface(), "FireairMirrorSink");
        session.setDaemon(true);
        session.start();
    }

    public void mirrorSinkReleaseReceive() {
        FireairDevice source = mReceiveMirrorDevice;
        mReceiveMirrorDevice = null;
        if (source != null)
            setDeviceState(source, FireairDevice.STATE_DISCONNECTED);
    }

    public int mirrorSinkGetSourceWidth() {
        return 1280;
    }

    public int mirrorSinkGetSourceHeight() {
        return 720;
    }

    public DataSender getDataSender() {
        return mDataSender;
    }

    /** The back channel to the mirror source; it keeps each frame sent. */
    public static class DataSender {
        public final List<byte[]> sent = new CopyOnWriteArrayList<byte[]>();

        public void dataSender(byte[] data, long offset, int length) {
            sent.add(Arrays.copyOfRange(data, (int) offset, (int) offset + length));
        }
    }
}
