/*
 * Tracks whether the app should lock after time away. A delayed Runnable on a Handler sets a flag
 * after the delay chosen by the auto-lock setting. startLockTimer arms it, stopLockTimer cancels
 * it and keeps the flag, and resetLockTimer cancels it and clears the flag.
 */
package com.telnevex.passwordkeeperad;

import android.content.Context;
import android.os.Handler;

import com.telnevex.passwordkeeperad.PwkeeperSettings.AUTO_LOCK_MODE;

public class PwkeeperLockTimer {

    private Context mContext;
    
    private boolean mLocked = false;
    
    private Runnable mLockUpdateTimeTask = null;

	private Handler mLockHandler;
	
	public PwkeeperLockTimer(Context context){
		mContext = context;
    	mLockHandler = new Handler();
    	mLockUpdateTimeTask = new Runnable() {
            public void run() {
            	mLocked = true;
            }
        };
	}
	
	public void startLockTimer(){
		mLocked = false;
		// Cancels any earlier pending run so that only one countdown is live.
		mLockHandler.removeCallbacks(mLockUpdateTimeTask);
		
		AUTO_LOCK_MODE lockMode =
			PwkeeperSettings.getPwkeeperSettings(mContext).getAutoLockMode();
		// Example: THIRTY_SEC locks only after 30 s away. NEVER posts nothing, and any unlisted
		// mode locks immediately.
		if (lockMode == AUTO_LOCK_MODE.IMMEDIATELY){
			mLockHandler.postDelayed(mLockUpdateTimeTask, 0);
		}else if(lockMode == AUTO_LOCK_MODE.THIRTY_SEC){
			mLockHandler.postDelayed(mLockUpdateTimeTask, 30 * 1000);
		}else if(lockMode == AUTO_LOCK_MODE.ONE_MIN){
			mLockHandler.postDelayed(mLockUpdateTimeTask, 60 * 1000);
		}else if(lockMode == AUTO_LOCK_MODE.FIVE_MIN){
			mLockHandler.postDelayed(mLockUpdateTimeTask, 5 * 60 * 1000);
		}else if(lockMode == AUTO_LOCK_MODE.NEVER){
			//do nothing
			mLocked = false;
		}else {
			mLockHandler.postDelayed(mLockUpdateTimeTask, 0);
		}
	}
	
	public void stopLockTimer(){
		mLockHandler.removeCallbacks(mLockUpdateTimeTask);
	}
	
	public void resetLockTimer(){
		mLockHandler.removeCallbacks(mLockUpdateTimeTask);
		mLocked = false;
	}

	public boolean getLockState(){
	  	//check if mastercode not created
	  	String encryptMasterCode =
	  	  		PwkeeperSettings.getPwkeeperSettings(mContext).getEncryptMasterCode();
		// Having no stored master code counts as locked, which sends the user to the creation
		// step.
		if (encryptMasterCode == null){
			return true;
		}
		
		return mLocked;
	}
}
