/*
 * Schedules a delayed clipboard clear. When auto-clear is enabled in the settings, delayClear sets
 * a wake-up alarm that starts the clipboard service after the configured interval, then shows a
 * status bar notice and a toast. cancel removes the pending alarm.
 */
package com.telnevex.passwordkeeperad;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Clipboard helper class to clear clipboard in delay
 *
 */
public class PwkeeperClipboard {
	private static final long DEFAULT_INTERVAL = 30000L;
	
	private PendingIntent mSender;
	private AlarmManager mAlarmManager;
	
	private PwkeeperSettings mSetting;
	private Context mContext;
	
	/**
	 * One shared instance is built from the first context passed in; later contexts are ignored.
	 */
	private static PwkeeperClipboard mInstance;
	
	//Singleton
	static PwkeeperClipboard getInstance(Context context) {
		
		if (mInstance == null) {
			mInstance = new PwkeeperClipboard(context);
		}
		
		return mInstance;
	}
	
	private PwkeeperClipboard(Context context) {
		mContext = context;
		
		mSetting = PwkeeperSettings.getPwkeeperSettings(mContext);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // delayClear and cancel use this same pending intent, so cancel matches the alarm that
        // delayClear set.
        mSender = PendingIntent.getService(mContext, 0,
                new Intent(mContext, PwkeeperClipboardService.class), 0);
	}
	
	public void delayClear() {
		if (mSetting.isEnableClearBoardAutoClear()) {
			long triggerAtTime = mSetting.getClearCBInterval();
			// The interval is raised to at least 30000 ms before the current elapsed time is
			// added. Example: a 10000 ms setting triggers 30000 ms from now.
			if (triggerAtTime < DEFAULT_INTERVAL) {
				triggerAtTime = DEFAULT_INTERVAL;
			}		
			triggerAtTime += SystemClock.elapsedRealtime();
			// The elapsed-time clock ignores wall-clock changes, and setting an alarm again with
			// the same intent replaces the earlier one.
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, mSender);
			
			showNotification();
		}
	}
	
	public void cancel() {
		mAlarmManager.cancel(mSender);
	}
	
	private void showNotification() {
		PwkeeperStatusBarNotification notification = PwkeeperStatusBarNotification.getInstance(mContext);
		notification.startClearClipboard();
		
	    Toast.makeText(mContext, mContext.getText(R.string.clipboard_password_copied), Toast.LENGTH_SHORT).show();
	}
}
