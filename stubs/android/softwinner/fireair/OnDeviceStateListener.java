/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): told of a device's new state,
 * on the SDK's own thread.
 */
package android.softwinner.fireair;

public interface OnDeviceStateListener {
    void OnDeviceStateChanged(FireairDevice device, int state);
}
