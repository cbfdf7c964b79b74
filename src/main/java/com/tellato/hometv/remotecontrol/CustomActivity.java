/*
 * Base screen for the remote-control activities that adds a shared header, a slide-out navigation
 * menu and a network listener around the layout each subclass supplies. onCreate fixes the order:
 * the subclass layout comes first, then the sliding menu, the header and menu-button lookups, the
 * WriteUitl helper, the subclass init and the back hook. Menu entries come from getMenuRes, and
 * tapping one starts its target activity. Each instance attaches itself to the application's net
 * subject on create and detaches on destroy.
 */
package com.tellato.hometv.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tellato.hometv.DeviceScanActivity;
import com.tellato.hometv.R;
import com.tellato.hometv.SettingsActivity;
import com.tellato.hometv.VLCApplication;
import com.tellato.hometv.tvcast.TVCastActivity;
import com.tellato.net.connect.NetHandlerInterface;
import com.tellato.net.state.PreferencesVisiter;
import com.tellato.net.state.Screen;
import com.tellato.net.state.WriteUitl;
import com.tellato.util.LogUtil;
import com.meltelin.fireair.app.MainActivity;

import java.util.ArrayList;

public abstract class CustomActivity extends Activity implements NetHandlerInterface{
	
	private static final String TAG = "CustomActivity";
	private static final float MENU_WIDTH_PERSENT = 0.6f;
	
	
	private RelativeLayout mHeadView;
	protected LinearLayout mbackBtn;
	protected TextView mHeadTitleView;
	
	protected SlidingMenu mSlidingMenu;
	
	protected WriteUitl mWriteUitl;
	protected static final int MSG_SEND_LENGTH = 0X05;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setlayout must run before the header, menu-button and menu lookups because findViewById
		// can only find views once a content view is set; init runs after mWriteUitl is built, so
		// subclasses may use it there.
		super.onCreate(savedInstanceState);
		setlayout();
		initSlidingMenu();
		headInit();
		menuInit();
		mWriteUitl = new WriteUitl(this);
		init();
		setOnBackClick();
		
		VLCApplication app = (VLCApplication) getApplication();
		app.getNetSubject().attach(this);
	}
	
	@Override
	protected void onDestroy() {
		// A finished screen no longer hears the box.
		((VLCApplication) getApplication()).getNetSubject().detach(this);
		super.onDestroy();
	}

	protected abstract void setlayout();
	
	protected abstract void init();
	
	protected void setOnBackClick(){
	}
	
	/**
	 * The layout set by setlayout must contain R.id.key_menu.
	 */
	private void menuInit(){
		LinearLayout menuBtn = (LinearLayout) findViewById(R.id.key_menu);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlidingMenu.showMenu();
				mSlidingMenu.clearIgnoredViews();
			}
		});
	}
	
	private void headInit(){
		mbackBtn = (LinearLayout)findViewById(R.id.key_back);
		mHeadView = (RelativeLayout)findViewById(R.id.custom_activity_head);
		mHeadTitleView = (TextView) findViewById(R.id.head_content);
	}
	
	/**
	 * Any value other than View.VISIBLE, whether INVISIBLE or GONE, also turns off swipe-to-open,
	 * so the menu is then reachable only through the menu button.
	 */
	public void setHeadVisible(int visible){
		mHeadView.setVisibility(visible);
		setSlidingMenuTouchable(visible == View.VISIBLE);
	}
	
	private void initSlidingMenu() {
		Screen screen = new Screen(this);
		// the offset leaves the menu MENU_WIDTH_PERSENT of the screen width
		int menuWidth = (int)(screen.getWidth() * (1 - MENU_WIDTH_PERSENT));
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlidingMenu.setShadowWidth(0);
		mSlidingMenu.setBehindOffset(menuWidth);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// The menu is attached before its list is looked up, which is why findViewById can reach
		// R.id.sliding_menu from the activity.
		mSlidingMenu.setMenu(R.layout.layout_remote_menu);
		ListView menuListView = (ListView) findViewById(R.id.sliding_menu);
		SlidingMenuAdapter adapter = new SlidingMenuAdapter(this, getMenuRes());
		menuListView.setAdapter(adapter);
		// The listener field is set when the object is constructed, before onCreate runs, so it is
		// not null here.
		menuListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	protected void setSlidingMenuTouchable(boolean touchable){
		int touchMode = touchable ? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_NONE;
		mSlidingMenu.setTouchModeAbove(touchMode);
	}
	
	/**
	 * List order sets the click positions: with the TV entry hidden, position 0 is the DLNA entry
	 * rather than the TV entry.
	 */
	private ArrayList<MenuRes> getMenuRes(){
		ArrayList<MenuRes> menuRes = new ArrayList<CustomActivity.MenuRes>();
		if(getDeviceType()){
			menuRes.add(new MenuRes(R.drawable.menu_tv, R.string.menu_tv, TVCastActivity.class));
		}
		menuRes.add(new MenuRes(R.drawable.menu_dlna, R.string.menu_dlna, MainActivity.class));
		menuRes.add(new MenuRes(R.drawable.men_control, R.string.menu_remote, RemoteCtrlActivity.class));
		menuRes.add(new MenuRes(R.drawable.menu_device_connect, R.string.menu_device_connect, DeviceScanActivity.class));
		menuRes.add(new MenuRes(R.drawable.menu_setting, R.string.menu_setting, SettingsActivity.class));
		return menuRes;
	}
	
	private boolean getDeviceType(){
		PreferencesVisiter visiter = PreferencesVisiter.getVisiter();
		return visiter.isShowTV();
	}
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SlidingMenuAdapter adapter = (SlidingMenuAdapter) parent.getAdapter();
			MenuRes menuItem = adapter.getAllMenuRes().get(position);
			Class<?> target = menuItem.mTargetClass;
			Intent intent = new Intent(CustomActivity.this, target);
			startActivity(intent);
			setOnBackClick();
			mSlidingMenu.toggle(false);
			mSlidingMenu.clearIgnoredViews();
		}
	};
	
	public static class MenuRes{
		public int mIconId;
		public int mNameId;
		public Class<?> mTargetClass;
		public MenuRes(int imageId, int nameId, Class<?> target) {
			mIconId = imageId;
			mNameId = nameId;
			mTargetClass = target;
		}
	}

	@Override
	public void handleMsg(Message msg) {
	}

	@Override
	public void handleLocalMsg(Message msg) {
		switch (msg.what) {
		case 101: // connection lost
			LogUtil.d(TAG, "=============   Connect Disconnect    =============");
			break;
		}
	}
}
