/*
 * Drives the More tab of the device picker under Robolectric against a local update server that
 * each test primes with an update descriptor. Each test opens the tab through openTheMoreTab,
 * which also fills picker, then acts on a view and reads the next activity the picker started
 * through started(). The server is set up before every test and offers version 1 by default, so no
 * update is found unless a test first calls offer with a higher code. tearDown destroys the picker
 * before it shuts down the test bed and the server.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import com.meltelin.fireair.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import standin.UpdateServer;

/** The More tab: the update check, feedback by e-mail and the recommended apps. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    /**
     * Every descriptor points the update at this APK, and the update screen must receive it
     * unchanged as its path extra.
     */
    private static final String APK_URL = "http://updates.example/upgrade/HomeTV.apk";
    private final TestBed bed = new TestBed();
    private UpdateServer server;
    /**
     * Set only by openTheMoreTab, and tearDown dereferences it, so every test must open the tab,
     * even the one that builds its own activity.
     */
    private ActivityController<RemoteDeviceActivity> picker;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
        server.useAsProxy();
        // Version 1 matches the installed code, so by default a check finds nothing to update.
        offer(1);
    }

    @After
    public void tearDown() {
        // The finally block shuts down the test bed and the server even when tearing down the
        // picker throws.
        try {
            picker.pause().stop().destroy();
        } finally {
            bed.tearDown();
            server.stop();
        }
    }

    /** The update server offers versionCode; the installed one is 1. */
    private void offer(int versionCode) {
        // Each call puts a new descriptor at the same path and replaces the last one; offer(2),
        // for example, gives VersionCode 2 and VersionName "2.0", which the update screen receives
        // as its version extra.
        server.put("/upgrade/phone_update.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>"
                + "<VersionCode>" + versionCode + "</VersionCode><VersionName>" + versionCode + ".0</VersionName>"
                + "<ApkUrl>" + APK_URL + "</ApkUrl></update>").getBytes(StandardCharsets.UTF_8));
    }

    private void openTheMoreTab() {
        picker = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();
        ((TabHost) picker.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Runs the work that the tab switch posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() throws Exception {
        // The check answers off the main thread, so this waits until an activity has been started
        // and then takes it, removing it from the queue.
        TestBed.waitFor(() -> shadowOf(picker.get()).peekNextStartedActivity() != null);
        return shadowOf(picker.get()).getNextStartedActivity();
    }

    @Test
    public void anUpdateFoundOpensTheUpdateScreenAndNoneIsSaid() throws Exception {
        // 2 is above the installed 1, so opening the tab finds the update and starts the update
        // screen with no click.
        offer(2);
        openTheMoreTab();
        Intent update = started();
        assertEquals(VersionUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(APK_URL, update.getStringExtra("path"));
        assertEquals("2.0", update.getStringExtra("version"));

        // With version 1 back in place, the manual check must find nothing and only show the
        // up-to-date toast.
        offer(1);
        picker.get().findViewById(R.id.more_update).performClick();
        TestBed.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("无需更新，已经是最新版本了!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUpdateFoundAfterTheUserHasLeftIsDropped() throws Exception {
        offer(2);
        // Built by hand rather than through openTheMoreTab, so it can be destroyed before its
        // check ends.
        ActivityController<RemoteDeviceActivity> left = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();
        ((TabHost) left.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // The user leaves before the check that the tab started has its answer.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to about two seconds, in 10 ms steps, for the check's answer to be posted, and
        // stops as soon as the looper has work queued.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        // A destroyed activity must start no update screen.
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        // Opened only so that tearDown has a picker to take down.
        openTheMoreTab();
    }

    @Test
    public void feedbackGoesToAnEmailAppTheUserPicks() throws Exception {
        openTheMoreTab();
        picker.get().findViewById(R.id.more_user_advise).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("More channels, please");
        // The negative button is the one that sends the typed feedback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The e-mail itself travels inside the chooser as its extra intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"feedback@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("More channels, please", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRecommendedAppsOpenInTheirOwnTasks() throws Exception {
        openTheMoreTab();
        ExpandableListView list = picker.get().findViewById(R.id.expandable_lv);
        // Group 0 is open: its header, then its two apps.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent player = started();
        assertEquals(new ComponentName("com.meltelin.fireplayer", "com.meltelin.fireplayer.ui.FourKMainActivity"), player.getComponent());
        // Exactly the new-task flag, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, player.getFlags());
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent camera = started();
        assertEquals(new ComponentName("com.android.gallery3d", "com.android.camera.Camera"), camera.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, camera.getFlags());
    }
}
