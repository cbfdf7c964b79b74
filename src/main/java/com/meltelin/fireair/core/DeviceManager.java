/*
 * Gathers the SDK's component devices into PhysicalDevice entries keyed by IP and keeps one of
 * them as the target. SDK callbacks are posted to the main thread, where the device list, the
 * observer list and setTarget run; only mTarget is read from other threads. Observers registered
 * here move along with the target, so they hear the current target's components and state changes.
 * The DevicesUpdater is called after each add or removal.
 */
package com.meltelin.fireair.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.FireairRemotetvController;
import android.softwinner.fireair.OnDeviceStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of the physical devices that the SDK finds, and the target among them. The SDK
 * reports component devices on its own thread; they are grouped by IP on the main thread, where
 * the devices and observers are read and changed.
 */
public class DeviceManager implements FireairManager.DeviceListener, OnDeviceStateListener {
	/** The component type each main tab is concerned with: 8 = renderer, 64 = remote TV. */
	public static final String[] TARGET_COMP_TYPES = { "8", "64" };

	private static DeviceManager mInstance;
	private final FireairManager mFireairManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<PhysicalDevice> mDevices = new ArrayList<PhysicalDevice>();
	private final ArrayList<TargetObserver> mTargetObservers = new ArrayList<TargetObserver>();
	/**
	 * Volatile because getTargetIntelligent may read it off the main thread; setTarget makes every
	 * write.
	 */
	private volatile PhysicalDevice mTarget;
	private DevicesUpdater mDevicesUpdater;

	/** Only the first caller's application context is used. */
	public static synchronized DeviceManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DeviceManager(context.getApplicationContext());
		}
		return mInstance;
	}

	private DeviceManager(Context context) {
		mFireairManager = FireairManager.getInstance(context);
		mFireairManager.setDeviceListener(this);
		mFireairManager.registerDeviceStateListener(this);
		// The listeners are set before the search starts, so no device found by it is missed.
		search();
	}

	public void search() {
		mFireairManager.search();
	}

	public FireairRemotetvController getRemoteController() {
		return mFireairManager.getRemotetvController();
	}

	/** A copy, so the caller may keep it while the list changes. */
	public List<PhysicalDevice> getDevices() {
		return new ArrayList<PhysicalDevice>(mDevices);
	}

	public void setDevicesUpdater(DevicesUpdater updater) {
		mDevicesUpdater = updater;
	}

	/**
	 * The target connects its remote-TV components and takes the target observers; the old one
	 * gives them back and disconnects. Null clears the target.
	 */
	public void setTarget(PhysicalDevice target) {
		PhysicalDevice old = mTarget;
		// Setting the same target again does nothing and notifies no one.
		if (old == target) {
			return;
		}
		if (old != null) {
			for (TargetObserver observer : mTargetObservers) {
				old.deregisterComponentObserver(observer);
			}
			old.setSelected(false);
		}
		mTarget = target;
		if (target != null) {
			target.setSelected(true);
			for (TargetObserver observer : mTargetObservers) {
				target.registerComponentObserver(observer);
			}
		}
		// Observers are notified over a copy, so one may deregister itself inside onTargetChanged.
		for (TargetObserver observer : new ArrayList<TargetObserver>(mTargetObservers)) {
			observer.onTargetChanged();
		}
	}

	/** The target, or null; safe to call from any thread. */
	public PhysicalDevice getTargetIntelligent() {
		return mTarget;
	}

	public void registerTargetObserver(TargetObserver observer) {
		// A null or duplicate observer is ignored; a new one is attached to the current target at
		// once.
		if (observer != null && !mTargetObservers.contains(observer)) {
			mTargetObservers.add(observer);
			if (mTarget != null) {
				mTarget.registerComponentObserver(observer);
			}
		}
	}

	public void deregisterTargetObserver(TargetObserver observer) {
		// Removing an observer that was never added does nothing; it is also detached from the
		// current target.
		mTargetObservers.remove(observer);
		if (mTarget != null) {
			mTarget.deregisterComponentObserver(observer);
		}
	}

	@Override
	public void onDeviceAdded(final FireairDevice device) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Components with the same IP are one physical device: a later component joins the
				// existing entry.
				PhysicalDevice physicalDevice = findDevice(device.getIp());
				if (physicalDevice != null) {
					physicalDevice.addComponentDevice(device);
				} else {
					physicalDevice = new PhysicalDevice(device, DeviceManager.this);
					mDevices.add(physicalDevice);
					// a device born selected is the target
					if (physicalDevice.isSelected()) {
						setTarget(physicalDevice);
					}
				}
				updateDataSet();
			}
		});
	}

	@Override
	public void onDeviceRemoved(final FireairDevice device) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PhysicalDevice physicalDevice = findDevice(device.getIp());
				if (physicalDevice != null) {
					physicalDevice.removeComponentDevice(device);
					// An entry is removed only when its last component goes, and removing the
					// target clears it so the observers hear of the change.
					if (!physicalDevice.hasComponent()) {
						mDevices.remove(physicalDevice);
						if (physicalDevice == mTarget) {
							setTarget(null);
						}
					}
					updateDataSet();
				}
			}
		});
	}

	/** A state change of one of the target's components goes to the target observers. */
	@Override
	public void OnDeviceStateChanged(final FireairDevice device, final int state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PhysicalDevice target = mTarget;
				// A state change counts only if the device is the one the target holds for its
				// component type, e.g. type 64 looked up as "64".
				if (target != null && device != null
						&& device.equals(target.getComponent(String.valueOf(device.getDeviceType())))) {
					for (TargetObserver observer : new ArrayList<TargetObserver>(mTargetObservers)) {
						observer.OnDeviceStateChanged(device, state);
					}
				}
			}
		});
	}

	private PhysicalDevice findDevice(String ip) {
		for (PhysicalDevice physicalDevice : mDevices) {
			// Returns the first entry with an equal IP; IPs stay unique in the list because every
			// addition goes through this lookup.
			if (physicalDevice.getIp().equals(ip)) {
				return physicalDevice;
			}
		}
		return null;
	}

	private void updateDataSet() {
		if (mDevicesUpdater != null) {
			mDevicesUpdater.updateDataSet(this);
		}
	}

	/** Observes the target: its components, their states, and the change of target itself. */
	public interface TargetObserver extends PhysicalDevice.ComponentObserver {
		void onTargetChanged();
	}

	public interface DevicesUpdater {
		void updateDataSet(DeviceManager deviceManager);
	}
}
