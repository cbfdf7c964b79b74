/*
 * Links a TabHost and a ViewPager both ways: choosing a tab moves the pager, and swiping the pager
 * selects the tab, whose change listener then reports the position. A tab's fragment is made from
 * its class and arguments only when the pager first needs that page. The constructor makes the
 * adapter the listener of both views, so tabs are added with addTab after construction.
 */
package com.meltelin.fireair.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Keeps a TabHost and a ViewPager in step: one fragment page per tab. The host activity hears of
 * each tab change when it is a RemoteDeviceActivity.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {
	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * Gives the TabHost an empty, zero-size view for each tab, since the pager's page is what
	 * shows.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		this(activity, activity.getSupportFragmentManager(), tabHost, pager);
	}

	TabsAdapter(Context context, FragmentManager fm, TabHost tabHost, ViewPager pager) {
		super(fm);
		mContext = context;
		mTabHost = tabHost;
		mViewPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new DummyTabFactory(mContext));
		mTabs.add(new TabInfo(clss, args));
		// The pager learns of the new page before the TabHost adds the tab, because adding the
		// first tab selects it and fires onTabChanged, which moves the pager to that position.
		notifyDataSetChanged();
		mTabHost.addTab(tabSpec);
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// Makes a new fragment on each call; FragmentPagerAdapter calls this only when its manager
		// holds no fragment for the position.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public void onTabChanged(String tabId) {
		int position = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(position);
		onTabSelected(position);
	}

	/** Tells the host of the selected tab. */
	protected void onTabSelected(int position) {
		if (mContext instanceof RemoteDeviceActivity) {
			((RemoteDeviceActivity) mContext).onTabChanged(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// TabHost fires onTabChanged only when the tab really changes; that then sets the pager
		// item it already shows and notifies the host.
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
