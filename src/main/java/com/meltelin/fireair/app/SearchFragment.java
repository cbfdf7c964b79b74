/*
 * Searches the local media database for active items whose name contains the typed text, lists
 * them with thumbnails, and plays the one tapped. Pressing the search button runs search(), whose
 * background step fills mSearchMediaInfoAdapter.mFoundArray through queryDataAll. onPostExecute
 * then copies those results into mMeidaInfoArray and refreshes SearchThumbsAdapter. That adapter
 * reads the same results back through mThumbsFetcher, which onCreate links to
 * mSearchMediaInfoAdapter before any view is built. A tap hands the item to FireairMediaPlayer, or
 * opens it with a view intent if the player declines.
 */
package com.meltelin.fireair.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DlnaMediaProvider;
import com.meltelin.fireair.core.DlnaPlayerService;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.provider.LocalMediaInfo;
import com.meltelin.fireair.provider.LocalMediaProviderContract;
import com.meltelin.fireair.util.ThumbsCache;
import com.meltelin.fireair.util.ThumbsFetcher;
import com.meltelin.fireair.util.ThumbsWorker;
import com.meltelin.fireair.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class SearchFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	private static final String TAG = "SearchFragment";	
	public static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Disk cap for the thumbnail cache: 1024 * 1024 * 200 = 209,715,200 bytes.
	 */
	private static final int THUMBS_DISKCACHE_SIZE = 1024 * 1024 * 200;
	
	private LayoutInflater mLayoutInflater = null;

	private EditText mSearchEditText = null;
	private ImageButton mSearchImageBtn = null;

	private View mMediaSearchScanProgressView = null;
	private TextView mNoMediaTextView = null;
	private ListView mListView = null;  
	
	private SearchThumbsAdapter mAdapter = null;
	private ContentResolver mContentResolver = null;
	private ThumbsFetcher mThumbsFetcher = null;
	/**
	 * Holds the search results and is shared by the thumb fetcher, the list adapter and each
	 * DlnaMediaProvider made on a tap, so a list position means the same item to all three.
	 */
	private SearchMediaInfoAdapter mSearchMediaInfoAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		
        ThumbsCache.ImageCacheParams cacheParams = new ThumbsCache.ImageCacheParams(IMAGE_CACHE_DIR);
        // The memory cache gets a fifteenth of the app's memory class in bytes; for a class of 64
        // that is 1024 * 1024 * 64 / 15 = 4,473,924 bytes.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 15;
        cacheParams.diskCacheSize = THUMBS_DISKCACHE_SIZE;
		mThumbsFetcher = new ThumbsFetcher(getActivity());
		mSearchMediaInfoAdapter = new SearchMediaInfoAdapter();
		// SearchThumbsAdapter.getCount and getItem go through mThumbsFetcher.getAdapter(), so this
		// link is what ties the list to the result arrays.
		mThumbsFetcher.setAdapter(mSearchMediaInfoAdapter);
		mThumbsFetcher.initLoadingImage();
		mThumbsFetcher.setImageCache(ThumbsCache.findOrCreateCache(getActivity(), cacheParams));
		mThumbsFetcher.setAthumbEnable(false);

		mAdapter = new SearchThumbsAdapter(getActivity());
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		
		// Queries in queryDataAll use this resolver; they can only start from the search button,
		// which is wired up just below, so it is set before any search runs.
		mContentResolver = getActivity().getContentResolver();
		mLayoutInflater = inflater;
		View v = mLayoutInflater.inflate(R.layout.tab_content_medias_search,
				container, false);
		initView(v);
		return v;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves long presses unhandled; no action is bound to them.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Log.i(TAG, "onItemClick");
		// The position indexes mMeidaInfoArray, the same array the list draws, since both are
		// refreshed together in onPostExecute.
		LocalMediaInfo localMedia = (LocalMediaInfo)mSearchMediaInfoAdapter.getItem(position);
		DlnaMediaProvider.DlnaMediaInfo dlnaMedia = new DlnaMediaProvider.DlnaMediaInfo();
		// mNum is the item's place among the /mnt results, equal to its list position; getView
		// compares the current media's index with the row position to mark the playing row.
		dlnaMedia.index = localMedia.mNum;
		dlnaMedia.type = localMedia.mType;
		dlnaMedia.path = localMedia.mPath;
		dlnaMedia.name = localMedia.mName;
		
		FireairMediaPlayer mp = FireairMediaPlayer.getInstance(getActivity());
		// The provider wraps the whole result adapter and the clicked item's type, and is set
		// current at the clicked item before it goes to the player.
		DlnaMediaProvider mediaProvider = new DlnaMediaProvider(mSearchMediaInfoAdapter, dlnaMedia.type);
		mediaProvider.setCurrent(dlnaMedia);
		mp.setMediaProvider(mediaProvider);
		Log.i(TAG, "dlnaMedia.index = " + dlnaMedia.index);
		Log.i(TAG, "dlnaMedia.name = " + dlnaMedia.name);
		if (!mp.enterPlay()) {
			playMediaLocal(localMedia);
		}
		Log.i(TAG, "enterPlay over");
	}
	private void playMediaLocal(LocalMediaInfo mediaInfo){
		Intent intent =  new Intent(); 
		// Same string as Intent.ACTION_VIEW.
		intent.setAction("android.intent.action.VIEW"); 
		// media type: 2 = music, 0 = photo, 1 = video
		if(mediaInfo.mType == 2){
			intent.setDataAndType(Uri.fromFile(new File(mediaInfo.mPath)), "audio/*");
		}else if(mediaInfo.mType == 0){
			intent.setDataAndType(Uri.fromFile(new File(mediaInfo.mPath)), "image/*");
		}else if(mediaInfo.mType == 1){
			intent.setDataAndType(Uri.fromFile(new File(mediaInfo.mPath)), "video/*");
		}
		// For a type other than 0, 1 or 2 no data or MIME type is set, so the intent carries only
		// the action.
		startActivity(intent);
	}

	private void initView(View v) {
		mListView = (ListView) v.findViewById(R.id.search_listView);
		mNoMediaTextView = (TextView) v.findViewById(R.id.textview_search_no_media);
		mMediaSearchScanProgressView = v.findViewById(R.id.progressbar_searchscan);
		mSearchEditText = (EditText) v.findViewById(R.id.search_edittext);
		mSearchImageBtn = (ImageButton) v.findViewById(R.id.search_img_btn);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mSearchImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "search Button onClick");
				search();
			}
		});
	}
	
	private void showMediaSearchProgressBar(boolean bShow) {
		mMediaSearchScanProgressView.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void showNoMediaTextView(boolean bShow) {
		mNoMediaTextView.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
	
	private void getDataFromDataBase() {
		mSearchMediaInfoAdapter.loadSearchMedias();
	}
	
	private void search() {
		// onPreExecute and onPostExecute run on the UI thread and switch the progress and empty
		// views; only doInBackground runs the query.
		new AsyncTask<Integer, Integer, String[]>() {
			@Override
			protected void onPreExecute() {
				Log.i(TAG, "onPreExecute");
				showMediaSearchProgressBar(true);
				showNoMediaTextView(false);
			}

			@Override
			protected String[] doInBackground(Integer... params) {
				Log.i(TAG, "doInBackground");
				// Fills mFoundArray only; the array the list reads is left as it was while the
				// query runs.
				getDataFromDataBase();
				return null;
			}

			@Override
			protected void onPostExecute(String[] result) {
				Log.i(TAG, "onPostExecute");
				showMediaSearchProgressBar(false);
				// The result reaches the list's array only here, on the UI thread that reads it.
				mSearchMediaInfoAdapter.mMeidaInfoArray.clear();
				mSearchMediaInfoAdapter.mMeidaInfoArray.addAll(mSearchMediaInfoAdapter.mFoundArray);
				mAdapter.notifyDataSetChanged();
				// getSize counts the freshly copied mMeidaInfoArray, so the empty message shows
				// when no match under /mnt was found.
				if(mSearchMediaInfoAdapter.getSize() <= 0){
					showNoMediaTextView(true);
				}
			}
		}.execute(0);
	}

	private class SearchMediaInfoAdapter extends ThumbsWorker.ThumbsWorkAdapter{
		/**
		 * Read by the list and the thumb fetcher; it is changed only in onPostExecute.
		 */
		private final ArrayList<LocalMediaInfo> mMeidaInfoArray =  new ArrayList<LocalMediaInfo>();
		// Filled by the query off the UI thread; copied to mMeidaInfoArray when the search ends.
		private final ArrayList<LocalMediaInfo> mFoundArray =  new ArrayList<LocalMediaInfo>();
		@Override
		public Object getItem(int position) {
			return mMeidaInfoArray.get(position);
		}

		@Override
		public int getSize() {
			return mMeidaInfoArray.size();
		}
		
        /**
         * Reloads the media whose name matches the search text.
         */
        public void loadSearchMedias() {
        	// Earlier results are dropped first, so each search lists only its own matches.
        	mFoundArray.clear();
        	queryDataAll();
        }
        
        private void queryDataAll(){
        	int type = -1;
        	int num = 0;
			StringBuilder columuns = new StringBuilder();
			columuns.append("_id").append(",")
			 .append("type").append(",")
			 .append("dir").append(",")
			 .append("name").append(",")
			 .append("path").append(",")
			 .append("duration").append(",")
			 .append("bookmark").append(",")
			 .append("mediainfogetted").append(",")
			 .append("hashcode");
			// The comma-joined names are split back into a nine-entry projection array.
			String[] projection = columuns.toString().split(",");
			String searchStr = mSearchEditText.getText().toString();
			Log.i(TAG, "searchStr = " + searchStr);
			// The search text is a bound argument wrapped in %, so "abc" matches any name
			// containing abc, and empty text gives "%%", matching every active row; a % or _ typed
			// by the user still acts as a wildcard. Rows come back sorted by name.
			Cursor cursor = mContentResolver.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, projection, 
					"(activemedia=1)" +
					" AND (name like ?)", 
					new String[]{"%" + searchStr + "%"}, 
					"name");
			// moveToFirst fails on an empty result, so empty and null cursors both take the else
			// branch, which closes the cursor if there is one.
			if(cursor != null && cursor.moveToFirst()){
				LocalMediaInfo mediaInfo = null;
				int itemSize = cursor.getCount();
				Log.i(TAG, "itemSize=" + itemSize);
				 // Reads getCount rows, moving to the next row at the end of each pass.
				 for(int i = 0; i < itemSize; i++) {
					mediaInfo = new LocalMediaInfo();
					type =  cursor.getInt(cursor.getColumnIndex("type"));
					mediaInfo.mType = type;
					mediaInfo.mName = cursor.getString(cursor.getColumnIndex("name"));
					mediaInfo.mKey = cursor.getInt(cursor.getColumnIndex("hashcode"));
					mediaInfo.mDuration = cursor.getInt(cursor.getColumnIndex("duration"));
					mediaInfo.mBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
					mediaInfo.mPath = cursor.getString(cursor.getColumnIndex("path"));
					mediaInfo.mMediaInfoGetted = cursor.getInt(cursor.getColumnIndex("mediainfogetted"));
					
					// only media under /mnt are listed, numbered in list order
					if (mediaInfo.mPath.startsWith("/mnt")){
						mediaInfo.mNum = num;
						Log.i(TAG, "num = " + i);
						Log.i(TAG, "mType = " + mediaInfo.mType);
						Log.i(TAG, "mName = " + mediaInfo.mName);
						Log.i(TAG, "mPath = " + mediaInfo.mPath);
						Log.i(TAG, "***************************");
						num++;	
						mFoundArray.add(mediaInfo);
					}else{
						Log.i(TAG, "**************other*************");
					}
					cursor.moveToNext();
				}
				cursor.close();
			}else{
				if (cursor != null) {
					cursor.close();
				}
				Log.i(TAG, "cursor is NULL");
			}
        }
        
        /**
         * Same query as queryDataAll with an added type equality filter. Here mNum is the cursor
         * row index i, which also counts rows later dropped for not being under /mnt.
         */
        private void queryDataByType(int type){
			StringBuilder columuns = new StringBuilder();
			columuns.append("_id").append(",")
			 .append("type").append(",")
			 .append("dir").append(",")
			 .append("name").append(",")
			 .append("path").append(",")
			 .append("duration").append(",")
			 .append("bookmark").append(",")
			 .append("mediainfogetted").append(",")
			 .append("hashcode");
			String[] projection = columuns.toString().split(",");
			String searchStr = mSearchEditText.getText().toString();
			Log.i(TAG, "searchStr = " + searchStr);
			Cursor cursor = mContentResolver.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, projection, 
					"(activemedia=1)" +
					" AND (type=" + type + ")" +
					" AND (name like ?)", 
					new String[]{"%" + searchStr + "%"}, 
					"name");
			if(cursor != null && cursor.moveToFirst()){
				LocalMediaInfo mediaInfo = null;
				int itemSize = cursor.getCount();
				Log.i(TAG, "itemSize=" + itemSize);
				 for(int i = 0; i < itemSize; i++) {
					mediaInfo = new LocalMediaInfo();
					mediaInfo.mNum = i;
					type =  cursor.getInt(cursor.getColumnIndex("type"));
					mediaInfo.mType = type;
					mediaInfo.mName = cursor.getString(cursor.getColumnIndex("name"));
					mediaInfo.mKey = cursor.getInt(cursor.getColumnIndex("hashcode"));
					mediaInfo.mDuration = cursor.getInt(cursor.getColumnIndex("duration"));
					mediaInfo.mBookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
					mediaInfo.mPath = cursor.getString(cursor.getColumnIndex("path"));
					mediaInfo.mMediaInfoGetted = cursor.getInt(cursor.getColumnIndex("mediainfogetted"));
					
					if (mediaInfo.mPath.startsWith("/mnt")){
						Log.i(TAG, "num = " + i);
						Log.i(TAG, "mType = " + mediaInfo.mType);
						Log.i(TAG, "mName = " + mediaInfo.mName);
						Log.i(TAG, "mPath = " + mediaInfo.mPath);
						Log.i(TAG, "***************************");
						mFoundArray.add(mediaInfo);
					}else{
						Log.i(TAG, "**************other*************");
					}
					cursor.moveToNext();
				}
				cursor.close();
			}else{
				if (cursor != null) {
					cursor.close();
				}
				Log.i(TAG, "cursor is NULL");
			}
        }


	}

	/**
	 * Kept in the row view's tag so a recycled row skips the findViewById lookups.
	 */
	private static class ItemViewHolder {
		TextView mInfoTv;
		View mSelectedV;
	}

	private class SearchThumbsAdapter extends BaseAdapter {
		public SearchThumbsAdapter(Context context) {
		}

		@Override
		public int getCount() {
			// Counts come from the fetcher's adapter, which onCreate set to
			// mSearchMediaInfoAdapter.
			return mThumbsFetcher.getAdapter().getSize();
		}

		@Override
		public Object getItem(int index) {
			return mThumbsFetcher.getAdapter().getItem(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder itemvh = null;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.search_grid_item, null);
				itemvh = new ItemViewHolder();
				itemvh.mInfoTv = (TextView) convertView.findViewById(R.id.search_media_info_tv);
				itemvh.mSelectedV = convertView.findViewById(R.id.search_selected_itemv);
				convertView.setTag(itemvh);
			} else {
				itemvh = (ItemViewHolder) convertView.getTag();
			}
			

			LocalMediaInfo localMedia = (LocalMediaInfo)mSearchMediaInfoAdapter.getItem(position);
			itemvh.mInfoTv.setText(localMedia.mName);
			// Thumbnail loading is handed to the fetcher with the row's position and view.
			mThumbsFetcher.loadThumbs(position, convertView);
			
			// The marker shows on the row whose position equals the current media's index; when
			// there is no player service its visibility is not touched.
			DlnaPlayerService service = FireairMediaPlayer.getInstance(getActivity()).getPlayerService();
			if(service != null){
				DlnaMediaProvider.DlnaMediaInfo media = service.getCurrentMedia();
				if(media.index == position){
					itemvh.mSelectedV.setVisibility(View.VISIBLE);
				}else{
					itemvh.mSelectedV.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

}
