/*
 * Drives the device picker's finder page under Robolectric; devices are found through the
 * DeviceManager singleton, and the list it finds is set by the fireair.devices system property.
 * Tests that need a known start first search with an empty property and wait until no device is
 * left, then build the picker, change the property and start a new search through the refresh
 * button or a network change. Network changes are fed straight to the listeners the FireairManager
 * keeps in its mSettingListeners field. tearDown idles the main looper before destroying the
 * picker and tears down the test bed even if that fails.
 */
package com.meltelin.fireair.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.softwinner.fireair.FireairDevice;
import android.softwinner.fireair.FireairManager;
import android.softwinner.fireair.OnSettingChangeListener;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.provider.LocalMediaInfoAdapter;
import com.meltelin.fireair.provider.LocalMediaProviderContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The device picker: searching, the device list, picking or clearing the target, and the network state. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDeviceActivityTest {
    /**
     * The application through which the DeviceManager and FireairManager singletons are reached.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestBed bed = new TestBed();
    private ActivityController<RemoteDeviceActivity> picker;

    @After
    public void tearDown() {
        try {
            // Runs the work still posted before the picker is torn down.
            shadowOf(Looper.getMainLooper()).idle();
            picker.pause().stop().destroy();
        } finally {
            bed.tearDown();
        }
    }

    private <T extends View> T view(int id) {
        return picker.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int shown(View parent, int id) {
        // Returns the resource id that a child image's drawable was made from, so tests compare
        // drawables by id.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchesThenPicksAndClearsTheTarget() throws Exception {
        // An empty list makes the search find nothing, so the singleton holds no devices before
        // the picker is built.
        System.setProperty("fireair.devices", "");
        DeviceManager dm = DeviceManager.getInstance(app);
        dm.search();
        TestBed.waitFor(() -> dm.getDevices().isEmpty());
        picker = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();
        assertEquals("Devices", text(R.id.title_tv));
        assertEquals("No target device", text(R.id.target_state_tv));
        assertEquals(View.VISIBLE, view(R.id.device_finder_nodevices_container).getVisibility());

        System.setProperty("fireair.devices", "Box@127.0.0.43:8,64,256");
        view(R.id.title_refresh_bttn).performClick();
        // While a search runs, the progress bar replaces the refresh button.
        assertEquals(View.GONE, view(R.id.title_refresh_bttn).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progressbar_searching).getVisibility());
        ListView list = view(R.id.remote_devices);
        TestBed.waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Box", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("127.0.0.43", ((TextView) row.findViewById(R.id.summary_tv)).getText().toString());
        assertEquals(R.drawable.ic_device_3, shown(row, R.id.label_iv));
        assertEquals(R.drawable.ic_unselected, shown(row, R.id.state_iv));
        assertEquals(View.GONE, view(R.id.device_finder_nodevices_container).getVisibility());
        // Eight seconds of looper time let the search end and bring back the refresh button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, view(R.id.title_refresh_bttn).getVisibility());
        assertEquals(View.GONE, view(R.id.progressbar_searching).getVisibility());

        // Clicking an unselected row makes its device the target.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Selected: Box", text(R.id.connect_state_tv));
        assertEquals("Target ready", text(R.id.target_state_tv));
        assertEquals(R.drawable.ic_selected, shown(list.getChildAt(0), R.id.state_iv));
        // The component icons are looked up on the whole window, not only on the finder's page,
        // and with this box's components all three show as supported.
        assertEquals(R.drawable.ic_media_share_comp_supported, shown(picker.get().getWindow().getDecorView(), R.id.component_dmr_iv));
        assertEquals(R.drawable.ic_remote_tv_comp_supported, shown(picker.get().getWindow().getDecorView(), R.id.component_remote_tv_iv));
        assertEquals(R.drawable.ic_mirror_comp_supported, shown(picker.get().getWindow().getDecorView(), R.id.component_mirror_iv));

        // Clicking the selected row again clears the target, and the icons go back to unselected
        // and unsupported.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No target device", text(R.id.connect_state_tv));
        assertEquals("No target device", text(R.id.target_state_tv));
        assertEquals(R.drawable.ic_unselected, shown(list.getChildAt(0), R.id.state_iv));
        assertEquals(R.drawable.ic_media_share_comp_unsupport, shown(picker.get().getWindow().getDecorView(), R.id.component_dmr_iv));
    }

    @Test
    public void showsWhenTheNetworkIsGoneAndOpensWifiSettings() throws Exception {
        System.setProperty("fireair.devices", "");
        DeviceManager dm = DeviceManager.getInstance(app);
        dm.search();
        TestBed.waitFor(() -> dm.getDevices().isEmpty());
        picker = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();
        View noNetwork = view(R.id.device_finder_nonetwork_container);
        assertEquals(View.GONE, noNetwork.getVisibility());
        // The SDK tells its listeners of each change of the phone's network.
        List<OnSettingChangeListener> listeners = ReflectionHelpers.getField(FireairManager.getInstance(app), "mSettingListeners");
        for (OnSettingChangeListener listener : listeners)
            listener.OnNetworkSettingChange(false);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        view(R.id.device_finder_nonetwork_setting_btn).performClick();
        // Started on the application rather than the activity, so it is read from the
        // application's shadow.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // A box comes in reach with the network, and the finder looks for it again. Whatever
        // the drop set off on the SDK's thread has run by then.
        Thread.sleep(300);
        System.setProperty("fireair.devices", "Box@127.0.0.42:8");
        for (OnSettingChangeListener listener : listeners)
            listener.OnNetworkSettingChange(true);
        assertEquals(View.GONE, noNetwork.getVisibility());
        ListView list = view(R.id.remote_devices);
        TestBed.waitFor(() -> list.getChildCount() == 1);
    }

    @Test
    public void theFinderListensToTheNetworkOnceHoweverOftenItsTabComesBack() throws Exception {
        picker = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();
        List<OnSettingChangeListener> listeners = ReflectionHelpers.getField(FireairManager.getInstance(app), "mSettingListeners");
        // Counted after the first setup, when the finder has already registered.
        int registered = listeners.size();
        View finder = view(R.id.remote_devices);
        ViewPager pages = view(R.id.pager);
        // The finder's page is let go two pages away, and made again on return.
        pages.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pages.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // A different view instance shows that the page was rebuilt.
        assertNotSame(finder, view(R.id.remote_devices));
        // The rebuilt page must not add a second listener.
        assertEquals(registered, listeners.size());
    }

    @Test
    public void aMediaItemDroppedOnThePickerPlaysOnTheTarget() throws Exception {
        // Component "8" of the target is the renderer whose state the test waits on.
        FireairDevice renderer = TestBed.target("Box@127.0.0.49:8", "127.0.0.49").getComponent("8");
        File track = new File(bed.media("hometv-f.mp3"), "hometv-f.mp3");
        // The list the item is dragged from.
        ContentValues row = new ContentValues();
        // Type 2 is also given to the adapter and to the intent's mediaType extra, so all three
        // refer to the same list.
        row.put("type", 2);
        row.put("dir", bed.root.getPath());
        row.put("name", track.getName());
        row.put("path", track.getPath());
        app.getContentResolver().insert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, row);
        // Loads the folder into the type-2 adapter, so index 0 in the intent names this track.
        LocalMediaInfoAdapter.getInstance(app, 2).loadFolderMedias(LocalMediaInfoAdapter.SORT_BY_ALPHA, bed.root.getPath(), false);
        picker = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().visible();

        // The intent names the track both by its file URI and by its index and name in the loaded
        // list.
        Intent play = new Intent("com.sofrwinner.fireair.ACTION_DLNA_PLAY", Uri.fromFile(track))
                .putExtra("mediaType", 2).putExtra("mediaIndex", 0).putExtra("mediaName", track.getName());
        ClipData clip = ClipData.newIntent("Intent", play);
        ImageView thumb = new ImageView(picker.get());
        View window = picker.get().getWindow().getDecorView();
        // A view receives the drop only if it accepted the drag start, so the start is dispatched
        // first with the same description and local state.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).setLocalState(thumb).build());
        // The drop at (50,50) carries the clip that holds the play intent.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(50).setY(50)
                .setClipData(clip).setClipDescription(clip.getDescription()).setLocalState(thumb).build());
        bed.startServices();
        // Passes once the renderer reports PLAYING for a URI ending in the track's file name.
        TestBed.waitFor(() -> "PLAYING".equals(renderer.transportState) && renderer.uri.endsWith("/hometv-f.mp3"));
    }
}
