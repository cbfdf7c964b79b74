/*
 * Process-wide singleton that the manager calls back when a source connects and when the player
 * needs a drawing surface. For a new source name it sets up a sink session and starts the mirror
 * activity in a new task. The activity then registers its handler, which releases
 * requestDisplaySurface from its wait. A device-state listener tracks whether a device is
 * connected and tells the activity to finish on two of the state codes. stopServer forgets the
 * current source and releases the receiver.
 */
package com.meltelin.fireair.mirror;

import android.content.Context;
import android.content.Intent;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.FireairMirrorCallback;
import android.softwinner.fireair.OnDeviceStateListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

public class FireairMirrorServer implements FireairMirrorCallback {
    private final String TAG = "MirrorServer";
    private boolean isDeviceConnected = false;
    private final Context mContext;
    private FireairMirrorActivity.MirrorHandler mMirrorHandler;
    private final FireairManager mFireairManager;
    /**
     * Name of the source whose session is running; repeated connect callbacks for this name are
     * ignored until stopServer clears it.
     */
    private String currentDevice;
    private OnSendingMirrorListener mOnSendingMirrorListener;

    public interface OnSendingMirrorListener {
        void onSendingMirror(boolean sending);
    }

    private static FireairMirrorServer mInstance;

    public static FireairMirrorServer getInstance(Context context) {
        if (mInstance == null) {
            // Only the application context is kept, so the singleton does not hold on to the
            // activity that first asked for it.
            mInstance = new FireairMirrorServer(context.getApplicationContext());
        }
        return mInstance;
    }

    public void setOnSendingMirrorListener(OnSendingMirrorListener l) {
        mOnSendingMirrorListener = l;
    }

    public OnSendingMirrorListener getOnSendingMirrorListener() {
        return mOnSendingMirrorListener;
    }

    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    private FireairMirrorServer(Context context) {
        mContext = context;
        mFireairManager = FireairManager.getInstance(mContext);
        // Runs once per process, since the instance is created only once, so callbacks and the
        // listener are registered a single time.
        mFireairManager.setCallbacks(FireairMirrorServer.this);
        // Starts as connected; after that the state listener and sinkConnectedCallback update it.
        isDeviceConnected = true;
        mFireairManager.registerDeviceStateListener(new OnDeviceStateListener() {

            @Override
            public void OnDeviceStateChanged(FireairDevice device, int state) {
                Log.i(TAG, "=========deivce state change======  state=" + state);
                switch (state) {
                    // states that end the mirroring session
                    case 4:
                    case 6:
                        if (mMirrorHandler != null) {
                            Log.i(TAG, "========= send stop message to activity======  state=" + state);
                            mMirrorHandler.sendEmptyMessage(FireairMirrorActivity.MirrorHandler.EXIT_HANDLER);
                        }
                        isDeviceConnected = false;
                        break;
                    default:
                        isDeviceConnected = true;
                        break;
                }
            }
        });

    }

    @Override
    public Surface requestDisplaySurface() {
        FireairMirrorActivity.MirrorHandler handler;
        synchronized (this) {
            // The loop re-checks after every wake-up, so a spurious wake-up or setHandler(null)
            // keeps the thread waiting; an interrupt is printed and the wait goes on.
            while (mMirrorHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler = mMirrorHandler;
        }
        // May block again in MirrorSurfaceView.requestSurface until the surface is created, without
        // the server's lock, so that the activity can still let go of the server meanwhile.
        return handler.getSurface();
    }

    @Override
    public void sinkConnectedCallback(String ssName, int localIp) {
        // An empty name, or the name of the session already running, starts nothing.
        if (TextUtils.isEmpty(ssName) || TextUtils.equals(currentDevice, ssName)) {
            return;
        }
        mFireairManager.mirrorSinkSetupSession(ssName, localIp);
        currentDevice = ssName;
        Log.i(TAG, "=========sinkConnectedCallback======  ");
        isDeviceConnected = true;
        Intent intent = new Intent(mContext, FireairMirrorActivity.class);
        // The context is the application context rather than an activity, so starting an activity
        // from it needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Shares the instance's monitor with requestDisplaySurface; only a non-null handler wakes the
     * waiting thread, and notify wakes a single one.
     */
    public synchronized void setHandler(FireairMirrorActivity.MirrorHandler handler) {
        this.mMirrorHandler = handler;
        if (this.mMirrorHandler != null) {
            notify();
        }
    }

    public void stopServer() {
        currentDevice = null;
        mFireairManager.mirrorSinkReleaseReceive();
    }
}
