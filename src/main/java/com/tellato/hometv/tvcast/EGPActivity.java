/*
 * Shows a five-day programme guide as a ViewPager of list pages under a row of day tabs with a
 * sliding indicator image. init takes the shared message sender and program storage from
 * PlayerControl, builds the tabs and pages, and starts a Timer that calls getMoreEPG for the
 * current day mDay every two seconds. When handleMsg receives MSG_GET_EPG, the guide strings in
 * ProgramStorage are split into EPG rows and shown in mDay's list through a new EPGAdapter. Tab
 * clicks and page swipes both set mDay. The order of steps in init matters, because initListView
 * reads the pages of the adapter that initView creates.
 */
package com.tellato.hometv.tvcast;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.hometv.remotecontrol.CustomActivity;
import com.tellato.hometv.tvcast.osd.PlayerControl;
import com.tellato.net.connect.MessageSendLan;
import com.tellato.net.connect.ProgramReceiver;
import com.tellato.net.connect.ProgramStorage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EGPActivity extends CustomActivity implements View.OnClickListener {
	private static final String TAG = "EPG"; 

	private ViewPager mViewPager;

	/**
	 * The length of this array, five, sets the number of tabs, pages and ListViews.
	 */
	private static final int[] EPG_TITLE_DAY = {
			R.id.tv_cast_epg_day_1,
			R.id.tv_cast_epg_day_2, 
			R.id.tv_cast_epg_day_3,
			R.id.tv_cast_epg_day_4,
			R.id.tv_cast_epg_day_5,
	};
	
	/**
	 * Holds seven day names, but only the first five are used, because initView indexes this array
	 * by position in EPG_TITLE_DAY. Tabs always get these labels in this fixed order.
	 */
	private static final int[] EPG_DAY_TITLE = {
			R.string.epg_mon,
			R.string.epg_tus,
			R.string.epg_wen,
			R.string.epg_thu,
			R.string.epg_fri,
			R.string.epg_sta,
			R.string.epg_sun,
	};
	
	// EPG 图片偏移位置与图片宽度
	private int offset = 0;
	/**
	 * The width in pixels of the indicator bitmap, set in InitImageView. Together with offset it
	 * gives the distance between tabs in onPageSelected.
	 */
	private int bmpW;
	/**
	 * The tab the indicator currently sits on, used as the starting point of the next slide
	 * animation.
	 */
	private int mCurSelectTabIndex = 0;
	
	/** 菜单指示图片 */
	private ImageView mTvItemIndicatorImg;

	private PlayerControl mPlayerControl;

	private MessageSendLan mDTVMessageSender;

	private ProgramStorage mProgramStorage;

	/**
	 * Holds one ListView per page, indexed by day number, and is filled in initListView.
	 */
	private ListView[] mEPGListViews;

	// Control Day
	private int mDay = 0;
	
	// Time Period
	private static final int TIME_PERIOD = 2000;
	// Time Start
	private static final int TIME_START = 1000;
	// Timer
	private Timer mTimer;
	// Timer Task
	private TimerTask mTimerTask = new TimerTask() {
		
		@Override
		public void run() {
			
			Log.i(TAG, "--------> EPG Task Run <----------- > " + mDay);
			
			// Asks for data for whichever day is selected when the task fires, so switching tabs
			// changes which day is requested next.
			mDTVMessageSender.getMoreEPG(mDay);
		}
	};
	/**
	 * Cleared on each tab click and replaced by the storage's list in getUpdateList.
	 */
	private ArrayList<String> mEPGList = new ArrayList<String>();
	
	
	/* (non-Javadoc)
	 * @see com.tellato.hometv.remotecontrol.CustomActivity#handleMsg(android.os.Message)
	 */
	@Override
	public void handleMsg(Message msg) {
		// Only MSG_GET_EPG rebuilds the current day's list; MSG_GET_EPGTIME and MSG_GET_EPG_NULL are
		// only logged.
		switch (msg.what) {
		case ProgramReceiver.MSG_GET_EPG:
			Log.i(TAG, "ProgramRunnable.MSG_GET_EPG");
			printEPG();
			break;
			
		case ProgramReceiver.MSG_GET_EPGTIME:
			// 获取电视上EPG播放时间
			Log.i(TAG, "ProgramRunnable.MSG_GET_EPGTIME");
			Log.i(TAG, "EPG Time " + mProgramStorage.getEPGTime());
			break;
			
		case ProgramReceiver.MSG_GET_EPG_NULL:
			Log.i(TAG, "ProgramRunnable.MSG_GET_EPG_NULL");
			
			break;
		default:
			break;
		}
		
		super.handleMsg(msg);
	}

	private void printEPG() {
		Log.d(TAG, "--------------->   Print   EPG     <------------");
		// A null or empty list only skips the logging, and updateEPGList still runs afterwards.
		ArrayList<String> epgList = mProgramStorage.getDetialEPG();
		if (epgList != null && !epgList.isEmpty()) {
			for (String epg : epgList) {
				Log.d(TAG, "Epg Item " + epg);
			}
		}
		
		updateEPGList();
	}

	@Override
	protected void setlayout() {
		setContentView(R.layout.layout_tvcast_epg);
	}

	@Override
	protected void init() {
		// initView must run before initListView because it creates the pager adapter whose pages
		// initListView reads. The timer starts last, after the views it updates exist.
		initView();
		InitImageView();
		initListView();
		startEPGTask();
	}

	private void startEPGTask() {
		mTimer = new Timer();
		// The first request is made after 1000 ms and then repeats every 2000 ms. With this
		// schedule form, each delay is measured from the previous run.
		mTimer.schedule(mTimerTask, TIME_START, TIME_PERIOD);
	}

	/* (non-Javadoc)
	 * @see com.tellato.hometv.remotecontrol.CustomActivity#setOnBackClick()
	 */
	@Override
	protected void setOnBackClick() {
		
		mbackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking back closes this activity, and onDestroy then stops the timer.
				EGPActivity.this.finish();
			}
		});
		
		super.setOnBackClick();
	}
	
	/* (non-Javadoc)
	 * @see com.tellato.hometv.remotecontrol.CustomActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		
		// Cancelling the Timer stops further runs, and purge removes the cancelled task from its
		// queue.
		mTimer.cancel();
		mTimer.purge();
		mTimerTask.cancel();
		
		super.onDestroy();
	}

	private void initView() {
		
		mPlayerControl = PlayerControl.getPlayerControl();
		mDTVMessageSender = mPlayerControl.getMsgSender();
		mProgramStorage = mPlayerControl.getProgramStorage();
		
		TextView[] epgDays = new TextView[EPG_TITLE_DAY.length];
		for (int i = 0; i < EPG_TITLE_DAY.length; i++) {
			epgDays[i] = (TextView) findViewById(EPG_TITLE_DAY[i]);
			epgDays[i].setText(getResources().getString(EPG_DAY_TITLE[i]));
			// Each tab stores its index as an Integer tag, which onClick reads back as the day.
			epgDays[i].setTag(i);
			epgDays[i].setOnClickListener(this);
		}
		
		mViewPager = (ViewPager) findViewById(R.id.tvcast_epg_viewPager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(getChildLayout());
		mViewPager.setAdapter(adapter);
		PageChangedListener pageChangedListener = new PageChangedListener();
		mViewPager.setOnPageChangeListener(pageChangedListener);
	}
	

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
		mEPGList.clear();
		mDay = (Integer) v.getTag();
		Log.d(TAG, "On Click " + mDay);
		// Selecting a different page fires onPageSelected, which also moves the indicator and sets
		// mDay again.
		mViewPager.setCurrentItem(mDay);
	}
	
	
	private void updateEPGList() {
		// A new adapter is built for each reply. The rows go into the list of whichever day mDay
		// holds when the message is handled.
		EPGAdapter adapter = new EPGAdapter(this, getUpdateList());
		mEPGListViews[mDay].setAdapter(adapter);
	}

	private ArrayList<EPG> getUpdateList() {
		
		mEPGList = mProgramStorage.getDetialEPG();
		ArrayList<EPG> programList = new ArrayList<EPG>();
		
		for (String s : mEPGList) {
			// The limit -1 keeps trailing empty fields. For example, "20:00;News" gives time
			// "20:00" and name "News", and "20:00;" gives an empty name. A string with no ';'
			// gives one part, so reading epgInfo[1] throws ArrayIndexOutOfBoundsException.
			String[] epgInfo = s.split(";", -1);
			programList.add(new EPG(epgInfo[0], epgInfo[1]));
		}
		
		return programList;
	}

	/**
	 * Pages are views built once and kept for the activity's lifetime. instantiateItem returns the
	 * view itself as the page key, which is why isViewFromObject compares by identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		public ArrayList<View> childViews; // pager中的子view集合
		
		public ViewPagerAdapter(ArrayList<View> views) {
			childViews = views;
		}
		
		@Override
		public int getCount() {
			return childViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			
			View theChild = childViews.get(position);
			container.addView(theChild);
			return theChild;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Removes the stored view from the container but keeps it in childViews, so the same
			// view can be added again when the page returns.
			container.removeView(childViews.get(position));
		}
	}

	
	private ArrayList<View> getChildLayout() {
		ArrayList<View> childLayout = new ArrayList<View>();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for (int i = 0; i < EPG_TITLE_DAY.length; i ++) {
			// Every page inflates the same layout, so each one holds its own ListView with the
			// same id.
			View view = layoutInflater.inflate(R.layout.tvcast_epg_viewpager_childview, null);
			childLayout.add(view);
		}
		
		
		return childLayout;
	}
	
	private void initListView() {
		// Reads the pages of the adapter installed in initView, so it must not run before
		// initView.
		ArrayList<View> viewList = ((ViewPagerAdapter) mViewPager.getAdapter()).childViews;
		mEPGListViews = new ListView[EPG_TITLE_DAY.length];
		
		for ( int i= 0; i < viewList.size(); i++) {
			View view = viewList.get(i);
			Log.d(TAG, "Set Adapter ------------->");
			// The lookup is done inside each page view because the id repeats on every page.
			mEPGListViews[i] = (ListView) view.findViewById(R.id.tvcast_epg_ListView);
		}
	}
	

	/**
	 * Sizes the indicator to one tab and centres the bitmap inside it. For example, a 1080 px
	 * screen with 5 children in the title container gives tabs of 216 px. With a 100 px bitmap,
	 * offset is (216 - 100) / 2 = 58.
	 */
	private void InitImageView() {
		
		LinearLayout headMenuLayout = (LinearLayout) findViewById(R.id.tvcast_epg_title_container);
		mTvItemIndicatorImg = (ImageView) findViewById(R.id.tv_cast_epg_title_indicator);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.tv_cur_selected_tab).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int tabWith = screenW / headMenuLayout.getChildCount();
		offset = (tabWith - bmpW)/2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);// 将图片向中间偏移，使其居中
		mTvItemIndicatorImg.setImageMatrix(matrix);
		setImageVIewParams(tabWith);
	}
	
	/**
	 * @param width
	 */
	private void setImageVIewParams(int width) {
		ViewGroup.LayoutParams params = mTvItemIndicatorImg.getLayoutParams();
		// Makes the indicator view exactly one tab wide, so the matrix offset centres the bitmap
		// within a single tab.
		params.width = width;
		mTvItemIndicatorImg.setLayoutParams(params);
	}

	
	/**
	 * Holds one guide entry, with the time and name taken from the two ';'-separated parts of a
	 * storage string.
	 */
	public static class EPG {
		
		public String mEpgTime;
		public String mEPGName;
		
		public EPG(String time, String name) {
			this.mEpgTime = time;
			this.mEPGName = name;
		}
	}
	
	
	/**
	 * 滑动页面改变监听
	 */
	private class PageChangedListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// This is the distance between tabs. With offset 58 and a 100 px bitmap it is 58 * 2 +
			// 100 = 216. When tab width minus bitmap width is odd, integer division makes this one
			// pixel short of the tab width.
			int one = offset * 2 + bmpW;

			// Slides from the old tab's x to the new one. For example, moving from tab 0 to tab 2
			// with a stride of 216 goes from 0 to 432.
			Animation animation = new TranslateAnimation(mCurSelectTabIndex * one, one
					* position, 0, 0);

			mCurSelectTabIndex = position;
			// The view only stays drawn at the end point, while its layout position stays at 0.
			// That is why the next animation starts from mCurSelectTabIndex times the stride.
			animation.setFillAfter(true);// true:图片停在动画结束位置
			animation.setDuration(300);
			mTvItemIndicatorImg.startAnimation(animation);
			
			Log.d(TAG, "Snap To Page " + position);
			// Keeps the timer requests and updateEPGList aimed at the page now showing.
			mDay = position;
            // The sliding menu is made touchable only while the first page is showing.
            if (position == 0) {
            	EGPActivity.this.setSlidingMenuTouchable(true);
            } else {
            	EGPActivity.this.setSlidingMenuTouchable(false);
            }
		}
		
	} // End of PageChangedListener

	

}
