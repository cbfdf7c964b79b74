/*
 * Checks what RemoteCtrlActivity sends to a SetTopBox by driving touch events and reading the
 * frames the box received. Before each test the box gets volume 9 and the app connects, and the
 * activity is built only once the box has seen frame 73. touch() dispatches one event at a view's
 * centre and drains the main looper, and tap() is a down then an up. keys() lists received key
 * frames as text in arrival order, and key() renders an expected frame the same way, so lists
 * compare directly. waitFor() polls while idling the looper, so replies posted to the main thread
 * get handled.
 */
package com.tellato.hometv.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.hometv.VLCApplication;
import com.tellato.net.connect.NetConnect;
import com.tellato.net.connect.NetHandlerInterface;
import com.tellato.net.connect.ProgramReceiver;
import com.tellato.net.state.PreferencesVisiter;
import com.tellato.view.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SetTopBox;

/** The remote-control screens on a box stand-in: what each key, the power dialog and the volume popup send. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCtrlActivityTest {
    private SetTopBox box;
    private RemoteCtrlActivity remote;
    /** How many volume replies (MSG_GET_VOLUM) the volume test's observer got. */
    private int volumeReplies;

    @Before
    public void openRemoteOnTheBox() throws Exception {
        // The box listens on a loopback address of its own, which the preferred server setting
        // below points the app at.
        box = new SetTopBox("127.0.0.7");
        // The volume test expects this level back as the slider's 9 * 7 = 63.
        box.setVolume(9);
        PreferencesVisiter.getVisiter().setPreferServerIp("127.0.0.7");
        NetConnect.getInstance().connect();
        // awaitFrame yields null after 10 s without the frame; building the activity only after
        // the link is up lets its first sends reach the box.
        assertNotNull("the app asks the box for its state once linked", box.awaitFrame(73, 10000));
        remote = Robolectric.buildActivity(RemoteCtrlActivity.class).setup().visible().get();
    }

    @After
    public void stopBox() throws Exception {
        // Stopped after every test so the next test's box can listen on the same address.
        box.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; it returns without failing on timeout and
        // leaves the verdict to the next assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space, and the event goes to the view directly,
        // bypassing its parents' touch handling.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs what the view's listeners posted to the main thread, so pad backgrounds and sends
        // are current when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        View key = remote.findViewById(id);
        touch(key, MotionEvent.ACTION_DOWN);
        touch(key, MotionEvent.ACTION_UP);
    }

    /** The key frames ([10]) the box got, as text. */
    private List<String> keys() {
        List<String> keys = new ArrayList<String>();
        for (byte[] frame : box.received()) {
            // The first byte is the frame type; only type 10 is kept.
            if (frame[0] == 10) {
                keys.add(Arrays.toString(frame));
            }
        }
        return keys;
    }

    private List<String> awaitKeys(int count) throws InterruptedException {
        waitFor(() -> keys().size() >= count);
        return keys();
    }

    /** [10][5][action][keycode, 4 bytes big-endian]: action 0 down, 1 up. */
    private static String key(int action, int code) {
        // key(0, 19) is "[10, 5, 0, 0, 0, 0, 19]"; for 1004 the two low bytes are 3 and (byte)
        // 1004 = -20, so Arrays.toString prints "[10, 5, 0, 0, 0, 3, -20]"; the two high bytes are
        // always 0.
        return Arrays.toString(new byte[] {10, 5, (byte) action, 0, 0, (byte) (code >> 8), (byte) code});
    }

    /** A quick swipe to the left, from a window point that no key covers. */
    private void swipeLeftFrom(View spot, int dx) {
        int[] at = new int[2];
        spot.getLocationInWindow(at);
        // Window coordinates: the swipe starts dx pixels right of the spot's left edge, at its
        // vertical middle.
        float x = at[0] + dx, y = at[1] + spot.getHeight() / 2f;
        View window = remote.getWindow().getDecorView();
        long start = SystemClock.uptimeMillis();
        // Six events 10 ms apart, each 40 px further left, make 200 px in 50 ms; they go to the
        // decor view so the ScrollLayout sees them rather than a key.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, action, x - 40 * i, y, 0));
        }
        // The looper's second runs the scroll's posted work; computeScroll is then called by hand
        // to take the scroller's current position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((ScrollLayout) remote.findViewById(R.id.scroll_View)).computeScroll();
    }

    @Test
    public void tapSendsOneDownAndOneUpFrameAndLightsThePad() throws Exception {
        View key = remote.findViewById(R.id.key_up);
        View pad = remote.findViewById(R.id.direction_main);
        touch(key, MotionEvent.ACTION_DOWN);
        // getCreatedFromResId tells which drawable the pad background was built from: pressed on
        // down, default again on up.
        assertEquals(R.drawable.direction_up_pressed, shadowOf(pad.getBackground()).getCreatedFromResId());
        touch(key, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.direction_default, shadowOf(pad.getBackground()).getCreatedFromResId());

        // An exact list, so a repeat sent during the short tap would fail here.
        assertEquals(List.of(key(0, 19), key(1, 19)), awaitKeys(2));
    }

    @Test
    public void heldKeyRepeatsUntilReleased() throws Exception {
        View key = remote.findViewById(R.id.key_down);
        touch(key, MotionEvent.ACTION_DOWN);
        // Held 700 ms; at the 200 ms rate the message states, the check asks only for four frames
        // in all, initial down and final up included.
        Thread.sleep(700);
        touch(key, MotionEvent.ACTION_UP);
        waitFor(() -> keys().contains(key(1, 20)));
        // Half a second more after the up, so a down sent late would show in the list.
        Thread.sleep(500);

        List<String> sent = keys();
        assertTrue("repeats every 200 ms: " + sent, sent.size() >= 4);
        assertEquals(key(1, 20), sent.get(sent.size() - 1));
        // The last down sits just before the up, so nothing repeated after release.
        assertEquals(sent.size() - 1, sent.lastIndexOf(key(0, 20)) + 1);
    }

    @Test
    public void repeatStopsForTwoKeysHeldAtOnceAndForACancelledTouch() throws Exception {
        View up = remote.findViewById(R.id.key_up);
        View down = remote.findViewById(R.id.key_down);
        View left = remote.findViewById(R.id.key_left);
        // Up and down overlap here, and left ends with a cancel instead of an up.
        touch(up, MotionEvent.ACTION_DOWN);
        touch(down, MotionEvent.ACTION_DOWN);
        touch(up, MotionEvent.ACTION_UP);
        touch(down, MotionEvent.ACTION_UP);
        touch(left, MotionEvent.ACTION_DOWN);
        touch(left, MotionEvent.ACTION_CANCEL);
        // The cancel also yields an up frame for code 21, which is what this waits for.
        waitFor(() -> keys().contains(key(1, 21)));
        Thread.sleep(300);
        List<String> sent = keys();
        Thread.sleep(600);

        // Snapshot taken 300 ms after that up and compared 600 ms later: an unchanged count means
        // no repeat is left running.
        assertEquals("no key repeats on", sent.size(), keys().size());
        assertEquals(key(1, 21), sent.get(sent.size() - 1));
    }

    @Test
    public void okSendsOnePressHoweverLongHeld() throws Exception {
        View ok = remote.findViewById(R.id.key_ok);
        touch(ok, MotionEvent.ACTION_DOWN);
        // Held as long as a repeating key above, yet only one down and one up go out.
        Thread.sleep(500);
        touch(ok, MotionEvent.ACTION_UP);
        Thread.sleep(300);

        assertEquals(List.of(key(0, 23), key(1, 23)), awaitKeys(2));
    }

    @Test
    public void swipingBringsTheNumberAndDtvPagesWithTheirKeys() throws Exception {
        // A child of the direction pad's first child; swiping left from its middle moves past the
        // pad's page.
        View padCorner = ((ViewGroup) ((ViewGroup) remote.findViewById(R.id.direction_main)).getChildAt(0)).getChildAt(0);
        swipeLeftFrom(padCorner, padCorner.getWidth() / 2);
        View clear = remote.findViewById(R.id.key_clear_all);
        touch(clear, MotionEvent.ACTION_DOWN);
        Thread.sleep(500);
        touch(clear, MotionEvent.ACTION_UP);
        waitFor(() -> keys().contains(key(1, 67)));
        List<String> sent = keys();
        // Held 500 ms, clear repeats too: at least a down, one repeat and the up.
        assertTrue("clear repeats: " + sent, sent.size() >= 3);
        assertEquals(key(0, 67), sent.get(sent.size() - 2));
        assertEquals(key(1, 67), sent.get(sent.size() - 1));

        // between key 4 and key 5: the margin, where no key is
        View five = remote.findViewById(R.id.key_5);
        // dx is minus key 5's left margin, so the swipe starts inside that margin.
        swipeLeftFrom(five, -((ViewGroup.MarginLayoutParams) five.getLayoutParams()).leftMargin);
        tap(R.id.key_sub);
        // subList skips the frames of the earlier steps; awaitKeys waits for two more than were
        // there.
        assertEquals(List.of(key(0, 1004), key(1, 1004)), awaitKeys(sent.size() + 2).subList(sent.size(), sent.size() + 2));
    }

    @Test
    public void powerSendsOnlyAfterTheConfirmation() throws Exception {
        tap(R.id.key_power_control);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(remote.getString(R.string.power_notice), shadowOf(confirm).getMessage().toString());
        // Negative, then 300 ms for any send: none may arrive, not even a down.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Thread.sleep(300);
        assertEquals(List.of(), keys());

        tap(R.id.key_power_control);
        // A fresh dialog from the second tap; only its positive button sends code 26.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(key(0, 26), key(1, 26)), awaitKeys(2));
    }

    @Test
    public void volumePopupShowsTheBoxVolumeAndSendsTheNewLevel() throws Exception {
        ((VLCApplication) RuntimeEnvironment.getApplication()).getNetSubject().attach(new NetHandlerInterface() {
            @Override
            public void handleLocalMsg(Message msg) {
            }

            @Override
            public void handleMsg(Message msg) {
                volumeReplies += msg.what == ProgramReceiver.MSG_GET_VOLUM ? 1 : 0;
            }
        });
        // the first tap asks the box ([71]); its answer (MSG_GET_VOLUM) is the level the popup shows next
        tap(R.id.key_voice);
        waitFor(() -> volumeReplies > 0);
        // The first popup is dismissed so the second tap builds one showing the stored level.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        tap(R.id.key_voice);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        VerticalSeekBar slider = (VerticalSeekBar) popup.getContentView().findViewById(R.id.voice_seekbar);
        // The box was set to 9 in openRemoteOnTheBox.
        assertEquals(9 * 7, slider.getProgress());

        // the popup has no window here: lay it out as its window would, then touch the slider's middle
        View root = popup.getContentView().getRootView();
        // MeasureSpec.UNSPECIFIED used as a whole spec means size 0 in unspecified mode, so each
        // view takes the size it asks for.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        touch(slider, MotionEvent.ACTION_DOWN);
        touch(slider, MotionEvent.ACTION_UP);

        // level 7 of 15; the length byte counts the payload, as in every other frame
        assertEquals("[72, 1, 7]", Arrays.toString(box.awaitFrame(72, 5000)));
    }

    /** Keeps the haptic feedback that views hand to the vibrator, which the framework shadow drops. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    public static class FeltVibrator extends ShadowSystemVibrator {
        /**
         * Static so the shadow Robolectric builds and the test share one list; the test clears it
         * before use.
         */
        static final List<Integer> felt = new ArrayList<Integer>();

        @Implementation
        protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
            // Records only the constant, in call order, and does nothing else.
            felt.add(constant);
        }
    }

    @Test
    @Config(shadows = FeltVibrator.class)
    public void clickSoundAndVibrationFollowTheSettings() throws Exception {
        FeltVibrator.felt.clear();
        // Off first, then on; the off pass adds nothing to felt, so the on pass can compare the
        // whole list.
        for (boolean on : new boolean[] {false, true}) {
            PreferencesVisiter.getVisiter().setSoundSet(on);
            PreferencesVisiter.getVisiter().setVibrateSet(on);
            tap(R.id.key_home_control);
            // The activity's SoundPool, read by reflection; marking the click sound loaded lets
            // the shadow report whether it was played.
            SoundPool pool = ReflectionHelpers.getField(remote, "mSoundpool");
            shadowOf(pool).notifyResourceLoaded(R.raw.videorecord, true);

            assertEquals(on, shadowOf(pool).wasResourcePlayed(R.raw.videorecord));
            // Exactly one KEYBOARD_TAP per tap with vibration on.
            assertEquals(on ? List.of(HapticFeedbackConstants.KEYBOARD_TAP) : List.of(), FeltVibrator.felt);
        }
    }

    @Test
    public void modeButtonsOpenTheMouseAndGameScreens() {
        // Three parallel arrays indexed by i.
        int[] buttons = {R.id.remote_control_mouse, R.id.remote_control_game};
        List<Class<? extends CustomActivity>> screens = List.of(MouseCtrlActivity.class, GameCtrlActivity.class);
        int[] titles = {R.string.remote_control_mouse, R.string.remote_control_game};
        for (int i = 0; i < 2; i++) {
            // A down alone is enough to start the mode screen.
            touch(remote.findViewById(buttons[i]), MotionEvent.ACTION_DOWN);
            Intent started = shadowOf(remote).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());

            // Built from the intent the remote started, as the system would build it.
            CustomActivity screen = Robolectric.buildActivity(screens.get(i), started).setup().get();
            assertEquals(remote.getString(titles[i]), ((TextView) screen.findViewById(R.id.head_content)).getText().toString());
            screen.findViewById(R.id.key_back).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void headerBackFinishesTheRemote() {
        assertFalse(remote.isFinishing());
        remote.findViewById(R.id.key_back).performClick();
        assertTrue(remote.isFinishing());
    }
}
