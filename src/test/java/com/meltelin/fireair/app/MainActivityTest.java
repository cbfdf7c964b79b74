/*
 * Robolectric tests of the main screen: it opens on a single media-share page, its target line
 * follows whichever box TestBed.target picks, even while the screen is paused, and the connect
 * button starts RemoteDeviceActivity. Each test builds a fresh, visible MainActivity and tears it
 * and the TestBed down afterwards.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.meltelin.fireair.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** FireAir's main screen: its media-share tab, the line with the target's state, and the way to the device picker. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two boxes in the form TestBed.target takes; the test shows that the first, listing 8 and 64,
     * reads as ready and the second, listing only 64, as unable to play.
     */
    private static final String BOXES = "Box@127.0.0.41:8,64;Remote only@127.0.0.42:64";
    private final TestBed bed = new TestBed();
    private ActivityController<MainActivity> main;

    @Before
    public void open() {
        // Set before the activity is built, so the screen starts from already scanned media rather
        // than the first-run state MediaShareTest sets up.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setBoolean("media_scanned", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
    }

    @After
    public void tearDown() {
        try {
            // Work still queued on the main looper runs before the activity goes down; the finally
            // tears the bed down even if destroy throws.
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().stop().destroy();
        } finally {
            bed.tearDown();
        }
    }

    private String targetLine() {
        return ((TextView) main.get().findViewById(R.id.target_state_tv)).getText().toString();
    }

    @Test
    public void showsTheMediaShareTabAndTheTargetsStateAndOpensTheDevicePicker() throws Exception {
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.pager)).getAdapter().getCount());
        // The tag is the one FragmentPagerAdapter gives page 0 of this pager.
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0") instanceof MediaShareFragment);

        assertEquals("No target device", targetLine());
        TestBed.target(BOXES, "127.0.0.41");
        assertEquals("Target ready", targetLine());
        TestBed.target(BOXES, "127.0.0.42");
        assertEquals("Target can't play", targetLine());

        main.get().findViewById(R.id.connect_device).performClick();
        assertEquals(RemoteDeviceActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTargetPickedWhileAwayShowsOnReturn() throws Exception {
        main.pause();
        TestBed.target(BOXES, "127.0.0.41");
        main.resume();
        assertEquals("Target ready", targetLine());
    }
}
