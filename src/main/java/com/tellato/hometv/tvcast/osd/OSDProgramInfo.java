/*
 * Texts are refreshed from ProgramStorage both in the constructor and on each onStart. Tapping the
 * program name or the list button swaps this panel for OSDProgramList by stopping all OSDs first.
 * Stopping this panel also stops the program list OSD. The back button changes orientation through
 * the activity.
 */
package com.tellato.hometv.tvcast.osd;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.net.connect.ProgramStorage;

/**
 * Shows the current program name and the next EPG time and name, read from storage each time it
 * starts.
 */
public class OSDProgramInfo extends OSDInterface implements View.OnClickListener {
	private static final String TAG = "OSD";
	private TextView mCurProgramNameTxt;
	private TextView mNextProgramNameTxt;
	private Button mBackBtn;
	private Button mShowProgramListBtn;
	private RelativeLayout mProgramInfoLayout;

	/**
	 * Fetched once in the constructor; every later refresh reads this same storage object.
	 */
	private ProgramStorage mProgramStorage;

	public OSDProgramInfo(OSDAttributeSet attrSet) {
		super(attrSet);
		mCurProgramNameTxt = (TextView) getActivity().findViewById(
				R.id.osd_program_info);
		mNextProgramNameTxt = (TextView) getActivity().findViewById(
				R.id.osd_program_next);
		mBackBtn = (Button) getActivity().findViewById(R.id.osd_back_btn);
		mShowProgramListBtn = (Button) getActivity().findViewById(
				R.id.osd_show_programList);
		mProgramInfoLayout = (RelativeLayout) getActivity().findViewById(
				R.id.osd_program_info_layout);
		mProgramStorage = getPlayerControl().getProgramStorage();

		initProgramInfo();
	}

	@Override
	public boolean onStart() {
		Log.d(TAG, "Start OSD Program Info");
		initProgramInfo();
		mProgramInfoLayout.setVisibility(View.VISIBLE);
		return super.onStart();
	}

	@Override
	public void onStop() {
		mProgramInfoLayout.setVisibility(View.GONE);
		getOSDManager().stopAOSD(getOSDManager().getOSD(OSDProgramList.class));
		super.onStop();
	}

	/**
	 * Init Program Info ,get it from ProgramStorage
	 * */
	private void initProgramInfo() {
		// Falls back to the no-program string when the stored name is null or empty.
		String curProgramNameStr = getActivity().getString(
				R.string.osd_no_program);
		if (mProgramStorage.getCurrentProgramName() != null
				&& !mProgramStorage.getCurrentProgramName().isEmpty()) {
			curProgramNameStr = mProgramStorage.getCurrentProgramName();
		}

		mCurProgramNameTxt.setText(curProgramNameStr);

		// epg时间、事件
		String epgTime = mProgramStorage.getShortEPG().getPEpgTime();
		if (epgTime != null && !epgTime.equals("")) {
			Log.d(TAG, "EPG Time " + epgTime);
			// Keeps the first five characters of the time, e.g. "20:30:00" becomes "20:30".
			epgTime = epgTime.substring(0, 5);
		} else {
			epgTime = "";
		}
		String epgName = mProgramStorage.getShortEPG().getPEpgName();
		if (epgName == null || epgName.equals("")) {
			epgName = getActivity().getResources().getString(
					R.string.osd_no_epg);
		}
		// Joins time, two spaces and name, e.g. "20:30  News"; with no time the text begins with
		// the two spaces.
		mNextProgramNameTxt.setText(new StringBuilder(epgTime).append("  ")
				.append(epgName).toString());

		// Set again on each refresh; a view holds one click listener, so repeated calls replace it
		// rather than add to it.
		mCurProgramNameTxt.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mShowProgramListBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The name text and the list button both open the program list.
		case R.id.osd_program_info:
		case R.id.osd_show_programList:
			getOSDManager().stopAllOSD();
			getOSDManager().startAOSD(OSDProgramList.class);
			break;
		case R.id.osd_back_btn:
			getActivity().changeOritation(true);
			break;
		}
	}
}
