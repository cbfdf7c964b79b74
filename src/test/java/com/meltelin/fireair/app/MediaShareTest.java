/*
 * Robolectric tests that drive the media-share tab against a TestBed holding five media files: the
 * first-run scan, photo folders and grid, the video, audio and search sub-tabs, and playback on a
 * TestBed target whose renderer state the tests poll. Each test builds MainActivity on first-run
 * settings; the helpers keep the order the tests rely on, idling the main looper around clicks and
 * running the scan through the TestBed services before reading lists. Without a target, picking an
 * item opens a local viewer instead.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.softwinner.fireair.FireairDevice;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DlnaMediaProvider;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.media.LocalMediaScannerService;
import com.meltelin.fireair.provider.LocalMediaInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** The media-share tab: the first scan of /mnt, the sub-tabs, playing on the target and the now-playing drawer. */
@RunWith(RobolectricTestRunner.class)
public class MediaShareTest {
    /**
     * Robolectric's application for this test, shared by AppConfig, the started-service queue and
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestBed bed = new TestBed();
    private ActivityController<MainActivity> main;

    @Before
    public void openOnFirstRun() throws Exception {
        // Two photos in a folder and one video and two audio files at the root, so the photo grid,
        // video grid and audio list each have entries; the hometv- prefix is what the search tests
        // type.
        bed.media("pics/a.jpg", "pics/b.jpg", "hometv-c.mp4", "hometv-d.mp3", "hometv-e.mp3");
        // The photos are real red pictures, so that their thumbnails decode.
        for (String photo : new String[] {"pics/a.jpg", "pics/b.jpg"}) {
            Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            try (FileOutputStream out = new FileOutputStream(new File(bed.root, photo))) {
                red.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // With the flag false the activity starts the scan of /mnt that the first test checks; tab
        // 0 makes the photo page the one shown.
        AppConfig.getInstance(app).setBoolean("media_scanned", false);
        AppConfig.getInstance(app).setInt("SelectedMediaTab", 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
    }

    @After
    public void tearDown() {
        try {
            // Pending main-looper work runs before teardown; the finally keeps the bed's teardown
            // even if destroy throws.
            shadowOf(Looper.getMainLooper()).idle();
            main.pause().stop().destroy();
        } finally {
            bed.tearDown();
        }
    }

    private <T extends View> T view(int id) {
        return main.get().findViewById(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AdapterView<?> list, int position) {
        idle();
        // Only visible rows have child views, so the row is found by its offset from the first
        // visible position; idling before lets the list lay out, and idling after lets the click's
        // posted work run.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    /** The position of this test's file in a media list. */
    private int position(AdapterView<?> list, String path) {
        // Items are matched by full path under the bed's root, so items from outside it never
        // match; a missing one fails the test.
        for (int i = 0; i < list.getCount(); i++)
            if (((LocalMediaInfo) list.getItemAtPosition(i)).mPath.equals(bed.root.getPath() + "/" + path))
                return i;
        throw new AssertionError(path + " is not listed");
    }

    private void scan() throws Exception {
        bed.startServices();
        // Starting the TestBed's services lets the queued scan run; the wait ends once
        // media_scanned reads true.
        TestBed.waitFor(() -> AppConfig.getInstance(app).getBoolean("media_scanned", false));
    }

    /** Picks a media sub-tab, as a tap on it does, and returns the page's view. */
    private View subTab(int position) {
        // The share page is the main pager's page 0 fragment; its TabHost switches the media
        // sub-tab.
        View share = main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        ((TabHost) share.findViewById(android.R.id.tabhost)).setCurrentTab(position);
        idle();
        // The inner pager is the first child of the layout that also holds the now-playing drawer,
        // and each sub-tab page is found under the same switcher tag form with that pager's id.
        View pager = ((ViewGroup) share.findViewById(R.id.media_ctrller_sd).getParent()).getChildAt(0);
        return main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }

    /** The row of this test's photo folder in the folder list. */
    private int picsFolder(ListView folders) {
        for (int i = 0; i < folders.getCount(); i++)
            if ((bed.root.getPath() + "/pics").equals(((PhotoFragment.FolderParam) folders.getItemAtPosition(i)).mPath))
                return i;
        throw new AssertionError("the folder list lacks pics");
    }

    /** Runs the first scan, opens the photo folder and returns its grid. */
    private AdapterView<?> openPhotoFolder() throws Exception {
        scan();
        ListView folders = view(R.id.floder_listview);
        click(folders, picsFolder(folders));
        return view(R.id.gridView);
    }

    /** Touches a seek bar at the share of its width given, as a finger does. */
    private static void touch(SeekBar bar, float share) {
        // The finger lands on the track between the paddings: width 200 with paddings 10 and share
        // 0.5 gives x = 10 + 0.5 × 180 = 100, at half the height; DOWN and UP 10 ms apart make a
        // tap.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** The drawable resource a picture button shows. */
    private int shown(int id) {
        // The shadow reports which resource the drawable was made from, so icons compare by
        // drawable id.
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scansMntOnFirstRunThenListsPhotoFoldersAndTheirPhotos() throws Exception {
        // peek leaves the intent queued; it checks that the first run asked for a scan of /mnt.
        Intent scan = shadowOf(app).peekNextStartedService();
        assertEquals("com.meltelin.fireair.ACTION_MEDIASCAN", scan.getAction());
        assertEquals("/mnt", scan.getStringExtra("extra_dev_path"));
        scan();
        ListView folders = view(R.id.floder_listview);
        int pics = picsFolder(folders);
        // A fresh row from the adapter, not the on-screen child, carries the folder's label and
        // photo count.
        View row = folders.getAdapter().getView(pics, null, folders);
        assertEquals("/pics", ((TextView) row.findViewById(R.id.folder_text)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.photo_number)).getText().toString());

        click(folders, pics);
        AdapterView<?> grid = view(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, folders.getVisibility());
        assertEquals(2, grid.getCount());
        // Held once; the poll below reads its current drawable each time.
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.grid_item_image);
        // The 48-pixel placeholder gives way to the photo's own red thumbnail, 240 pixels wide.
        TestBed.waitFor(() -> {
            Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
            // The red sample at (120, 120) ties the new bitmap to the test's red photo.
            return shown.getWidth() == 240 && Color.red(shown.getPixel(120, 120)) > 200;
        });

        // The header's back button returns from the grid to the folder list; the system back from
        // there finishes the activity.
        view(R.id.head_back).performClick();
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aScanThatEndsWhileTheScreenIsAwayShowsOnReturn() throws Exception {
        // Both sub-tab pages are built, video last so it is the one shown when the scan starts.
        View audio = subTab(2), video = subTab(1);
        // This broadcast alone turns on the video page's scan progress bar.
        app.sendBroadcast(new Intent("com.meltelin.fireair.BROADCAST.photoscan_start"));
        idle();
        assertEquals(View.VISIBLE, video.findViewById(R.id.progressbar_mediascan).getVisibility());
        // The scan finishes while paused, so its end arrives with the screen away; after resume
        // every page's bar must be off and its list filled.
        main.pause();
        scan();
        main.resume();
        for (View page : new View[] {(View) view(R.id.floder_listview).getParent(), audio, video})
            assertEquals(View.GONE, page.findViewById(R.id.progressbar_mediascan).getVisibility());
        // These lookups throw if the scanned files are missing from the folder, audio or video
        // list.
        picsFolder(view(R.id.floder_listview));
        position(audio.findViewById(R.id.listView), "hometv-d.mp3");
        position(video.findViewById(R.id.gridView), "hometv-c.mp4");
    }

    @Test
    public void aLaterScanKeepsThePickedFolderInTheGrid() throws Exception {
        // A second folder whose file holds a single byte, so the later scan finds more than the
        // picked folder.
        File other = new File(bed.root, "more/c.jpg");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[] { 1 });
        AdapterView<?> grid = openPhotoFolder();
        assertEquals(2, grid.getCount());
        // Clearing the flag lets scan() wait for this second scan of the bed's root; the open grid
        // must still list only the two pics photos.
        AppConfig.getInstance(app).setBoolean("media_scanned", false);
        app.startService(new Intent(app, LocalMediaScannerService.class).setAction("com.meltelin.fireair.ACTION_MEDIASCAN")
                .putExtra("extra_dev_path", bed.root.getPath()));
        scan();
        assertEquals(2, grid.getCount());
    }

    @Test
    public void aTileFlipsToShowItsNameAndBack() throws Exception {
        AdapterView<?> grid = openPhotoFolder();
        idle();
        View tile = grid.getChildAt(0);
        TextView name = tile.findViewById(R.id.media_info_tv);
        // The info icon flips the tile to its file name; a click on the item flips it back.
        tile.findViewById(R.id.media_info_iv).performClick();
        idle();
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("a.jpg", name.getText().toString());
        click(grid, 0);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void aPhotoPlaysOnTheTargetAndTheSlideshowStepsOn() throws Exception {
        // Makes a box with component 8 the target and keeps its renderer, whose transport state,
        // URI, rotation and scale the test polls.
        FireairDevice renderer = TestBed.target("Box@127.0.0.44:8,64", "127.0.0.44").getComponent("8");
        click(openPhotoFolder(), 0);
        // Services queued by the click run only now, when the TestBed starts them.
        bed.startServices();
        TestBed.waitFor(() -> "PLAYING".equals(renderer.transportState) && renderer.uri.endsWith("/pics/a.jpg"));
        TestBed.waitFor(() -> text(R.id.sd_title_tv).equals("Playing: a.jpg"));
        assertEquals(View.VISIBLE, view(R.id.media_ctrller_sd).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.photo_layout).getVisibility());
        // For a photo the drawer shows the photo controls, not the seek bar.
        assertEquals(View.GONE, view(R.id.seekbar_layout).getVisibility());

        view(R.id.rotate_right_bttn).performClick();
        view(R.id.zoom_up_bttn).performClick();
        // Rotate right then zoom up give rotation 90 and scale 1; the opposite pair brings both
        // back to 0.
        TestBed.waitFor(() -> renderer.rotation == 90 && renderer.scale == 1);
        view(R.id.rotate_left_bttn).performClick();
        view(R.id.zoom_down_bttn).performClick();
        TestBed.waitFor(() -> renderer.rotation == 0 && renderer.scale == 0);

        // Five seconds of looper time let the slideshow move on to b.jpg.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestBed.waitFor(() -> renderer.uri.endsWith("/pics/b.jpg") && "PLAYING".equals(renderer.transportState));
    }

    @Test
    public void withoutATargetAPhotoOpensInTheLocalViewer() throws Exception {
        click(openPhotoFolder(), 1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(bed.root.getPath() + "/pics/b.jpg", view.getData().getPath());
    }

    @Test
    public void aPhotoDraggedOntoTheWindowPlays() throws Exception {
        FireairDevice renderer = TestBed.target("Box@127.0.0.48:8", "127.0.0.48").getComponent("8");
        AdapterView<?> grid = openPhotoFolder();
        idle();
        View tile = grid.getChildAt(1);
        // The centre of the second tile, in the grid's coordinates.
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time between DOWN and UP makes the touch a long press, which starts
        // the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

        // The platform carries the drag: what the long press handed it is dropped on the window.
        ClipData clip = ReflectionHelpers.getField(ReflectionHelpers.getField(tile, "mAttachInfo"), "mDragData");
        // The clip data sits in the tile's attach info and the local state in its view root, where
        // the drag start left them.
        Object local = ReflectionHelpers.getField(tile.getViewRootImpl(), "mLocalDragState");
        View window = main.get().getWindow().getDecorView();
        // STARTED must reach the window before DROP, which lands at the tile's point and carries
        // the same clip and local state.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).setLocalState(local).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y)
                .setClipData(clip).setClipDescription(clip.getDescription()).setLocalState(local).build());
        bed.startServices();
        TestBed.waitFor(() -> "PLAYING".equals(renderer.transportState) && renderer.uri.endsWith("/pics/b.jpg"));
    }

    @Test
    public void aVideoPlaysAndSeeksAndSetsTheVolume() throws Exception {
        // A 60000 ms duration for the video, which the drawer shows as 01:00.
        ShadowMediaMetadataRetriever.addMetadata(bed.root.getPath() + "/hometv-c.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        FireairDevice renderer = TestBed.target("Box@127.0.0.45:8", "127.0.0.45").getComponent("8");
        scan();
        AdapterView<?> grid = subTab(1).findViewById(R.id.gridView);
        click(grid, position(grid, "hometv-c.mp4"));
        bed.startServices();
        TestBed.waitFor(() -> "PLAYING".equals(renderer.transportState) && renderer.uri.endsWith("/hometv-c.mp4"));
        TestBed.waitFor(() -> text(R.id.total_time_tv).equals("01:00"));
        // The video drawer has the ratio button, not the audio repeat button or the photo
        // controls.
        assertEquals(View.VISIBLE, view(R.id.video_ratio_bttn).getVisibility());
        assertEquals(View.GONE, view(R.id.audio_repeat_bttn).getVisibility());
        assertEquals(View.GONE, view(R.id.photo_layout).getVisibility());

        touch(view(R.id.seekbar), 0.5f);
        // The position shows half of 01:00 as soon as the touch ends.
        assertEquals("00:30", text(R.id.current_time_tv));
        // The drawer shows the renderer's position again 2 s after the seek.
        for (int i = 0; i < 60 && text(R.id.current_time_tv).compareTo("00:32") < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(text(R.id.current_time_tv), text(R.id.current_time_tv).compareTo("00:32") >= 0);

        view(R.id.volume_bttn).performClick();
        idle();
        SeekBar volume = view(R.id.volume_bar);
        assertEquals(View.GONE, view(R.id.seekbar).getVisibility());
        // Touching the volume bar at 0.8 must bring the renderer's volume to 80; after 5 s of
        // looper time the bar hides and the seek bar returns.
        touch(volume, 0.8f);
        TestBed.waitFor(() -> renderer.volume == 80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, volume.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.seekbar).getVisibility());
    }

    @Test
    public void anAudioTrackPlaysWithPlayPausePrevNextRepeatAndStop() throws Exception {
        // Provider 2 starts in DLNA_PLAYMODE_REPEAT_ALL, so the repeat button's cycle below starts
        // from a known mode.
        DlnaMediaProvider.get(app, 2).setPlayMode(app, DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_ALL);
        FireairDevice renderer = TestBed.target("Box@127.0.0.46:8", "127.0.0.46").getComponent("8");
        scan();
        AdapterView<?> list = subTab(2).findViewById(R.id.listView);
        click(list, position(list, "hometv-d.mp3"));
        bed.startServices();
        TestBed.waitFor(() -> "PLAYING".equals(renderer.transportState) && renderer.uri.endsWith("/hometv-d.mp3"));
        TestBed.waitFor(() -> text(R.id.sd_title_tv).equals("Playing: hometv-d.mp3"));
        assertEquals(View.VISIBLE, view(R.id.audio_repeat_bttn).getVisibility());
        assertEquals(View.GONE, view(R.id.video_ratio_bttn).getVisibility());

        view(R.id.play_pause_bttn).performClick();
        // Pause and play each wait for both the renderer's state and the button's icon.
        TestBed.waitFor(() -> "PAUSED_PLAYBACK".equals(renderer.transportState) && shown(R.id.play_pause_bttn) == R.drawable.play_bttn_src);
        view(R.id.play_pause_bttn).performClick();
        TestBed.waitFor(() -> "PLAYING".equals(renderer.transportState) && shown(R.id.play_pause_bttn) == R.drawable.pause_bttn_src);
        view(R.id.next_bttn).performClick();
        TestBed.waitFor(() -> renderer.uri.endsWith("/hometv-e.mp3") && "PLAYING".equals(renderer.transportState));
        view(R.id.prev_bttn).performClick();
        TestBed.waitFor(() -> renderer.uri.endsWith("/hometv-d.mp3") && "PLAYING".equals(renderer.transportState));

        // Each row holds the play mode and icon expected after one more press, starting from
        // repeat-all; after three presses mode 2 is also the stored DlnaAudioPlayMode.
        int[][] cycle = { { 4, R.drawable.audio_repeat_bttn_random }, { 3, R.drawable.audio_repeat_bttn_1 }, { 2, R.drawable.audio_repeat_bttn_all } };
        for (int[] step : cycle) {
            view(R.id.audio_repeat_bttn).performClick();
            assertEquals(step[0], FireairMediaPlayer.getInstance(app).getMediaProvider().getPlayMode());
            assertEquals(step[1], shown(R.id.audio_repeat_bttn));
        }
        assertEquals(2, AppConfig.getInstance(app).getInt("DlnaAudioPlayMode", -1));

        // The drawer's handle button stops playback on the renderer.
        view(R.id.handle_bttn).performClick();
        TestBed.waitFor(() -> "STOPPED".equals(renderer.transportState));

        // The media tab last shown comes back with the screen.
        idle();
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        View share = main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        assertEquals(2, ((TabHost) share.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void aSearchResultPlays() throws Exception {
        FireairDevice renderer = TestBed.target("Box@127.0.0.47:8", "127.0.0.47").getComponent("8");
        scan();
        View search = subTab(3);
        ((TextView) search.findViewById(R.id.search_edittext)).setText("hometv-e");
        // Searching for hometv-e must find exactly one file, and the wait also needs the search
        // progress bar gone.
        search.findViewById(R.id.search_img_btn).performClick();
        AdapterView<?> results = search.findViewById(R.id.search_listView);
        TestBed.waitFor(() -> results.getCount() == 1 && search.findViewById(R.id.progressbar_searchscan).getVisibility() == View.GONE);
        click(results, 0);
        assertEquals("hometv-e.mp3", ((TextView) results.getChildAt(0).findViewById(R.id.search_media_info_tv)).getText().toString());
        bed.startServices();
        TestBed.waitFor(() -> "PLAYING".equals(renderer.transportState) && renderer.uri.endsWith("/hometv-e.mp3"));
    }

    @Test
    public void aRowTappedWhileTheNextSearchRunsIsTheOneShown() throws Exception {
        scan();
        View search = subTab(3);
        TextView words = search.findViewById(R.id.search_edittext);
        AdapterView<?> results = search.findViewById(R.id.search_listView);
        words.setText("hometv-e");
        search.findViewById(R.id.search_img_btn).performClick();
        TestBed.waitFor(() -> results.getCount() == 1 && search.findViewById(R.id.progressbar_searchscan).getVisibility() == View.GONE);
        // A second search that matches nothing starts right after the first has finished.
        words.setText("hometv-none");
        search.findViewById(R.id.search_img_btn).performClick();
        // The query ends off the UI thread meanwhile; the tap comes before its result is shown.
        Thread.sleep(300);
        // Row 0 still shows hometv-e.mp3; with no target, the tap opens that file in a local
        // viewer.
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertEquals(bed.root.getPath() + "/hometv-e.mp3", shadowOf(app).getNextStartedActivity().getData().getPath());
        // The second search's empty result then replaces the list and shows the no-media text.
        TestBed.waitFor(() -> results.getCount() == 0 && search.findViewById(R.id.textview_search_no_media).getVisibility() == View.VISIBLE);
    }
}
