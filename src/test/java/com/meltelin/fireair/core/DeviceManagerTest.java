/*
 * Tests DeviceManager discovery from the list in the fireair.devices property: entries
 * name@ip:codes separated by semicolons, with search followed by polling until the manager's list
 * matches. One test checks that two codes at one IP come back as one PhysicalDevice with two
 * components. The other sets a target, searches again with an empty list, and checks that the
 * observer hears of the target change, that the target is cleared and that the remote controller
 * disconnects.
 */
package com.meltelin.fireair.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.softwinner.fireair.FireairDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Discovery through the SDK stand-in (setting fireair.devices): grouping by IP, and a target that leaves. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    /**
     * A CopyOnWriteArrayList, so it can be read while callbacks add to it from another thread.
     */
    private final List<String> told = new CopyOnWriteArrayList<String>();
    private final DeviceManager.TargetObserver observer = new DeviceManager.TargetObserver() {
        @Override
        public void onTargetChanged() {
            told.add("target");
        }

        @Override
        public void onComponentChanged() {
            told.add("component");
        }

        @Override
        public void OnDeviceStateChanged(FireairDevice device, int state) {
            // Device events are recorded as type=state, in the same list as target and component
            // events.
            told.add(device.getDeviceType() + "=" + state);
        }
    };

    /** Searches with the devices given, and waits until the manager lists the IP (or no longer does). */
    private DeviceManager search(String devices, String ip, boolean listed) throws Exception {
        System.setProperty("fireair.devices", devices);
        DeviceManager dm = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        dm.search();
        // Waits until the IP's presence equals listed, so the same helper waits for a device to
        // appear or to vanish.
        waitFor(() -> (find(dm, ip) != null) == listed);
        return dm;
    }

    private static PhysicalDevice find(DeviceManager dm, String ip) {
        for (PhysicalDevice device : dm.getDevices()) {
            if (device.getIp().equals(ip))
                return device;
        }
        return null;
    }

    /**
     * 200 rounds of 10 ms, about two seconds, draining the main looper each round; the final call
     * fails the test on timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void componentsWithOneIpMakeOnePhysicalDevice() throws Exception {
        DeviceManager dm = search("Living room@127.0.0.1:8,64;Kitchen@127.0.0.2:256", "127.0.0.2", true);
        PhysicalDevice living = find(dm, "127.0.0.1");
        assertEquals("Living room", living.getName());
        // The codes 8 and 64 become two components of one device, not two devices.
        assertEquals(2, living.getComponents().size());
    }

    @Test
    public void aTargetThatLeavesTheNetworkIsCleared() throws Exception {
        DeviceManager dm = search("Bedroom@127.0.0.3:8,64", "127.0.0.3", true);
        dm.setTarget(find(dm, "127.0.0.3"));
        // Registered after setTarget, so the first target event it can hear is the one caused by
        // the device leaving.
        dm.registerTargetObserver(observer);

        search("", "127.0.0.3", false);
        assertNull(dm.getTargetIntelligent());
        // Only the last event is checked, since device state events may be recorded before it.
        assertEquals("target", told.get(told.size() - 1));
        assertFalse(dm.getRemoteController().isConnected());
        dm.deregisterTargetObserver(observer);
    }
}
