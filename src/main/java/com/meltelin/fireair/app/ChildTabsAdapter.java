/*
 * Builds a tab pager inside a host fragment rather than an activity. Its pages go to the host's
 * fragment manager, and tab changes go to RemoteDeviceActivity.onSubTabChanged instead of
 * onTabChanged. The pager gets a new id before the base constructor attaches the adapter, and the
 * pages' transactions wait until the host is resumed.
 */
package com.meltelin.fireair.app;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

/**
 * Tabs inside a fragment. Support-v4 r7 has no child fragment manager, so the pages go to the host
 * fragment's manager; the pager gets an id of its own so that its pages are not put into the
 * activity's pager, which has the same layout id.
 */
public class ChildTabsAdapter extends TabsAdapter {
	private final Fragment mHost;

	public ChildTabsAdapter(Fragment host, TabHost tabHost, ViewPager pager) {
		super(host.getActivity(), host.getFragmentManager(), tabHost, withOwnId(pager));
		mHost = host;
	}

	/**
	 * Runs inside the super call, so the new id is already set when the base constructor attaches
	 * the adapter, whose fragment tags include the container's id.
	 */
	private static ViewPager withOwnId(ViewPager pager) {
		pager.setId(View.generateViewId());
		return pager;
	}

	/**
	 * The host's view is measured while its fragment manager is still adding it (r7's ViewPager
	 * measures a page as it is added), so the manager can't run the pages' transaction then: until
	 * the host is resumed, the pages are added on the next turn of the main loop.
	 */
	@Override
	public void finishUpdate(final ViewGroup container) {
		if (mHost.isResumed()) {
			super.finishUpdate(container);
		} else {
			container.post(new Runnable() {
				@Override
				public void run() {
					ChildTabsAdapter.super.finishUpdate(container);
				}
			});
		}
	}

	@Override
	protected void onTabSelected(int position) {
		if (mHost.getActivity() instanceof RemoteDeviceActivity) {
			((RemoteDeviceActivity) mHost.getActivity()).onSubTabChanged(position);
		}
	}
}
