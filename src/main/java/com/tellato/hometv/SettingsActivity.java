/*
 * Two toggles mirror the sound and vibration settings. init sets each toggle from
 * PreferencesVisiter and only then listens, and every change is written straight back.
 */
package com.tellato.hometv;

import android.view.View;
import android.widget.CompoundButton;

import com.tellato.hometv.remotecontrol.CustomActivity;
import com.tellato.net.state.PreferencesVisiter;

/**
 * The remote control's click sound and vibration, which RemoteCtrlActivity reads.
 */
public class SettingsActivity extends CustomActivity implements CompoundButton.OnCheckedChangeListener {

	private CompoundButton mSoundToggle;
	private CompoundButton mVibrateToggle;

	@Override
	protected void setlayout() {
		setContentView(R.layout.setting_main);
	}

	@Override
	protected void init() {
		mHeadTitleView.setText(R.string.menu_setting);
		PreferencesVisiter visiter = PreferencesVisiter.getVisiter();
		mSoundToggle = (CompoundButton) findViewById(R.id.togglebtn_setting_sound);
		// The checked state is set before the listener is added, so loading the saved values
		// writes nothing back.
		mSoundToggle.setChecked(visiter.getSoundSet());
		mSoundToggle.setOnCheckedChangeListener(this);
		mVibrateToggle = (CompoundButton) findViewById(R.id.togglebtn_setting_vibrate);
		mVibrateToggle.setChecked(visiter.getVibrateSet());
		mVibrateToggle.setOnCheckedChangeListener(this);
	}

	@Override
	protected void setOnBackClick() {
		mbackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Any button other than the sound toggle is taken as the vibrate toggle; only these two
		// buttons get this listener.
		if (button == mSoundToggle) {
			PreferencesVisiter.getVisiter().setSoundSet(isChecked);
		} else {
			PreferencesVisiter.getVisiter().setVibrateSet(isChecked);
		}
	}
}
