/*
 * Fills the media table with rows in /mnt/music, loads the folder through LocalMediaInfoAdapter in
 * alphabetical order, and steps a DlnaMediaProvider from the last track through each play mode.
 * Only the active type-2 rows are listed, so positions 0 to 2 are a.mp3, b.mp3 and c.mp3. All
 * calls run in one sequence on one provider, so each expected path depends on where the calls
 * before it left the current item.
 */
package com.meltelin.fireair.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ContentValues;

import com.meltelin.fireair.app.AppConfig;
import com.meltelin.fireair.provider.LocalMediaInfoAdapter;
import com.meltelin.fireair.provider.LocalMediaProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Next and previous by play mode, over the audio of one folder as LocalMediaInfoAdapter lists it. */
@RunWith(RobolectricTestRunner.class)
public class DlnaMediaProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void insert(String name, int type, int active) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("dir", "/mnt/music");
        values.put("name", name);
        values.put("path", "/mnt/music/" + name);
        values.put("hashcode", name.hashCode());
        values.put("activemedia", active);
        app.getContentResolver().insert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, values);
    }

    @Test
    public void stepsNextAndPreviousByPlayMode() {
        // Inserted out of order, so the alphabetical sort, not insertion order, fixes the
        // positions.
        insert("c.mp3", 2, 1);
        insert("a.mp3", 2, 1);
        insert("b.mp3", 2, 1);
        // activemedia 0 keeps gone.mp3 out, and the image row has another type, which is why the
        // load counts 3 of the 5 rows.
        insert("gone.mp3", 2, 0);
        insert("cover.jpg", 0, 1);
        LocalMediaInfoAdapter adapter = new LocalMediaInfoAdapter(app, 2);
        assertEquals(3, adapter.loadFolderMedias(LocalMediaInfoAdapter.SORT_BY_ALPHA, "/mnt/music", false));
        DlnaMediaProvider provider = new DlnaMediaProvider(adapter, 2);
        DlnaMediaProvider.DlnaMediaInfo last = new DlnaMediaProvider.DlnaMediaInfo();
        // Index 2 is c.mp3's place in the sorted list, the last one.
        last.index = 2;
        last.path = "/mnt/music/c.mp3";
        provider.setCurrent(last);

        provider.setPlayMode(app, DlnaMediaProvider.DLNA_PLAYMODE_SEQUENCE);
        // In sequence mode these flags give null past the last track, while the next call with the
        // flags reversed wraps to a.mp3.
        assertNull(provider.getNext(false, true));
        assertEquals("/mnt/music/a.mp3", provider.getNext(true, false).path);
        provider.setPlayMode(app, DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_ONE);
        // Repeat one returns the very object set as current, which also shows the call before did
        // not replace it.
        assertSame(last, provider.getNext(false, true));
        provider.setPlayMode(app, DlnaMediaProvider.DLNA_PLAYMODE_REPEAT_ALL);
        // Repeat all wraps past the last track to a.mp3.
        assertEquals("/mnt/music/a.mp3", provider.getNext(false, true).path);
        assertEquals("/mnt/music/c.mp3", provider.getPrev(false).path);
        // b.mp3 follows a.mp3, so the getPrev(false) just before returned c.mp3 without moving off
        // a.mp3.
        assertEquals("/mnt/music/b.mp3", provider.getNext(false, true).path);
        assertEquals("/mnt/music/a.mp3", provider.getPrev(true).path);
        provider.setPlayMode(app, DlnaMediaProvider.DLNA_PLAYMODE_ONCE);
        assertNull(provider.getNext(false, true));
        // setPlayMode also saves the mode in AppConfig under DlnaAudioPlayMode; the default of -1
        // makes a missing value fail.
        assertEquals(DlnaMediaProvider.DLNA_PLAYMODE_ONCE, AppConfig.getInstance(app).getInt("DlnaAudioPlayMode", -1));
    }
}
