/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): the remote control link to the
 * remote-TV server (type 64) of the boxes it is connected to: keys, text, pointer moves and
 * scrolls. What it sends is kept by each connected device (FireairDevice.received). A box answers
 * "RequireWifiData" with its Wi-Fi data list (FireairDevice.wifiData), applies "ToggleWifi,..." to
 * that list, and "ConnectAp,..." takes it to another network a moment later, which drops the link.
 */
package android.softwinner.fireair;

import android.softwinner.fireair.remotetv.ICommandSender;

import com.google.anymote.Key;
import com.google.anymote.Messages;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FireairRemotetvController implements ICommandSender {
    private final FireairManager mManager;
    private final CopyOnWriteArrayList<FireairDevice> mConnected = new CopyOnWriteArrayList<FireairDevice>();
    private final Map<String, DataReceiver> mDataReceivers = new ConcurrentHashMap<String, DataReceiver>();
    private final List<ConnectionErrorListener> mErrorListeners = new CopyOnWriteArrayList<ConnectionErrorListener>();

    FireairRemotetvController(FireairManager manager) {
        mManager = manager;
    }

    public void connect(FireairDevice device) {
        if (device != null && mConnected.addIfAbsent(device))
            mManager.setDeviceState(device, FireairDevice.STATE_CONNECTED);
    }

    public void disconnect(FireairDevice device) {
        if (mConnected.remove(device))
            mManager.setDeviceState(device, FireairDevice.STATE_DISCONNECTED);
    }

    public boolean isConnected() {
        return !mConnected.isEmpty();
    }

    public void registerConnectErrorListener(ConnectionErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void deregisterConnectErrorListener(ConnectionErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    public void setDataReceiver(DataReceiver receiver) {
        mDataReceivers.put(receiver.mType, receiver);
    }

    public void removeDataReceiver(String type) {
        mDataReceivers.remove(type);
    }

    /** A button without a key sends nothing. */
    @Override
    public void key(Key.Code keycode, Key.Action action) {
        if (keycode != null)
            send("key " + keycode + " " + action);
    }

    @Override
    public void keyPress(Key.Code keycode) {
        if (keycode != null)
            send("keyPress " + keycode);
    }

    @Override
    public void string(String text) {
        send("string " + text);
        for (final FireairDevice device : mConnected) {
            final Messages.DataList wifiData = device.wifiData;
            if ("RequireWifiData".equals(text) && wifiData != null) {
                mManager.post(() -> {
                    DataReceiver receiver = mDataReceivers.get("WifiDataList");
                    if (receiver != null)
                        receiver.onDataList(wifiData);
                });
            } else if (text.startsWith("ToggleWifi,") && wifiData != null) {
                device.setWifiEnabled(text.endsWith(",true"));
            } else if (text.startsWith("ConnectAp,")) {
                if (wifiData != null)
                    device.joinWifi(text.split(",")[1]);
                // The box leaves for the other network a moment later, and the link drops.
                mManager.post(() -> {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    disconnect(device);
                    mManager.post(() -> {
                        for (ConnectionErrorListener listener : mErrorListeners)
                            listener.onConnectionError(0);
                    });
                });
            }
        }
    }

    @Override
    public void moveRelative(int dx, int dy) {
        send("move " + dx + " " + dy);
    }

    @Override
    public void scroll(int dx, int dy) {
        send("scroll " + dx + " " + dy);
    }

    private void send(String line) {
        for (FireairDevice device : mConnected)
            device.received.add(line);
    }

    public interface ConnectionErrorListener {
        void onConnectionError(int errorType);
    }

    /** Takes the data the box sends back of one type, e.g. "WifiDataList", on the SDK's thread. */
    public abstract class DataReceiver {
        private final String mType;

        public DataReceiver(String type) {
            mType = type;
        }

        public abstract void onData(String data);

        public abstract void onDataList(Messages.DataList data);
    }
}
