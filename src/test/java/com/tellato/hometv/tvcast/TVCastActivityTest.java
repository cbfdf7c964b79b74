/*
 * Drives TVCastActivity, EGPActivity and TVCastSocketConnect against a SetTopBox serving four
 * programs with stream URLs, a short EPG and a recording. Each test starts from an emptied
 * ProgramStorage, since the receiver holding it lives for the whole process. It then connects and
 * waits until program 205 and the short EPG have arrived. start() builds the screen and waits for
 * LibVLC to play Sport's URL; playing() reads the player's private MRL, and playRequests() decodes
 * the type-50 frames the box got. Teardown ends any controller still held, then blanks the
 * preferred server before stopping the box.
 */
package com.tellato.hometv.tvcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellato.hometv.GuideCustomActivity;
import com.tellato.hometv.R;
import com.tellato.hometv.VLCApplication;
import com.tellato.net.connect.MessageSendLan;
import com.tellato.net.connect.NetConnect;
import com.tellato.net.connect.ProgramReceiver;
import com.tellato.net.connect.ProgramStorage;
import com.tellato.net.state.PreferencesVisiter;
import com.tellato.program.PVR;
import com.tellato.program.ShortEPG;
import com.tellato.util.BytesMaker;
import com.tellato.view.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Util;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SetTopBox;

/** The TV-cast and EPG screens against the box stand-in on 127.0.0.8, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class TVCastActivityTest {
    /**
     * The box's address; the URLs below are what it returns per program, and playing() is compared
     * with them to tell which program plays.
     */
    private static final String BOX = "127.0.0.8";
    private static final String NEWS = "http://127.0.0.8/news.ts";
    private static final String SPORT = "http://127.0.0.8/sport.ts";
    private static final String RADIO = "http://127.0.0.8/radio.ts";
    private static final String MOVIES = "http://127.0.0.8/movies.ts";
    private SetTopBox box;
    private ProgramStorage storage;
    /**
     * Null when a test built no TV cast screen or tore it down itself, so stopBox skips it.
     */
    private ActivityController<TVCastActivity> controller;
    private TVCastActivity activity;

    @Before
    public void connectToBox() throws Exception {
        // ProgramReceiver is one for the process: clear what an earlier test's box left in it
        storage = ProgramReceiver.instance().getProgramStorage();
        storage.clearProgram();
        storage.clearEPGList();
        storage.clearPVRList();
        storage.setShortEpg(new ShortEPG());
        storage.setCurrentProgramId(0);
        box = new SetTopBox(BOX);
        // News alone has the fourth flag set, and the favourites tab later lists one row that
        // plays it; Movies alone has the fifth, which swipeChangesTheChannel treats as locked;
        // Radio 1 alone has second argument 1 and is absent from the three-row TV list.
        box.addProgram(101, 0, false, true, false, false, "News");
        box.addProgram(205, 0, false, false, false, false, "Sport");
        box.addProgram(7, 1, false, false, false, false, "Radio 1");
        box.addProgram(330, 0, false, false, true, false, "Movies");
        // 205 is the program start() waits to see playing.
        box.setCurrentProgram(205);
        box.setUrl(101, NEWS);
        box.setUrl(205, SPORT);
        box.setUrl(7, RADIO);
        box.setUrl(330, MOVIES);
        // The OSD later shows this as "20:30" and "Match of the day".
        box.setShortEpg("20:30:00;Match of the day");
        box.setRatio(2);
        box.addPvr("name:Film;date:2024-05-01;time:20:15;duration:90");
        PreferencesVisiter.getVisiter().setPreferServerIp(BOX);
        NetConnect.getInstance().connect();
        // Both come from the box after connect; without this wait, start() and the OSD test would
        // race the replies.
        waitFor(() -> storage.getCurrentProgramId() == 205 && !storage.getShortEPG().isEmpty());
    }

    @After
    public void stopBox() throws Exception {
        if (controller != null) {
            // Releases the player before the next test.
            controller.pause().stop().destroy();
        }
        // no reconnecting to this address before the next test's box has its programs
        PreferencesVisiter.getVisiter().setPreferServerIp("");
        box.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // idleFor also moves the clock 50 ms, so delayed main-thread posts run, not only those
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens TV cast and waits until the current program plays. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(TVCastActivity.class).setup().visible();
        activity = controller.get();
        // waitFor doesn't fail on timeout; the assertion after it reports the MRL that did play.
        waitFor(() -> SPORT.equals(playing()));
        assertEquals(SPORT, playing());
    }

    /** The MRL the player plays, or null. */
    private static String playing() {
        LibVLC vlc = vlc();
        // isPlaying() decides, so a stopped player reads as null whatever MRL it last held.
        return vlc.isPlaying() ? (String) field(vlc, "mMrl") : null;
    }

    private static LibVLC vlc() {
        try {
            // Any exception from the lookup fails the test as an AssertionError.
            return Util.getLibVlcInstance(RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField sees only the runtime class, not its superclasses; a missing field
            // fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(ListView list, int position) {
        // The row view comes fresh from the adapter, and its position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position, int id) {
        // Reads a freshly built row, not one on screen, so rows out of sight work too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** A finger on the picture from (x1, y1) to (x2, y2); a tap when both are the same. */
    private void touch(float x1, float y1, float x2, float y2) {
        View surface = view(R.id.player_surface);
        // Down at time 0, up at 50 ms with no moves between: equal points make a tap, distant ones
        // a 50 ms swipe.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rotateToLandscape() {
        // Adds the landscape qualifier, then runs the controller's configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ids of the play requests [50][len][id:4]... the box received, in order. */
    private List<Integer> playRequests() {
        List<Integer> ids = new ArrayList<Integer>();
        for (byte[] frame : box.received()) {
            if (frame[0] == 50) {
                // The id starts at index 2, after the type and length bytes.
                ids.add(BytesMaker.bytes2int(frame, 2));
            }
        }
        return ids;
    }

    @Test
    public void watchLiveTvAndComeBackToIt() throws Exception {
        start();
        // Only Sport's request has gone out so far.
        assertEquals(List.of(205), playRequests());
        waitFor(() -> view(R.id.tvcast_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.tvcast_loading).getVisibility());
        // the app goes to the background and back: the picture comes back
        controller.pause();
        assertNull(playing());
        controller.resume();
        assertEquals(SPORT, playing());
    }

    @Test
    public void urlChannelOnPort8686() throws Exception {
        start();
        // The log line shows the URL reply reached the app.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Receiver Play URL " + SPORT)));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Receiver Play URL " + SPORT)));
        int asked = 0;
        for (byte[] frame : box.received()) {
            asked += frame[0] == 100 ? 1 : 0;
        }
        // Exactly three type-100 frames reached the box in this run.
        assertEquals(3, asked);
    }

    /** A reply cut off after its status byte ends only that pass; close before any link does nothing. */
    @Test
    public void urlChannelOutlivesACutReplyAndClosesUnlinked() throws Exception {
        // A separate loopback address, where this test listens on SetTopBox.URL_PORT itself.
        PreferencesVisiter.getVisiter().setPreferServerIp("127.0.0.81");
        try (ServerSocket server = new ServerSocket()) {
            server.bind(new InetSocketAddress("127.0.0.81", SetTopBox.URL_PORT));
            // accept fails after 5 s, so a connector that never comes back fails the test.
            server.setSoTimeout(5000);
            new TVCastSocketConnect(new Handler(Looper.getMainLooper()));
            for (int pass = 0; pass < 3; pass++) {
                // Each pass reads the request, writes only the two bytes [100, 1] and closes;
                // accepting on the next pass shows the connector linked again.
                try (Socket client = server.accept()) {
                    client.getInputStream().read(new byte[3]);
                    client.getOutputStream().write(new byte[] {100, 1});
                }
            }
        }
        // With both static streams cleared, close() on a new instance meets no link.
        TVCastSocketConnect.mOut = null;
        TVCastSocketConnect.mIn = null;
        new TVCastSocketConnect(new Handler(Looper.getMainLooper())).close();
    }

    @Test
    public void pickAChannelOrSearchForOne() throws Exception {
        start();
        // Row 0 of the TV list is News, program 101.
        clickRow((ListView) field(activity, "mTvListView"), 0);
        waitFor(() -> NEWS.equals(playing()));
        assertEquals(NEWS, playing());
        assertEquals(101, storage.getCurrentProgramId());

        click(R.id.tv_search);
        ((EditText) view(R.id.tvcast_edittext_search)).setText("MOV");
        click(R.id.tvcast_btn_search);
        assertEquals(TVCastActivity.INDEX_SEARCH, ((ViewPager) view(R.id.tv_vertical_viewPager)).getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.item_search).getVisibility());
        ListView found = field(activity, "mSearchListView");
        assertEquals(1, found.getAdapter().getCount());
        clickRow(found, 0);
        waitFor(() -> MOVIES.equals(playing()));
        assertEquals(MOVIES, playing());
    }

    @Test
    public void tabsShowTvFavouritesRecordingsAndSearch() throws Exception {
        start();
        ViewPager pager = (ViewPager) view(R.id.tv_vertical_viewPager);
        ListView tv = field(activity, "mTvListView");
        // Four programs give three TV rows in the box's order, so row 1 is Sport.
        assertEquals(3, tv.getAdapter().getCount());
        assertEquals("Sport", rowText(tv, 1, R.id.tv_program_name));

        click(R.id.tvcast_tab_fav);
        assertEquals(TVCastActivity.INDEX_FAV, pager.getCurrentItem());
        ListView fav = field(activity, "mFavListView");
        assertEquals(1, fav.getAdapter().getCount());
        clickRow(fav, 0);
        waitFor(() -> NEWS.equals(playing()));
        // 205 from start(), 101 from the favourite row.
        assertEquals(List.of(205, 101), playRequests());

        click(R.id.tvcast_tab_epg);
        assertEquals(TVCastActivity.INDEX_EPG, pager.getCurrentItem());
        ListView recordings = field(activity, "mFileListView");
        // The row fields come from the recording's name, time, date and duration pairs.
        assertEquals("Film", rowText(recordings, 0, R.id.tv_record_name));
        assertEquals("20:15", rowText(recordings, 0, R.id.tv_record_time));
        assertEquals("2024-05-01", rowText(recordings, 0, R.id.tv_record_data));
        assertEquals("90", rowText(recordings, 0, R.id.tv_record_duration));

        click(R.id.tv_search);
        assertEquals(View.VISIBLE, view(R.id.item_search).getVisibility());
        assertEquals(View.GONE, view(R.id.title_layout).getVisibility());
        // a tap on the picture leaves the search page as it is
        touch(100, 100, 100, 100);
        assertEquals(TVCastActivity.INDEX_SEARCH, pager.getCurrentItem());
        click(R.id.tvcast_btn_back);
        assertEquals(TVCastActivity.INDEX_TV, pager.getCurrentItem());
        assertEquals(View.VISIBLE, view(R.id.title_layout).getVisibility());
    }

    @Test
    public void epgByDay() throws Exception {
        box.setEpg(0, "20:00;News at eight", "21:00;Film");
        box.setEpg(2, "09:00;Breakfast");
        start();
        ListView tv = field(activity, "mTvListView");
        // The info button of row 0 starts EGPActivity; that started intent is handed to
        // buildActivity.
        tv.getAdapter().getView(0, null, tv).findViewById(R.id.tv_program_info).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        ActivityController<EGPActivity> epg = Robolectric.buildActivity(EGPActivity.class, next).setup().visible();
        try {
            // One list per day; a day's adapter stays null until that day's EPG has arrived.
            ListView[] days = field(epg.get(), "mEPGListViews");
            waitFor(() -> days[0].getAdapter() != null);
            assertEquals(2, days[0].getAdapter().getCount());
            assertEquals("20:00", rowText(days[0], 0, R.id.tv_epg_time));
            assertEquals("News at eight", rowText(days[0], 0, R.id.tv_epg_name));

            // The third day button fills index 2, which setEpg(2, ...) seeded.
            epg.get().findViewById(R.id.tv_cast_epg_day_3).performClick();
            waitFor(() -> days[2].getAdapter() != null);
            assertEquals(1, days[2].getAdapter().getCount());
            assertEquals("Breakfast", rowText(days[2], 0, R.id.tv_epg_name));
        } finally {
            epg.pause().stop().destroy();
        }
    }

    @Test
    public void swipeChangesTheChannel() throws Exception {
        start();
        rotateToLandscape();
        // to the right: the next program of the box's list, radio included
        touch(100, 200, 400, 220);
        waitFor(() -> RADIO.equals(playing()));
        assertEquals(RADIO, playing());
        assertEquals("Radio 1", text(R.id.osd_program_info));
        // to the left: back to the previous one
        touch(400, 200, 100, 180);
        waitFor(() -> SPORT.equals(playing()));
        assertEquals(SPORT, playing());
        assertEquals("Sport", text(R.id.osd_program_info));
        // two to the right is Movies, which is locked: its request carries the password an
        // unlocked program's does
        touch(100, 200, 400, 220);
        waitFor(() -> RADIO.equals(playing()));
        touch(100, 200, 400, 220);
        waitFor(() -> playRequests().contains(330));
        List<String> passwords = new ArrayList<String>();
        for (byte[] frame : box.received()) {
            if (frame[0] == 50) {
                // Bytes from index 7 to the end of each play request, compared as text.
                passwords.add(new String(frame, 7, frame.length - 7));
            }
        }
        assertEquals(330, (int) playRequests().get(playRequests().size() - 1));
        // The last two requests are Radio 1's and Movies'.
        assertEquals(passwords.get(passwords.size() - 2), passwords.get(passwords.size() - 1));
    }

    @Test
    public void verticalSwipeSetsVolumeOrBrightness() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume slider must start from this level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start();
        rotateToLandscape();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // right half: volume, starting from the music level
        touch(width - 50, 250, width - 50, 50);
        assertEquals(View.VISIBLE, view(R.id.osd_system_info).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.osd_system_voice).getVisibility());
        VerticalSeekBar voice = (VerticalSeekBar) view(R.id.osd_system_voice);
        assertEquals(3, voice.getProgress());
        // Moving the slider sets the music stream volume directly.
        voice.setProgress(10);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // left half: brightness of this window
        touch(50, 50, 50, 250);
        assertEquals(View.VISIBLE, view(R.id.osd_system_light).getVisibility());
        assertEquals(View.GONE, view(R.id.osd_system_voice).getVisibility());
        ((VerticalSeekBar) view(R.id.osd_system_light)).setProgress(128);
        // 128 of 255 gives about 0.502 as the window's brightness.
        assertEquals(128 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.01);
    }

    @Test
    public void tapShowsAndHidesTheOsdWithTheNowNextLine() throws Exception {
        start();
        // the OSD shows once the URL came
        assertEquals(View.VISIBLE, view(R.id.osd_epg_main).getVisibility());
        // The time is cut to hours and minutes from the short EPG string.
        assertEquals("20:30", text(R.id.osd_epg_time));
        assertEquals("Match of the day", text(R.id.osd_epg_name));
        // Each tap on the picture toggles the OSD.
        touch(100, 100, 100, 100);
        assertEquals(View.GONE, view(R.id.osd_epg_main).getVisibility());
        assertEquals(View.GONE, view(R.id.osd_screen_show).getVisibility());
        touch(100, 100, 100, 100);
        assertEquals(View.VISIBLE, view(R.id.osd_epg_main).getVisibility());
    }

    @Test
    public void rotateToFullScreenAndBack() throws Exception {
        start();
        SurfaceView surface = (SurfaceView) view(R.id.player_surface);
        // The fake holder reports a 720 x 576 surface, which the activity answers by sizing the
        // frame.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 720, 576);
        View frame = view(R.id.player_surface_frame);
        waitFor(() -> frame.getLayoutParams().width > 0);
        int width = activity.getWindow().getDecorView().getWidth();
        // In portrait the frame is 3/4 of the width high: a 320 px wide window gives 240, within
        // 1.
        assertEquals(width * 3 / 4, frame.getLayoutParams().height, 1);

        click(R.id.osd_epg_scale);
        // The scale button only requests landscape; rotateToLandscape then applies it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        rotateToLandscape();
        assertEquals(View.GONE, view(R.id.custom_activity_head).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.osd_program_info_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.osd_program_control).getVisibility());
        View decor = activity.getWindow().getDecorView();
        // In landscape the frame fills the window, long side by short side.
        assertEquals(Math.max(decor.getWidth(), decor.getHeight()), frame.getLayoutParams().width);
        assertEquals(Math.min(decor.getWidth(), decor.getHeight()), frame.getLayoutParams().height);

        click(R.id.osd_show_programList);
        assertEquals(View.VISIBLE, view(R.id.osd_program_list).getVisibility());

        click(R.id.osd_back_btn);
        // Back from full screen asks for portrait again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void screenLockAndRatio() throws Exception {
        start();
        rotateToLandscape();
        click(R.id.osd_program_ratio);
        assertEquals(View.VISIBLE, view(R.id.osd_tvcast_program_notifice).getVisibility());
        // Ratio shows its notice and hides the control bar.
        assertEquals("16 : 9", text(R.id.osd_tvcast_program_notifice));
        assertFalse(view(R.id.osd_program_control).getVisibility() == View.VISIBLE);

        // Two taps bring the OSD back with the lock button on it.
        touch(100, 100, 100, 100);
        touch(100, 100, 100, 100);
        assertEquals(View.VISIBLE, view(R.id.osd_tvcast_screen_lock_btn).getVisibility());
        click(R.id.osd_tvcast_screen_lock_btn);
        // Locking turns the accelerometer rotation setting off; unlocking turns it back on.
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(View.GONE, view(R.id.osd_screen_show).getVisibility());
        // while locked a tap brings back the lock button alone
        touch(100, 100, 100, 100);
        assertEquals(View.VISIBLE, view(R.id.osd_screen_show).getVisibility());
        assertFalse(view(R.id.osd_program_control).getVisibility() == View.VISIBLE);
        click(R.id.osd_tvcast_screen_lock_btn);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void audioTrackAndSubtitleLists() throws Exception {
        start();
        rotateToLandscape();
        click(R.id.osd_program_menu_container);
        ListView menu = (ListView) view(R.id.osd_menu_listView);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Menu row 0 opens the audio track list; its row 0 is "Disable", which sets the audio
        // track to -1.
        clickRow(menu, 0);
        ListView tracks = (ListView) view(R.id.osd_program_language_listview);
        assertEquals(View.VISIBLE, view(R.id.osd_language).getVisibility());
        assertEquals("Disable", rowText(tracks, 0, R.id.osd_language_name));
        clickRow(tracks, 0);
        assertEquals(-1, vlc().getAudioTrack());
        assertEquals(View.GONE, view(R.id.osd_language).getVisibility());

        // A tap brings the OSD back before the menu is opened again.
        touch(100, 100, 100, 100);
        click(R.id.osd_program_menu_container);
        clickRow(menu, 0);
        click(R.id.osd_audio_left_channel);
        // The left channel button sends a type-62 frame; awaitFrame with 0 ms then returns the
        // frame already received.
        assertNotNull(box.awaitFrame(62, 2000));
        assertEquals(0, box.awaitFrame(62, 0)[2]);

        touch(100, 100, 100, 100);
        click(R.id.osd_program_menu_container);
        // Menu row 1 opens the subtitle list; its row 1, "Track 1", sets the player's mSpuTrack to
        // 2.
        clickRow(menu, 1);
        assertEquals("Track 1", rowText(tracks, 1, R.id.osd_language_name));
        clickRow(tracks, 1);
        assertEquals(2, (int) (Integer) field(vlc(), "mSpuTrack"));
    }

    @Test
    public void backStopsWatching() throws Exception {
        start();
        click(R.id.key_back);
        // Back sends a type-60 frame and finishes the screen.
        assertNotNull(box.awaitFrame(60, 2000));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Torn down here, so stopBox must not do it again.
        controller = null;
        assertNull(playing());
    }

    @Test
    public void playbackErrorShowsTheDialogThenGoesHome() throws Exception {
        // A URL the player can't play, set before the screen opens, so the first play fails.
        box.setUrl(205, "bogus://sport");
        controller = Robolectric.buildActivity(TVCastActivity.class).setup().visible();
        activity = controller.get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to play", shadowOf(dialog).getTitle().toString());
        // The positive button opens GuideCustomActivity and finishes the TV cast screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GuideCustomActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Frame 12: each reply replaces the stored entries, in order, multi-byte text whole. */
    @Test
    public void epgEntriesOfEachReplyReplaceTheLast() throws Exception {
        box.setEpg(0, "20:00;News at eight", "21:00;Film");
        box.setEpg(1, "07:00;Café crème");
        MessageSendLan sender = ((VLCApplication) RuntimeEnvironment.getApplication()).getMessageSender();
        // Asks for day 0 of the detail EPG; the reply lands in storage.
        sender.getMoreEPG(0);
        waitFor(() -> storage.getDetialEPG().size() == 2);
        assertEquals(List.of("20:00;News at eight", "21:00;Film"), storage.getDetialEPG());
        sender.getMoreEPG(1);
        // Waiting for one entry after there were two shows that the day-1 reply replaced the list
        // rather than adding to it.
        waitFor(() -> storage.getDetialEPG().size() == 1);
        assertEquals(List.of("07:00;Café crème"), storage.getDetialEPG());
    }

    /** Frame 75: each reply replaces the recordings with its entries, in order. */
    @Test
    public void pvrEntriesOfEachReplyReplaceTheLast() throws Exception {
        // A second recording, after the one seeded in connectToBox.
        box.addPvr("name:Match;date:2024-05-02;time:18:00;duration:120");
        ((VLCApplication) RuntimeEnvironment.getApplication()).getMessageSender().getPVR();
        // Both recordings come back, in the order the box holds them.
        waitFor(() -> storage.getPVRList().size() == 2);
        List<String> names = new ArrayList<String>();
        for (PVR pvr : storage.getPVRList()) {
            names.add(pvr.getmName());
        }
        assertEquals(List.of("Film", "Match"), names);
    }
}
