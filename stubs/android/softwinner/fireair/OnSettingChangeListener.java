/*
 * Stand-in for the FireAir device SDK (android.softwinner.fireair): told when the phone's network
 * comes or goes.
 */
package android.softwinner.fireair;

public interface OnSettingChangeListener {
    void OnNetworkSettingChange(boolean connected);
}
