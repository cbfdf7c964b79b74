/*
 * Checks that StartupActivity is one of the app's launcher activities and that, once built and
 * shown, it runs its fade for at least 1200 ms on the test clock, shows the welcome background,
 * starts MainActivity and finishes itself.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.meltelin.fireair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** FireAir's launcher entry: the splash fades in, then opens the main screen and leaves. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Test
    public void fadesInThenOpensTheMainScreen() {
        // The package restriction keeps the query to activities of this app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> launchers = new ArrayList<String>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0))
            launchers.add(info.activityInfo.name);
        // The list of launcher class names is the failure message, so a failing run shows which
        // activities the manifest does declare as launchers.
        assertTrue(launchers.toString(), launchers.contains(StartupActivity.class.getName()));

        // Robolectric runs the view's animation frame by frame, on its clock, as the looper idles.
        long start = SystemClock.uptimeMillis();
        StartupActivity splash = Robolectric.buildActivity(StartupActivity.class).setup().visible().get();
        // Setup and visible drain the main looper, which advances the clock through the animation;
        // the elapsed time must reach 1200 ms, so moving on before the fade has run fails here.
        assertTrue(SystemClock.uptimeMillis() - start >= 1200);
        assertEquals(R.drawable.bg_welcome1, shadowOf(splash.findViewById(R.id.welcome_img).getBackground()).getCreatedFromResId());
        // getNextStartedActivity takes the first intent the splash started, and it must name
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
