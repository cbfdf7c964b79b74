/*
 * Groups the FireairDevice components that share one physical device. Components are keyed by the
 * decimal string of their device type, so each type holds at most one component and a newer one
 * replaces the older. Name, IP and selection come from the first component, and later components
 * can supply a missing name. Observers hear onComponentChanged when a new type appears and on
 * every removal. While the device is selected, each type-64 component is connected to
 * DeviceManager's remote controller, and it is disconnected on deselection or removal.
 */
package com.meltelin.fireair.core;

import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.OnDeviceStateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Physical device model, e.g. Phone that supports mirror receive and remote
 * control is a PhysicalDevice.
 */
public class PhysicalDevice {

	private String mName;
	private String mIp;
	private boolean mSelected = false;
	private final ArrayList<ComponentObserver> mComponentObservers = new ArrayList<ComponentObserver>();
	/**
	 * Keys are String.valueOf(type), for example type 64 becomes "64", so getComponent must be
	 * given the same decimal form.
	 */
	private final HashMap<String, FireairDevice> mComponents;
	private DeviceManager mManager;

	public PhysicalDevice(FireairDevice componentDevice, DeviceManager manager) {
		mManager = manager;
		mComponents = new HashMap<String, FireairDevice>();
		mComponents.put(String.valueOf(componentDevice.getDeviceType()),
				componentDevice);
		// The IP comes from the first component only and is not refreshed when other components
		// are added.
		mIp = componentDevice.getIp();
		mName = componentDevice.getDeviceName();
		// state 3 marks a selected device
		mSelected = componentDevice.getDeviceState() == 3;
	}

	public String getName() {
		// Fills a missing name from the first component that has one. HashMap iteration order is
		// unspecified, so which component supplies it is not fixed.
		if (mName == null) {
			for (FireairDevice dev : mComponents.values()) {
				if (dev != null) {
					mName = dev.getDeviceName();
					if (mName != null)
						break;
				}
			}
		}
		return mName;
	}

	public String getIp() {
		return mIp;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public boolean isConnected() {
		for (FireairDevice dev : mComponents.values()) {
			if (dev != null) {
				// True as soon as any component reports state 2.
				if (dev.getDeviceState() == 2)
					return true;
			}
		}
		return false;
	}

	public void addComponentDevice(FireairDevice device) {
		FireairDevice oldDevice = mComponents.put(
				String.valueOf(device.getDeviceType()), device);
		// Replacing a component of an existing type does not notify observers, but the
		// remote-controller connect below still runs, so a replacement type-64 component is
		// connected.
		if (oldDevice == null) {
			for (ComponentObserver observer : mComponentObservers) {
				observer.onComponentChanged();
			}
		}
		// component type 64 is handled by the remote controller
		if (mSelected && device.getDeviceType() == 64) {
			mManager.getRemoteController().connect(device);
		}
	}

	public void removeComponentDevice(FireairDevice device) {
		// Removal goes by type alone, so it drops whichever component currently holds that type,
		// and observers are notified even if none did.
		mComponents.remove(String.valueOf(device.getDeviceType()));
		for (ComponentObserver observer : mComponentObservers) {
			observer.onComponentChanged();
		}
		if (mSelected && device.getDeviceType() == 64) {
			mManager.getRemoteController().disconnect(device);
		}
	}

	public boolean hasComponent() {
		// The constructor always adds one component, so this turns false only after removals.
		return mComponents.size() > 0;
	}

	public void registerComponentObserver(ComponentObserver listener) {
		if (listener != null && !mComponentObservers.contains(listener))
			mComponentObservers.add(listener);
	}

	public void deregisterComponentObserver(ComponentObserver listener) {
		mComponentObservers.remove(listener);
	}

	public void clearComponentObserver() {
		mComponentObservers.clear();
	}

	protected void setSelected(boolean selected) {
		// Selection changes do not notify component observers; they only connect or disconnect
		// type-64 components.
		mSelected = selected;
		if (mSelected) {
			for (FireairDevice device : mComponents.values()) {
				if (device != null
						&& device.getDeviceType() == 64) {
					mManager.getRemoteController().connect(device);
				}
			}
		} else {
			for (FireairDevice device : mComponents.values()) {
				if (device != null
						&& device.getDeviceType() == 64) {
					mManager.getRemoteController().disconnect(device);
				}
			}
		}
	}

	public FireairDevice getComponent(String deviceType) {
		return mComponents.get(deviceType);
	}

	public Collection<FireairDevice> getComponents() {
		return mComponents.values();
	}

	public interface ComponentObserver extends OnDeviceStateListener {
		public void onComponentChanged();
	}
}
