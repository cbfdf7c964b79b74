/*
 * Starts every launcher activity of the app under Robolectric against a local SetTopBox and
 * records what each screen shows. The test seeds the box, sets the device list and preferred
 * server, and connects. It then asks the package manager for launcher activities and builds each
 * one, following getNextStartedActivity until a screen starts nothing. record() draws each screen
 * to a PNG and gathers its visible text with collectText(), and those lines are what the
 * assertions compare.
 */
package com.tellato.hometv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelin.fireair.app.MainActivity;
import com.meltelin.fireair.app.StartupActivity;
import com.tellato.net.connect.NetConnect;
import com.tellato.net.state.PreferencesVisiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.SetTopBox;

/**
 * The README's start command: the app in Robolectric, with the set-top box and the FireAir device
 * stand-ins on 127.0.0.1. Each launcher activity, as the package manager resolves it, is started,
 * and so is the screen it opens; each gets a screenshot and its text in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    /**
     * Relative to the working directory; files are named after the activity's simple name, so a
     * class opened twice keeps only its last picture and text.
     */
    private static final File OUT = new File("target/start");

    @Test
    public void bothLaunchersOpenTheirFirstScreen() throws Exception {
        SetTopBox box = new SetTopBox();
        try {
            box.addProgram(1, 0, false, true, false, false, "News");
            box.addProgram(2, 0, false, false, false, false, "Sport");
            box.setCurrentProgram(1);
            // Set, like the preferred server below, before connecting and before any activity is
            // built.
            System.setProperty("fireair.devices", "Living room@127.0.0.1:8,64,128,256");
            PreferencesVisiter.getVisiter().setPreferServerIp("127.0.0.1");
            NetConnect.getInstance().connect();

            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<String> opened = new ArrayList<String>();
            // One ResolveInfo per launcher activity; setPackage on the intent keeps other apps'
            // launchers out of the query.
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
                // Follows the chain a launcher opens: StartupActivity then MainActivity gives two
                // entries, and the loop ends when getNextStartedActivity returns null.
                while (intent != null) {
                    // setup() runs create, start and resume; visible() attaches the window so the
                    // decor view gets a size for record() to draw.
                    Activity screen = Robolectric.buildActivity(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                            .setup().visible().get();
                    // Advancing the clock two seconds runs main-looper work posted that far ahead,
                    // so a screen that starts its successor after a delay has done so before the
                    // next intent is read.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                    String text = record(screen);
                    opened.add(screen.getClass().getSimpleName() + ": " + text);
                    intent = shadowOf(screen).getNextStartedActivity();
                }
            }

            // One entry for GuideCustomActivity and two for the StartupActivity chain.
            assertEquals(3, opened.size());
            assertTrue(opened.toString(), opened.contains(GuideCustomActivity.class.getSimpleName() + ": " + text(app,
                    R.string.menu_name, R.string.app_name) + "Back\n" + text(app, R.string.tvcast_module_name,
                    R.string.dlna_module_name, R.string.remote_module_name, R.string.setting_module_name)));
            // StartupActivity shows no text, so its entry is its name and ": " alone; the inner
            // loop appends a successor right after the screen that opened it, hence splash + 1.
            int splash = opened.indexOf(StartupActivity.class.getSimpleName() + ": ");
            assertTrue(opened.toString(), splash >= 0 && opened.get(splash + 1).startsWith(
                    MainActivity.class.getSimpleName()) && opened.get(splash + 1).contains(app.getString(R.string.tab_photo)));
        } finally {
            // In finally, so the box's sockets close even when an assertion fails.
            box.stop();
        }
    }

    /**
     * Puts a newline after each string, as collectText does after each TextView, so expected and
     * recorded text compare whole.
     */
    private static String text(Context context, int... strings) {
        StringBuilder text = new StringBuilder();
        for (int id : strings) {
            text.append(context.getString(id)).append('\n');
        }
        return text.toString();
    }

    /** Writes the screen's picture and text to target/start/; returns the text. */
    private static String record(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which is why the screen must be made
        // visible first.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        OUT.mkdirs();
        String name = screen.getClass().getSimpleName();
        try (FileOutputStream png = new FileOutputStream(new File(OUT, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        Files.write(new File(OUT, name + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor isn't visible, so returning here drops
        // the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews add no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        // Depth-first in child order, which fixes the order of lines in the recorded text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
