/*
 * Main screen that holds a tab host and view pager, currently set up with a single media-share
 * tab, plus a header showing whether a playback target is usable. The header is recomputed from
 * DeviceManager's target on resume and on every TargetObserver callback, each posted to the UI
 * thread. The window's decor view receives drag events; a dropped item carrying a DLNA play intent
 * is passed to FireairMediaPlayer through a DlnaMediaProvider, and if playback starts, a copy of
 * the dragged icon flies off the top-right of the screen. Back, both the header button and the
 * system key, refreshes PhotoFragment instead of leaving while its folder flag is set.
 */
package com.meltelin.fireair.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.softwinner.fireair.FireairDevice;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.meltelin.fireair.R;
import com.meltelin.fireair.core.DeviceManager;
import com.meltelin.fireair.core.DlnaMediaProvider;
import com.meltelin.fireair.core.FireairMediaPlayer;
import com.meltelin.fireair.core.PhysicalDevice;

public class MainActivity extends FragmentActivity implements
		DeviceManager.TargetObserver, View.OnDragListener {
	private static final String TAG = "info";

	/**
	 * A compile-time switch; if set to false, updateTargetStateView returns at once and the header
	 * is never updated.
	 */
	private static final boolean TARGET_STATE_VISIBLES = true;

	/**
	 * TAB_IDS, TAB_TEXT_IDS, TAB_ICON_IDS and FRAGMENT_CLASSES are parallel arrays indexed by tab
	 * position, so a new tab needs an entry in all four.
	 */
	private static final String TAB_IDS[] = { "TabMediaShare", };
	
	private static final int[] TAB_TEXT_IDS = { R.string.tab_media_share, };
	private static final int[] TAB_ICON_IDS = { R.drawable.tab_media_share_selector, };
	private static final Class<?>[] FRAGMENT_CLASSES = { MediaShareFragment.class, };

	private AppConfig mAppCfg;
	/**
	 * Chooses which component type the header checks and is saved as "SelectedMainTab" in
	 * onDestroy for the next launch.
	 */
	private int mMainTabId;
	private TextView mTargetStateTv;
	/** A ImageView accompanied with dragged media */
	private ImageView mFlipIv;
	private ImageButton mBackButton;
	private ImageButton mConnectDevice;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.e(TAG, "MainActivity######onCreate..");
		mAppCfg = AppConfig.getInstance(this);

		mTargetStateTv = (TextView) findViewById(R.id.target_state_tv);
		mBackButton = (ImageButton) findViewById(R.id.head_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Behaves like onBackPressed: while PhotoFragment.isFolderOpen is set, back refreshes
				// that fragment instead of leaving.
				if(PhotoFragment.isFolderOpen ){
					PhotoFragment.getPhotoFragment().refresh();
				}else {
					finish();
				}
				
			}
		});
		
		mConnectDevice = (ImageButton) findViewById(R.id.connect_device);
		mConnectDevice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, RemoteDeviceActivity.class));
				
			}
		});
		
		// setup tabs with contents
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		TabsAdapter tabsAdapter = new TabsAdapter(this, tabHost, viewPager);
			// Builds the only tab, at index 0, using its custom indicator view and the matching
			// fragment class.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_IDS[0]).setIndicator(
					getTabIndicator(0));
			tabsAdapter.addTab(tabSpec, FRAGMENT_CLASSES[0], null);
		
		// Restores the saved tab index, or 0 on first launch.
		tabHost.setCurrentTab(mAppCfg.getInt("SelectedMainTab", 0));

		// register for dnd support
		getWindow().getDecorView().setOnDragListener(this);
	}

	/**
	 * Creates the overlay image once, adds it to the content FrameLayout at the source icon's
	 * measured size, and then only swaps its drawable on later drops.
	 */
	private ImageView getFlipImageView(ImageView srcIv) {
		if (mFlipIv == null) {
			mFlipIv = new ImageView(this);//用于拖动的view
			FrameLayout frameLayout = (FrameLayout) findViewById(android.R.id.content);//取出界面的绘制空间
			frameLayout.addView(mFlipIv, srcIv.getMeasuredWidth(),
					srcIv.getMeasuredHeight());
		}

		mFlipIv.setImageDrawable(srcIv.getDrawable());// set icon
		return mFlipIv;
	}

	private View getTabIndicator(int tabIndex) {
            View view = View.inflate(this, R.layout.main_tab_indicator, null);
            TextView tabTv = (TextView) view.findViewById(android.R.id.title); //文本和图标
            tabTv.setText(TAB_TEXT_IDS[tabIndex]);
            tabTv.setCompoundDrawablesWithIntrinsicBounds(0, TAB_ICON_IDS[tabIndex], 0, 0);
            return view;
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "MainActivity######onDestroy()..");
		// Persists the tab index that onCreate reads back through mAppCfg.
		mAppCfg.setInt("SelectedMainTab", mMainTabId);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.e(TAG, "MainActivity######onPause..");
		// Stops target callbacks while paused; onResume registers again and redraws the header.
		DeviceManager.getInstance(this).deregisterTargetObserver(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//target change notify
		DeviceManager.getInstance(this).registerTargetObserver(this);
		// the target may have changed while this screen was away, e.g. in the device picker
		updateTargetStateView();
		Log.e(TAG, "MainActivity######onResume..");
	}

	/**
	 * Update target state while it is changed.
	 */
	private void updateTargetStateView() {
		if (!TARGET_STATE_VISIBLES)
			return;

		PhysicalDevice target = DeviceManager.getInstance(this)
				.getTargetIntelligent();
		if (target == null) {
			// no target selected
			mTargetStateTv.setText(R.string.none_target);
		} else {
			// check for target's valid state (2 = unreachable)
			FireairDevice component = target
					.getComponent(getConcernedComponentType());
			if (component == null
					|| component.getDeviceState() == 2) {
				mTargetStateTv.setText(R.string.invalid_target);
			} else {
				// target is only selected, display the state
				mTargetStateTv.setText(R.string.target_selected);
			}
		}
	}

	private String getConcernedComponentType() {
		// Tab 0 checks TARGET_COMP_TYPES[0], tab 1 checks TARGET_COMP_TYPES[1], and any other
		// index passes null to getComponent.
		return mMainTabId == 0 ? (DeviceManager.TARGET_COMP_TYPES)[0]
				: (mMainTabId == 1 ? DeviceManager.TARGET_COMP_TYPES[1] : null);
	}

	@Override
	public void onComponentChanged() {
		// The observer callbacks may come from a non-UI thread, so each one posts the header
		// update to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateTargetStateView();
			}
		});

	}

	@Override
	public void OnDeviceStateChanged(FireairDevice device, int state) {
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
	public boolean onDrag(View v, DragEvent dragEv) {
		switch (dragEv.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			break;
		case DragEvent.ACTION_DROP:
			// Only the first clip item is read, and its intent decides whether the drop is a
			// playback request.
			ClipData clipData = dragEv.getClipData();
			ClipData.Item clipItem = clipData.getItemAt(0);
			Intent intent = clipItem.getIntent();

			if ("com.sofrwinner.fireair.ACTION_DLNA_PLAY".equals(intent.getAction())) {
				DlnaMediaProvider.DlnaMediaInfo dlnaMedia = new DlnaMediaProvider.DlnaMediaInfo();
				// The media index defaults to 0 and the type defaults to -1 when the extras are
				// missing; the type also selects which DlnaMediaProvider is used.
				dlnaMedia.index = intent.getIntExtra(
						"mediaIndex", 0);
				dlnaMedia.type = intent.getIntExtra(
						"mediaType",
						-1);
				dlnaMedia.path = intent.getData().getPath();
				dlnaMedia.name = intent
						.getStringExtra("mediaName");

				FireairMediaPlayer mp = FireairMediaPlayer.getInstance(this);
				DlnaMediaProvider mediaProvider = DlnaMediaProvider.get(this,
						dlnaMedia.type);
				// The provider is given the dropped item as its current media before it is handed
				// to the player, so enterPlay starts from that item.
				mediaProvider.setCurrent(dlnaMedia);
				mp.setMediaProvider(mediaProvider);

				if (mp.enterPlay()) {
					// run flip animation
					ImageView srcIv = (ImageView) dragEv.getLocalState();
					// The animation starts with the icon centred on the drop point: a drop at x =
					// 300 with a 100-pixel-wide icon starts at x = 250.
					final float startX = dragEv.getX()
							- srcIv.getMeasuredWidth() / 2;
					final float startY = dragEv.getY()
							- srcIv.getMeasuredHeight() / 2;
					final int width = getResources().getDisplayMetrics().widthPixels;
					// The icon moves to the screen's right edge and to one icon height above the
					// top, so it ends fully off screen, and fillAfter keeps it there.
					Animation animation = new TranslateAnimation(startX, width,
							startY, 0 - srcIv.getMeasuredHeight());
					animation.setFillAfter(true);// 画面执行完毕保持状态
					animation.setDuration(500);

					ImageView destIv = getFlipImageView(srcIv);
					destIv.startAnimation(animation);
				} else {
					// A drop that fails to start playback shows a short toast and no animation.
					toastMessage(getString(R.string.invalid_operation));
				}
			}
			break;
		}

		return true;
	}

	private void toastMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		Log.e(TAG, "onBackPressed and PhotoFragment.isFolderOpen = "+PhotoFragment.isFolderOpen);
		// While PhotoFragment.isFolderOpen is set, the system back key refreshes that fragment
		// instead of finishing, the same as the header's back button.
		if(PhotoFragment.isFolderOpen ){
			PhotoFragment.getPhotoFragment().refresh();
		}else{
			super.onBackPressed();
		}
			
	}
}
