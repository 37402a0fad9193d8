package com.telnevex.passwordkeeperad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** 
 * This singleton class is used to control the status bar notification.
 * Once notification set by user, the status bar always have a notification for the Password Keeper.
 */
public class PwkeeperStatusBarNotification {
	// store the mode for creating notifications.
	PwkeeperSettings.NOTIF_MODE mNotificationMode;
	
	private final static int STATUSBAR_NOTIFICATION_ID = 1;
	private final static int CLIPBOARD_NOTIFICATION_ID = 2;
	
	private NotificationManager mNM = null;
	private static PwkeeperStatusBarNotification mInstance = null;
	
	private final Context mContext;
	private PackageManager mPackageManager;
	
	private PwkeeperStatusBarNotification(Context context){
		mContext = context;
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMode = PwkeeperSettings.NOTIF_MODE.DISABLE;
		mPackageManager = mContext.getPackageManager();
	}
	
	static PwkeeperStatusBarNotification getInstance(Context context){
		if (mInstance == null) {
			mInstance = new PwkeeperStatusBarNotification(context);
		}
		return mInstance;
	}
	
	/**
	 * Display the status bar notification.
	 */
	void setStatus(PwkeeperSettings.NOTIF_MODE mode){
		mNotificationMode = mode;
		if (mode == PwkeeperSettings.NOTIF_MODE.DISABLE) {
			clear();
		} else if (mode == PwkeeperSettings.NOTIF_MODE.ENABLE_HIDE) {
			showWithIcon(false);
		} else if (mode == PwkeeperSettings.NOTIF_MODE.ENABLE_SHOW) {
			showWithIcon(true);
		}
	}
	
	/**
	 * Display the clear clipboard auto clear notification. 
	 * When user click it, it will launch the PwkeeperClipboardService to clear undergo clipboard.
	 */
	void startClearClipboard(){
		Intent intent = new Intent(mContext, PwkeeperClipboardService.class);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
		int icon = R.drawable.ic_clear_clipboard;
		CharSequence tickerText = mContext.getText(R.string.clipboard_password_copied);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		CharSequence contentTitle = mContext.getText(R.string.app_name);
		CharSequence contentText = mContext.getText(R.string.statusbar_msg_clear_clipboard);
		
		notification.setLatestEventInfo(mContext, contentTitle, contentText, pendingIntent);	
		mNM.notify(CLIPBOARD_NOTIFICATION_ID, notification);
		
		// Hide the status bar notification while the clipboard notification is shown.
		if (mNotificationMode != PwkeeperSettings.NOTIF_MODE.DISABLE) {
			mNM.cancel(STATUSBAR_NOTIFICATION_ID);
		}
	}
	
	void endClearClipboard(){
		mNM.cancel(CLIPBOARD_NOTIFICATION_ID);
		if (mNotificationMode != PwkeeperSettings.NOTIF_MODE.DISABLE) {
			setStatus(mNotificationMode);
		}
	}
	
	private void showWithIcon (boolean iconShow) {
		int icon = R.drawable.ic_notification;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = mContext.getString(R.string.app_name);
		CharSequence contentText = mContext.getString(R.string.statusbar_msg_quick_launch);
		
		PendingIntent intent;
		Intent notifIntent = getNotificationIntent(); 
		intent = PendingIntent.getActivity(mContext,
				0,
				notifIntent,
		        0);

		Notification notification = new Notification(icon, null, when);
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		if (!iconShow) {
			// The lowest priority keeps the notification in the list and its icon off the status bar.
			notification.priority = Notification.PRIORITY_MIN;
		}

		notification.setLatestEventInfo(mContext, contentTitle, contentText, intent);
		
		mNM.notify(STATUSBAR_NOTIFICATION_ID, notification);
	}
	
	private void clear () {
		mNM.cancel(STATUSBAR_NOTIFICATION_ID);
	}
	
    private Intent getNotificationIntent() {
    	String packageName = getPackageName();
    	String className = getLaunchActivityName();
    	
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	if (intent != null) {
    		if (packageName != null && className != null) {
        		intent.addCategory(Intent.CATEGORY_LAUNCHER);
        		intent.setComponent(new ComponentName(packageName, className));
        		// start in a new task, or bring the existing task to front.
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    		}
    	}
		return intent;
    }
    
	/**
	 * Get the package name of the application.
	 * 
	 * @return the package name or null.
	 */
	private final String getPackageName() {
		String ret = null;
		if (mContext != null) {
			ret = mContext.getPackageName();
		}
		return ret;
	}

	/**
	 * Get the Activity name of the application.
	 * 
	 * @return the activity name.
	 */
	private final String getLaunchActivityName() {
		return mContext.getString(R.string.package_name);
	}
}
