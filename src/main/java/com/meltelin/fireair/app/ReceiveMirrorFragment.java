/*
 * Shows one button that asks the chosen target device to start receiving a screen mirror, and
 * greys that button out while this device is sending a mirror itself. On click, the source device
 * comes from DeviceManager's target device. The receive request goes through FireairManager only
 * when FireairMediaPlayer has no player service. From onResume to onPause the fragment is
 * registered with FireairMirrorServer for sending-state callbacks, and onResume also reads the
 * current state from MirrorSender so the button starts in the right state.
 */
package com.meltelin.fireair.app;

import android.os.Bundle;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.core.MirrorSender;
import com.meltelin.fireair.core.PhysicalDevice;
import com.meltelin.fireair.mirror.FireairMirrorServer;

import java.util.ArrayList;

public class ReceiveMirrorFragment extends Fragment implements
FireairMirrorServer.OnSendingMirrorListener{

	@SuppressWarnings("unused")
	private static final String TAG = "ReceiveMirrorFragment";

	private Button mReceiveBttn;
	private FireairMirrorServer mMirrorServer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tab_content_receive_mirror,
				container, false);

		mReceiveBttn = (Button) v.findViewById(R.id.mirror_receive_bttn);
		mReceiveBttn.setOnClickListener(mOnClickListener);
		return v;
	}

	/**
	 * @return 获取镜像源设备
	 */
	public FireairDevice getMirrorSource() {
		
		// Returns null when no target device is set; otherwise it returns the component whose key
		// is the string form of 128.
		PhysicalDevice physicalDevice = DeviceManager
				.getInstance(getActivity()).getTargetIntelligent();
		if(physicalDevice != null) {
			return physicalDevice.getComponent(String.valueOf(128));
		}
		return null;
		
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FireairDevice device = getMirrorSource();

			if (device != null) {
				 FireairMediaPlayer fireairMediaPlayer = FireairMediaPlayer.getInstance(getActivity().getApplicationContext());
				 
				 // The receive request is made only when no player service exists; otherwise a
				 // toast says the media server is running.
				 if(fireairMediaPlayer.getPlayerService() == null) {
					ArrayList<FireairDevice> arrayList = new ArrayList<>();
					arrayList.add(device);
					FireairManager fireairManager = FireairManager.getInstance(getActivity());
					
					// The device is stored on the manager before mirrorSinkRequestReceive is
					// called, so keep this order.
					fireairManager.setReceiveMirrorDevice(device);
					
					fireairManager.mirrorSinkRequestReceive();
					 
				 }else {
					 Toast.makeText(getActivity(), R.string.dlna_server_running, Toast.LENGTH_SHORT).show();
				 }

			}
		}

	};

	@Override
	public void onPause() {
		// Unregisters before dropping the reference so the server stops calling back into a paused
		// fragment; onResume registers again.
		mMirrorServer.setOnSendingMirrorListener(null);
		mMirrorServer = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMirrorServer = FireairMirrorServer.getInstance(getActivity());
		mMirrorServer.setOnSendingMirrorListener(this);
		/*检测是否正在发送镜像*/
		MirrorSender mirrorSender = MirrorSender.getInstance(getActivity());
		// Brings the button in line with the current sending state, since changes during a pause
		// were not delivered; a null sender counts as not sending.
		if(mirrorSender != null){
			if(mirrorSender.isSendingMirror()){onSendingMirror(true);}
			else{onSendingMirror(false);}
		}else{onSendingMirror(false);}
	}

	@Override
	public void onSendingMirror(boolean isStart) {
		// While sending, the button is disabled and its background dimmed to alpha 155 of 255;
		// otherwise it goes back to full opacity. The null checks cover calls made before
		// onCreateView has run.
		if(isStart){
			if(mReceiveBttn != null){
				mReceiveBttn.setEnabled(false);
				mReceiveBttn.getBackground().setAlpha(155);
			}
		}else{
			if(mReceiveBttn != null){
				mReceiveBttn.setEnabled(true);
				mReceiveBttn.getBackground().setAlpha(255);
			}
		}
	}

}
