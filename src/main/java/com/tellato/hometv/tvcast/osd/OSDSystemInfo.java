/*
 * Shows an on-screen panel for changing either screen brightness or media volume with a vertical
 * seek bar. The constructor looks up every view from the activity and attaches one shared listener
 * to both bars; moving a bar passes the raw progress to SystemSetting and rewrites the percent
 * text. setDisplayMode has to be called before onStart, because onStart reads mCurrentMode to
 * choose which bar, icon and container to show and which system value to load into the bar. onStop
 * hides the whole panel again.
 */
package com.tellato.hometv.tvcast.osd;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellato.hometv.R;
import com.tellato.util.LogUtil;
import com.tellato.view.VerticalSeekBar;

public class OSDSystemInfo extends OSDInterface {
	
	/**
	 * Compared by equality in startDisplay and initPersent, not tested as bit flags.
	 */
	public static final int DISPLAY_MODE_VOICE = 0x01;
	public static final int DISPLAY_MODE_LIGHT = 0x02;
	
	private VerticalSeekBar mLightSeekBar;
	private VerticalSeekBar mVoiceSeekBar;
	private RelativeLayout mSystemInfoLayout;
	
	private ImageView mLightIcon;
	private ImageView mVoiceIcon;
	
	private LinearLayout mLightContainer;
	private LinearLayout mVoiceContainer;
	
	
	private ImageView mDisPlayImg;
	private TextView mDisPlayPercentTxt;
	
	/**
	 * Starts at 0, which matches neither mode, so onStart without setDisplayMode changes no
	 * visibility and shows "0%".
	 */
	private int mCurrentMode;
	
	private SystemSetting mSettings;
	
	

	private VerticalSeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser) {
			// One listener serves both bars, so the view id decides which setting the progress
			// goes to.
			if (seekBar.getId() == R.id.osd_system_light) {
				// Applied only to this activity's window; setBrightness scales the value by 1/255.
				mSettings.setBrightness(getActivity(), progress);
			} else if (seekBar.getId() == R.id.osd_system_voice) {
				// Passed on unscaled as the music stream volume index.
				mSettings.setVolum(progress);
			}
			mDisPlayPercentTxt.setText(progress + " %");

		}
	};

	public OSDSystemInfo(OSDAttributeSet attrSet) {
		super(attrSet);
		mLightSeekBar = (VerticalSeekBar) getActivity().findViewById(
				R.id.osd_system_light);
		mVoiceSeekBar = (VerticalSeekBar) getActivity().findViewById(
				R.id.osd_system_voice);
		mDisPlayImg = (ImageView) getActivity().findViewById(
				R.id.osd_system_display_img);
		mDisPlayPercentTxt = (TextView) getActivity().findViewById(
				R.id.osd_system_percent);
		mSystemInfoLayout = (RelativeLayout) getActivity().findViewById(
				R.id.osd_system_info);
		mLightIcon  = (ImageView) getActivity().findViewById(R.id.osd_light_icon);
		mVoiceIcon  = (ImageView) getActivity().findViewById(R.id.osd_voice_icon);
		mLightContainer  = (LinearLayout) getActivity().findViewById(R.id.osd_light_container);
		mVoiceContainer  = (LinearLayout) getActivity().findViewById(R.id.osd_voice_container);
		
		mLightSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mVoiceSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mSettings = new SystemSetting(getActivity());

	}

	/**
	 * The panel is made visible first, then the bars for the current mode are chosen, then the
	 * matching bar gets the current system value.
	 */
	public boolean onStart() {
		mSystemInfoLayout.setVisibility(View.VISIBLE);
		startDisplay();
		initPersent();
		return super.onStart();
	}

	public void onStop() {
		mSystemInfoLayout.setVisibility(View.GONE);
		Log.d("OSD", "Stop OSD System Setting");
		super.onStop();
	}

	public void setDisplayMode(int mode) {
		mCurrentMode = mode;
	}

	/**
	 * Reads the current value for the active mode and moves that bar to it. The text shows the raw
	 * number with "%", so a volume index of 7 shows "7%" whatever the stream's maximum is.
	 */
	private void initPersent() {
		int persent = 0;
		if (mCurrentMode == DISPLAY_MODE_LIGHT) {
			persent = mSettings.getScreenBrightness(getActivity());
			mLightSeekBar.setProgress(persent);

		}else if (mCurrentMode == DISPLAY_MODE_VOICE) {
			persent = mSettings.getVolum();
			mVoiceSeekBar.setProgress(persent);

		}
		LogUtil.d("OSD", "Persent " + persent);
		mDisPlayPercentTxt.setText(persent + "%");
	}

	/**
	 * Shows the bar, container and icon of one mode and hides the other's; any other mode value
	 * leaves visibility as it was.
	 */
	private void startDisplay() {
		if (mCurrentMode == DISPLAY_MODE_VOICE) {
			mDisPlayImg.setBackgroundResource(R.drawable.osd_voice_center);
			mVoiceSeekBar.setVisibility(View.VISIBLE);
			mVoiceContainer.setVisibility(View.VISIBLE);
			mVoiceIcon.setVisibility(View.VISIBLE);
			
			mLightSeekBar.setVisibility(View.GONE);
			mLightContainer.setVisibility(View.GONE);
			mLightIcon.setVisibility(View.GONE);
			

		} else if (mCurrentMode == DISPLAY_MODE_LIGHT) {
			mDisPlayImg.setBackgroundResource(R.drawable.osd_light_center);
			mVoiceIcon.setVisibility(View.GONE);
			mVoiceSeekBar.setVisibility(View.GONE);
			mVoiceContainer.setVisibility(View.GONE);
			
			mLightSeekBar.setVisibility(View.VISIBLE);
			mLightContainer.setVisibility(View.VISIBLE);
			mLightIcon.setVisibility(View.VISIBLE);
		}
	}
}
