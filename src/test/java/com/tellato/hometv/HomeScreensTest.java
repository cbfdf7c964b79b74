/*
 * Exercises the home screen GuideCustomActivity, its side menu and tiles, DeviceScanActivity and
 * SettingsActivity. Navigation checks read the intent each click started and require the manifest
 * to resolve it. The side-menu test also turns off show_tv in hometv_settings and checks that the
 * TV entry and tile go away. The connect test runs a SetTopBox at a loopback IP, lists it through
 * the fireair.devices property and taps it. It then checks the saved server IP, the box's
 * connection count and the programs ProgramReceiver stored.
 */
package com.tellato.hometv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireair.app.MainActivity;
import com.tellato.hometv.remotecontrol.RemoteCtrlActivity;
import com.tellato.hometv.tvcast.TVCastActivity;
import com.tellato.net.connect.ProgramReceiver;
import com.tellato.net.connect.ProgramStorage;
import com.tellato.net.state.PreferencesVisiter;
import com.tellato.view.AppItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.SetTopBox;

/** HomeTV's base screens: home, side menu, device connect and settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * The screens the side menu opens, in menu order, when the TV entry is shown.
     */
    private static final Class<?>[] MENU_SCREENS = {TVCastActivity.class, MainActivity.class,
            RemoteCtrlActivity.class, DeviceScanActivity.class, SettingsActivity.class};

    /**
     * Asserts nothing on timeout; callers check the outcome themselves. 200 rounds of 50 ms give
     * about ten seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String nextScreen(Activity from) {
        // Takes the oldest started intent not yet read, so each click must be followed by exactly
        // one read.
        Intent started = shadowOf(from).getNextStartedActivity();
        // resolveActivity returns null for an activity the manifest does not declare, which fails
        // with this message.
        assertNotNull("declared in the manifest", from.getPackageManager().resolveActivity(started, 0));
        return started.getComponent().getClassName();
    }

    /** Opens the side menu and taps each entry; returns the screens they opened. */
    private static String[] tapMenuEntries(Activity screen) {
        screen.findViewById(R.id.key_menu).performClick();
        // Drained so whatever the click posted has run before the menu is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) screen.findViewById(R.id.sliding_menu);
        assertTrue(menu.isShown());
        // One slot per adapter entry, so a menu without the TV entry gives a shorter array.
        String[] opened = new String[menu.getAdapter().getCount()];
        for (int i = 0; i < opened.length; i++) {
            // getChildAt(i) needs every entry to have a row in the list; the position doubles as
            // the id.
            menu.performItemClick(menu.getChildAt(i), i, i);
            opened[i] = nextScreen(screen);
        }
        return opened;
    }

    @Test
    public void sideMenuOpensEveryScreenItListsAndTvOnlyForATvBox() {
        // With default settings the menu lists all five screens in MENU_SCREENS order.
        String[] opened = tapMenuEntries(Robolectric.buildActivity(GuideCustomActivity.class).setup().visible().get());
        assertEquals(MENU_SCREENS.length, opened.length);
        for (int i = 0; i < opened.length; i++) {
            assertEquals(MENU_SCREENS[i].getName(), opened[i]);
        }

        // commit writes at once, so the home screen built next reads show_tv as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("hometv_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("show_tv", false).commit();
        GuideCustomActivity home = Robolectric.buildActivity(GuideCustomActivity.class).setup().visible().get();
        assertEquals(View.GONE, home.findViewById(R.id.tvcast_module).getVisibility());
        opened = tapMenuEntries(home);
        // With TV hidden the menu is one entry shorter and starts at MainActivity, the second of
        // MENU_SCREENS.
        assertEquals(MENU_SCREENS.length - 1, opened.length);
        assertEquals(MainActivity.class.getName(), opened[0]);
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        GuideCustomActivity home = Robolectric.buildActivity(GuideCustomActivity.class).setup().visible().get();
        // Tiles and the screens they should open, paired by index.
        int[] tiles = {R.id.tvcast_module, R.id.dlan_module, R.id.remote_module, R.id.setting_module};
        Class<?>[] screens = {TVCastActivity.class, MainActivity.class, RemoteCtrlActivity.class, SettingsActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), nextScreen(home));
        }
        // The header's Back leaves home, as the back key does.
        home.findViewById(R.id.key_back).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void homeTileLabelsTakeTheirTextSizeScaledOnce() {
        // xhdpi gives density 2, so a 20sp label measures 40 px; scaling twice would give 80.
        GuideCustomActivity home = Robolectric.buildActivity(GuideCustomActivity.class).setup().get();
        TextView label = (TextView) ((AppItemView) home.findViewById(R.id.tvcast_module)).getChildAt(1);
        // the tiles' 20sp, at density 2
        assertEquals(40f, label.getTextSize(), 0.01f);
    }

    @Test
    public void tappingAFoundBoxSavesItAndConnects() throws Exception {
        String ip = "127.0.0.5";
        SetTopBox box = new SetTopBox(ip);
        try {
            // One program, id 3, named News, which the box then makes current.
            box.addProgram(3, 0, false, false, false, false, "News");
            box.setCurrentProgram(3);
            ProgramStorage storage = ProgramReceiver.instance().getProgramStorage();
            // Emptied first, so the wait below sees only programs from this box.
            storage.clearProgram();
            // Set before the scan activity is built, so its search lists Box at this IP.
            System.setProperty("fireair.devices", "Box@" + ip + ":8,64");
            DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().visible().get();
            ListView list = (ListView) scan.findViewById(R.id.device_listView);
            // Waits for a row; the visibility checks after it fail on timeout.
            waitFor(() -> list.getChildCount() > 0);
            assertEquals(View.GONE, scan.findViewById(R.id.device_scan_no_device).getVisibility());
            View row = list.getChildAt(0);
            // The connected mark is hidden until the row is tapped.
            assertEquals(View.INVISIBLE, row.findViewById(R.id.device_connect_img).getVisibility());

            list.performItemClick(row, 0, 0);
            // Waits for programs to arrive with program 3 as current.
            waitFor(() -> !storage.isProgramEmpty() && storage.getCurrentProgramId() == 3);

            assertEquals(ip, PreferencesVisiter.getVisiter().getPreferServerIp());
            // Exactly one connection reached the box from the tap.
            assertEquals(1, box.connections());
            assertEquals("News", storage.getProgramByType(ProgramStorage.TYPE_TV).get(0).getName());
            // getChildAt(0) is read again, since the list may have rebuilt its rows after
            // connecting.
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.device_connect_img).getVisibility());
        } finally {
            // Stops the box even when an assertion fails, so it does not outlive the test.
            box.stop();
        }
    }

    @Test
    public void settingsAreKept() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton sound = (CompoundButton) settings.findViewById(R.id.togglebtn_setting_sound);
        // Sound starts on by default.
        assertTrue(sound.isChecked());
        sound.performClick();
        settings.finish();

        // A new activity, so its toggles come from what was kept, not from the first one's views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.togglebtn_setting_sound)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.togglebtn_setting_vibrate)).isChecked());
        // PreferencesVisiter reads the same settings: sound off, vibrate still on.
        assertFalse(PreferencesVisiter.getVisiter().getSoundSet());
        assertTrue(PreferencesVisiter.getVisiter().getVibrateSet());
    }
}
