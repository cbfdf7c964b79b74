/*
 * Button that carries an integer key code that callers set and read; the class itself never uses
 * the value.
 */
package com.tellato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button{
	private int mKeyCode;

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public void setKeyCode(int keyCode) {
		this.mKeyCode = keyCode;
	}

}
