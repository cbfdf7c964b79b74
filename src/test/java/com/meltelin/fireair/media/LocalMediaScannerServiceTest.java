/*
 * Runs LocalMediaScannerService over a temporary folder under /mnt holding a jpg, an mp3, an mp4
 * in a subfolder and a txt file, and checks what the scan writes to the media and folder tables.
 * Each scan starts the service with the folder as extra_dev_path, then waits for the finish
 * broadcast, which a receiver registered before each test records without the common action
 * prefix. A second scan after deleting the mp3 shows a vanished file kept as a row with
 * activemedia 0. A last test writes a row directly and reads back a size above the int range
 * through LocalMediaInfoAdapter.
 */
package com.meltelin.fireair.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.meltelin.fireair.provider.LocalMediaInfoAdapter;
import com.meltelin.fireair.provider.LocalMediaProviderContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The media scan as MediaShareFragment starts it, over a temporary folder under /mnt. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaScannerServiceTest {
    private File root;
    /**
     * Filled by the receiver; scan clears it before each run.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void makeMedia() throws Exception {
        root = Files.createTempDirectory(new File("/mnt").toPath(), "fireair-scan").toFile();
        // trip gives the folder table a second row and puts c.mp4 one level down.
        new File(root, "trip").mkdir();
        Files.write(new File(root, "a.jpg").toPath(), new byte[] { 1 });
        Files.write(new File(root, "b.mp3").toPath(), new byte[] { 2, 2 });
        Files.write(new File(root, "trip/c.mp4").toPath(), new byte[] { 3, 3, 3 });
        // notes.txt is on disk yet absent from the expected rows, so files of other kinds are not
        // listed.
        Files.write(new File(root, "notes.txt").toPath(), new byte[] { 4 });
        IntentFilter filter = new IntentFilter("com.meltelin.fireair.BROADCAST.photoscan_start");
        filter.addAction("com.meltelin.fireair.BROADCAST.photoscan_finish");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the common prefix, e.g. photoscan_finish.
                broadcasts.add(intent.getAction().replace("com.meltelin.fireair.BROADCAST.", ""));
            }
        }, filter);
    }

    @After
    public void deleteMedia() throws Exception {
        // trip is emptied and removed first, because File.delete leaves a folder with files in it
        // and the loop below deletes only one level.
        new File(root, "trip/c.mp4").delete();
        new File(root, "trip").delete();
        for (File file : root.listFiles())
            file.delete();
        root.delete();
    }

    private void scan() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalMediaScannerService.class)
                .setAction("com.meltelin.fireair.ACTION_MEDIASCAN")
                .putExtra("extra_dev_path", root.getPath());
        // Cleared first, so only this run's broadcasts are checked.
        broadcasts.clear();
        Robolectric.buildService(LocalMediaScannerService.class, intent).create().startCommand(0, 1);
        // Up to 300 rounds of 10 ms, draining the main looper so queued broadcasts are delivered.
        for (int i = 0; i < 300 && !broadcasts.contains("photoscan_finish"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one start and one finish, in that order.
        assertEquals("[photoscan_start, photoscan_finish]", broadcasts.toString());
    }

    /** The columns of each row, joined by spaces, in the order of the first column. */
    private static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        // Sorted by the first column, so the media table comes back in name order: a.jpg, b.mp3,
        // c.mp4.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, null, null, columns[0])) {
            while (c.moveToNext()) {
                // Every column is read as a string, so numbers come back as text such as 0 or 1.
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < columns.length; i++)
                    row.append(' ').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void fillsTheMediaTableAndMarksVanishedFilesInactive() throws Exception {
        scan();
        // Each row is name, type and activemedia; the jpg gets type 0, the mp3 type 2 and the mp4
        // type 1.
        List<String> media = new ArrayList<String>(Arrays.asList("a.jpg 0 1", "b.mp3 2 1", "c.mp4 1 1"));
        assertEquals(media, rows(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, "name", "type", "activemedia"));
        // Ordered by dir, the root comes before root/trip, because it is a prefix of it.
        assertEquals(Arrays.asList(root.getPath(), root.getPath() + "/trip"),
                rows(LocalMediaProviderContract.FOLDER_PATH_CONTENTURI, "dir"));

        assertTrue(new File(root, "b.mp3").delete());
        scan();
        // The row stays with activemedia 0 instead of being removed, and the other rows are
        // unchanged.
        media.set(1, "b.mp3 2 0");
        assertEquals(media, rows(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, "name", "type", "activemedia"));
    }

    @Test
    public void detailInfoKeepsASizeOf2GbAndMore() {
        ContentValues values = new ContentValues();
        values.put("type", 1);
        values.put("dir", root.getPath());
        values.put("name", "big.mp4");
        values.put("path", root.getPath() + "/big.mp4");
        // 3000000000 is above the largest int, 2147483647, so a size kept as int would read back
        // wrong.
        values.put("filesize", 3000000000L);
        // 7 is the key loadDetailMediaInfo looks the row up by.
        values.put("hashcode", 7);
        RuntimeEnvironment.getApplication().getContentResolver().insert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, values);
        assertEquals(3000000000L, new LocalMediaInfoAdapter(RuntimeEnvironment.getApplication(), 1).loadDetailMediaInfo(7).mSize);
    }
}
