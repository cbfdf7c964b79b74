/*
 * Drives VersionUpdateActivity end to end. An UpdateServer made before each test holds APK bytes
 * at the path of APK_URL, and the activity shows the version passed in its intent. A click on its
 * update button downloads on downloadThread, writes the file at getApkPath, starts the package
 * installer on it and finishes. The server is stopped after each test, so every test gets a fresh
 * one.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meltelin.fireair.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.UpdateServer;

/** The download screen (VersionUpdateActivity) that MoreFragment opens when its update check finds a newer version. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    /**
     * Its path part matches the path handed to server.put, which is where the bytes are found.
     */
    private static final String APK_URL = "http://updates.example/upgrade/HomeTV.apk";
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void updateNowWritesTheApkAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[10000];
        // i * 31 cast to a byte keeps the low eight bits, e.g. i = 9 gives 279, stored as 23, so
        // the bytes vary and a shifted or cut copy fails the comparison.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        server.put("/upgrade/HomeTV.apk", apk);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VersionUpdateActivity.class)
                .putExtra(VersionUpdateActivity.INTENT_PARAM_PATH, APK_URL)
                .putExtra(VersionUpdateActivity.INTENT_PARAM_VERSION, "2.0");
        // setup runs create, start and resume, so the message view is filled from the extras
        // before it is read.
        VersionUpdateActivity activity = Robolectric.buildActivity(VersionUpdateActivity.class, intent)
                .setup().get();
        assertEquals("A new version is available: 2.0",
                ((TextView) activity.findViewById(R.id.version_udpate_message)).getText().toString());

        activity.findViewById(R.id.version_update_now_bttn).performClick();
        // Waits up to ten seconds; join returns without error on timeout, and the byte comparison
        // then fails.
        activity.downloadThread.join(10000);
        // Draining the main looper runs what the thread posted back, here starting the installer,
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getApkPath()).toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("file://" + activity.getApkPath(), installer.getDataString());
        assertTrue(activity.isFinishing());
    }
}
