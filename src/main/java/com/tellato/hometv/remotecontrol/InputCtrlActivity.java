/*
 * Text-entry screen that raises the soft keyboard as soon as it opens, because init focuses the
 * field and shows the keyboard. The Esc and Enter buttons and the back key all hide the keyboard
 * first; both buttons then finish the activity. Nothing typed is read or sent in the code shown.
 */
package com.tellato.hometv.remotecontrol;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tellato.hometv.R;

public class InputCtrlActivity extends CustomActivity implements View.OnClickListener{

	private Button mEscBtn;
	private Button mEnterBtn;
	private EditText mInputEtx;
	
	@Override
	protected void setlayout() {
		setContentView(R.layout.layout_remote_control_input);
	}

	@Override
	protected void init() {
		mInputEtx = (EditText)findViewById(R.id.input_edit);
		mEscBtn = (Button) findViewById(R.id.key_esc);
		mEnterBtn = (Button) findViewById(R.id.key_enter);
		mEscBtn.setOnClickListener(this);
		mEnterBtn.setOnClickListener(this);
		showInputKeybord();
	}
	
	private void showInputKeybord(){
		// The field must be focusable in touch mode and hold focus before showSoftInput can attach
		// the keyboard to it.
		mInputEtx.setFocusableInTouchMode(true);
		mInputEtx.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInputEtx, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void dispearInputKeybord(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// A view must hold focus here, because getCurrentFocus() supplies the window token; init
		// gives the input field focus.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before either button finishes the screen.
		dispearInputKeybord();
		switch (v.getId()) {
		case R.id.key_esc:
			finish();
			break;
		case R.id.key_enter:
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		dispearInputKeybord();
		super.onBackPressed();
	}
}
