/*
 * The remote's game screen. setlayout loads the sensor layout, init sets the header title, and
 * back closes the screen.
 */
package com.tellato.hometv.remotecontrol;

import android.view.View;
import android.view.View.OnClickListener;

import com.tellato.hometv.R;

/**
 * The game (sensor) screen that the remote's game button opens. The code holds no sensor frames for
 * the box, so it shows its layout under the header and sends nothing.
 */
public class GameCtrlActivity extends CustomActivity {

	@Override
	protected void setlayout() {
		setContentView(R.layout.layout_remote_control_sensor);
	}

	@Override
	protected void init() {
		mHeadTitleView.setText(R.string.remote_control_game);
	}

	@Override
	protected void setOnBackClick() {
		// Back finishes only this screen, returning to the one that opened it.
		mbackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The base class's back handling also runs, after this listener is set.
		super.setOnBackClick();
	}
}
