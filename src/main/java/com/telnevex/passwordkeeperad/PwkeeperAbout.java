/*
 * Shows the about layout at full window size and guards it with the lock screen. onStart stops the
 * lock timer and reads its state, and onStop starts it again. onActivityResult resets the timer
 * after a successful unlock and otherwise finishes with a quit result.
 */
package com.telnevex.passwordkeeperad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class PwkeeperAbout extends Activity {
	
	private PwkeeperLockTimer mLockTimer = new PwkeeperLockTimer(this);
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about);
        
        // Both sizes are set to fill the parent, and the attributes are written back so the about
        // layout takes the whole window.
        WindowManager.LayoutParams para = this.getWindow().getAttributes();
        para.width =  WindowManager.LayoutParams.FILL_PARENT;
        para.height = WindowManager.LayoutParams.FILL_PARENT;
        this.getWindow().setAttributes(para);
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		
		//Ask for unlock if the lock timer has expired
		boolean isLocked = true;
		// With no timer the screen counts as locked, so the lock screen is shown.
		if (mLockTimer != null) {
			mLockTimer.stopLockTimer();
			isLocked = mLockTimer.getLockState();
		}
		
		if (isLocked) {
			Intent i = new Intent(PwkeeperAbout.this, PwkeeperLockScreen.class);
			// The lock screen's answer comes back through onActivityResult under this request
			// code.
			startActivityForResult(i, PasswordKeeper.ACTIVITY_LOCKSCREEN);
		}
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		
		if (mLockTimer != null) {
			// Stopping restarts the timer that onStart stopped and read.
			mLockTimer.startLockTimer();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode,resultCode,intent);
		
		switch (requestCode) {
			case PasswordKeeper.ACTIVITY_LOCKSCREEN:
				switch (resultCode) {
					case PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED:
						//unlocked, restart the lock timer
						if (mLockTimer != null) {
							mLockTimer.resetLockTimer();
						}
						break;
						
					// Any result other than a verified master code, including backing out of the
					// lock screen, ends this activity with the quit result for the caller.
					default:
						//Don't show password list here for safe, finish activity directly
						this.setResult(PasswordKeeper.QUIT_ALL_TASK);
						this.finish();
						break;
				}
				break;

			default:
				break;
		}
	}
 
	
}
