/*
 * Shows a panel with the current program's time and name while the OSD is active and hides it when
 * stopped. Each onStart reads the short EPG from the player control's program storage, so the
 * labels show the data present at start time. Tapping the scale area asks the activity to change
 * orientation.
 */
package com.tellato.hometv.tvcast.osd;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.net.connect.ProgramStorage;
import com.tellato.program.ShortEPG;

public class OSDEPGMainInfo extends OSDInterface implements View.OnClickListener {

	private LinearLayout mEPGMain = (LinearLayout) getActivity().findViewById(R.id.osd_epg_main);
	private TextView mEPGTimeTxt = (TextView) getActivity().findViewById(R.id.osd_epg_time);
	private TextView mEPGnameTxt = (TextView) getActivity().findViewById(R.id.osd_epg_name);

	public OSDEPGMainInfo(OSDAttributeSet attrSet) {
		super(attrSet);
		LinearLayout scaleBtn = (LinearLayout) getActivity().findViewById(R.id.osd_epg_scale);
		scaleBtn.setOnClickListener(this);
	}

	@Override
	public boolean onStart() {
		mEPGMain.setVisibility(View.VISIBLE);
		showEpgInfo();
		// The panel is shown and filled before super.onStart(), which resets the timeout and
		// returns true.
		return super.onStart();
	}

	@Override
	public void onStop() {
		mEPGMain.setVisibility(View.GONE);
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		getActivity().changeOritation(false);
	}

	private void showEpgInfo() {
		ProgramStorage programInfo = getPlayerControl().getProgramStorage();
		ShortEPG shortEpg = programInfo.getShortEPG();
		String epgTime = "";
		String epgName = getActivity().getString(R.string.osd_no_program);
		// With no EPG or an empty time, the labels show an empty time and the no-program string.
		// substring(0, 5) keeps the first five characters, so "20:30:00" becomes "20:30", and a
		// non-empty time shorter than five characters throws.
		if (shortEpg != null && !shortEpg.getPEpgTime().equals("")) {
			epgTime = shortEpg.getPEpgTime().substring(0, 5);
			epgName = shortEpg.getPEpgName();
		}
		mEPGTimeTxt.setText(epgTime);
		mEPGnameTxt.setText(epgName);
	}

}
