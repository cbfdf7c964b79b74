/*
 * Shows the devices that DeviceManager has discovered, lets the user tap one to make it the target
 * or tap it again to clear it, and shows the current target's state with three component icons.
 * onResume registers the fragment as DeviceManager's target observer and hands it the inner
 * adapter as the devices updater, and onPause removes both. DeviceManager callbacks may arrive on
 * any thread, so every view update is posted to the UI thread, and only while an activity is
 * attached. Panels for "no devices" and "no network" are shown or hidden from the adapter's
 * refresh and from a FireairManager network listener.
 */
package com.meltelin.fireair.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.OnSettingChangeListener;
import android.softwinner.fireair.UPnPManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.PhysicalDevice;

import java.util.ArrayList;

public class DeviceFinderFragment extends Fragment implements
        DeviceManager.TargetObserver, AdapterView.OnItemClickListener {
    private static final String TAG = "DeviceFinderFragment";

    // display resources ready for 3 distinct components, i.e. the maximal
    // number of device's components we support.
    private static final int[] DEVICE_ICONS = { R.drawable.ic_device_1,
                                                R.drawable.ic_device_2,
                                                R.drawable.ic_device_3 };

    /**
     * Kept from onCreateView so the adapter's getView can inflate list rows later.
     */
    private LayoutInflater mLayoutInflater;

    private TextView mTargetStateTv;
    private ImageView mTargetDmrIv;
    private ImageView mTargetRemoteIv;
    private ImageView mTargetMirrorIv;

    private ListView mListV;
    private DevicesAdapter mAdapter;

    private LinearLayout mNoDeviceView;
    private LinearLayout mNoNetworkView;
    /**
     * Belongs to the fragment instance, not to its view, so it survives onCreateView being called
     * again for a new view.
     */
    private boolean mSettingListenerRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "######onCreate()..");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "######onCreateView()..");
        mLayoutInflater = inflater;

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View v = mLayoutInflater.inflate(
                R.layout.tab_content_device_finder, container, false);
        mTargetStateTv = (TextView) v.findViewById(R.id.connect_state_tv);
        mTargetDmrIv = (ImageView) v.findViewById(R.id.component_dmr_iv);
        mTargetRemoteIv = (ImageView) v.findViewById(R.id.component_remote_tv_iv);
        mTargetMirrorIv = (ImageView) v.findViewById(R.id.component_mirror_iv);

        mListV = (ListView) v.findViewById(R.id.remote_devices);
        // A new adapter is made with each view; it stays empty until onResume hands it to
        // DeviceManager and fills it.
        mAdapter = new DevicesAdapter();
        mListV.setAdapter(mAdapter);
        mListV.setOnItemClickListener(this);

        mNoDeviceView = (LinearLayout) v.findViewById(R.id.device_finder_nodevices_container);
        mNoNetworkView = (LinearLayout) v.findViewById(R.id.device_finder_nonetwork_container);
        v.findViewById(R.id.device_finder_nonetwork_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings screen so the user can join a network.
                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                getActivity().startActivity(i);
            }
        });

        FireairManager fm = FireairManager.getInstance(getActivity());
        // Sets the panel from the network state at the time the view is made; later changes arrive
        // through the listener registered below.
        if (fm.isNetworkAvailable()) {
            mNoNetworkView.setVisibility(View.GONE);
        } else {
            mNoNetworkView.setVisibility(View.VISIBLE);
        }
        // The callback may fire after the fragment is detached. A null activity means there are no
        // live views to update, so the whole update is skipped. The SDK keeps a listener for
        // good, so one is registered per fragment, not each time the tab's view is made again.
        if (!mSettingListenerRegistered) {
            mSettingListenerRegistered = true;
            fm.registerSettingChangeListener(new OnSettingChangeListener() {
                @Override
                public void OnNetworkSettingChange(boolean connected) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        if (connected) {
                            mNoNetworkView.setVisibility(View.GONE);
                            // rejoin multicast group
                            UPnPManager.getInstance().rejoinGroup();
                        } else {
                            mNoNetworkView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        // Toggles the target: tapping the device that is already selected passes null, which
        // clears it, and any other tap makes that device the target. The list's checkmarks are
        // redrawn later, when DeviceManager reports the change through onTargetChanged.
        PhysicalDevice item = mAdapter.getItem(position);
        DeviceManager deviceManager = DeviceManager.getInstance(getActivity());
        deviceManager.setTarget(item.isSelected() ? null : item);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "######onPause()..");

        // Removes the updater and the observer before the fragment leaves the screen, so
        // DeviceManager stops posting list and header updates to views that are not showing.
        DeviceManager dm = DeviceManager.getInstance(getActivity());
        dm.setDevicesUpdater(null);
        dm.deregisterTargetObserver(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "######onResume()..");

        // Registers first and then refreshes by hand, because changes made while the fragment was
        // paused were never delivered. updateDataSet only posts its work, so the list fills after
        // onResume returns, while the header is updated right away.
        DeviceManager dm = DeviceManager.getInstance(getActivity());
        dm.registerTargetObserver(this);
        dm.setDevicesUpdater(mAdapter);

        // update target state view on resume when our adapter has been
        // created.
        mAdapter.updateDataSet(dm);
        updateTargetStateView();
    }

    @Override
    public void OnDeviceStateChanged(FireairDevice device, int state) {
        // update target state view while device's state changing.
        Activity activity = getActivity();
        // A detached fragment has no activity to post to, so the update is dropped; onResume
        // redraws everything when the fragment comes back.
        if (activity != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTargetStateView();
                }
            });
        }
    }

    @Override
    public void onComponentChanged() {
        // update target state view while device's component changing.
        Activity activity = getActivity();
        if (activity != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTargetStateView();
                }
            });
        }
    }

    @Override
    public void onTargetChanged() {
        // update target state view while target device changes.
        Activity activity = getActivity();
        if (activity != null) {
            // Redraws the header and the list together, so the selected checkmark in each row
            // matches the new target.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTargetStateView();

                    // update target selection state of listview items
                    // immediately
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void updateTargetStateView() {
        // The cast requires the fragment to be hosted in RemoteDeviceActivity; any other host
        // throws ClassCastException here.
        RemoteDeviceActivity activity = (RemoteDeviceActivity) getActivity();
        PhysicalDevice target = DeviceManager.getInstance(activity).getTargetIntelligent();
        // With no target, passing null for every component makes all three icons show their
        // unsupported image.
        if (target == null) {
            // no target selected, mark it with none-states
            mTargetStateTv.setText(R.string.none_target);
            updateComponentIcon(null, mTargetDmrIv,     R.drawable.ic_media_share_comp_supported,R.drawable.ic_media_share_comp_unsupport);
            updateComponentIcon(null, mTargetRemoteIv,  R.drawable.ic_remote_tv_comp_supported,  R.drawable.ic_remote_tv_comp_unsupport);
            updateComponentIcon(null, mTargetMirrorIv,  R.drawable.ic_mirror_comp_supported,    R.drawable.ic_mirror_comp_unsupport);
        } else {
            String name = target.getName();
            if (target.isConnected()) {
                // target is connected, display the state
                String state = getString(R.string.currently_connected);
                // The header reads the state string, a space and the device name, for example the
                // connected string followed by " Living room".
                mTargetStateTv.setText(new StringBuilder(state).append(' ').append(name).toString());
            } else {
                // target is only selected, display the state
                String state = getString(R.string.currently_selected);
                mTargetStateTv.setText(new StringBuilder(state).append(' ').append(name).toString());
            }

            // component types: 8 = DMR, 64 = remote TV, 256 = mirror
            updateComponentIcon(target.getComponent(
                    String.valueOf(8)), mTargetDmrIv,
                    R.drawable.ic_media_share_comp_supported, R.drawable.ic_media_share_comp_unsupport);
            // getComponent is keyed by the type number as a string; a null result, meaning the
            // target lacks that component, selects the unsupported icon.
            updateComponentIcon(target.getComponent(
                    String.valueOf(64)), mTargetRemoteIv,
                    R.drawable.ic_remote_tv_comp_supported, R.drawable.ic_remote_tv_comp_unsupport);
            updateComponentIcon(target.getComponent(
                    String.valueOf(256)), mTargetMirrorIv,
                    R.drawable.ic_mirror_comp_supported, R.drawable.ic_mirror_comp_unsupport);
        }
    }

    /**
     * Chooses between two images only on whether the component exists, not on the component's
     * state.
     */
    private void updateComponentIcon(FireairDevice component, ImageView iv,
            int resIdOfSupported, int resIdOfUnsupported) {
        if (component != null) {
            iv.setImageResource(resIdOfSupported);
        } else {
            iv.setImageResource(resIdOfUnsupported);
        }
    }

    /**
     * Interface for physical device vs. UI item translation.
     */
    private class DevicesAdapter extends BaseAdapter implements DeviceManager.DevicesUpdater {
        /**
         * A private copy of the device list, read by getCount, getItem and getView and changed
         * only on the UI thread, so the ListView sees a stable list between notifications.
         */
        private final ArrayList<PhysicalDevice> mDevices = new ArrayList<PhysicalDevice>();

        @Override
        public void updateDataSet(final DeviceManager deviceManager) {
            // update all items after device's has added/removed in UI thread.
            Activity activity = getActivity();
            if (activity != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // re-initialize all data
                        mDevices.clear();
                        mDevices.addAll(deviceManager.getDevices());
                        notifyDataSetChanged();

                        // An empty device list shows the "no devices" panel over the list.
                        if (deviceManager.getDevices() != null && deviceManager.getDevices().size() > 0) {
                            mNoDeviceView.setVisibility(View.GONE);
                        } else {
                            mNoDeviceView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public PhysicalDevice getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, so they are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup root) {
            PhysicalDevice device = mDevices.get(position);
            ViewHolder holder;

            if (convertView == null) {
                // Inflated with a null root, so the row is not attached to anything when it is
                // returned.
                convertView = mLayoutInflater.inflate(
                        R.layout.device_list_item, null /* root */);

                // Initialize views only on creating
                ImageView deviceIv = (ImageView) convertView.findViewById(R.id.label_iv);
                TextView nameTv = (TextView) convertView.findViewById(R.id.title_tv);
                TextView addressTv = (TextView) convertView.findViewById(R.id.summary_tv);
                ImageView selectIv = (ImageView) convertView.findViewById(R.id.state_iv);

                // The holder caches the four child views on the row, so a recycled row skips the
                // findViewById lookups.
                holder = new ViewHolder(deviceIv, nameTv, addressTv, selectIv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon index is the component count minus one, clamped to the table: 2 components
            // give DEVICE_ICONS[1], 5 give DEVICE_ICONS[2], and 0 falls back to DEVICE_ICONS[0] so
            // that the index never becomes -1.
            int compCount = device.getComponents().size();
            holder.mDeviceIv.setImageResource(compCount > 0
                    ? compCount <= DEVICE_ICONS.length ? DEVICE_ICONS[compCount - 1]
                                                       : DEVICE_ICONS[DEVICE_ICONS.length - 1]
                    : DEVICE_ICONS[0]);
            holder.mNameTv.setText(device.getName());
            holder.mAddressTv.setText(device.getIp());
            // Every row is redrawn from the device's own selected flag, so a recycled row never
            // keeps another device's checkmark.
            holder.mSelectIv.setImageResource(device.isSelected()
                    ? R.drawable.ic_selected
                    : R.drawable.ic_unselected);

            return convertView;
        }

        private class ViewHolder {
            final ImageView mDeviceIv;
            final TextView mNameTv;
            final TextView mAddressTv;
            final ImageView mSelectIv;

            ViewHolder(ImageView deviceIv, TextView nameTv, TextView addressTv, ImageView selectIv) {
                mDeviceIv = deviceIv;
                mNameTv = nameTv;
                mAddressTv = addressTv;
                mSelectIv = selectIv;
            }
        }
    }
}
