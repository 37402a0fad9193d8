/*
 * Settings screen that reads and writes the "pwkeeper_settings" shared preferences and enforces
 * the auto-lock policy. onStop starts a PwkeeperLockTimer, and onStart stops it and opens
 * PwkeeperLockScreen when the timer reports locked. A lock-screen result other than success
 * finishes this screen with QUIT_ALL_TASK. Change listeners on three list preferences save their
 * values, and onResume's refresh fills in defaults for the self-destruct limit and the sorting
 * mode.
 */
package com.telnevex.passwordkeeperad;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class PwkeeperPreferences extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener{

    private PwkeeperLockTimer mLockTimer = new PwkeeperLockTimer(this);

    private DialogPreference mDPMasterCode;
    private CheckBoxPreference mCPEnableSelfDestruction;
    private ListPreference mLPTotalSelfDestruction;
    private ListPreference mLPSortingMode;
    private ListPreference mLPStatusBarNotification;
    private CheckBoxPreference mCPHidenPassword;
    private PreferenceScreen mPSContactUs;
    private PreferenceScreen mPSRateAndComment;
    private ListPreference mLPGenPasswordLen;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before addPreferencesFromResource so the preferences bind to this named file.
        getPreferenceManager().setSharedPreferencesName("pwkeeper_settings");
        addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen prefSet = getPreferenceScreen();
		mDPMasterCode =
			(DialogPreference) prefSet.findPreference("master_code");
		mCPEnableSelfDestruction =
			(CheckBoxPreference) prefSet.findPreference("enable_self_destruction");
		mLPTotalSelfDestruction =
			(ListPreference) prefSet.findPreference("total_self_destruction");
		// Change listeners are set only on ListPreferences, which makes the cast in
		// onPreferenceChange valid.
		mLPTotalSelfDestruction.setOnPreferenceChangeListener(this);
		mLPSortingMode =
			(ListPreference) prefSet.findPreference("sorting_mode");
		mLPSortingMode.setOnPreferenceChangeListener(this);
		mLPStatusBarNotification =
			(ListPreference) prefSet.findPreference("statusbar_notification");
		mLPStatusBarNotification.setOnPreferenceChangeListener(this);
		mCPHidenPassword =
			(CheckBoxPreference) prefSet.findPreference("hiden_password");
		mPSContactUs =
			(PreferenceScreen) prefSet.findPreference("contact_us");
		mPSContactUs.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						//send to developer
						Intent mailto = new Intent(Intent.ACTION_SEND);
						mailto.setType("message/rfc822");
						mailto.putExtra(Intent.EXTRA_EMAIL,  new String [] {"contact@developer.example"});
						mailto.putExtra(Intent.EXTRA_SUBJECT, "" );
						mailto.putExtra(Intent.EXTRA_TEXT, "" );
						startActivity(Intent.createChooser(mailto, "Select email application."));

						return true;
					}

				});
		mPSRateAndComment =
			(PreferenceScreen) prefSet.findPreference("rate_and_comment");
		PreferenceScreen preScreen=
			(PreferenceScreen) prefSet.findPreference("auto_generate_password");
		mLPGenPasswordLen=
			(ListPreference) preScreen.findPreference("auto_generate_length");
	}

	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Turning self-destruction on stores the default limit when none is saved yet, so the list
		// shows a value.
		if (preference == mCPEnableSelfDestruction){
			//if is checked
			if (mCPEnableSelfDestruction.isChecked()){
				//get a default value, if it has saved, get that value
				SharedPreferences sp = mLPTotalSelfDestruction.getSharedPreferences();
				final String defaultValue = Long.toString(PwkeeperSettings.DEFAULT_COUNT_SELF_DESTRUCTION);
				//check if exist
				if (sp.getString(mLPTotalSelfDestruction.getKey(), null) == null){
					sp.edit().putString(
							mLPTotalSelfDestruction.getKey(), defaultValue).commit();
				}
			    mLPTotalSelfDestruction.setValue(sp.getString(mLPTotalSelfDestruction.getKey(), null));
			}
		}else if (preference == mDPMasterCode){
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// setValue is called first; on a ListPreference this persists the value before any branch
		// reads it back. Returning true lets the framework accept the change as well.
		ListPreference listPref = (ListPreference) pref;
		listPref.setValue((String) newValue);
		SharedPreferences sp = listPref.getSharedPreferences();
		if (listPref == mLPTotalSelfDestruction){
			sp.edit().putString(listPref.getKey(), (String)newValue).commit();
		}else if (listPref == mLPSortingMode){
			sp.edit().putString(listPref.getKey(), (String)newValue).commit();
			//set mode to summary
			String summary = getString(R.string.sorting_mode_summary);
    		summary = String.format(summary, listPref.getEntry().toString());
			mLPSortingMode.setSummary(summary);
		}else if (listPref == mLPGenPasswordLen){
			sp.edit().putString(listPref.getKey(), (String)newValue).commit();
		}else if (listPref == mLPStatusBarNotification){
			// Applies the new notification mode at once by reading it back through
			// PwkeeperSettings.
			PwkeeperStatusBarNotification.getInstance(this).setStatus(
					PwkeeperSettings.getPwkeeperSettings(this).getStatusBarNotificationMode());
		}
		return true;
	}
    
	/**
	 * Writes the default limit when none is saved, and rewrites any sorting value other than
	 * "create_order" or "alphabetical" as "create_order". It then shows the chosen entry in the
	 * summary.
	 */
	private void refresh() {
		//refresh total count
		SharedPreferences sp = mLPTotalSelfDestruction.getSharedPreferences();
		String key = mLPTotalSelfDestruction.getKey();
		String defaultValue = Long.toString(PwkeeperSettings.DEFAULT_COUNT_SELF_DESTRUCTION);
		//check if exist
		if (sp.getString(key, null) == null){
			sp.edit().putString(key, defaultValue).commit();
		}
	    mLPTotalSelfDestruction.setValue(sp.getString(key, defaultValue));

	    //refresh sorting mode
		sp = mLPSortingMode.getSharedPreferences();
		key = mLPSortingMode.getKey();
		defaultValue = "create_order";
		if (sp.getString(key, null) == null){
			sp.edit().putString(key, defaultValue).commit();
		}else{
			if ( (!"create_order".equals(sp.getString(key, null))) 
				&& (!"alphabetical".equals(sp.getString(key, null))) ){
				sp.edit().putString(key, defaultValue).commit();
			}
		}
		mLPSortingMode.setValue(sp.getString(key, defaultValue));
		//set mode to summary
		String summary = getString(R.string.sorting_mode_summary);
		summary = String.format(summary, mLPSortingMode.getEntry().toString());
		mLPSortingMode.setSummary(summary);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Defaults to locked, so a missing timer forces the lock screen.
		boolean locked = true; // lock when there is no timer
		if(mLockTimer != null){
			//stop lock timer
			mLockTimer.stopLockTimer();
		    locked = mLockTimer.getLockState();
		  }
		 // Example: with THIRTY_SEC, returning after 10 s finds the flag unset and skips the lock
		 // screen; after 40 s it opens the lock screen.
		 if (locked){
		   Intent i = new Intent(this, PwkeeperLockScreen.class);
		   startActivityForResult(i, PasswordKeeper.ACTIVITY_LOCKSCREEN);
		 }		
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen starts the countdown that onStart checks.
		if(mLockTimer != null){
			//start lock timer
			mLockTimer.startLockTimer();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();

	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case PasswordKeeper.ACTIVITY_LOCKSCREEN:
			// Success clears the flag and any pending run so the screen stays usable.
			if (resultCode == PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED){
				if (mLockTimer != null) {
				    mLockTimer.resetLockTimer();
		        }
			}else{
				// A failed, cancelled or self-destruct result closes this screen and passes
				// QUIT_ALL_TASK up the chain.
				setResult(PasswordKeeper.QUIT_ALL_TASK);
				finish();
			}

			break;
		default:
		}
	}
}
