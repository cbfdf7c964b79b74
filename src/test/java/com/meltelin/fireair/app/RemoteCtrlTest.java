/*
 * Drives the remote-control tab of the device picker under Robolectric, with a target box from the
 * test bed whose component "64" records each command it receives as a line in its received list.
 * Before each test the picker is built, switched to tab 1 and idled, and received is then cleared
 * so that only the test's own commands remain. Tests touch or click views on the tab, or on
 * screens the picker starts, and compare received in order with the commands they expect. The last
 * two tests first set the phone's Wi-Fi state through Robolectric shadows, then work the box's
 * Wi-Fi screen or a WifiProxy directly.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.softwinner.fireair.FireairDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.anymote.Messages;
import com.meltelin.fireair.R;
import com.meltelin.fireair.core.WifiProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The remote-control tab: keys, the touch pad, voice text, the keyboard screen and the box's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCtrlTest {
    private final TestBed bed = new TestBed();
    private ActivityController<RemoteDeviceActivity> picker;
    /**
     * The component that commands go to; tests read its received list and set its wifiData.
     */
    private FireairDevice box;

    @Before
    public void openTheRemoteTab() throws Exception {
        box = TestBed.target("Box@127.0.0.61:8,64", "127.0.0.61").getComponent("64");
        picker = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();
        ((TabHost) view(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after setup, so each assertion lists only the commands that the test itself
        // sent.
        box.received.clear();
    }

    @After
    public void tearDown() {
        try {
            // The finally block tears down the test bed even when destroying the picker throws.
            picker.pause().stop().destroy();
        } finally {
            bed.tearDown();
        }
    }

    private <T extends View> T view(int id) {
        return picker.get().findViewById(id);
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds an event at time 0 with no meta state and dispatches it through the view's normal
        // touch path, so the view's listeners handle it like a real touch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private Intent started() {
        // Takes and removes the next started intent without waiting, so callers use it right after
        // the click that starts the activity.
        return shadowOf(picker.get()).getNextStartedActivity();
    }

    @Test
    public void keysGoToTheBoxWhileHeld() {
        assertEquals("Remote", ((TextView) view(R.id.title_tv)).getText().toString());
        ImageView dpad = view(R.id.dpad_center_iv);
        // While the key is held, the center image shows the left-pressed background, and on
        // release it goes back to normal.
        touch(view(R.id.dpad_left_bttn), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.dpad_bg_left_pressed, shadowOf(dpad.getDrawable()).getCreatedFromResId());
        touch(view(R.id.dpad_left_bttn), MotionEvent.ACTION_UP, 1, 1);
        assertEquals(R.drawable.dpad_bg_normal, shadowOf(dpad.getDrawable()).getCreatedFromResId());
        // The apps button sends KEYCODE_APOSTROPHE, as the expected list below shows.
        touch(view(R.id.apps_bttn), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view(R.id.apps_bttn), MotionEvent.ACTION_UP, 1, 1);
        // A press the parent takes over ends in a cancel, which lets the key go as well.
        touch(view(R.id.dpad_up_bttn), MotionEvent.ACTION_DOWN, 1, 1);
        touch(view(R.id.dpad_up_bttn), MotionEvent.ACTION_CANCEL, 1, 1);
        assertEquals(R.drawable.dpad_bg_normal, shadowOf(dpad.getDrawable()).getCreatedFromResId());
        // Each press gives exactly one DOWN and then one UP, in order, and nothing else reaches
        // the box.
        assertEquals(Arrays.asList("key KEYCODE_DPAD_LEFT DOWN", "key KEYCODE_DPAD_LEFT UP",
                "key KEYCODE_APOSTROPHE DOWN", "key KEYCODE_APOSTROPHE UP",
                "key KEYCODE_DPAD_UP DOWN", "key KEYCODE_DPAD_UP UP"), box.received);
    }

    @Test
    public void theTouchPadMovesTheBoxPointerAndClicks() {
        // Hides the d-pad and shows the touch pad in its place.
        view(R.id.mouse_dpad_bttn).performClick();
        assertEquals(View.GONE, view(R.id.dpad_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.touch_pad_layout).getVisibility());
        View pad = view(R.id.touch_pad);
        // The drag from (10,10) to (50,70) goes out as the offset 40 60, and no click is sent for
        // it because the finger moved.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 50, 70);
        touch(pad, MotionEvent.ACTION_UP, 50, 70);
        // A down and an up at the same point with no move between them count as a click, sent as
        // BTN_MOUSE down and up.
        touch(pad, MotionEvent.ACTION_DOWN, 50, 70);
        touch(pad, MotionEvent.ACTION_UP, 50, 70);
        assertEquals(Arrays.asList("move 40 60", "key BTN_MOUSE DOWN", "key BTN_MOUSE UP"), box.received);
    }

    /** Speaks "news", answers the recognizer as the platform does, and picks a button of the dialog. */
    private void say(int button) {
        view(R.id.voice_bttn).performClick();
        // Peeked rather than taken, so the request stays queued while the test answers it.
        Intent recognize = shadowOf(picker.get()).peekNextStartedActivityForResult().intent;
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", recognize.getAction());
        // Of the two results, only the first, news, is offered in the dialog and sent; nose must
        // be ignored.
        ArrayList<String> results = new ArrayList<String>(Arrays.asList("news", "nose"));
        // Hands the result back as the platform would, which runs the activity's result handling
        // and opens the confirm dialog.
        shadowOf(picker.get()).receiveResult(recognize, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", results));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("news", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Lets sends that were posted with up to a second's delay run before the caller checks
        // received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void spokenTextGoesToTheBoxAsTextOrAsASearch() {
        // The neutral button sends the text on its own.
        say(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("string news"), box.received);
        box.received.clear();
        // The positive button presses search first and then sends the text.
        say(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("keyPress KEYCODE_SEARCH", "string news"), box.received);
    }

    @Test
    public void theKeyboardScreenTypesOnTheBox() {
        view(R.id.keyboard_bttn).performClick();
        // Built from the intent the picker started, so the screen gets whatever extras the button
        // put on it.
        ActivityController<KeyboardActivity> keyboard = Robolectric.buildActivity(KeyboardActivity.class, started())
                .setup().visible();
        KeyboardActivity activity = keyboard.get();
        View keys = activity.findViewById(R.id.keyboard);
        // Committing "hi" sends each character as a separate string command, and the feedback
        // field shows the typed text.
        keys.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        // Delete reaches the box as a key press and also removes the last character from the
        // feedback, which leaves h.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("h", ((TextView) activity.findViewById(R.id.text_feedback_chars)).getText().toString());
        // Enter is sent as a key press and closes the screen, as isFinishing shows below.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("string h", "string i", "keyPress KEYCODE_DEL", "keyPress KEYCODE_ENTER"),
                box.received);
        assertTrue(activity.isFinishing());
        keyboard.pause().stop().destroy();
    }

    @Test
    public void theBoxWifiIsSwitchedAndSentToANetworkThePhoneFollows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The phone is on its own Wi-Fi, and sees the network the box is sent to.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Any caller that asks the connectivity manager now sees a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Office is only the phone's starting network; because it differs from Home, the phone
        // following the box shows as a change of SSID.
        shadowOf(info).setSSID("Office");
        shadowOf(wm).setConnectionInfo(info);
        // Robolectric's updateNetwork puts the config given in place of the saved one, where the
        // platform changes only the fields set (here the priority): keep the network added as it is.
        shadowOf(wm).setUpdateNetworkPermission(0, false);
        // Home is the only network the phone's scan sees, secured with WPA2, so the phone has a
        // scan entry to join when it follows the box.
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
        // Item 0 reports the box disconnected, item 1 reports its Wi-Fi enabled, and item 2 is one
        // network, Home, which the screen lists as its single row.
        box.wifiData = new Messages.DataList(Arrays.asList(
                new Messages.DataItem(new String[] {"DISCONNECTED", "0x"}, new int[0]),
                new Messages.DataItem(new String[0], new int[] {WifiManager.WIFI_STATE_ENABLED}),
                new Messages.DataItem(new String[] {"Home", "Secured"}, new int[] {2, -1, 0, 3})));

        view(R.id.wifi_bttn).performClick();
        // Built from the intent that the Wi-Fi button started.
        ActivityController<RemoteWifiActivity> screen = Robolectric.buildActivity(RemoteWifiActivity.class, started())
                .setup().visible();
        // The platform gives out a new copy of the connection info on each call.
        WifiInfo office = ShadowWifiInfo.newInstance();
        shadowOf(office).setSSID("Office");
        shadowOf(wm).setConnectionInfo(office);
        ListView list = screen.get().findViewById(R.id.wifi_lv);
        // The list fills only after the box has answered the screen's request for its data.
        TestBed.waitFor(() -> list.getChildCount() == 1);
        // Item 0's DISCONNECTED state shows as the box not connected.
        assertEquals("Box not connected", ((TextView) screen.get().findViewById(R.id.connetion_state_tv)).getText().toString());
        View toggle = screen.get().findViewById(R.id.wifi_toggle_bttn);
        toggle.performClick();
        // Switching off disables the toggle until the box has answered.
        assertFalse(toggle.isEnabled());
        // Runs posted work due within two seconds, then waits until the toggle is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestBed.waitFor(toggle::isEnabled);
        // The box's Wi-Fi is off: it lists no networks until it is switched on again.
        assertEquals(0, list.getAdapter().getCount());
        // Switching back on brings back the one-row list.
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestBed.waitFor(() -> list.getChildCount() == 1);

        // Picking a secured network asks for its password in a dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("secret12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The box leaves for Home and drops the link; the phone joins Home too.
        TestBed.waitFor(() -> "\"Home\"".equals(wm.getConnectionInfo().getSSID()));
        // The screen requests the box's data again at times the test does not control, so those
        // requests are dropped before the order of the rest is compared.
        List<String> sent = new ArrayList<String>(box.received);
        sent.removeIf("string RequireWifiData"::equals);
        assertEquals(Arrays.asList("string ToggleWifi,false", "string ToggleWifi,true", "string ConnectAp,Home,secret12"), sent);
        // The configuration saved on the phone holds the SSID and password in the quotes the
        // platform expects.
        WifiConfiguration joined = shadowOf(wm).getWifiConfiguration(0);
        assertEquals("\"Home\"", joined.SSID);
        assertEquals("\"secret12\"", joined.preSharedKey);
        // The user leaves the screen; the platform tells of the phone's new network, and the phone
        // stays on it.
        screen.pause();
        // Reset to the connected network so that the broadcast below reports it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"Home\"", wm.getConnectionInfo().getSSID());
        screen.stop().destroy();
    }

    @Test
    public void thePhoneReportsTheNetworkItJoinedThoughThePlatformQuotesItsName() {
        // Works a WifiProxy directly, with no screen in between.
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setUpdateNetworkPermission(0, false); // as in the test above
        // [ESS] alone marks an open network, so the target below is given no password.
        shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:66", "[ESS]", -50, 2412)));
        WifiProxy proxy = new WifiProxy(app);
        // The proxy is started before connectTo and stopped at the end.
        proxy.start();
        List<Boolean> results = new ArrayList<Boolean>();
        // ConnectTarget is an inner class and is made on this proxy, and results::add collects
        // each outcome the proxy reports.
        proxy.connectTo(proxy.new ConnectTarget("Cafe", 0, null, results::add));
        // Right after connectTo the phone is on Cafe, and its SSID is reported in quotes.
        assertEquals("\"Cafe\"", wm.getConnectionInfo().getSSID());
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // Runs the proxy's handling of the broadcast, which must report success even though the
        // reported name is quoted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one outcome, and it is true.
        assertEquals(Arrays.asList(true), results);
        proxy.stop();
    }
}
