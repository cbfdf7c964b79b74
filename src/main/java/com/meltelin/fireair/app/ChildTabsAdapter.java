package com.meltelin.fireair.app;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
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

	private static ViewPager withOwnId(ViewPager pager) {
		pager.setId(View.generateViewId());
		return pager;
	}

	@Override
	protected void onTabSelected(int position) {
		if (mHost.getActivity() instanceof RemoteDeviceActivity) {
			((RemoteDeviceActivity) mHost.getActivity()).onSubTabChanged(position);
		}
	}
}
