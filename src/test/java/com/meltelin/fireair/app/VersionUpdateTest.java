package com.meltelin.fireair.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.meltelin.fireair.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.UpdateServer;

/** The update check (UpdateManager) and the download screen (VersionUpdateActivity), as MoreFragment joins them. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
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

    /** Runs the check against a server that offers versionCode; the installed one is 1. */
    private UpdateManager check(int versionCode) {
        server.put("/upgrade/phone_update.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>"
                + "<VersionCode>" + versionCode + "</VersionCode><VersionName>" + versionCode + ".0</VersionName>"
                + "<ApkUrl>" + APK_URL + "</ApkUrl></update>").getBytes(StandardCharsets.UTF_8));
        final List<Integer> told = new ArrayList<Integer>();
        MoreFragment.UpdateApkHandler handler = new MoreFragment().new UpdateApkHandler() {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.what);
            }
        };
        UpdateManager manager = new UpdateManager(
                RuntimeEnvironment.getApplication().getPackageManager(), handler, false);
        manager.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(MoreFragment.UpdateApkHandler.HANDLER_CHECK_END), told);
        return manager;
    }

    @Test
    public void newerServerVersionReportsAnUpdate() {
        UpdateManager manager = check(2);
        assertTrue(manager.isUpdate());
        assertEquals("2.0", manager.getNewVersionName());
        assertEquals(APK_URL, manager.getNewApkURL());
    }

    @Test
    public void equalVersionReportsNone() {
        assertFalse(check(1).isUpdate());
    }

    @Test
    public void updateNowWritesTheApkAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[10000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        server.put("/upgrade/HomeTV.apk", apk);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VersionUpdateActivity.class)
                .putExtra(VersionUpdateActivity.INTENT_PARAM_PATH, APK_URL)
                .putExtra(VersionUpdateActivity.INTENT_PARAM_VERSION, "2.0");
        VersionUpdateActivity activity = Robolectric.buildActivity(VersionUpdateActivity.class, intent)
                .setup().get();

        activity.findViewById(R.id.version_update_now_bttn).performClick();
        activity.downloadThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getApkPath()).toPath()));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("file://" + activity.getApkPath(), installer.getDataString());
        assertTrue(activity.isFinishing());
    }
}
