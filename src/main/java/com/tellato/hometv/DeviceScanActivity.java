/*
 * Shows the boxes found on the network and lets the user pick the one to use. While the screen is
 * resumed it is DeviceManager's updater: each updateDataSet copies the manager's devices into
 * mDevices, which the list adapter reads, and shows the empty notice when there are none. A tap
 * saves the box's IP in PreferencesVisiter and asks NetConnect to connect. Each row compares its
 * IP with the saved one to mark the box in use.
 */
package com.tellato.hometv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.PhysicalDevice;
import com.tellato.hometv.remotecontrol.CustomActivity;
import com.tellato.net.connect.NetConnect;
import com.tellato.net.state.PreferencesVisiter;

import java.util.ArrayList;

/**
 * Lists the boxes that FireAir's DeviceManager finds. Tapping one makes it the box in use: its IP
 * is saved and the box link connects to it. The row of the box in use is marked.
 */
public class DeviceScanActivity extends CustomActivity implements DeviceManager.DevicesUpdater,
		AdapterView.OnItemClickListener {

	/**
	 * The snapshot that the adapter reads. It is refilled whole on each update, so positions match
	 * the rows the list drew.
	 */
	private final ArrayList<PhysicalDevice> mDevices = new ArrayList<PhysicalDevice>();
	private DeviceAdapter mAdapter;
	private TextView mNoDeviceView;

	@Override
	protected void setlayout() {
		setContentView(R.layout.device_connect);
	}

	@Override
	protected void init() {
		mHeadTitleView.setText(R.string.menu_device_connect);
		mNoDeviceView = (TextView) findViewById(R.id.device_scan_no_device);
		ListView listView = (ListView) findViewById(R.id.device_listView);
		mAdapter = new DeviceAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void setOnBackClick() {
		mbackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The updater is registered before the first updateDataSet and the search, so results of
		// this search reach the list, while updateDataSet first shows the devices known already.
		DeviceManager deviceManager = DeviceManager.getInstance(this);
		deviceManager.setDevicesUpdater(this);
		updateDataSet(deviceManager);
		deviceManager.search();
	}

	@Override
	protected void onPause() {
		// Unregistered on pause, so the manager stops calling into a screen that is not shown.
		DeviceManager.getInstance(this).setDevicesUpdater(null);
		super.onPause();
	}

	@Override
	public void updateDataSet(DeviceManager deviceManager) {
		mDevices.clear();
		mDevices.addAll(deviceManager.getDevices());
		mAdapter.notifyDataSetChanged();
		// The notice shows exactly when the list is empty.
		mNoDeviceView.setVisibility(mDevices.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mDevices, the same list the adapter drew from.
		PreferencesVisiter.getVisiter().setPreferServerIp(mDevices.get(position).getIp());
		// With a live link to another box, connect closes it; with no link, it starts connecting
		// to the saved IP.
		NetConnect.getInstance().connect();
		// apply has already put the new IP in memory, so the redraw moves the mark to the chosen
		// row.
		mAdapter.notifyDataSetChanged();
	}

	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when no recycled row is given; a recycled row gets all
				// three of its views set again below.
				convertView = LayoutInflater.from(DeviceScanActivity.this).inflate(
						R.layout.dlna_device_list_item, parent, false);
			}
			PhysicalDevice device = mDevices.get(position);
			((TextView) convertView.findViewById(R.id.device_server_name)).setText(device.getName());
			((TextView) convertView.findViewById(R.id.device_server_ip)).setText(device.getIp());
			// Compared by IP string, so the mark shows as soon as a box is chosen, before its link
			// is up.
			boolean inUse = device.getIp().equals(PreferencesVisiter.getVisiter().getPreferServerIp());
			convertView.findViewById(R.id.device_connect_img).setVisibility(
					inUse ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
