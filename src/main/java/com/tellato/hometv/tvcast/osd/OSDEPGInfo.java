/*
 * Binds the EPG program time, program name and big button views from the activity layout, listens
 * for clicks on the button and fills both labels once during construction.
 */
package com.tellato.hometv.tvcast.osd;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellato.hometv.R;

public class OSDEPGInfo extends OSDInterface implements View.OnClickListener {
	
	/**
	 * Field initializers run after super(attrSet) has stored the attribute set, so getActivity()
	 * already works here.
	 */
	private TextView mProgramTime = (TextView) getActivity().findViewById(R.id.osd_epg_program_time);
	private TextView mProgramName = (TextView) getActivity().findViewById(R.id.osd_epg_program_name);
	private Button mBigBtn = (Button) getActivity().findViewById(R.id.osd_epg_big);

	public OSDEPGInfo(OSDAttributeSet attrSet) {
		super(attrSet);
		mBigBtn.setOnClickListener(this);
		setProgramInfo();
	}

	private void setProgramInfo() {
		mProgramTime.setText("12:00");
		mProgramName.setText("AAC");
	}

	@Override
	public void onClick(View v) {
		Log.d("OSD", "Big Pressed");
		
	}

}
