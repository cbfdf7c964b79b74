/*
 * Lists folders of local photos under "/mnt" with their photo counts and shows a thumbnail grid
 * for the folder picked from that list. onCreate sets up the thumbnail fetcher, its caches and a
 * scan broadcast receiver, and onCreateView queries the folder table through the content resolver
 * and loads a default folder. Picking a folder hides the list and shows the grid, and isFolderOpen
 * stays true only while the grid is showing. In the grid, a tap plays the photo or flips back its
 * info, a long press starts a drag that carries a play intent, and the info icon flips the tile in
 * 3D to show its name. mRotatedItems tracks flipped tiles by position and is shared by the
 * adapter, the click handlers and the animation.
 */
package com.meltelin.fireair.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DlnaMediaProvider;
import com.meltelin.fireair.core.DlnaMediaProvider.DlnaMediaInfo;
import com.meltelin.fireair.core.DlnaPlayerService;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.provider.LocalMediaInfo;
import com.meltelin.fireair.provider.LocalMediaInfoAdapter;
import com.meltelin.fireair.provider.LocalMediaProviderContract;
import com.meltelin.fireair.ui.VideoThumbsTextureViewManager;
import com.meltelin.fireair.util.ThumbsCache;
import com.meltelin.fireair.util.ThumbsFetcher;
import com.meltelin.fireair.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class PhotoFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener {
	/**
	 * 1024 * 1024 * 200 = 209,715,200 bytes of disk space for cached thumbnails.
	 */
	private static final int THUMBS_DISKCACHE_SIZE = 1024 * 1024 * 200;
	public static final String IMAGE_CACHE_DIR = "thumbs";
	private ThumbsFetcher mThumbsFetcher;
	private LocalMediaInfoAdapter mLocalMediaInfoAdapter;
	
	private VideoThumbsTextureViewManager mThumbsTextureViewManager;
	
	private TextView mTextviewNoMedia;
	private View mMediaScanProgressView = null;
	/**
	 * Counts scan starts not yet matched by a finish, and the progress bar is visible while this
	 * is above zero.
	 */
	private int mMediaScanProgressViewRefCounter = 0;
	private BroadcastReceiver mBroadcastReceiver;
	private LayoutInflater mLayoutInflater;
	private GridView mGridView;
	
	/**
	 * Maps a grid position to its flipped tile. Cleared slots are set to null rather than removed,
	 * so size() and keyAt() also visit empty slots. Each access here synchronizes on this object.
	 */
	private final SparseArray<RotatedItem> mRotatedItems = new SparseArray<RotatedItem>();
	
	private PhotoThumbsAdapter mAdapter;
	
	/**
	 * Passed unchanged to every loadFolderMedias call, and nothing in this class changes it.
	 */
	private int mSortMehod = 1;
	/**
	 * Loaded at view creation and after scans until a folder is picked from the list.
	 */
	private String mSelectedFolder = "/mnt";
	private Boolean mOnPause = false;
	
	/**
	 * Static, so it reflects the most recently used instance. It is set true only in the folder
	 * click handler and is reset on create, pause, resume, refresh and destroy.
	 */
	public static boolean isFolderOpen = false;

    private static final String TAG = "info";
    
	private ContentResolver mContentResolver = null;
	private ArrayList<FolderParam> mFolderList =new ArrayList<FolderParam>();
	private FolderAdapter mFolderAdapter; 
	private ListView mListView ;
	/**
	 * Set in onCreate, so it holds the most recently created instance.
	 */
	private static PhotoFragment pf=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e(TAG, "PhotoFragment######onCreate()..");
		registerBroadcast();
		pf=this;
		mFolderAdapter =new FolderAdapter();
		mAdapter = new PhotoThumbsAdapter(getActivity());
		ThumbsCache.ImageCacheParams cacheParams = new ThumbsCache.ImageCacheParams(IMAGE_CACHE_DIR);
		// Integer math: with a memory class of 64, 64 * 1024 * 1024 / 15 = 4,473,924 bytes after
		// truncation.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 15 ; // 1/15 of the application memory class
		cacheParams.diskCacheSize = THUMBS_DISKCACHE_SIZE;
		mThumbsFetcher = new ThumbsFetcher(getActivity());
		mLocalMediaInfoAdapter = LocalMediaInfoAdapter.getInstance(getActivity(), 0);
		mThumbsFetcher.setAdapter(mLocalMediaInfoAdapter);
		mThumbsFetcher.setLoadingImage(R.drawable.photo_loading_thumb);
		
		// The params above must be filled in before this call, which is the only point where they
		// are passed to the cache.
		mThumbsFetcher.setImageCache(ThumbsCache.findOrCreateCache(getActivity(), cacheParams));
		mThumbsTextureViewManager = VideoThumbsTextureViewManager.getInstance(getActivity());
		mThumbsFetcher.setVideoThumbsTextureViewManager(mThumbsTextureViewManager);
		mThumbsFetcher.setAthumbEnable(false);
		isFolderOpen = false;		
	}
	
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static PhotoFragment getPhotoFragment(){
		
		return pf;
	}
	@Override
	public void onDestroy() { 
		Log.e(TAG, "PhotoFragment######onDestroy()..");
		unregisterBroadcast();	
		isFolderOpen = false;
		super.onDestroy();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "PhotoFragment######onCreateView()..");
		// getFolderParamList below queries through this resolver, so it has to be set first.
		mContentResolver = getActivity().getContentResolver();
		mLayoutInflater = inflater;		
		View view = mLayoutInflater.inflate(R.layout.tab_content_medias_photo, container, false);
		mGridView  = (GridView) view.findViewById(R.id.gridView);
		mTextviewNoMedia = (TextView) view.findViewById(R.id.textview_no_media);
    	mMediaScanProgressView = view.findViewById(R.id.progressbar_mediascan);
    	mListView	   =(ListView) view.findViewById(R.id.floder_listview);		
    	// The folder list is filled before the adapter is attached, so the first layout already
    	// shows the folders and their counts.
    	getFolderParamList(); //get the folder list;
    		// Loads the default folder with exact matching, so the grid adapter has data even
    		// though onResume then shows the list and hides the grid.
    		loadFolderMedias(mSortMehod,mSelectedFolder, false);
    	mGridView.setAdapter(mAdapter);
    		    	
    	mListView.setAdapter(mFolderAdapter);
    	mListView.setOnItemClickListener(mFolderOnClick);
    
		return view;		
	}

	@Override
	public void onPause() {
		Log.e(TAG, "PhotoFragment######onPause()..");
		// While paused, a scan start leaves the progress bar alone, and thumbnail tasks are told
		// to exit early.
		mOnPause = true;
		isFolderOpen = false;
		mThumbsFetcher.setExitTasksEarly(true);
		mThumbsTextureViewManager.suspendAllTextureView();		
		// Paired with the registration in onResume and refresh, so grid updates stop arriving
		// while paused.
		FireairMediaPlayer.getInstance(getActivity()).deregisterMediaChangedListener(mMediaChangedListener);
		super.onPause();
	}

	/**
	 * Does the same work as onResume without calling super, and also binds the folder list's
	 * adapter and listener again first. This returns the screen to the folder list.
	 */
	public void refresh(){
		Log.e(TAG, "PhotoFragment######onResume()..");

		mListView.setAdapter(mFolderAdapter);
    	mListView.setOnItemClickListener(mFolderOnClick);
		
		mOnPause = false;
		isFolderOpen = false;
		mThumbsFetcher.setExitTasksEarly(false);
		mThumbsTextureViewManager.resumeAllTextureView();
		mListView.setVisibility(View.VISIBLE);
    	mGridView.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
		FireairMediaPlayer.getInstance(getActivity()).registerMediaChangedListener(mMediaChangedListener);
	}
	@Override
	public void onResume() {		
		Log.e(TAG, "PhotoFragment######onResume()..");
		
		super.onResume();
		
		mOnPause = false;
		isFolderOpen = false;
		mThumbsFetcher.setExitTasksEarly(false);
		mThumbsTextureViewManager.resumeAllTextureView();
		mListView.setVisibility(View.VISIBLE);
    	mGridView.setVisibility(View.GONE);
		// Rebinding the grid makes getView recheck which tile matches the player's current media.
		mAdapter.notifyDataSetChanged();
		FireairMediaPlayer.getInstance(getActivity()).registerMediaChangedListener(mMediaChangedListener);
	}
	
 /**
  * Counts active type-0 rows whose dir equals the argument exactly, so subfolders are not
  * included. Returns 0 when the query yields no cursor.
  */
 private int getFolderPhotoNumber(String folderParam ){
	    	
	    	String folderSelect;
			int folderNum=0;
	    	Cursor cursor;	    	
	    	String[] projection = new String[] { "_id", "type", "dir",
					"name", "path", "duration",
					"bookmark", "mediainfogetted", "hashcode"};

 	    	// The path is bound through selectionArgs, so quotes in folder names are not read as
 	    	// SQL.
 	    	folderSelect="(activemedia=1) AND (type=0) AND (dir=?)"; 
	    	cursor=mContentResolver.query(LocalMediaProviderContract.MEDIAINFO_TABLE_CONTENTURI, 
	    			projection, folderSelect, new String[] { folderParam }, null);
					
	    	if(cursor!=null){
	    		folderNum=cursor.getCount();
	    		cursor.close();
	    	}	 
	    	return folderNum;
	    	
	    }
 
     /**
      * Rebuilds mFolderList from the folder table, keeping only dirs that start with "/mnt". For
      * example, "/mnt/usb/sda1/photos" is kept and "/storage/x" is dropped. Each kept folder costs
      * one more count query, and callers notify mFolderAdapter afterwards.
      */
     private void getFolderParamList(){
          
   	  mFolderList.clear();
					
	  String[] projection = new String[] { "_id", "dir" };
	  String selection = "(activemedia=1) AND (type=0)";
		  
	  Cursor cursor = mContentResolver.query(LocalMediaProviderContract.FOLDER_PATH_CONTENTURI, projection, selection, null, null);
	  
		if (cursor != null) {
			// On an empty result moveToFirst is false, so the loop is skipped and the cursor is
			// still closed below.
			if(cursor.moveToFirst()){
				
				int indexOfDir = cursor.getColumnIndex("dir");

				int totalItemCount = cursor.getCount();
				
				int photonumforonefolder;				
				// moveToNext runs at the end of each pass, whether or not the row was kept, so
				// each row is read once.
				for (int i = 0; i < totalItemCount; i++) {
					
					String dir = cursor.getString(indexOfDir);
					if(dir.startsWith("/mnt")){
					photonumforonefolder=getFolderPhotoNumber(dir);
					mFolderList.add(new FolderParam(dir,photonumforonefolder));
					}
					cursor.moveToNext();

				}
			}
			cursor.close();
		}
      
    
    }
	
	private OnItemClickListener mFolderOnClick=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// This loads the picked folder with non-fuzzy matching, then swaps the folder list for
			// the grid. isFolderOpen becomes true only here, while the grid is showing.
			mSelectedFolder = mFolderList.get(position).mPath;
			loadFolderMedias(mSortMehod,mSelectedFolder, false);
			
			mListView.setVisibility(View.GONE);
	    	mGridView.setVisibility(View.VISIBLE);

			// Grid click and long-click handlers are attached only here, so the grid reacts to
			// taps only after a folder is picked.
			mGridView.setAdapter(mAdapter);
	    	mGridView.setOnItemClickListener(PhotoFragment.this);
	    	mGridView.setOnItemLongClickListener(PhotoFragment.this);
			
			isFolderOpen = true;
			Log.e("info", "isFolderOpen = " + isFolderOpen);
		}
	};
	
	// Adapter of Folderlist Path
	private class FolderAdapter extends BaseAdapter {
		public int getCount() {
			return mFolderList.size();
		}

		public Object getItem(int position) {
			return mFolderList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through the holder tag and shows the folder's last path segment and its
		 * photo count.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {			
			FolderItemViewHolder holder;
			if (convertView == null) {				
				convertView = mLayoutInflater.inflate(R.layout.photo_folderlist_item, null);
				holder = new FolderItemViewHolder();
				holder.mFolderTextTv = (TextView) convertView.findViewById(R.id.folder_text);
				holder.mPhotoNumber = (TextView) convertView.findViewById(R.id.photo_number);
				convertView.setTag(holder);
			} else {
				holder = (FolderItemViewHolder) convertView.getTag();				
			}
			FolderParam folder=mFolderList.get(position);

			holder.mFolderTextTv.setText(getLastNameByAllPath(folder.mPath));
			// The count is concatenated into a String, because setText(int) would treat the number
			// as a resource id.
			holder.mPhotoNumber.setText(""+folder.mPhotoNum);
			return convertView;
		}
		
		// last segment of the path, including its leading '/'
		// for example path : /mnt/usb/sda1/photos so get "/photos"
		private String getLastNameByAllPath(String path){
			String	pathName = path.substring(path.lastIndexOf('/'));
			return pathName;
		}
	}
	
	private static class FolderItemViewHolder {
		TextView mFolderTextTv;
		TextView mPhotoNumber;
	}
	/**
	 * Holds a folder path and its photo count as of the last getFolderParamList run, and is not
	 * updated after that.
	 */
	class FolderParam {
    	
		public FolderParam(final String pth,final int num){
			mPath=pth;
			mPhotoNum=num;
		}
        public String	mPath;
        public int	mPhotoNum;
    }
	/**
	 * The null check ensures only one receiver is created and registered on the activity.
	 */
	private void registerBroadcast() {		
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new BroadcastReceiver() {				
				@Override
				public void onReceive(Context context, Intent intent) {
					// The receiver lives from onCreate to onDestroy, past onPause. A start is not
					// counted while paused; a finish is handled either way, so resume shows it.
					String action = intent.getAction();
					Log.d(TAG, "onReceive" + intent.getAction());	
					if(action.equals("com.meltelin.fireair.BROADCAST.photoscan_start")){						
						if (!mOnPause){
							showMediaScannerProgressBar(true);
						}
					} else if(action.equals("com.meltelin.fireair.BROADCAST.photoscan_finish")){
						// Stores that a scan has completed.
						AppConfig.getInstance(getActivity()).setBoolean("media_scanned", true);
						showMediaScannerProgressBar(false);
						// After a scan, the grid reloads mSelectedFolder, the folder last picked
						// from the list.
						loadFolderMedias(mSortMehod,mSelectedFolder, false);
						mAdapter.notifyDataSetChanged();
						// The folder list is rebuilt before notifying its adapter, so counts from
						// the new scan are shown.
						getFolderParamList();
						mFolderAdapter.notifyDataSetChanged();
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.meltelin.fireair.BROADCAST.photoscan_start");
			intentFilter.addAction("com.meltelin.fireair.BROADCAST.photoscan_finish");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		}
	}

	/**
	 * Nulling the field turns a repeated call into a no-op.
	 */
	private void unregisterBroadcast() {
		if (mBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}
	
	/**
	 * Shows the no-media text for a total of 0 and hides it otherwise. Nothing happens before the
	 * view exists.
	 */
	private void setBackgroundTextview(int total){
		if(mTextviewNoMedia != null){
			if(total == 0){
				mTextviewNoMedia.setText(getString(R.string.str_no_media));
				mTextviewNoMedia.setVisibility(View.VISIBLE);
			}else{
				mTextviewNoMedia.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Loads the folder into the shared media adapter and updates the empty-state text from the
	 * returned total.
	 */
	private int loadFolderMedias(int sortMethod, String folder, boolean fuzzyFolder){
		int total = mLocalMediaInfoAdapter.loadFolderMedias(sortMethod, folder, fuzzyFolder);
		setBackgroundTextview(total);
		return total;
	}
	
	/**
	 * Does nothing until onCreateView has found the bar. For example, start, start, finish leaves
	 * 1 and the bar visible, and one more finish leaves 0 and hides it.
	 */
	public void showMediaScannerProgressBar(boolean show){
		if(mMediaScanProgressView != null) {
			if(show) {
				mMediaScanProgressViewRefCounter++;
			} else {
				mMediaScanProgressViewRefCounter--;
			}
			// an unmatched hide must not leave the counter negative
			if(mMediaScanProgressViewRefCounter < 0) {
				mMediaScanProgressViewRefCounter = 0;
			}
			mMediaScanProgressView.
				setVisibility(mMediaScanProgressViewRefCounter <= 0 ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * mPosition records which grid position a recycled tile currently shows, and the info click
	 * and recycling code read it.
	 */
	private static class ItemViewHolder {
		ImageView mThumbIv;
		ImageView mInfoIv;
		TextView mInfoTv;
		int mPosition;
		View mSelectedV;
	}

	/**
	 * Builds a play intent with the file URI, media type 0, index and name, wraps it in ClipData
	 * and drags it with the thumbnail as both shadow and local state. Returning true consumes the
	 * press, so no click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		LocalMediaInfo mediaInfo = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);
	
		Intent myIntent = new Intent("com.sofrwinner.fireair.ACTION_DLNA_PLAY");
		Uri uri = Uri.fromFile(new File(mediaInfo.mPath));
		myIntent.setData(uri);
		myIntent.putExtra("mediaType", 0);
		myIntent.putExtra("mediaIndex", mediaInfo.mNum);
		myIntent.putExtra("mediaName", mediaInfo.mName);
		ItemViewHolder ivHolder = (ItemViewHolder) view.getTag();
		ClipData cd = ClipData.newIntent("Intent", myIntent);
		ivHolder.mThumbIv.startDrag(cd, new View.DragShadowBuilder(ivHolder.mThumbIv), ivHolder.mThumbIv, 0);
		return true;
	};
	
	/**
	 * Posts to the UI thread and only reacts to type 0. Only a visible tile is touched: with first
	 * visible 12 and index 15, child 3 is updated. Off-screen tiles pick up their state in
	 * getView.
	 */
	private final FireairMediaPlayer.MediaChangedListener mMediaChangedListener = new FireairMediaPlayer.MediaChangedListener() {
		public void updateMediaSelected(int type, int index, boolean bSelected){
			if(type == 0) {
				Activity activity = getActivity();
				if(activity !=null){
					activity.runOnUiThread(new Runnable() {

						public void run() {
							int firstPosition = mGridView.getFirstVisiblePosition();
							int lastPosition = mGridView.getLastVisiblePosition();
							if(index >= firstPosition && index <= lastPosition) {
								View childView = mGridView.getChildAt(index - firstPosition);
								ItemViewHolder holder = (ItemViewHolder) childView.getTag();
								holder.mSelectedV.setVisibility(bSelected? View.VISIBLE: View.GONE);
							}
						}
						
					});
				}
			} 
		}
	};

	/**
	 * Count and items come from the fetcher's adapter, which onCreate sets to
	 * mLocalMediaInfoAdapter.
	 */
	private class PhotoThumbsAdapter extends BaseAdapter {

		public PhotoThumbsAdapter(Context context) {			
		}

		@Override
		public int getCount() {
			return mThumbsFetcher.getAdapter().getSize();
		}

		@Override
		public Object getItem(int position) {
			return mThumbsFetcher.getAdapter().getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			if (convertView == null) {		
				convertView = mLayoutInflater.inflate(R.layout.photo_grid_item, null);
				holder = new ItemViewHolder();
				holder.mThumbIv = (ImageView) convertView.findViewById(R.id.grid_item_image);
				holder.mInfoIv = (ImageView) convertView.findViewById(R.id.media_info_iv);
				holder.mInfoTv = (TextView) convertView.findViewById(R.id.media_info_tv);
				holder.mInfoIv.setOnClickListener(mItemInfoClickListener);
				holder.mSelectedV = convertView.findViewById(R.id.selected_itemv);
				convertView.setTag(holder);
			} else {
				// When a recycled tile moves to another position, its old flip slot is cleared and
				// its info text hidden, so the flipped look does not carry over to a different
				// photo.
				synchronized(mRotatedItems) {
					holder = (ItemViewHolder) convertView.getTag();					
					if(holder.mPosition != position){
						RotatedItem ri = mRotatedItems.get(holder.mPosition);
						if(ri != null) {
							mRotatedItems.put(holder.mPosition, null);
							ItemViewHolder iholder = (ItemViewHolder) ri.view.getTag();
							iholder.mInfoTv.setVisibility(View.GONE);
						}						
					}
				}
			}
			holder.mPosition = position;
			mThumbsFetcher.loadThumbs(position, convertView);
			
			// A tile is marked when the service's current media is a photo at this position. With
			// no service, the recycled view keeps its earlier marker state.
			DlnaPlayerService service = FireairMediaPlayer.getInstance(getActivity()).getPlayerService();
			if(service != null) {
				DlnaMediaInfo currInfo = service.getCurrentMedia();
				if(currInfo.index == position && currInfo.type == 0) {				
					holder.mSelectedV.setVisibility(View.VISIBLE);
				} else {
					holder.mSelectedV.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
	
	/**
	 * The icon's parent is the tile root, whose tag holds the tile's holder and position. A tile
	 * that is not flipped, or is turning back, flips forward, and a tile that is flipped forward
	 * flips back.
	 */
	private final View.OnClickListener mItemInfoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			synchronized(mRotatedItems) {
				View pv = (View)view.getParent();
				int index = ((ItemViewHolder) pv.getTag()).mPosition;		
				RotatedItem ri = mRotatedItems.get(index);			
				
				// turn back any other shown media info, then show this one
				if(ri == null || !ri.direction) {
			
					int n = mRotatedItems.size();
					// Goes through every slot, including nulled ones, and turns back each tile
					// still showing its info.
					for(int i = 0;i < n;i++) {
						int key = mRotatedItems.keyAt(i);
						RotatedItem flippedItem = mRotatedItems.get(key);
						if(flippedItem != null && flippedItem.direction) {
							flippedItem.direction = false;
							Rotate3dAnimation rotation =
									new Rotate3dAnimation(flippedItem.view.getWidth()/2, flippedItem.view.getHeight()/2, key, false);
							rotation.setAnimationListener(mAnimationListener);
							flippedItem.view.startAnimation(rotation);
						}
					}
					
					if(ri == null) {
						ri = new RotatedItem(pv);
						ri.direction = true;
						mRotatedItems.put(index, ri);
					}else{
						ri.direction = true;
					}
			        final Rotate3dAnimation rotation =
			                new Rotate3dAnimation(pv.getWidth()/2, pv.getHeight()/2, index, true);					
			        // The forward flip has no end listener, so the entry stays in the map and
			        // marks the tile as showing its info.
			        pv.startAnimation(rotation);
				} else {
					ri.direction = false;
			        final Rotate3dAnimation rotation =
			                new Rotate3dAnimation(pv.getWidth()/2, pv.getHeight()/2, index, false);
	                rotation.setAnimationListener(mAnimationListener);					
			        pv.startAnimation(rotation);
				}
			}
		}
		
	};
	
	/**
	 * Clears a slot once a backward flip ends. If the tile was flipped forward again in the
	 * meantime, direction is true and the entry is kept.
	 */
	private final Animation.AnimationListener mAnimationListener = new AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			synchronized(mRotatedItems) {
				int index = ((Rotate3dAnimation)animation).getPosition();
				RotatedItem ri = mRotatedItems.get(index);
				if(ri != null && !ri.direction) {
					mRotatedItems.put(index, null);	
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {	
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RotatedItem ri = mRotatedItems.get(position);
		if(ri != null && ri.direction) {// hide the shown media info
			ri.direction = false;
	        final Rotate3dAnimation rotation =
	                new Rotate3dAnimation(view.getWidth()/2, view.getHeight()/2, position, false);
           rotation.setAnimationListener(mAnimationListener);					
	        view.startAnimation(rotation);			
		} else {
			// Hands the photo to the shared player as the current type-0 media. If enterPlay
			// returns false, the file opens in an external viewer instead.
			LocalMediaInfo mediaInfo = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);
		
			DlnaMediaInfo info = new DlnaMediaInfo();
			info.index = mediaInfo.mNum;
			info.type = 0;
			info.path = mediaInfo.mPath;
			info.name = mediaInfo.mName;
			FireairMediaPlayer mp = FireairMediaPlayer.getInstance(getActivity());
			DlnaMediaProvider mediaProvider = DlnaMediaProvider.get(getActivity(), 0);
			mediaProvider.setCurrent(info);
			mp.setMediaProvider(mediaProvider);
			if(!mp.enterPlay())playMediaLocal(mediaInfo);
		}
	}
	
	private void playMediaLocal(LocalMediaInfo media){
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);   
		File file = new File(media.mPath);   
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		startActivity(intent);         
	}

	/**
	 * view is the tile root. direction is true while the tile shows, or is turning to, its info
	 * side.
	 */
	private static class RotatedItem {
		RotatedItem(View v) {view = v;}
		
		final View view;
		boolean direction;
	}
	
	/**
	 * A 300 ms rotation about the Y axis through the given center. The camera is pushed back by up
	 * to DEPTH_Z at the midpoint.
	 */
	private class Rotate3dAnimation extends Animation {
		public static final float DEPTH_Z = 310.0f;
		private final int position;
		private final boolean direction;
		private final float centerX;
		private final float centerY;
		private Camera camera;
		public Rotate3dAnimation(float c_x, float c_y, int pos, boolean dir) {
			position = pos;
			direction = dir;
			centerX = c_x;
			centerY = c_y;
			setDuration(300);			
		}
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The Camera is created here, so applyTransformation relies on initialize having run
            // first.
            camera = new Camera();
        }
		
		public int getPosition() {
			return position;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			synchronized(mRotatedItems){
				RotatedItem ri = mRotatedItems.get(position);
				// If recycling cleared the slot, no transform is applied and the tile draws
				// unrotated.
				if(ri != null) {
					ItemViewHolder iholder = (ItemViewHolder) ri.view.getTag();
					// The text changes while the tile is edge-on. This window can span several
					// frames, and each sets the same state.
					if(interpolatedTime >= 0.5f && interpolatedTime < 0.6f) {//update text visible/invisible
						if(direction) {
							iholder.mInfoTv.setVisibility(View.VISIBLE);							
							LocalMediaInfo localMedia = (LocalMediaInfo) mLocalMediaInfoAdapter.getItem(position);
							iholder.mInfoTv.setText(localMedia.mName);
						}else{
							iholder.mInfoTv.setVisibility(View.GONE);
						}					
					}
					// Forward: t=0 gives 0, 0.4 gives 72, 0.6 gives -180+108=-72 and 1 gives 0, so
					// the tile jumps from 90 to -90 and is never drawn mirrored. Backward: t=0
					// gives 360, 0.4 gives 288, 0.6 gives 72 and 1 gives 0.
					final float degree = (direction ? 0.0f : 360.f)  
							- (interpolatedTime > 0.5f ? 180.f : 0.f)  
							+ ((direction ? 180.f : -180.f) * interpolatedTime);
				    // Depth peaks at 0.5 * 310 = 155 at the midpoint and is 0 at both ends.
				    final float z = (0.5f - Math.abs(interpolatedTime - 0.5f)) * DEPTH_Z;
					
		        	final Matrix matrix = t.getMatrix();
			        camera.save();
			
			        camera.translate(0.f, 0.f, z);//+是往里面深入 
			        camera.rotateY(degree);
			        camera.getMatrix(matrix);
			        camera.restore();
			
			        // Moves the pivot from the view's corner to its center, so the tile turns in
			        // place.
			        matrix.preTranslate(-centerX, -centerY); 
			        matrix.postTranslate(centerX, centerY);
				}		        
			}
	        
	    }		
	}
}
