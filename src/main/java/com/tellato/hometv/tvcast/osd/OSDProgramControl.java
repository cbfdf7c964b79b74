/*
 * Drives the control bar shown over a playing program, whose four buttons send a record request,
 * show the aspect ratio as a notification, switch orientation, or toggle a menu list. The menu
 * list is built once in the constructor from MENU_ITEM_RES through a SimpleAdapter. A row's
 * position is its index in that array, so the array order and the cases in onItemClick must stay
 * in step. Showing the ratio stops all OSDs and then starts OSDScreenShow, with its type and text
 * set beforehand. Stopping hides the bar and the menu and also stops the language OSD that the
 * menu may have opened.
 */
package com.tellato.hometv.tvcast.osd;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.tellato.hometv.R;
import com.tellato.net.connect.MessageSendLan;
import com.tellato.net.connect.ProgramStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OSDProgramControl extends OSDInterface implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "OSD";
	/**
	 * Menu list in program control ,show when menu btn was pressed
	 * */
	public static final MenuRes[] MENU_ITEM_RES = {
			new MenuRes(R.string.tv_osd_menu_audio, R.drawable.osd_menu_audio),
			new MenuRes(R.string.tv_osd_menu_Subtitle,
					R.drawable.osd_menu_subtitle),
			new MenuRes(R.string.tv_osd_menu_Setting,
					R.drawable.osd_menu_setting) };
	private RelativeLayout mProgramInfoLayout;
	private ListView mMenuListView;
	private MessageSendLan mMessageSender;
	/**
	 * Pairs a string resource id for a row label with a drawable id for its icon; the label is
	 * resolved to text when the adapter is built.
	 */
	private static class MenuRes {
		protected int mMenuNameId;
		protected int mMenuIconId;

		public MenuRes(int nameId, int iconId) {
			this.mMenuIconId = iconId;
			this.mMenuNameId = nameId;
		}
	}

	/**
	 * Every view is looked up in the activity, so its layout must already hold these ids; a
	 * missing id gives null and the setter call that follows throws.
	 */
	public OSDProgramControl(OSDAttributeSet attrSet) {
		super(attrSet);
		LinearLayout recordBtn = (LinearLayout) getActivity().findViewById(
				R.id.osd_program_record);
		LinearLayout ratioBtn = (LinearLayout) getActivity().findViewById(
				R.id.osd_program_ratio);
		LinearLayout scaleSmallBtn = (LinearLayout) getActivity()
				.findViewById(R.id.osd_program_scale_small);
		LinearLayout menuBtn = (LinearLayout) getActivity().findViewById(
				R.id.osd_program_menu_container);
		mProgramInfoLayout = (RelativeLayout) getActivity().findViewById(
				R.id.osd_program_control);

		mMenuListView = (ListView) getActivity().findViewById(
				R.id.osd_menu_listView);
		mMenuListView.setAdapter(getMenuAdapter());
		mMenuListView.setOnItemClickListener(this);

		recordBtn.setOnClickListener(this);
		ratioBtn.setOnClickListener(this);
		scaleSmallBtn.setOnClickListener(this);
		menuBtn.setOnClickListener(this);

		// Fetched once here and reused for record requests.
		mMessageSender = getPlayerControl().getMsgSender();
	}
	@Override
	public boolean onStart() {
		Log.d(TAG, "Start OSD Program Control----------------->");
		mProgramInfoLayout.setVisibility(View.VISIBLE);
		return super.onStart();
	}

	@Override
	public void onStop() {
		// Hiding the menu list on stop means the next start shows the bar with the menu closed.
		mMenuListView.setVisibility(View.GONE);
		mProgramInfoLayout.setVisibility(View.INVISIBLE);
		// The audio and subtitle menu rows start OSDLanguage, so it is stopped together with this
		// bar.
		getOSDManager().stopAOSD(getOSDManager().getOSD(OSDLanguage.class));
		super.onStop();
	}
	@Override
	public void release() {
		super.release();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.osd_program_record:
			ProgramStorage programStorage = getPlayerControl()
					.getProgramStorage();
			// Asks for a recording of the program id currently held in storage.
			mMessageSender.setRecord(programStorage.getCurrentProgramId());
			break;
		case R.id.osd_program_ratio:
			// The ratio code comes from storage, e.g. 2 turns into the text "16 : 9" through
			// getRatio.
			int ratio = getPlayerControl().getProgramStorage().getRatio();
			OSDManager manager = getOSDManager();
			OSDScreenShow screenShow = (OSDScreenShow) manager
					.getOSD(OSDScreenShow.class);
			getPlayerControl().getMsgSender().getRatio();
			// Type and text must be set before startAOSD, because OSDScreenShow reads them in
			// onStart through displayByType.
			screenShow.setDisPlayType(OSDScreenShow.TYPE_PROGRAM_NOTIFY);
			screenShow.setNotify(getRatio(ratio));
			Log.d(TAG, "Show Ration : " + getRatio(ratio));
			// Stopping all OSDs first leaves only the notification on screen.
			manager.stopAllOSD();
			manager.startAOSD(screenShow);
			break;
		case R.id.osd_program_scale_small:
			getActivity().changeOritation(true);
			break;
		case R.id.osd_program_menu_container:
			setMenuListVisible();
			break;
		}

	}
	/**
	 * Maps a stored ratio code to display text: 1 gives "4 : 3", 2 gives "16 : 9", and 3 or any
	 * other value, such as 0 or -1, gives "Auto".
	 */
	private String getRatio(int ratio) {
		String ratioStr = "";
		switch (ratio) {
		case 1:
			ratioStr = "4 : 3";
			break;
		case 2:
			ratioStr = "16 : 9";
			break;
		case 3:
			ratioStr = "Auto";
			break;
		default:
			ratioStr = "Auto";
			break;
		}
		return ratioStr;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		OSDManager osdManager = getOSDManager();
		// Both language cases reuse the same OSDLanguage instance and only change its type before
		// starting it.
		switch (position) {
		case 0:
			// Audio
			OSDLanguage osdAudio = (OSDLanguage) osdManager
					.getOSD(OSDLanguage.class);
			osdAudio.setLanguageType(OSDLanguage.LANGUAGE_TYPE_AUDIO);
			osdManager.startAOSD(osdAudio);
			break;
		case 1:
			// Subtitle
			OSDLanguage osdSubtitle = (OSDLanguage) osdManager
					.getOSD(OSDLanguage.class);
			osdSubtitle.setLanguageType(OSDLanguage.LANGUAGE_TYPE_SUBTITLE);
			osdManager.startAOSD(osdSubtitle);
			break;
		default:
			break;
		}
	}

	/**
	 * Flips between VISIBLE and GONE; a list that is INVISIBLE counts as not visible and becomes
	 * VISIBLE.
	 */
	private void setMenuListVisible() {
		int vis = mMenuListView.getVisibility();
		vis = vis == View.VISIBLE ? View.GONE : View.VISIBLE;
		mMenuListView.setVisibility(vis);
	}

	/**
	 * The from keys pair by index with the view ids, the name key with the label view and the icon
	 * key with the icon view, and must match the keys put in getMenuResrouce.
	 */
	private SimpleAdapter getMenuAdapter() {
		String[] from = new String[] { "OSDMenuName", "OSDMenuIcon" };
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				getMenuResrouce(), R.layout.osd_menu_item, from, new int[] {
						R.id.osd_menu_item_name, R.id.osd_menu_item_icon });
		return adapter;
	}

	/**
	 * Builds one map per MENU_ITEM_RES entry in array order, so a list position equals the array
	 * index.
	 */
	private ArrayList<Map<String, ?>> getMenuResrouce() {
		ArrayList<Map<String, ?>> menuList = new ArrayList<Map<String, ?>>();

		for (MenuRes item : MENU_ITEM_RES) {
			Map<String, Object> map = new HashMap<String, Object>();
			String itemName = getActivity().getResources().getString(
					item.mMenuNameId);
			map.put("OSDMenuName", itemName);
			map.put("OSDMenuIcon", item.mMenuIconId);
			menuList.add(map);
		}
		return menuList;
	}
}
