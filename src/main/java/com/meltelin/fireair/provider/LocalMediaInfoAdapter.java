/*
 * Loads the media rows of one type from a content provider into an in-memory list, which the
 * thumbnail worker reads through getItem and getSize. Each loader (folder, category or name
 * search) builds a where clause and calls loadAllMediaInfo. That method clears and refills both
 * the list and a map from path hash to list position. updateTempMediaInfoBookmark uses this map to
 * patch a bookmark in place. Instances are cached one per type in a three-slot array, and that
 * array is also the lock that serializes loads.
 */
package com.meltelin.fireair.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseIntArray;

import com.meltelin.fireair.app.AppConfig;
import com.meltelin.fireair.constant.Constants;
import com.meltelin.fireair.util.ThumbsWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaInfoAdapter extends ThumbsWorker.ThumbsWorkAdapter{
	/**
	 * Any of these may be ORed with 0x80000000 to ask for descending order; SORT_BY_FOLDER matches
	 * no case in the switch, so the query gets a null sort.
	 */
	static public final int SORT_BY_FOLDER = 0;
	static public final int SORT_BY_ALPHA = 1;
	static public final int SORT_BY_SIZE = 2;
	static public final int SORT_BY_LATESTPLAY = 3;

	
	private final Context mContext;
	private final int mType;

	private static final String TAG = "LocalMediaInfoAdapter";
	/**
	 * Cleared and refilled on each load, so any position handed out earlier refers only to the
	 * latest query's rows.
	 */
	private final ArrayList<LocalMediaInfo> mMeidaInfoArray = new ArrayList<LocalMediaInfo>();
	private final SparseIntArray mItemPositionMaps = new SparseIntArray(); // the KEY is the hashcode of the media path, the VALUE is the position in array

	private final ContentResolver mContentResolver;
	/**
	 * Indexed by type, so a type outside 0..2 throws ArrayIndexOutOfBoundsException; the first
	 * caller's Context is kept for that type.
	 */
	private static final LocalMediaInfoAdapter[] mInstances = new LocalMediaInfoAdapter[3];
	public static LocalMediaInfoAdapter getInstance(Context context, int type){
		if(mInstances[type] == null)
			mInstances[type] = new LocalMediaInfoAdapter(context, type);
		return mInstances[type];
	}
	public LocalMediaInfoAdapter(Context context, int type) {
		mContext = context;
		mType = type;
		mContentResolver = mContext.getContentResolver();
	}
	
	public int loadFolderMedias(int sortMethod, String path, boolean fuzzy){
		int itemsize = 0;
		// Only the exact string "/mnt" takes this branch; "/mnt/" goes to the absolute-path branch
		// below.
		if(path.equals("/mnt") ){//all medias under /mnt
			//should not use "/mnt",  need use "/mnt/"
			itemsize = loadAllMediaInfo(sortMethod, "dir like ?", new String[]{path+"%"} );
		}else if(path.startsWith("/")){
			if(!fuzzy){
				itemsize = loadAllMediaInfo(sortMethod, "dir=?", new String[]{path} ); // from the folder
			}else{
				itemsize = loadAllMediaInfo(sortMethod, "dir like ?", new String[]{path+"%"} ); // recursive with the root folder
			}
		}else{
			
			// A path not starting with "/" is treated as a predefined category name and compared
			// against Constants.PREDEF_CATEGORY entries.
			if(path.compareTo(Constants.PREDEF_CATEGORY[1])==0){//latest play
				int recordedTime = AppConfig.getInstance(null).getInt("recorded_playtime", 0);	// get it from the config!
				// Example: 0x80000000 | 3 is masked back to 3 in the switch, giving
				// "latestplaytime desc", so the newest rows after the stored threshold come first.
				itemsize = loadAllMediaInfo( 0x80000000 | LocalMediaInfoAdapter.SORT_BY_LATESTPLAY, "latestplaytime>?", new String[]{String.valueOf(recordedTime)} );
			}else if(path.compareTo(Constants.PREDEF_CATEGORY[2])==0){//latest camera 
				// Matches any folder whose path contains DCIM/Camera at any depth.
				itemsize = loadAllMediaInfo(sortMethod, "dir like ?", new String[]{"%DCIM/Camera%"} );
			}else{
				Log.w(TAG, "undefind folder");
			}
		}
		// Stays 0 for an unknown category, because no query was run.
		return itemsize;
	}
	
	/**
	 * Results are always sorted by name ascending; the fuzzy mode wraps the key in % for a
	 * substring match, and exact mode needs the whole name to match.
	 */
	public int searchMedias(String key, boolean fuzzy){
		int itemsize = 0;
		if(fuzzy){
			itemsize = loadAllMediaInfo(SORT_BY_ALPHA, "name like ?", new String[]{"%"+key+"%"} );
		}else{
			itemsize = loadAllMediaInfo(SORT_BY_ALPHA, "name = ?", new String[]{key} );
		}
		return itemsize;
	}
	
	/**
	 * The provider row is removed only if the file existed and was deleted, so the result is 0
	 * otherwise; the in-memory list is left unchanged.
	 */
	public int deleteMedia(LocalMediaInfo lmi){
		int deletecount = 0;
		File file = new File(lmi.mPath);
		Log.v(TAG, "to delete:"+lmi.mPath);
		if(file.exists()){
			if(file.delete()){
				Log.v(TAG, "delete ok");
				deletecount = mContentResolver.delete(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, "hashcode = ? ",
						new String[]{String.valueOf(lmi.mKey)});
			}
		}
		return deletecount;
	}
	
	/**
	 * Returns the row count, and the list and map end up empty when the cursor is null or has no
	 * rows. Because the lock is the shared instances array, loads for different types also run one
	 * at a time.
	 */
	public int loadAllMediaInfo(int sortMethod, String where, String[] whereArg){
		synchronized(mInstances){
			final String[] projection = new String[] { "_id", "type", "dir",
					"name", "path", "duration",
					"bookmark", "mediainfogetted", "hashcode"};
			int querycount = 0;
			mMeidaInfoArray.clear();
			mItemPositionMaps.clear();
			String sort = null;
			// the high bit of sortMethod selects descending order
			switch(0x7fffffff & sortMethod){
			case SORT_BY_ALPHA: sort = "name"; break;
			case SORT_BY_SIZE: sort = "filesize"; break;
			case SORT_BY_LATESTPLAY: sort = "latestplaytime"; break;
			}

			if( (0x80000000 & sortMethod) != 0 ){//desc
				 sort+=" desc";
			}
			
			// The caller's where text is wrapped in its own parentheses, so an OR inside it stays
			// bounded by the activemedia and type filters; values are bound through whereArg.
			Cursor cursor = mContentResolver.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, projection, "(activemedia=1) AND (" +
					"type=" + mType + ") AND (" + where + ")", whereArg, sort);
			
			if (cursor != null && cursor.moveToFirst()) {
				querycount =  cursor.getCount();
				for (int i = 0; i < querycount; i++) {
						LocalMediaInfo lmi = new LocalMediaInfo();
						// mNum is the row index, which equals the item's list position and is the
						// value stored in the position map.
						lmi.mNum = i;
						lmi.mType = cursor.getInt(cursor.getColumnIndex("type"));
						lmi.mName = cursor.getString(cursor.getColumnIndex("name"));
						lmi.mKey = cursor.getInt(cursor.getColumnIndex("hashcode"));
						lmi.mDuration  = cursor.getInt(cursor.getColumnIndex("duration"));
						lmi.mBookmark   = cursor.getInt(cursor.getColumnIndex("bookmark"));
						lmi.mPath = cursor.getString(cursor.getColumnIndex("path"));
						lmi.mMediaInfoGetted = cursor.getInt(cursor.getColumnIndex("mediainfogetted"));
						Log.d(TAG, "loadAllMediaInfo path:"+lmi.mPath);
						mMeidaInfoArray.add(lmi);
						
						// Keyed by String.hashCode of the path; if two paths share a hash, the
						// later row's position overwrites the earlier one.
						mItemPositionMaps.put(lmi.mPath.hashCode(), lmi.mNum);
						cursor.moveToNext();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			Log.i(TAG, "**************************************");
			List<String> foldersArray = new ArrayList<String>();
			testloadAllFolders(foldersArray);
			Log.i(TAG, "************************************** over");
			return querycount;
		}
	}
	
	/**
	 * Only active folders of type 0 under "/mnt" are added, but the return value is the full
	 * cursor row count, which can exceed the number of paths added.
	 */
	public int testloadAllFolders( List<String> foldersArray ){
			final String[] projection = new String[] {
					"_id", "dir" };
			int folderCount = 0;
			Cursor cursor = mContentResolver.query(LocalMediaProviderContract.FOLDER_PATH_CONTENTURI, projection, "(activemedia=1) AND (" +
					"type=0)", null,  null);
			Log.v(TAG, "loadAllFolders getCount="+(cursor != null ? cursor.getCount() : 0) );

			if (cursor != null && cursor.moveToFirst()) {
				folderCount = cursor.getCount();
				for (int i = 0; i < folderCount; i++) {
						String dir = cursor.getString(cursor.getColumnIndex("dir"));
						if(dir.startsWith("/mnt")) {
							foldersArray.add(dir);
							Log.v(TAG, "folder "+ i +" path:" + dir);
							}
						cursor.moveToNext();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return folderCount;
	}

	/**
	 * Unlike the method above, it has no type or prefix filter, and it appends to the caller's
	 * list without clearing it first.
	 */
	public int loadAllFolders( List<String> foldersArray ){
		final String[] projection = new String[] {
				"_id", "dir" };
		int folderCount = 0;
		Cursor cursor = mContentResolver.query(LocalMediaProviderContract.FOLDER_PATH_CONTENTURI, projection, "(activemedia=1)" , null,  null);
		Log.v(TAG, "loadAllFolders getCount="+(cursor != null ? cursor.getCount() : 0) );

		if (cursor != null && cursor.moveToFirst()) {
			folderCount = cursor.getCount();
			for (int i = 0; i < folderCount; i++) {
					String dir = cursor.getString(cursor.getColumnIndex("dir"));
						foldersArray.add(dir);
						Log.v(TAG, "folder "+ i +" path:" + dir);
					cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return folderCount;
	}
	
	/**
	 * Changes only the cached copy and writes nothing to the provider; a path not in the latest
	 * load, or an empty list, leaves everything as is.
	 */
	public void updateTempMediaInfoBookmark( String path, int bookmark ){
		if(mMeidaInfoArray.size()>0){
			// -1 is the lookup's default for a missing key, which means the path was not in the
			// latest load.
			int position = mItemPositionMaps.get( path.hashCode(), -1 );
			if(position < 0){
				return;
			}
			LocalMediaInfo lmif = mMeidaInfoArray.get( position );
			if(lmif!=null){
				lmif.mBookmark = bookmark;
			}
		}
	}
	
	/**
	 * Reads all columns of the first row with that hashcode, or returns null if none exists. Only
	 * this method fills width, height and size; type, bookmark and mNum keep their defaults.
	 */
	public LocalMediaInfo loadDetailMediaInfo(final int hashcodes){
		LocalMediaInfo lmifr = null;
		Cursor cursor = mContentResolver.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, null, "hashcode=?", new String[]{String.valueOf(hashcodes)} ,  null);

		if (cursor != null && cursor.moveToFirst()) {
			lmifr = new LocalMediaInfo();
			lmifr.mPath = cursor.getString(cursor.getColumnIndex("path"));
			lmifr.mName = cursor.getString(cursor.getColumnIndex("name"));
			lmifr.mKey = cursor.getInt(cursor.getColumnIndex("hashcode"));
			lmifr.mDuration = cursor.getInt(cursor.getColumnIndex("duration"));
			lmifr.mWidth = cursor.getInt(cursor.getColumnIndex("width"));
			lmifr.mHeight = cursor.getInt(cursor.getColumnIndex("height"));
			lmifr.mSize = cursor.getLong(cursor.getColumnIndex("filesize"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return lmifr;
	}
	/**
	 * Positions run from 0 to getSize()-1 of the latest load; an index outside that range throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public Object getItem(int num) {
		return mMeidaInfoArray.get(num);
	}

	@Override
	public int getSize() {
		return mMeidaInfoArray.size();
	}
}
