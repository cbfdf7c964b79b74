/*
 * Checks how the box's Wi-Fi screen turns the data list sent by the box into a status line and
 * network rows. The test finds a device through DeviceManager, makes it the target, sets its
 * component's wifiData, then builds RemoteWifiActivity and waits for the list adapter to fill.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.Looper;
import android.softwinner.fireair.FireairDevice;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.anymote.Messages;
import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.PhysicalDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The box's Wi-Fi screen builds its network list from the data list the box sends back. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWifiListTest {

    /**
     * Polls up to 200 times, sleeping 10 ms and idling the main looper on each pass, so it gives
     * up after about two seconds and then fails on the final check.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * A linear search by IP that returns null when no device matches, which the wait for the
     * device relies on.
     */
    private static PhysicalDevice find(DeviceManager dm, String ip) {
        for (PhysicalDevice device : dm.getDevices()) {
            if (device.getIp().equals(ip))
                return device;
        }
        return null;
    }

    private static Messages.DataItem item(String[] strings, int... ints) {
        // Through the varargs, a call with no ints builds an item with an empty int array.
        return new Messages.DataItem(strings, ints);
    }

    @Test
    public void everyNetworkAfterTheTwoHeaderItemsIsListed() throws Exception {
        // Lists only component 64, the one the screen talks to.
        System.setProperty("fireair.devices", "Den@127.0.0.51:64");
        DeviceManager dm = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
        dm.search();
        waitFor(() -> find(dm, "127.0.0.51") != null);
        PhysicalDevice den = find(dm, "127.0.0.51");
        // The screen works on the target, which is cleared at the end because DeviceManager is a
        // singleton that outlives the test.
        dm.setTarget(den);
        FireairDevice box = den.getComponent("64");
        // Item 0: the box's connection; 1: its Wi-Fi state; then one item a network: SSID and
        // summary; security, network id, saved, level.
        box.wifiData = new Messages.DataList(Arrays.asList(
                item(new String[] {"CONNECTED", "Home"}),
                item(new String[0], WifiManager.WIFI_STATE_ENABLED),
                item(new String[] {"Home", "Saved"}, 2, 4, 1, 3),
                item(new String[] {"Cafe", "Open"}, 0, -1, 0, 1)));

        ActivityController<RemoteWifiActivity> controller = Robolectric.buildActivity(RemoteWifiActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.wifi_lv);
        // A count above zero means the box's answer has been applied.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertTrue(box.received.contains("string RequireWifiData"));
        // Built from the device name and the SSID in item 0.
        assertEquals("Den connected to Home",
                ((TextView) controller.get().findViewById(R.id.connetion_state_tv)).getText().toString());

        // The two header items make no rows, so four items give two networks.
        assertEquals(2, list.getAdapter().getCount());
        View home = list.getAdapter().getView(0, null, list);
        View cafe = list.getAdapter().getView(1, null, list);
        assertEquals("Home", ((TextView) home.findViewById(R.id.wifi_ssid_tv)).getText().toString());
        assertEquals("Saved", ((TextView) home.findViewById(R.id.wifi_state_tv)).getText().toString());
        assertEquals("Cafe", ((TextView) cafe.findViewById(R.id.wifi_ssid_tv)).getText().toString());
        ImageView homeSignal = home.findViewById(R.id.wifistate_img);
        ImageView cafeSignal = cafe.findViewById(R.id.wifistate_img);
        // Each network's last int becomes its signal drawable's level: 3 for Home, 1 for Cafe.
        assertEquals(3, homeSignal.getDrawable().getLevel());
        assertEquals(1, cafeSignal.getDrawable().getLevel());
        // Home's security 2 adds the encrypted state to its icon, and Cafe's 0 does not.
        assertTrue(Arrays.stream(homeSignal.getDrawable().getState()).anyMatch(s -> s == R.attr.state_encrypted));
        assertFalse(Arrays.stream(cafeSignal.getDrawable().getState()).anyMatch(s -> s == R.attr.state_encrypted));

        controller.pause().stop().destroy();
        dm.setTarget(null);
    }
}
