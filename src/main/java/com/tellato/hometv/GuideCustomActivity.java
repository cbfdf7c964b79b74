/*
 * The home screen. init wires four tiles to this activity, and onClick maps the tapped tile's id
 * to the activity it starts. The TV tile is hidden when PreferencesVisiter says not to show TV,
 * and back finishes the screen.
 */
package com.tellato.hometv;

import android.content.Intent;
import android.view.View;

import com.tellato.hometv.remotecontrol.CustomActivity;
import com.tellato.hometv.remotecontrol.RemoteCtrlActivity;
import com.tellato.hometv.tvcast.TVCastActivity;
import com.tellato.net.state.PreferencesVisiter;

/**
 * HomeTV's home: one tile for each part of the app. The TV tile shows only for a box that
 * shows TV, as the side menu's TV entry does.
 */
public class GuideCustomActivity extends CustomActivity implements View.OnClickListener {

	@Override
	protected void setlayout() {
		setContentView(R.layout.layout_guide_dvb);
	}

	@Override
	protected void init() {
		mHeadTitleView.setText(R.string.app_name);
		View tvTile = findViewById(R.id.tvcast_module);
		// isShowTV is read only here in init, and it defaults to true when nothing is stored.
		tvTile.setVisibility(PreferencesVisiter.getVisiter().isShowTV() ? View.VISIBLE : View.GONE);
		tvTile.setOnClickListener(this);
		findViewById(R.id.dlan_module).setOnClickListener(this);
		findViewById(R.id.remote_module).setOnClickListener(this);
		findViewById(R.id.setting_module).setOnClickListener(this);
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
	public void onClick(View v) {
		Class<?> target;
		// Any id not listed, setting_module included, opens SettingsActivity, so a new tile needs
		// its own case or it too opens settings.
		switch (v.getId()) {
		case R.id.tvcast_module:
			target = TVCastActivity.class;
			break;
		case R.id.dlan_module:
			// The DLNA tile opens FireAir's main screen, named in full because that class is not
			// imported.
			target = com.meltelin.fireair.app.MainActivity.class;
			break;
		case R.id.remote_module:
			target = RemoteCtrlActivity.class;
			break;
		default:
			target = SettingsActivity.class;
			break;
		}
		startActivity(new Intent(this, target));
	}
}
