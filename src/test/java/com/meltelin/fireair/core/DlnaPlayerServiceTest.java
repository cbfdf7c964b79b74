/*
 * Plays a local track on the target's renderer through FireairMediaPlayer and DlnaPlayerService,
 * then checks the handover to the next track and the volume steps. The test writes two one-byte
 * tracks into a fresh folder under /mnt and adds their rows to the media table. It makes the
 * device Box, found through the fireair.devices property, the target. It then gives the player a
 * sequence-mode provider and a controller that reports itself showing. Once enterPlay has
 * succeeded the service is created, and the test watches the renderer component's uri, nextUri,
 * transportState and volume fields while draining the main looper.
 */
package com.meltelin.fireair.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.softwinner.fireair.FireairDevice;

import com.meltelin.fireair.provider.LocalMediaInfoAdapter;
import com.meltelin.fireair.provider.LocalMediaProviderContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Local audio played on the target's renderer, as FireairMediaPlayer starts DlnaPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Made inside the test, and tearDown lists it, so tearDown relies on the test having created
     * it.
     */
    private File root;
    private ServiceController<DlnaPlayerService> service;

    /**
     * 200 rounds of 10 ms, draining the main looper each time; the last call fails the test if the
     * condition never holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private File track(String name) throws Exception {
        File file = new File(root, name);
        // One byte is enough here, since a.mp3's duration is given to ShadowMediaMetadataRetriever
        // instead of being read from the file.
        Files.write(file.toPath(), new byte[] { 1 });
        ContentValues values = new ContentValues();
        // Type 2, the type the adapter and provider below are built with, so the row is listed.
        values.put("type", 2);
        values.put("dir", root.getPath());
        values.put("name", name);
        values.put("path", file.getPath());
        app.getContentResolver().insert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, values);
        return file;
    }

    @After
    public void tearDown() {
        service.destroy();
        DeviceManager.getInstance(app).setTarget(null);
        // The folder holds only the two tracks, so one level of deletes empties it before it is
        // removed.
        for (File file : root.listFiles())
            file.delete();
        root.delete();
    }

    @Test
    public void playsOnTheRendererAndMovesOnAtTheEndOfTheMedia() throws Exception {
        root = Files.createTempDirectory(new File("/mnt").toPath(), "fireair-dlna").toFile();
        File first = track("a.mp3");
        track("b.mp3");
        // a.mp3 lasts 2000 ms; b.mp3 gets no duration.
        ShadowMediaMetadataRetriever.addMetadata(first.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        System.setProperty("fireair.devices", "Box@127.0.0.4:8");
        DeviceManager dm = DeviceManager.getInstance(app);
        dm.search();
        // Waits for exactly one device, at this IP.
        waitFor(() -> dm.getDevices().size() == 1 && dm.getDevices().get(0).getIp().equals("127.0.0.4"));
        dm.setTarget(dm.getDevices().get(0));
        // The test watches this component's public fields, which change as the service drives it.
        FireairDevice renderer = dm.getTargetIntelligent().getComponent("8");

        LocalMediaInfoAdapter adapter = new LocalMediaInfoAdapter(app, 2);
        // Alphabetical order puts b.mp3 after a.mp3.
        adapter.loadFolderMedias(LocalMediaInfoAdapter.SORT_BY_ALPHA, root.getPath(), false);
        DlnaMediaProvider provider = new DlnaMediaProvider(adapter, 2);
        // Sequence mode gives a.mp3 a successor, b.mp3, which is expected as the renderer's next
        // URI.
        provider.setPlayMode(app, DlnaMediaProvider.DLNA_PLAYMODE_SEQUENCE);
        DlnaMediaProvider.DlnaMediaInfo media = new DlnaMediaProvider.DlnaMediaInfo();
        media.type = 2;
        media.path = first.getPath();
        // Only type and path are set on the starting media.
        provider.setCurrent(media);
        FireairMediaPlayer player = FireairMediaPlayer.getInstance(app);
        // Every update is ignored, and isShowing reports true.
        player.setPlayerController(new DlnaPlayerController() {
            public void open(DlnaPlayerService s) {}
            public void updatePlayPause(DlnaPlayerService s) {}
            public void updateProgress(int position, int duration) {}
            public void updateVolume(int volume) {}
            public void updateMediaInfo(DlnaPlayerService s) {}
            public void onMediaChanged(DlnaPlayerService s) {}
            public void close() {}
            public boolean isShowing() {
                return true;
            }
        });
        player.setMediaProvider(provider);
        // enterPlay must succeed before the service is built by hand below.
        assertTrue(player.enterPlay());
        service = Robolectric.buildService(DlnaPlayerService.class).create();

        // The first track plays and the next one is already queued.
        waitFor(() -> "PLAYING".equals(renderer.transportState) && renderer.nextUri != null);
        assertTrue(renderer.uri, renderer.uri.startsWith("http://127.0.0.1:") && renderer.uri.endsWith("/a.mp3"));
        assertTrue(renderer.nextUri, renderer.nextUri.endsWith("/b.mp3"));
        // Advances the main-looper clock half a second a round, up to five seconds, past a.mp3's
        // 2000 ms; the short sleep lets other threads act between steps.
        for (int i = 0; i < 10 && !renderer.uri.endsWith("/b.mp3"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // The service's current media becomes b.mp3, whose path is a.mp3's with the name swapped.
        assertEquals(first.getPath().replace("a.mp3", "b.mp3"), player.getPlayerService().getCurrentMedia().path);
        waitFor(() -> renderer.uri.endsWith("/b.mp3") && "PLAYING".equals(renderer.transportState));

        // Volume up and down move the renderer's volume a step from where it is.
        player.getPlayerService().setVolume(40);
        // setVolume sets an absolute level, and the wait sees the renderer take it.
        waitFor(() -> renderer.volume == 40);
        Thread.sleep(200); // the service hears of the change just after the renderer makes it
        player.getPlayerService().volumeUp();
        // From 40 one step up gives 41, so the step starts from the renderer's current volume.
        waitFor(() -> renderer.volume == 41);
        Thread.sleep(200); // the service hears of the change just after the renderer makes it
        player.getPlayerService().volumeDown();
        // One step down takes it back from 41 to 40.
        waitFor(() -> renderer.volume == 40);
    }
}
