/*
 * Builds and shows FireairMirrorActivity, dispatches four touches on its mirror surface and reads
 * the frames collected in the sent list of FireairManager's data sender. Each frame is lines
 * ending in CR LF: pointer count, action code, then x and y of each pointer scaled from the
 * surface size to a 1280x720 source. The list is cleared first, so only this test's frames are
 * counted.
 */
package com.meltelin.fireair.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.softwinner.fireair.FireairManager;
import android.view.MotionEvent;
import android.view.View;

import com.meltelin.fireair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The touch back-channel of a received mirror: one frame a touch, in the source's pixels. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTouchFrameTest {

    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come as x, y pairs, so the pointer count is half the array length; an odd
        // trailing value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event time 0, no meta or button state, precision 1 on both axes, and device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void eachTouchIsSentAsCountActionAndPointsScaledToTheSource() {
        List<byte[]> sent = FireairManager.getInstance(RuntimeEnvironment.getApplication()).getDataSender().sent;
        sent.clear();
        ActivityController<FireairMirrorActivity> controller =
                Robolectric.buildActivity(FireairMirrorActivity.class).setup().visible();
        FireairMirrorActivity activity = controller.get();
        View view = activity.findViewById(R.id.mirror_surface);
        // Surface size in view pixels, so each touch lands at a known fraction of it.
        float w = view.getWidth();
        float h = view.getHeight();
        assertTrue(w > 0 && h > 0);

        // Half the width and a quarter of the height map to 640 and 180 in the source.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 4));
        // The second pointer at the far corner maps to 1280, 720; ACTION_POINTER_2_DOWN is 261,
        // the code the frame carries.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, w / 2, h / 4, w, h));
        // Quarter and half of the surface give 320, 360, and half and full give 640, 720;
        // ACTION_MOVE is 2.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 4, h / 2, w / 2, h));
        // ACTION_CANCEL is 3, sent with one pointer.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, w / 4, h / 2));

        List<String> frames = new ArrayList<String>();
        for (byte[] frame : sent)
            frames.add(new String(frame));
        // The source is 1280x720.
        assertEquals("1\r\n0\r\n640\r\n180\r\n", frames.get(0));
        assertEquals("2\r\n261\r\n640\r\n180\r\n1280\r\n720\r\n", frames.get(1));
        assertEquals("2\r\n2\r\n320\r\n360\r\n640\r\n720\r\n", frames.get(2));
        // A code not named in the sender, here a cancel, still has its action line.
        assertEquals("1\r\n3\r\n320\r\n360\r\n", frames.get(3));
        // Exactly one frame per dispatched touch.
        assertEquals(4, frames.size());
        controller.pause().stop().destroy();
    }
}
