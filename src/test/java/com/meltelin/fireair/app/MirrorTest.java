/*
 * Robolectric tests of the mirror tab in RemoteDeviceActivity against a TestBed box with
 * components 128 and 256, polling those components' device state while the TestBed services run.
 * open() builds the picker on the wanted page after starting the update server its More tab needs,
 * and tearDown closes the picker, the bed and that server. One test sends this phone's screen to
 * component 256 and stops it; the other shows component 128's screen in FireairMirrorActivity and
 * then leaves it.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.PhysicalDevice;
import com.meltelin.fireair.mirror.FireairMirrorActivity;
import com.meltelin.fireair.mirror.FireairMirrorServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.UpdateServer;

/** The mirror tab: sending this phone's screen to the box, and showing the box's screen here. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestBed bed = new TestBed();
    private ActivityController<RemoteDeviceActivity> picker;
    private UpdateServer updates;

    @After
    public void tearDown() {
        try {
            picker.pause().stop().destroy();
        } finally {
            bed.tearDown();
            updates.stop();
        }
    }

    /** Opens the mirror tab on its send (0) or receive (1) page, with the box at ip the target. */
    private PhysicalDevice open(String ip, int page) throws Exception {
        PhysicalDevice box = TestBed.target("Box@" + ip + ":128,256", ip);
        // The More tab beside it checks for an update when it is made.
        updates = new UpdateServer();
        updates.useAsProxy();
        picker = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();
        ((TabHost) picker.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((TabHost) picker.get().findViewById(R.id.pager).findViewById(android.R.id.tabhost)).setCurrentTab(page);
        shadowOf(Looper.getMainLooper()).idle();
        return box;
    }

    @Test
    public void thePhoneScreenIsSentToTheBoxUntilStopped() throws Exception {
        FireairDevice sink = open("127.0.0.62", 0).getComponent("256");
        Button send = picker.get().findViewById(R.id.mirror_send_bttn);
        send.performClick();
        // While sending, the receive button is disabled.
        assertFalse(picker.get().findViewById(R.id.mirror_receive_bttn).isEnabled());
        bed.startServices();
        // Sending only reaches the sink once the TestBed starts the services the click queued;
        // state 6 is what the sink reports then.
        TestBed.waitFor(() -> sink.getDeviceState() == 6);
        assertEquals("Stop mirror", send.getText().toString());
        // Three seconds of looper time make the send button enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(send.isEnabled());

        send.performClick();
        // A second click ends sending, seen as state 8; the stopped services are destroyed before
        // the buttons are checked.
        TestBed.waitFor(() -> sink.getDeviceState() == 8);
        bed.destroyStoppedServices();
        assertEquals("Send mirror", send.getText().toString());
        assertTrue(send.isEnabled());
        assertTrue(picker.get().findViewById(R.id.mirror_receive_bttn).isEnabled());
    }

    @Test
    public void theBoxScreenIsShownHereAndTouchesGoBack() throws Exception {
        // The mirror server keeps the application it was made with, and Robolectric gives each test
        // its own: let this test's receive page make the server, so the screen starts here.
        ReflectionHelpers.setStaticField(FireairMirrorServer.class, "mInstance", null);
        FireairDevice source = open("127.0.0.63", 1).getComponent("128");
        // The data sender's list, cleared so that the touch below is its first entry.
        List<byte[]> sent = FireairManager.getInstance(app).getDataSender().sent;
        sent.clear();
        picker.get().findViewById(R.id.mirror_receive_bttn).performClick();
        // Polled with peek so the intent stays queued for getNextStartedActivity below; the source
        // then reads 5.
        TestBed.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(FireairMirrorActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(5, source.getDeviceState());

        // The mirror screen is built from the very intent the receive click started.
        ActivityController<FireairMirrorActivity> mirror = Robolectric.buildActivity(FireairMirrorActivity.class, screen)
                .setup().visible();
        View surface = mirror.get().findViewById(R.id.mirror_surface);
        // A tap at the surface's centre is sent back at once, as the first message in sent.
        mirror.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        assertEquals("1\r\n0\r\n640\r\n360\r\n", new String(sent.get(0)));
        // The box's session waits for the view's surface (Robolectric makes none); leaving the
        // screen meanwhile ends the session.
        TestBed.waitFor(() -> Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.toString(stack).contains("MirrorSurfaceView.requestSurface")));
        // Pausing while the session still waits makes the activity finish itself; the source
        // returns to state 1 once it is destroyed.
        mirror.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mirror.get().isFinishing());
        mirror.stop().destroy();
        TestBed.waitFor(() -> source.getDeviceState() == 1);
    }
}
