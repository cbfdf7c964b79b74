/*
 * Lets the phone view and change the Wi-Fi of a remote device by sending text commands through
 * FireairRemotetvController. While the activity is resumed it asks for Wi-Fi data every 2000 ms.
 * Each DataList reply is handed to the main-thread Handler, which updates the connection label,
 * the Wi-Fi toggle and the network list. Tapping a network sends a ConnectAp command to the
 * device. When the phone is not on the device's own access point, a matching local connect is held
 * until the connection-error listener releases it. A broadcast receiver moves the phone back to a
 * remembered network whenever it joins a different SSID.
 */
package com.meltelin.fireair.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.FireairRemotetvController;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.anymote.Messages;
import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.PhysicalDevice;
import com.meltelin.fireair.core.RemoteProtocol;
import com.meltelin.fireair.core.WifiProxy;
import com.meltelin.fireair.ui.SlipButton;

import java.util.ArrayList;
import java.util.List;

/**
 * mDelayedConnMsg and lastConnectWifi are shared between the click handlers, the connection-error
 * listener, the Handler and the Wi-Fi broadcast receiver.
 */
public class RemoteWifiActivity extends Activity {
	
	private static final String TAG = "RemoteWifiActivity";

	/**
	 * The message codes are 0, 1 and 2, each chained from the previous one, so every case in the
	 * handler switch is distinct.
	 */
	private static final int MSG_REQUIRE_WIFI_DATA = 0;
	/**
	 * While resumed, one RequireWifiData request is made per 2000 ms period; while the remote link
	 * is down the request is skipped but the next one is still scheduled.
	 */
	private static final int REQUIRE_WIFI_DATA_INTERVAL_MS = 2000;

	private static final int MSG_UPDATE_WIFI_LIST = MSG_REQUIRE_WIFI_DATA + 1;
	private static final int MSG_CONNECT_TO = MSG_UPDATE_WIFI_LIST + 1;
	/**
	 * This wait applies only when the connection-error listener receives type 1, before the held
	 * connect message runs.
	 */
	private static final int CONNECT_AP_DELAY_MS = 5000;

	/**
	 * Started in onResume and stopped in onPause; it provides the phone's current SSID, the
	 * saved-network check and the local connect.
	 */
	private WifiProxy mWifiProxy;
	private FireairRemotetvController mRemoteController;
	private Handler mHandler;

	private Button mBackBttn;
	private ImageButton mRefreshBttn;
	private ImageView mConnStateIv;
	private TextView mConnStateTv;

	private ListView mWifiLv;
	private WifiListAdapter mListAdapter;

	private SlipButton mWifiTgbttn;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_wifi_setting);
		mRemoteController = FireairManager.getInstance(this)
				.getRemotetvController();
		// Deregistered in onDestroy, so the listener stays active for the whole life of the
		// activity.
		mRemoteController.registerConnectErrorListener(mConnErrorListener);
		mWifiProxy = new WifiProxy(this);
		mBackBttn = (Button) findViewById(R.id.back_bttn);
		mRefreshBttn = (ImageButton) findViewById(R.id.refresh_bttn);
		mConnStateIv = (ImageView) findViewById(R.id.connetion_state_iv);
		mConnStateTv = (TextView) findViewById(R.id.connetion_state_tv);
		mWifiTgbttn = (SlipButton) findViewById(R.id.wifi_toggle_bttn);
		mWifiLv = (ListView) findViewById(R.id.wifi_lv);

		mListAdapter = new WifiListAdapter(this);
		mWifiLv.setAdapter(mListAdapter);
		mWifiLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
					long id) {
				// The holder is the view tag set by WifiListAdapter, and its mItem is the
				// WifiListItem built from the latest data list.
				final WifiListAdapter.ItemViewHolder holder = (WifiListAdapter.ItemViewHolder) itemView.getTag();
				final String titleStr = holder.mItem.getTitle();
				final int security = holder.mItem.getSecurity();
				if (needPassword(holder.mItem)) {
					showEditDialog(holder.mItem);
				} else {
					// The remote command is sent only when the phone has a connected SSID; if
					// getConnectedSsid returns null, the tap does nothing.
					String connSsid = mWifiProxy.getConnectedSsid();
					if (connSsid != null) {
						mRemoteController.string("ConnectAp" + "," + titleStr);
						if (!RemoteWifiActivity.isDeviceAp(connSsid)) {
							// The local connect for an open network carries a null password and is
							// prepared but not sent; it waits in mDelayedConnMsg for the
							// connection-error listener.
							mDelayedConnMsg = mHandler.obtainMessage(MSG_CONNECT_TO,
									mWifiProxy.new ConnectTarget(titleStr, security, null,
											new WifiProxy.ConnectListener() {
										
										@Override
										public void onConnectResult(boolean success) {
											Log.d(TAG, "##########onConnectResult()..success = " + success);
										}
									}));
						}
					}
				}
			}
		});
		mWifiTgbttn.SetOnChangedListener("WifiToggle", new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(String strName, boolean CheckState) {
				if (CheckState) {
					mRemoteController.string("ToggleWifi" + "," + "true");
				} else {
					mRemoteController.string("ToggleWifi" + "," + "false");
				}
				// Stays disabled until the next data list reaches updateWifiToggle and enables it
				// again.
				mWifiTgbttn.setEnabled(false);
			}
		});

		mBackBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mRefreshBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRemoteController.string("RequireWifiData");
			}
		});

		// handleMessage runs on the main thread; the DataReceiver posts lists here instead of
		// touching the views itself.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REQUIRE_WIFI_DATA:
					if (mRemoteController.isConnected()) {
						mRemoteController.string("RequireWifiData");
					}
					// The message is rescheduled whether or not the link is up, so polling
					// continues until onPause removes it.
					sendEmptyMessageDelayed(MSG_REQUIRE_WIFI_DATA,
							REQUIRE_WIFI_DATA_INTERVAL_MS);
					break;
				case MSG_UPDATE_WIFI_LIST:
					// The code expects at least two items. Example: with 5 items, items 0 and 1
					// carry status and items 2 to 4 become three list rows.
					Messages.DataList dataList = (Messages.DataList) msg.obj;
					List<Messages.DataItem> itemList = dataList.getItemList();

					// 0: 连接的AP, 状态
					Messages.DataItem connItem = itemList.get(0);
					String connState = connItem.getStringField(0);
					String connSsid = connItem.getStringField(1);
					updateConnetivity(connState, connSsid);

					// 1: wifi开关状态
					int wifiState = itemList.get(1).getIntField(0);
					updateWifiToggle(wifiState);

					// 2..n: wifi 列表数据
					int itemCount = itemList.size();
					// Networks are listed only when the remote Wi-Fi reports enabled and there is
					// at least one row after the two status items; otherwise setItemList(null)
					// clears the list.
					if (wifiState == WifiManager.WIFI_STATE_ENABLED
							&& itemCount > 2) {
						List<Messages.DataItem> subList = itemList.subList(2,
								itemCount);
						ArrayList<Messages.DataItem> allData = new ArrayList<Messages.DataItem>(subList);

						ArrayList<WifiListItem> wifiData = new ArrayList<WifiListItem>();
						for (Messages.DataItem item : allData) {
							// String field 0 is the title and int field 0 the security. Then int 1
							// is the network id, int 2 the saved flag (1 means saved), string 1
							// the summary and int 3 the level.
							WifiListItem wifiItem = new WifiListItem(
									item.getStringField(0),
									item.getIntField(0));
							wifiItem.mNetworkId = item.getIntField(1);
							wifiItem.mIsSaved = item.getIntField(2) == 1;
							wifiItem.mSummary = item.getStringField(1);
							wifiItem.mLevel = item.getIntField(3);
							wifiData.add(wifiItem);
						}
						mListAdapter.setItemList(wifiData);
					} else {
						mListAdapter.setItemList(null);
					}

					break;
				case MSG_CONNECT_TO:
					// The phone now follows the device, so the receiver keeps the network it
					// joins next.
					lastConnectWifi = null;
					mWifiProxy.connectTo((WifiProxy.ConnectTarget)msg.obj);
					break;
				}
			}
		};

		// This snapshot is the network the receiver returns the phone to until MSG_CONNECT_TO
		// clears it.
		lastConnectWifi = getCurrentConnectionInfo(this);
		IntentFilter fliter = new IntentFilter();
		// This string equals WifiManager.NETWORK_STATE_CHANGED_ACTION, which the receiver checks
		// again.
		fliter.addAction("android.net.wifi.STATE_CHANGE");
		this.registerReceiver(mWifiSwitchReceiver, fliter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWifiProxy.start();
		// Registered under the key "WifiDataList", the same key onPause removes. onData is
		// ignored; only lists are used.
		FireairRemotetvController.DataReceiver receiver = mRemoteController.new DataReceiver("WifiDataList") {
			
			@Override
			public void onData(String data) {
			}
			
			@Override
			public void onDataList(Messages.DataList data) {
				RemoteWifiActivity.this.mHandler
						.sendMessage(mHandler.obtainMessage(
								MSG_UPDATE_WIFI_LIST, data));
			}
		};
		mRemoteController.setDataReceiver(receiver);
		// Sends the first request at once; after that one follows every 2000 ms.
		mHandler.sendEmptyMessage(MSG_REQUIRE_WIFI_DATA);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes onResume's three steps: stops polling, removes the data receiver and stops the
		// proxy.
		mHandler.removeMessages(MSG_REQUIRE_WIFI_DATA);
		mRemoteController.removeDataReceiver("WifiDataList");
		mWifiProxy.stop();
	}

	/**
	 * Only forwards to the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Only forwards to the superclass.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Security 0 never needs a password. Otherwise a password is asked unless the device reports
	 * the network saved and WifiProxy also holds it. Example: saved on the device but unknown to
	 * the phone gives true.
	 */
	private boolean needPassword(WifiListItem item) {
		boolean result = false;
		if (item.getSecurity() != 0) {
			if (!item.mIsSaved) {
				result = true;
			} else if (!mWifiProxy.isSaved(item.getTitle(), item.getSecurity())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns true as soon as any DEVICE_LABELS entry occurs anywhere in ssid. Callers check ssid
	 * for null first.
	 */
	private static boolean isDeviceAp(String ssid) {
		boolean result = false;
		for (String label : RemoteProtocol.DEVICE_LABELS) {
			if (ssid.contains(label)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Nothing changes unless a target device and its component keyed by the string "64" exist.
	 * Connected is shown only when connState is the enum name CONNECTED and connSsid is not the
	 * literal "0x".
	 */
	private void updateConnetivity(String connState, String connSsid) {
		PhysicalDevice target = DeviceManager.getInstance(this)
				.getTargetIntelligent();
		if (target != null) {
			FireairDevice remoteTv = target
					.getComponent(String.valueOf(64));
			if (remoteTv != null) {
				if (NetworkInfo.DetailedState.CONNECTED.name().equals(connState)
						&& !TextUtils.equals(connSsid, "0x")) {
					mConnStateIv.setImageResource(R.drawable.connected);
					mConnStateTv.setText(remoteTv.getDeviceName() + " "
							+ getString(R.string.connected) + " " + connSsid);
				} else {
					mConnStateIv.setImageResource(R.drawable.disconnected);
					mConnStateTv.setText(remoteTv.getDeviceName() + " "
							+ getString(R.string.disconnected));
				}
			}
		}
	}

	/**
	 * During the enabling and disabling states the toggle is locked. Enabled checks the toggle,
	 * and any other value, including disabled or unknown, unchecks it.
	 */
	private void updateWifiToggle(int wifiState) {
		switch (wifiState) {
		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_ENABLING:
			mWifiTgbttn.setEnabled(false);
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			mWifiTgbttn.setEnabled(true);
			mWifiTgbttn.setChecked(true);
			break;
		default:
			mWifiTgbttn.setEnabled(true);
			mWifiTgbttn.setChecked(false);
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch, only by its buttons.
	 */
	private void showEditDialog(final WifiListItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_edit_password, null);
		final EditText passwordEditText = (EditText) view.findViewById(R.id.password_edit);
		builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String password = passwordEditText.getText().toString();
				String connSsid = mWifiProxy.getConnectedSsid();
				if (connSsid != null) {
					String cmdString = "ConnectAp" + "," + item.getTitle();
					// An empty password sends ConnectAp with only the title, but the held
					// ConnectTarget still gets the empty string.
					if (password != null && password.length() > 0) {
						mRemoteController.string(cmdString + "," + password);
					} else {
						mRemoteController.string(cmdString);
					}
					if (!RemoteWifiActivity.isDeviceAp(connSsid)) {
						// As in the list click, the local connect is held in mDelayedConnMsg
						// rather than sent.
						mDelayedConnMsg = mHandler.obtainMessage(MSG_CONNECT_TO,
								mWifiProxy.new ConnectTarget(item.getTitle(), item.getSecurity(), password, new WifiProxy.ConnectListener() {

									@Override
									public void onConnectResult(boolean success) {
									}
								}));
					}
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setCancelable(false).setTitle(item.getTitle())
		.setMessage(R.string.password_hint)
		.setView(view);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Releases the pending local connect once the remote connection drops
	private final FireairRemotetvController.ConnectionErrorListener mConnErrorListener = new FireairRemotetvController.ConnectionErrorListener() {
		
		@Override
		public void onConnectionError(int errorType) {
			// Types 0 and 2 release the held connect at once, and type 1 releases it after 5000
			// ms; any other type leaves it held. Clearing the field means each held message is
			// queued at most once.
			if (errorType == 0) {
				if (mDelayedConnMsg != null) {
					mHandler.sendMessage(mDelayedConnMsg);
					mDelayedConnMsg = null;
				}
			} else if (errorType == 1) {
				if (mDelayedConnMsg != null) {
					mHandler.sendMessageDelayed(mDelayedConnMsg, CONNECT_AP_DELAY_MS);
					mDelayedConnMsg = null;
				}
			} else if (errorType == 2) {
				if (mDelayedConnMsg != null) {
					mHandler.sendMessage(mDelayedConnMsg);
					mDelayedConnMsg = null;
				}
			}
		}
	};

	/**
	 * Holds at most one pending connect; a later tap overwrites an earlier one that was not yet
	 * released.
	 */
	private Message mDelayedConnMsg;

	@Override
	protected void onDestroy() {
		Log.d(TAG, "#########onDestroy()..");
		// Undoes both registrations made in onCreate.
		mRemoteController.deregisterConnectErrorListener(mConnErrorListener);
		this.unregisterReceiver(mWifiSwitchReceiver);
		super.onDestroy();
	}

	// Switches back to the network that was active when the activity started, or that a held
	// connect moved the phone to
	private BroadcastReceiver mWifiSwitchReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION
					.equals(intent.getAction())) {
				ConnectivityManager conManager = (ConnectivityManager) context
						.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State wifiState = networkInfo.getState();
				// Only the CONNECTED state is acted on; other wifi states are ignored.
				if (wifiState == NetworkInfo.State.CONNECTED) {
					WifiInfo newWifiInfo = getCurrentConnectionInfo(context);
					// Whenever the phone joins any other SSID, it is sent back to the network it
					// had when onCreate ran, or to the one it joined after a held connect.
					if (lastConnectWifi == null) {
						// After MSG_CONNECT_TO set the field to null, the first network joined
						// becomes the new anchor.
						lastConnectWifi = newWifiInfo;
					} else if (!TextUtils.equals(newWifiInfo.getSSID(),
							lastConnectWifi.getSSID())) {
						WifiManager wm = (WifiManager) context
								.getSystemService(WIFI_SERVICE);
						// Reconnects by the saved network id of the anchor and passes no result
						// listener.
						wm.connect(lastConnectWifi.getNetworkId(), null);
					}
				}
			}
		}
	};

	private WifiInfo lastConnectWifi;

	/**
	 * Returns the phone's current WifiInfo from WifiManager, used both for the first anchor and
	 * for each later comparison.
	 */
	private WifiInfo getCurrentConnectionInfo(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		return wifiInfo;
	}
}
