package com.telnevex.passwordkeeperad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Settings class.
 */
class PwkeeperSettings {
	private static PwkeeperSettings mInstance = null; // singleton
	private PwkeeperEncrypt mEncryptHelper;
	private String mMasterCode = null;
	
	private final Context mContext;
	private SharedPreferences mSettings;

	//=================== Settings List  ============================
	// Name of the file for settings.
	static final String PWKEEPER_SETTINGS = "pwkeeper_settings";
	
	// if the self destruction enable, boolean.
	static final String PREF_ENABLE_SELF_DESTRUCTION = "enable_self_destruction";
	// lost count of self destruction, long.
	static final String PREF_LOST_SELF_DESTRUCTION = "lost_self_destruction";
	// encrypt master code by MD5 and SHA-512 - double protection, by low level, string.
	static final String PREF_MASTER_CODE = "master_code";

	// total count of self destruction, long.
	static final String PREF_TOTAL_SELF_DESTRUCTION = "total_self_destruction";
	
      // value as SORTING_MODE.
      static final String PREF_SORTING_MODE = "sorting_mode";
      static final String SortingMode_CreateOrder = "create_order";
      static final String SortingMode_Alphabetical = "alphabetical";
      
      static final String PREF_HIDEN_PASSWORD = "hiden_password";
      
      // used to record the ops of database upgrade. boolean.
      static final String PREF_DATABASE_UPDATE = "need_upgrade_db";
      static final String PREF_DATABASE_UPDATE_FROM = "upgrade_db_from";
      static final String PREF_DATABASE_UPDATE_TO = "upgrade_db_to";

      //=========== Auto Generate Password Settings ===============
      // Auto generate show prompt or not.
      static final String PREF_AUTO_GENERATE_SHOW_PROMPT = "auto_generate_show_prompt";
      // Auto generate including uppercase or not.
      static final String PREF_AUTO_GENERATE_INCLUDE_UPPERCASE = "auto_generate_include_uppercase";
      // Auto generate including number or not.
      static final String PREF_AUTO_GENERATE_INCLUDE_NUMBER = "auto_generate_include_number";
      // Auto generate including special chart or not.
      static final String PREF_AUTO_GENERATE_INCLUDE_SPECIAL = "auto_generate_include_special";
      // Auto generate length
      static final String PREF_AUTO_GENERATE_LENGTH = "auto_generate_length";
      
	//=====================================
	final static long DEFAULT_COUNT_SELF_DESTRUCTION = 5;
	
	private PwkeeperSettings(Context context){
		mContext = context;
		mEncryptHelper = new PwkeeperEncrypt();
		mSettings = mContext.getSharedPreferences(PWKEEPER_SETTINGS, Context.MODE_PRIVATE);
	}
	
	static PwkeeperSettings getPwkeeperSettings(Context context){
		if (mInstance == null) {
			mInstance = new PwkeeperSettings(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Get version of current application.
	 */
	final String getVersion(){
		String version = "0.0.0";
        PackageManager packageManager = mContext.getPackageManager();
        try {
	        PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
	        version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
        }
        return version;
	}
	/**
	 * Get input Master Code
	 */
	final String getMasterCode(){
		return mMasterCode;
	}
	
	final String getEncryptMasterCode(){
		return mSettings.getString(PREF_MASTER_CODE, null);
	}
	
	/**
	 * Function to set the Master Code. the master should be encrypted before saving.
	 * @param mc - master code in string
	 */
	void setMasterCode(String mc){
		mMasterCode = mc;

		// we need encrypt the master code before saving.
		// encrypt the password
		String newmc = mEncryptHelper.MD5Encrypt(mMasterCode);
		newmc = mEncryptHelper.SHAEncrypt(newmc, PwkeeperDefs.SHA_ALGORITHM_KEY_SIZE);

		// only record the password when it changed.
		if (!newmc.equals(getEncryptMasterCode())) {
			mSettings.edit().putString(PREF_MASTER_CODE, newmc).commit();
		}
	}

	/**
	 * if the self destruction function is enabled
	 */
	boolean isEnableSelfDestruction(){
		boolean safe = mSettings.getBoolean(PREF_ENABLE_SELF_DESTRUCTION, false);
		return safe;
	}
	
	/**
	 * Get self destruction total count. - if disabled, return 0; if enabled, return total count.
	 */
	long getTotalCountOfSelfDestruction(){
		long count = 0;
		if (isEnableSelfDestruction()) {
			String s = mSettings.getString(PREF_TOTAL_SELF_DESTRUCTION, null);
			if (s != null) {
				count = Long.valueOf(s).longValue();
			}
			else{
				count = DEFAULT_COUNT_SELF_DESTRUCTION;
			}
		}
		return count;
	}
	
	/**
	 * Get self destruction lost count
	 */
	long getLostCountOfSelfDestruction(){
		long count = 0;
		if (isEnableSelfDestruction()) {
			count = mSettings.getLong(PREF_LOST_SELF_DESTRUCTION, 0);
		}
		return count;
	}
	
	/**
	 * Increase the lost count by one and return the new count; returns 0 when self destruction is disabled.
	 */
	long increaseLostCountOfSelfDestruction(){
		long count = 0;
		if (isEnableSelfDestruction()) {
			count = mSettings.getLong(PREF_LOST_SELF_DESTRUCTION, 0);
			mSettings.edit().putLong(PREF_LOST_SELF_DESTRUCTION, ++count).commit();
		}
		return count;
	}
	
	void clearLostCountOfSelfDestruction(){
		mSettings.edit().remove(PREF_LOST_SELF_DESTRUCTION).commit();
	}
	
	/**
	 * Clean up self destruction settings.
	 */
	void clearAll(){
		// when disable self destruction, clear lost count, and master code
		SharedPreferences.Editor settings = (mContext.getSharedPreferences(PWKEEPER_SETTINGS, Context.MODE_PRIVATE)).edit();
		settings.remove(PREF_ENABLE_SELF_DESTRUCTION);
		settings.remove(PREF_LOST_SELF_DESTRUCTION);
		settings.remove(PREF_MASTER_CODE);
		settings.remove(PREF_TOTAL_SELF_DESTRUCTION);
		settings.commit();
	}
	
    enum SORTING_MODE{DEFAULT, ALPHABETICAL};
	/**
	 * Get sorting mode.
	 */
	SORTING_MODE getSortingMode(){
		SORTING_MODE ret = SORTING_MODE.DEFAULT;
		
		String sortMode = mSettings.getString(PREF_SORTING_MODE, null);
		if ((sortMode == null) || sortMode.equals(SortingMode_CreateOrder)) {
			ret = SORTING_MODE.DEFAULT;
		} else if (sortMode.equals(SortingMode_Alphabetical)) {
			ret = SORTING_MODE.ALPHABETICAL;
		}
		return ret;
	}
	
	boolean isHidenPassword() {
		boolean hide = mSettings.getBoolean(PREF_HIDEN_PASSWORD, false);
		return hide;
	}
	
	/**
	 * Get the auto generator type.
	 */
	PwkeeperGenerator.GENERAT_MODE getGenPasswordMode(){
		PwkeeperGenerator.GENERAT_MODE mode = PwkeeperGenerator.GENERAT_MODE.LETTER_ONLY;
		boolean uppercase = mSettings.getBoolean(PREF_AUTO_GENERATE_INCLUDE_UPPERCASE, false);
		boolean number = mSettings.getBoolean(PREF_AUTO_GENERATE_INCLUDE_NUMBER, false);
		boolean special = mSettings.getBoolean(PREF_AUTO_GENERATE_INCLUDE_SPECIAL, false);
		if (uppercase) {							// starts with uppercase
			if (number) {							// uppercase and number
				if (special) {						// uppercase, number and special
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_ALL;
				} else {							// number only
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_NUM;
				}
			} else {								// start with uppercase only
				if (special) {
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_SPECIAL;
				} else {
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_ONLY;
				}
			}
		} else {									// start with lower case only
			if (number) {
				if (special) {
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_LOWER_ALL;
				} else {							// number only
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_LOWER_NUM;
				}
			} else {								// lower case without number
				if (special) {
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_LOWER_SPECIAL;
				} else {
					mode = PwkeeperGenerator.GENERAT_MODE.LETTER_LOWER_ONLY;
				}
			}
		}
		
		return mode;
	}

	/**
	 * Get auto generate password length
	 */
	final long getGenPasswordLength () {
		long count = PwkeeperGenerator.DEFAULT_PASSWORD_LENGTH;
		String s = mSettings.getString(PREF_AUTO_GENERATE_LENGTH, null);
		if (s != null) {
			count = Long.valueOf(s).longValue();
		}
		return count;
	}
	
	/**
	 * Get Auto Generate Show Prompt
	 */
	final boolean isGenPasswordShowPrompt(){
		boolean show = mSettings.getBoolean(PREF_AUTO_GENERATE_SHOW_PROMPT, false);
		return show;
	}
	// ========= Feature Settings =====================
	
     enum NOTIF_MODE {DISABLE, ENABLE_SHOW, ENABLE_HIDE};
     final static String PREF_STATUSBAR_NOTIFICATION = "statusbar_notification";
     NOTIF_MODE getStatusBarNotificationMode(){
		NOTIF_MODE mode;
		long count = 0;
		String s = mSettings.getString(PREF_STATUSBAR_NOTIFICATION, null);
		if (s != null) {
			count = Long.valueOf(s).longValue();
		}
		switch((int)count){
		case 0:
			mode = NOTIF_MODE.DISABLE;
			break;
		case 1:
			mode = NOTIF_MODE.ENABLE_SHOW;
			break;
		case 2:
			mode = NOTIF_MODE.ENABLE_HIDE;
			break;
		default:
			mode = NOTIF_MODE.DISABLE;	
		}
		return mode;
	}
     
     final static String PREF_AUTOMATIC_LOCK = "automatic_lock";
     enum AUTO_LOCK_MODE {IMMEDIATELY, THIRTY_SEC, ONE_MIN, FIVE_MIN, NEVER};
     
     AUTO_LOCK_MODE getAutoLockMode(){
     	AUTO_LOCK_MODE mode;
     	long count = 0;
     	String s = mSettings.getString(PREF_AUTOMATIC_LOCK, null);
	 	if (s != null) {
	 		count = Long.valueOf(s).longValue();
	 	}
		switch((int)count){
		case 0:
			mode = AUTO_LOCK_MODE.IMMEDIATELY;
			break;
		case 1:
			mode = AUTO_LOCK_MODE.THIRTY_SEC;
			break;
		case 2:
			mode = AUTO_LOCK_MODE.ONE_MIN;
			break;
		case 3:
			mode = AUTO_LOCK_MODE.FIVE_MIN;
			break;
		case 4:
			mode = AUTO_LOCK_MODE.NEVER;
			break;
		default:
			mode = AUTO_LOCK_MODE.IMMEDIATELY;	
		}
	 	return mode;
     }
     
     // auto clear clipboard
     final static String PREF_AUTO_CLEAR_CLIPBOARD = "auto_clear_clipboard";
     boolean isEnableClearBoardAutoClear() {
         boolean enable = mSettings.getBoolean(PREF_AUTO_CLEAR_CLIPBOARD, true);
         return enable;         
     }
     
     final static String PREF_AUTO_CLEAR_CLIPBOARD_INTERVAL = "auto_clear_clipboard_interval";
     long getClearCBInterval(){
         long interval = -1;
         if (isEnableClearBoardAutoClear()) {
             String s = mSettings.getString(PREF_AUTO_CLEAR_CLIPBOARD_INTERVAL, null);
             if (s != null) {                     
                 interval = Long.valueOf(s).longValue();
             }
         }    
         return interval;
     }
     
     /**
      * Check if a database upgrade is pending.
      */
	boolean needDBUpdate() {
		boolean status = mSettings.getBoolean(PREF_DATABASE_UPDATE, false);
		return status;
	}
	
	void setDBUpdate(int oldVersion, int newVersion){
		SharedPreferences.Editor settings = mSettings.edit();
		settings.putBoolean(PREF_DATABASE_UPDATE, true);
		settings.putInt(PREF_DATABASE_UPDATE_FROM, oldVersion);
		settings.putInt(PREF_DATABASE_UPDATE_TO, newVersion);
		settings.commit();		
	}
	
	int getDBOldVersion (){
		return mSettings.getInt(PREF_DATABASE_UPDATE_FROM, 0); // default set to 0
	}

	int getDBNewVersion (){
		return mSettings.getInt(PREF_DATABASE_UPDATE_TO, 0); // default set to 0
	}
	
	/**
	 * Upgrade operations are completed, delete all the flag.
	 */
	void completeDBUpdate() {
		SharedPreferences.Editor settings = mSettings.edit();
		settings.remove(PREF_DATABASE_UPDATE);
		settings.remove(PREF_DATABASE_UPDATE_FROM);
		settings.remove(PREF_DATABASE_UPDATE_TO);
		settings.commit();
	}
}
