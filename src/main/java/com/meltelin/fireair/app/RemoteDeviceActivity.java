/*
 * Hosts four swipeable main tabs under a title bar, with a search refresh control and a status
 * line for the selected target device. Tab switches set mMainTabId, and that index decides the
 * title, which controls show and which component type the status check uses. While resumed, the
 * activity observes DeviceManager and re-renders the status on the UI thread. A drop anywhere in
 * the window that carries a DLNA play intent hands the media to the shared player and flies the
 * dragged image off screen. The selected tab is saved to AppConfig on destroy and restored on
 * create.
 */
package com.meltelin.fireair.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.softwinner.fireair.FireairDevice;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.DlnaMediaProvider;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.core.PhysicalDevice;

public class RemoteDeviceActivity extends FragmentActivity implements DeviceManager.TargetObserver,View.OnDragListener {
	private static final String TAG = "RemoteDeviceActivity";
	
	/**
	 * Sent 8 s after a search starts; while it is still queued, hasMessages serves as the "search
	 * in progress" flag.
	 */
	private static final int MSG_SEARCH_TIMEOUT = 1;
	/**
	 * These parallel arrays are indexed by tab position, so they must keep the same length and
	 * order: onCreate loops over TAB_IDS.length and the others are indexed with mMainTabId.
	 */
	private static final String[] TAB_IDS = {"TabDeviceFinder", "TabRemoteCtrl", "TabMirror", "TabMore"};
	private static final int[] TAB_TEXT_IDS = {R.string.tab_device_finder, R.string.tab_remote_ctrl,
			R.string.tab_mirror, R.string.tab_more};
	private static final int[] TAB_ICON_IDS = {R.drawable.tab_device_finder_selector,
			R.drawable.tab_remote_ctrl_selector, R.drawable.tab_mirror_selector, R.drawable.tab_more_selector};
	private static final Class<?>[] FRAGMENT_CLASSES = {DeviceFinderFragment.class, RemoteCtrlFragment.class,
			MirrorFragment.class, MoreFragment.class};
	/**
	 * Only tabs 0 and 1 show target status, matching the two tabs that getConcernedComponentType
	 * maps to a component type.
	 */
	private static final boolean[] TARGET_STATE_VISIBLES = {true, true, false, false};

	private TextView mTitleTv;
	private TextView mTargetStateTv;
	private ImageButton mRefreshBttn;
	private ProgressBar mProgressbarSearch;
	private ImageButton mBackBttn;
	
	/**
	 * Created lazily on the first successful drop and reused for later drops.
	 */
	private ImageView mFlipIv;
	
	
	/**
	 * Current main tab index; it stays 0 until onTabChanged first runs.
	 */
	private int mMainTabId;
	private AppConfig mAppCfg;
	
	/**
	 * Created during construction, so it is bound to the main thread's looper. On timeout the
	 * refresh button comes back only if the finder tab is showing; other tabs keep both controls
	 * hidden.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH_TIMEOUT:
				if (mMainTabId == 0) {
					mProgressbarSearch.setVisibility(View.GONE);
					mRefreshBttn.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remotedevidce);
		
		mAppCfg = AppConfig.getInstance(this);
		mProgressbarSearch = (ProgressBar) findViewById(R.id.progressbar_searching);
		
		mTitleTv = (TextView)findViewById(R.id.title_tv);
		mTargetStateTv = (TextView)findViewById(R.id.target_state_tv);
		
		// refresh device list
		mRefreshBttn = (ImageButton)findViewById(R.id.title_refresh_bttn);
		mRefreshBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRefreshBttn.setVisibility(View.GONE);
				mProgressbarSearch.setVisibility(View.VISIBLE);
				
				DeviceManager.getInstance(RemoteDeviceActivity.this).search();
				// The pending message both ends the spinner and lets onTabChanged restore the
				// spinner when the user returns to the finder tab mid-search.
				mHandler.sendEmptyMessageDelayed(MSG_SEARCH_TIMEOUT, 8000);	// search timeout 8s
			}
		});
		
		mBackBttn = (ImageButton)findViewById(R.id.back_bttn);
		mBackBttn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Prepare tabs
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		TabsAdapter adapter = new TabsAdapter(this, tabHost, pager);
		for (int i = 0; i < TAB_IDS.length; i++) {
			adapter.addTab(tabHost.newTabSpec(TAB_IDS[i])
					.setIndicator(getTabIndicator(i)), FRAGMENT_CLASSES[i], null);
		}
		// Restores the tab saved in onDestroy, or the finder tab (0) on first run.
		tabHost.setCurrentTab(mAppCfg.getInt("SelectedMainTab", 0));
		
		// Set on the decor view so drops anywhere in the window reach onDrag.
		getWindow().getDecorView().setOnDragListener(this);
	}
	
	private ImageView getFlipImageView(ImageView srcIv) {
		if (mFlipIv == null) {
			mFlipIv = new ImageView(this);
			FrameLayout cntntView = (FrameLayout)findViewById(android.R.id.content);
			// Sized from the source's measured size at creation only; later calls keep that size
			// and just swap the drawable.
			cntntView.addView(mFlipIv, 
					srcIv.getMeasuredWidth(),
					srcIv.getMeasuredHeight());
		}
		mFlipIv.setImageDrawable(srcIv.getDrawable());
		return mFlipIv;
	}
	
	private View getTabIndicator(int index) {
		View indicator = View.inflate(this, R.layout.main_tab_indicator, null);
		TextView title = (TextView) indicator.findViewById(android.R.id.title);
		title.setText(TAB_TEXT_IDS[index]);
		title.setCompoundDrawablesWithIntrinsicBounds(0, TAB_ICON_IDS[index], 0, 0);
		return indicator;
	}
	
	@Override
	protected void onDestroy() {
		mAppCfg.setInt("SelectedMainTab", mMainTabId);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// The observer is registered only between onResume and onPause, so callbacks never update
		// views while the activity is paused.
		DeviceManager.getInstance(this).deregisterTargetObserver(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DeviceManager.getInstance(this).registerTargetObserver(this);
	}
	
	/**
	 * For the finder tab, whether a timeout is still queued picks spinner or refresh button; every
	 * other tab hides both.
	 */
	public void onTabChanged(int curTab) {
		mMainTabId = curTab;
		mTitleTv.setText(TAB_TEXT_IDS[mMainTabId]);
		mTargetStateTv.setVisibility(TARGET_STATE_VISIBLES[mMainTabId] ? 
				View.VISIBLE : View.GONE);
		updateTargetStateView();
		
		if (mMainTabId == 0) {
			if (mHandler.hasMessages(MSG_SEARCH_TIMEOUT)) {
				mRefreshBttn.setVisibility(View.GONE);
				mProgressbarSearch.setVisibility(View.VISIBLE);
			} else {
				mProgressbarSearch.setVisibility(View.GONE);
				mRefreshBttn.setVisibility(View.VISIBLE);
			}
		} else {
			mProgressbarSearch.setVisibility(View.GONE);
			mRefreshBttn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only the finder tab's status depends on sub-tab changes, so other tabs ignore this.
	 */
	public void onSubTabChanged(int curTab) {
		if (mMainTabId == 0) {
			updateTargetStateView();
		}
	}
	
	/**
	 * No target gives "none". A missing component or state 2 gives "invalid". Anything else gives
	 * "selected". Tabs 2 and 3 skip the update because their status view is hidden.
	 */
	private void updateTargetStateView() {
		if (TARGET_STATE_VISIBLES[mMainTabId]) {
			PhysicalDevice target = DeviceManager.getInstance(
					RemoteDeviceActivity.this).getTargetIntelligent();
			if (target == null) {
				mTargetStateTv.setText(R.string.none_target);
			} else {
				FireairDevice dev = target.getComponent(getConcernedComponentType());
				if (dev != null && dev.getDeviceState() != 2) {
					mTargetStateTv.setText(R.string.target_selected);
				} else {
					mTargetStateTv.setText(R.string.invalid_target);
				}
			}
		}
	}
	
	/**
	 * Tab 0 maps to TARGET_COMP_TYPES[0], tab 1 to [1], and others to null. updateTargetStateView
	 * only calls this for tabs 0 and 1.
	 */
	private String getConcernedComponentType() {
	    return mMainTabId == 0 ? DeviceManager.TARGET_COMP_TYPES[0] : mMainTabId == 1 ? DeviceManager.TARGET_COMP_TYPES[1] : null;
	}

	@Override
	public void onComponentChanged() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateTargetStateView();
			}
		});
	}

	@Override
	public void OnDeviceStateChanged(FireairDevice component, int state) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateTargetStateView();
			}
		});
	}

	@Override
	public void onTargetChanged() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				updateTargetStateView();
			}
		});
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		switch(event.getAction()) {
		case DragEvent.ACTION_DROP:
			ClipData data = event.getClipData();
			ClipData.Item dataItem = data.getItemAt(0);
			Intent dlnaIntent = dataItem.getIntent();
			if ("com.sofrwinner.fireair.ACTION_DLNA_PLAY".equals(dlnaIntent.getAction())) {
				DlnaMediaProvider.DlnaMediaInfo dlnaInfo = new DlnaMediaProvider.DlnaMediaInfo();
				// Missing extras default to index 0 and type -1; the type selects which
				// DlnaMediaProvider is returned.
				dlnaInfo.index = dlnaIntent.getIntExtra("mediaIndex", 0);
				dlnaInfo.type = dlnaIntent.getIntExtra("mediaType", -1);
				dlnaInfo.path = dlnaIntent.getData().getPath();
				dlnaInfo.name = dlnaIntent.getStringExtra("mediaName");
				
				final FireairMediaPlayer mediaPlayer = FireairMediaPlayer.getInstance(this);
				DlnaMediaProvider mediaProvider = DlnaMediaProvider.get(this, dlnaInfo.type);
				mediaProvider.setCurrent(dlnaInfo);
				mediaPlayer.setMediaProvider(mediaProvider);
				if (mediaPlayer.enterPlay()) {
					ImageView dragImageSource = (ImageView)event.getLocalState();
					// Deltas are relative to the overlay at the content frame's top-left. For
					// example, a 100x80 image dropped at (300, 500) on a 1080-px-wide screen moves
					// from (250, 460) to (1080, -80), ending off the right edge and above the top.
					// fillAfter keeps it there once the 500 ms run ends.
					Animation flipAnim = new TranslateAnimation(
							event.getX() - dragImageSource.getMeasuredWidth() / 2, 
							getResources().getDisplayMetrics().widthPixels, 
							event.getY() - dragImageSource.getMeasuredHeight() / 2, 
							0 - dragImageSource.getMeasuredHeight());
					flipAnim.setFillAfter(true);
					flipAnim.setDuration(500);
					getFlipImageView(dragImageSource).startAnimation(flipAnim);
				} else {
					toastMessage(getString(R.string.invalid_operation));
				}
			}
			break;
		}
		return true;
	}
	
	private void toastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
