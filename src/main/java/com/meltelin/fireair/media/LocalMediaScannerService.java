/*
 * Brings the media table in line with the files under one folder. It loads the active rows under
 * that path, lets LocalMediaScanner walk the folder, inserts the new rows it returns in one batch,
 * and marks inactive every loaded row the scanner did not see. IntentService runs the requests one
 * at a time on its worker thread.
 */
package com.meltelin.fireair.media;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseArray;

import com.meltelin.fireair.provider.LocalMediaProviderContract;

import java.util.Vector;

/**
 * Scans the folder given in extra_dev_path for media, one request at a time, in the background.
 * New files are added to the media table and rows whose files are gone become inactive; the
 * photoscan_start and photoscan_finish broadcasts frame the scan.
 */
public class LocalMediaScannerService extends IntentService {

	public LocalMediaScannerService() {
		super("LocalMediaScannerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String devPath = intent == null ? null : intent.getStringExtra("extra_dev_path");
		// Any other action, a null intent or a missing path ends the request without a broadcast.
		if (!"com.meltelin.fireair.ACTION_MEDIASCAN".equals(intent == null ? null : intent.getAction())
				|| devPath == null) {
			return;
		}
		sendBroadcast(new Intent("com.meltelin.fireair.BROADCAST.photoscan_start"));
		ContentResolver resolver = getContentResolver();
		SparseArray<String> original = new SparseArray<String>();
		Cursor cursor = resolver.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
				new String[] { "hashcode", "path" }, "(activemedia=1) AND (path like ?)",
				new String[] { devPath + "/%" }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				original.put(cursor.getInt(0), cursor.getString(1));
			}
			cursor.close();
		}

		LocalMediaScanner scanner = LocalMediaScanner.getInstance();
		Vector<ContentValues> added = new Vector<ContentValues>();
		scanner.scan(devPath, original, added);
		resolver.bulkInsert(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI,
				added.toArray(new ContentValues[added.size()]));

		SparseArray<String> exist = scanner.getExsitRecordersArray();
		ContentValues inactive = new ContentValues();
		inactive.put("activemedia", 0);
		for (int i = 0; i < original.size(); i++) {
			// Rows are keyed by their hashcode column; a key missing from the scanner's found set
			// means its file is gone.
			if (exist.indexOfKey(original.keyAt(i)) < 0) {
				resolver.update(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, inactive,
						"hashcode=?", new String[] { String.valueOf(original.keyAt(i)) });
			}
		}
		sendBroadcast(new Intent("com.meltelin.fireair.BROADCAST.photoscan_finish"));
	}
}
