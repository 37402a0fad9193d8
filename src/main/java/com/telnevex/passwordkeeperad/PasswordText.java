package com.telnevex.passwordkeeperad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The password field of the edit screen.
 */
public class PasswordText extends EditText {

	public PasswordText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
