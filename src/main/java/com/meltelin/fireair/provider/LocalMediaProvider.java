/*
 * Serves one SQLite table through two URIs: mediainfo for reading and writing rows, and folder for
 * reading the same rows grouped by dir. The helper opens the database file on first use. query
 * checks the URI itself, while every write goes through table(), which accepts only mediainfo.
 */
package com.meltelin.fireair.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The media files found under /mnt, as LocalMediaProviderContract describes them. The folder URI
 * is read only.
 */
public class LocalMediaProvider extends ContentProvider {
	private static final String TABLE = "mediainfo";
	private static final int MEDIAINFO = 1;
	private static final int FOLDER = 2;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(LocalMediaProviderContract.AUTHORITY, "mediainfo", MEDIAINFO);
		sUriMatcher.addURI(LocalMediaProviderContract.AUTHORITY, "folder", FOLDER);
	}

	private SQLiteOpenHelper mDbHelper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade: raising the version would leave the old table as it
		// is.
		mDbHelper = new SQLiteOpenHelper(getContext(), "localmedia.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
						+ " dir TEXT, name TEXT, path TEXT, duration INTEGER DEFAULT 0, bookmark INTEGER DEFAULT 0,"
						+ " mediainfogetted INTEGER DEFAULT 0, hashcode INTEGER, activemedia INTEGER DEFAULT 1,"
						+ " filesize INTEGER DEFAULT 0, latestplaytime INTEGER DEFAULT 0, width INTEGER DEFAULT 0,"
						+ " height INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = sUriMatcher.match(uri);
		if (match != MEDIAINFO && match != FOLDER) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The folder URI passes dir as GROUP BY, so SQLite returns one row per folder; the
		// selection still applies before the grouping.
		return mDbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				match == FOLDER ? "dir" : null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for either URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDbHelper.getWritableDatabase().insert(table(uri), null, values);
		// SQLite returns -1 on a failed insert, which becomes a null URI here.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	/** All rows in one transaction, as a scan adds many. */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = table(uri);
		int count = 0;
		// One transaction makes a large scan commit once instead of once per row; a row that fails
		// to insert is skipped, and the rest still commit.
		db.beginTransaction();
		try {
			for (ContentValues row : values) {
				if (db.insert(table, null, row) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDbHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDbHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	private static String table(Uri uri) {
		// Writes to the folder URI throw, which keeps it read only.
		if (sUriMatcher.match(uri) != MEDIAINFO) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLE;
	}
}
