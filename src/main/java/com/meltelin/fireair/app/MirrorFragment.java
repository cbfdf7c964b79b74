/*
 * Builds a two-tab screen in which ChildTabsAdapter ties a TabHost to a ViewPager, with one page
 * for SendMirrorFragment and one for ReceiveMirrorFragment. onCreateView creates the tabs and then
 * selects the index saved in AppConfig under "SelectedMirrorTab", falling back to 0. onDestroy
 * writes the current tab index back under the same key, so the chosen tab is restored the next
 * time the fragment is built.
 */
package com.meltelin.fireair.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltelin.fireair.R;

public class MirrorFragment  extends Fragment {
    private static final String TAG = "MirrorFragment";
    
    private static final String TAB_TAG_SEND_MIRROR = "TabSend";
    private static final String TAB_TAG_RECEIVE_MIRROR = "TabReceive";
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private ChildTabsAdapter mTabsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance(getActivity()).setInt("SelectedMirrorTab", mTabHost.getCurrentTab());
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_content_mirror, container, false);

        mTabHost = (TabHost)v.findViewById(android.R.id.tabhost);
        // A TabHost found by id must have setup() called before any tab is added to it, or adding
        // tabs fails.
        mTabHost.setup();

        mViewPager = (ViewPager)v.findViewById(R.id.pager);

        mTabsAdapter = new ChildTabsAdapter(this, mTabHost, mViewPager);
        // The saved index depends on the order tabs are added here (send first, receive second),
        // so reordering these calls changes which page a stored value restores.
        mTabsAdapter.addTab(mTabHost.newTabSpec(TAB_TAG_SEND_MIRROR).setIndicator(getTabIndicator(R.string.tab_send_mirror)),
                SendMirrorFragment.class, null);
        mTabsAdapter.addTab(mTabHost.newTabSpec(TAB_TAG_RECEIVE_MIRROR).setIndicator(getTabIndicator(R.string.tab_receive_mirror)),
                ReceiveMirrorFragment.class, null);

        // restore previous tab page
        mTabHost.setCurrentTab(AppConfig.getInstance(getActivity()).getInt("SelectedMirrorTab", 0));

        return v;
    }
    
    /**
     * Inflates the sub-tab indicator with no parent so the TabHost can attach it, and sets the
     * given string resource on its android.R.id.title TextView.
     */
    private View getTabIndicator(int titleStrId) {
        View view = View.inflate(getActivity(), R.layout.sub_tab_indicator, null);
        TextView tabTv = (TextView)view.findViewById(android.R.id.title);
        tabTv.setText(titleStrId);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
