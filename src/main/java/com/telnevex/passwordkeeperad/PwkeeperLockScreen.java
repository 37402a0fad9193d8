/*
 * Runs the unlock flow as a chain of managed dialogs, each of which routes its buttons to the
 * single onClick handler. onCreate opens one of three first screens: master-code creation when no
 * encrypted code is stored, the self-destruct notice when the lost-attempt count has reached the
 * limit, or the login prompt otherwise. onClick switches on mCurrentDialogId, which
 * onPrepareDialog also sets whenever a dialog is shown. A good password is hashed and compared
 * with the stored hash, and it may start a background database upgrade before the activity
 * finishes. The caller reads the outcome from the result code.
 */
package com.telnevex.passwordkeeperad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class PwkeeperLockScreen extends Activity implements DialogInterface.OnClickListener {

	private static final String TAG = PwkeeperLockScreen.class.getSimpleName();

	/**
	 * Bundle key holding mCurrentDialogId across process-level state saves.
	 */
	private static final String BUNDLE_KEY_CURRENT_DIALOG_ID = "CURRENT_DIALOG_ID";
	private static final int DIALOG_PROMPT_STARTINFO = 0;
	private static final int DIALOG_LOGIN_PASSWORD = 1;
	private static final int DIALOG_PROMPT_PASSWORD_WRONG = 2;
	private static final int DIALOG_MASTERCODE_CREATE = 3;
	private static final int DIALOG_PROMPT_NOT_MATCH = 4;
	private static final int DIALOG_PROMPT_MASTERCODE_RESET = 6;
	private static final int DIALOG_PROMPT_SELF_DESTRUCT = 7;

	private PwkeeperEncrypt mEncryptHelper;

	/**
	 * Id of the dialog now on screen; onClick relies on it instead of the DialogInterface argument
	 * to know which step was answered.
	 */
	private int mCurrentDialogId;
	/**
	 * Last dialog passed to onPrepareDialog, so onClick can find its EditText fields.
	 */
	private Dialog mCurrentDialog;
	/**
	 * Copied from settings in onCreate; the two counters below are loaded only when this is true
	 * and otherwise stay 0.
	 */
	private boolean mEnableSelfDestruction;
	private long mTotalSelfDestruction;
	private long mLostSelfDestruction;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEncryptHelper = new PwkeeperEncrypt();

		setContentView(R.layout.lock_screen);

		mEnableSelfDestruction =
			PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).isEnableSelfDestruction();
		if (mEnableSelfDestruction) {
			mTotalSelfDestruction =
				PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).getTotalCountOfSelfDestruction();
			mLostSelfDestruction =
				PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).getLostCountOfSelfDestruction();
		}

		/* Restore the last dialog if there was one */
		Integer savedDialogId = (Integer) getLastNonConfigurationInstance();
		// A configuration change hands back the Integer from onRetainNonConfigurationInstance, and
		// a restored instance state supplies the id from the bundle (-1 if absent). In both cases
		// no dialog is shown here, because the activity's managed dialogs are restored by the
		// framework.
		if (savedDialogId != null) {
			mCurrentDialogId = savedDialogId.intValue();
		} else if (savedInstanceState == null) {
			/* No dialog to restore, Create a new one */
			String mastercode =
				PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).getEncryptMasterCode();
			if (mastercode == null) {
				mCurrentDialogId = DIALOG_PROMPT_STARTINFO;
			} else if (mEnableSelfDestruction && (mLostSelfDestruction >= mTotalSelfDestruction)) {
				mCurrentDialogId = DIALOG_PROMPT_SELF_DESTRUCT;
			} else {
				mCurrentDialogId = DIALOG_LOGIN_PASSWORD;
			}
			showDialog(mCurrentDialogId);
		} else {
			// Recreate the dialog from a saved state
			mCurrentDialogId =
				savedInstanceState.getInt(BUNDLE_KEY_CURRENT_DIALOG_ID, -1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Lets onCreate recover which step was active after the process state is restored.
		outState.putInt(BUNDLE_KEY_CURRENT_DIALOG_ID, mCurrentDialogId);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Carries the current dialog id across a configuration change, where onCreate reads it
		// back.
		return Integer.valueOf(mCurrentDialogId);
	}

	@Override
	protected Dialog  onCreateDialog (int id) {
		Dialog dialog = null;

		// Every dialog is non-cancelable, so the back key can't dismiss one and leave the activity
		// with no dialog. Any unknown id yields null.
		switch(id){
		case DIALOG_PROMPT_STARTINFO:
			dialog =
				new AlertDialog.Builder(PwkeeperLockScreen.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_startinfo_title)
			.setMessage(R.string.dialog_startinfo_message)
			.setPositiveButton(R.string.enter, this)
			.setNegativeButton(R.string.quit, this)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_LOGIN_PASSWORD:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.login_dialog, null);
			dialog =
				new AlertDialog.Builder(PwkeeperLockScreen.this)
			.setIcon(R.drawable.ic_dialog_about)
			.setTitle(R.string.dialog_login_title)
			.setView(textEntryView)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, this)
			.setCancelable(false)
			.create();


			break;
		case DIALOG_PROMPT_PASSWORD_WRONG:
			dialog =
				new AlertDialog.Builder(PwkeeperLockScreen.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_password_wrong_message)
			.setPositiveButton(R.string.ok, this)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_MASTERCODE_CREATE:
			factory = LayoutInflater.from(this);
			final View createTextEntryView =
				factory.inflate(R.layout.mastercode_dialog, null);
			dialog =
				new AlertDialog.Builder(PwkeeperLockScreen.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_mastercode_title)
			.setView(createTextEntryView)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, this)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_PROMPT_NOT_MATCH:
			dialog =
				new AlertDialog.Builder(PwkeeperLockScreen.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_mastercode_not_match)
			.setPositiveButton(R.string.ok, this)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_PROMPT_MASTERCODE_RESET:
			dialog =
				new AlertDialog.Builder(PwkeeperLockScreen.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_mastercode_reset)
			.setPositiveButton(R.string.ok, this)
			.setCancelable(false)
			.create();
			break;
		case DIALOG_PROMPT_SELF_DESTRUCT:
			dialog =
				new AlertDialog.Builder(PwkeeperLockScreen.this)
			.setMessage(R.string.dialog_self_destruct_message)
			.setPositiveButton(R.string.ok, this)
			.setCancelable(false)
			.create();
	        break;
		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Each step calls removeDialog before moving on, so the managed dialog is discarded and
		// rebuilt the next time it is shown.
		switch(mCurrentDialogId){
		case DIALOG_PROMPT_STARTINFO:
		{
			if (whichButton == DialogInterface.BUTTON_POSITIVE){
				removeDialog(mCurrentDialogId);
				showDialog(DIALOG_MASTERCODE_CREATE);
				mCurrentDialogId = DIALOG_MASTERCODE_CREATE;

			}else if (whichButton == DialogInterface.BUTTON_NEGATIVE){
				removeDialog(mCurrentDialogId);
				finish();
			}
			break;
		}
		case DIALOG_LOGIN_PASSWORD:
		{
			if (whichButton == DialogInterface.BUTTON_POSITIVE){
				EditText edit =
					(EditText) mCurrentDialog.findViewById(R.id.login_password_edit);
				String loginPassword = edit.getText().toString();
				// A match clears the lost-attempt counter and stores the plain code in settings;
				// UpdateDBTask later reads it through getMasterCode.
				if (verifyMasterCode(loginPassword)){
					//reset lost count
					PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).clearLostCountOfSelfDestruction();
					PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).setMasterCode(loginPassword);
					mLostSelfDestruction = 0;
					removeDialog(mCurrentDialogId);
					// When an upgrade is pending, finishing is deferred to
					// UpdateDBTask.onPostExecute, which sets the success result.
					if (PwkeeperSettings.getPwkeeperSettings(this).needDBUpdate()){
		        		int oldVersion = PwkeeperSettings.getPwkeeperSettings(this).getDBOldVersion();
		        		int newVersion = PwkeeperSettings.getPwkeeperSettings(this).getDBNewVersion();
		        		UpdateDBTask task = new UpdateDBTask();
		        		task.execute(String.valueOf(oldVersion), String.valueOf(newVersion));
					}else{
						setResult(PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED);
						finish();
					}
				}else{
					if(mEnableSelfDestruction){
						//increase lost count
						mLostSelfDestruction =
							PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).increaseLostCountOfSelfDestruction();
						// The counter returned by the increase call decides the next step.
						// Example: with a limit of 5, going from 3 to 4 shows the wrong-password
						// prompt, while going from 4 to 5 fails this test and shows the
						// self-destruct notice.
						if (mLostSelfDestruction < mTotalSelfDestruction){
							removeDialog(mCurrentDialogId);
							showDialog(DIALOG_PROMPT_PASSWORD_WRONG);
							mCurrentDialogId = DIALOG_PROMPT_PASSWORD_WRONG;
						}else{
							removeDialog(mCurrentDialogId);
							showDialog(DIALOG_PROMPT_SELF_DESTRUCT);
							mCurrentDialogId = DIALOG_PROMPT_SELF_DESTRUCT;
						}
					}else{
						removeDialog(mCurrentDialogId);
						showDialog(DIALOG_PROMPT_PASSWORD_WRONG);
						mCurrentDialogId = DIALOG_PROMPT_PASSWORD_WRONG;
					}
				}
			}else if (whichButton == DialogInterface.BUTTON_NEGATIVE){
				// Cancel at login returns QUIT_ALL_TASK so the caller can close as well.
				setResult(PasswordKeeper.QUIT_ALL_TASK);
				removeDialog(mCurrentDialogId);
				finish();
			}
			break;
		}
		case DIALOG_PROMPT_PASSWORD_WRONG:
		{
			// Any button on the wrong-password prompt goes back to a fresh login prompt.
			removeDialog(DIALOG_PROMPT_PASSWORD_WRONG);
			showDialog(DIALOG_LOGIN_PASSWORD);
			mCurrentDialogId = DIALOG_LOGIN_PASSWORD;
			break;
		}
		case DIALOG_MASTERCODE_CREATE:
		{
			if (whichButton == DialogInterface.BUTTON_POSITIVE){
				EditText editCreate =
					(EditText) mCurrentDialog.findViewById(R.id.mastercode_create_edit);
				String mastercodeCreate = editCreate.getText().toString();

				EditText editConfirm =
					(EditText) mCurrentDialog.findViewById(R.id.mastercode_confirm_edit);
				String mastercodeConfirm = editConfirm.getText().toString();


				// On success the new code goes to settings and the activity finishes at once with
				// the success result, with no login step.
				if (matchMasterCode(mastercodeCreate, mastercodeConfirm)){
					PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).setMasterCode(mastercodeCreate);
					mCurrentDialogId = DIALOG_LOGIN_PASSWORD;
					setResult(PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED);
					removeDialog(mCurrentDialogId);
					finish();
				}else{
					// Two empty fields show the reset prompt; any other failure, such as "abc"
					// against "abd" or "" against "x", shows the mismatch prompt. Both prompts
					// lead back to the creation dialog.
					if (mastercodeCreate.equals("") && mastercodeConfirm.equals("")){
						removeDialog(mCurrentDialogId);
						mCurrentDialogId = DIALOG_PROMPT_MASTERCODE_RESET;
						showDialog(mCurrentDialogId);
					}
					else {
						removeDialog(mCurrentDialogId);
						mCurrentDialogId = DIALOG_PROMPT_NOT_MATCH;
						showDialog(DIALOG_PROMPT_NOT_MATCH);
					}
				}
			}else if (whichButton == DialogInterface.BUTTON_NEGATIVE){
				setResult(PasswordKeeper.QUIT_ALL_TASK);
				removeDialog(mCurrentDialogId);
				finish();
			}
			break;
		}
		case DIALOG_PROMPT_NOT_MATCH:
		{
			removeDialog(mCurrentDialogId);
			showDialog(DIALOG_MASTERCODE_CREATE);
			mCurrentDialogId = DIALOG_MASTERCODE_CREATE;
			break;
		}
		case DIALOG_PROMPT_MASTERCODE_RESET:
		{
			removeDialog(mCurrentDialogId);
			showDialog(DIALOG_MASTERCODE_CREATE);
			mCurrentDialogId = DIALOG_MASTERCODE_CREATE;
			break;
		}
		case DIALOG_PROMPT_SELF_DESTRUCT:
		{
			removeDialog(mCurrentDialogId);
			// The self-destruct response is left to the caller through the SELF_DESTRUCT result
			// code.
			setResult(PasswordKeeper.SELF_DESTRUCT);
			finish();
			break;
		}
		default:
		}

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so mCurrentDialog and mCurrentDialogId always describe the
		// dialog on screen.
		mCurrentDialog = dialog;
		mCurrentDialogId = id;

		switch (id) {
		case DIALOG_LOGIN_PASSWORD:
		{
			EditText edit =
				(EditText) dialog.findViewById(R.id.login_password_edit);
			// Managed dialogs can be reused, so the field is cleared to drop any earlier entry.
			edit.setText("");
			edit.requestFocus();

			long lostAlready = PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).getLostCountOfSelfDestruction();
			if (lostAlready > 0){
				//set warnning
				long totalTimes =
					PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).getTotalCountOfSelfDestruction();
				String msg = getString(R.string.dialog_login_attempt);
				// Fills the resource string with the attempt number and the limit. Example: 2
				// misses with a limit of 5 give 3 and 5.
				msg = String.format(msg, (lostAlready+1), totalTimes);
				dialog.setTitle(msg);
			}

			break;
		}
		case DIALOG_MASTERCODE_CREATE:
		{
			EditText edit =
				(EditText) dialog.findViewById(R.id.mastercode_create_edit);
			edit.setText("");
			edit.requestFocus();

			edit =
				(EditText) dialog.findViewById(R.id.mastercode_confirm_edit);
			edit.setText("");
			break;
		}
		case DIALOG_PROMPT_PASSWORD_WRONG:
		{
			long lostAlready = PwkeeperSettings.getPwkeeperSettings(this).getLostCountOfSelfDestruction();
			if (lostAlready > 0){
				//set warnning
				long totalTimes =
					PwkeeperSettings.getPwkeeperSettings(this).getTotalCountOfSelfDestruction();
				String msg = getString(R.string.dialog_password_wrong_message_attempt);
				// Fills in the attempts remaining. Example: a limit of 5 with 3 misses gives 2.
				msg = String.format(msg, totalTimes - lostAlready);
				dialog.setTitle(msg);
			}
			break;
		}
		default:
		}
	}

	/**
	 * Hashes the input with MD5, then passes that result through SHAEncrypt, and compares it with
	 * the stored encrypted code. A null input, a null hash or no stored code all give false.
	 */
	private boolean verifyMasterCode(String mastercode){
		boolean ret = false;

		if (mastercode != null){
			String storedMasterCode =
				PwkeeperSettings.getPwkeeperSettings(this).getEncryptMasterCode();
			String encryptedMasterCode = mEncryptHelper.MD5Encrypt(mastercode);
			encryptedMasterCode = mEncryptHelper.SHAEncrypt(encryptedMasterCode, PwkeeperDefs.SHA_ALGORITHM_KEY_SIZE);

			if (encryptedMasterCode != null){
				if (encryptedMasterCode.equals(storedMasterCode)){
					ret = true;
				}
			}
		}
		return ret;
	}

    /**
     * True only for a non-empty code that equals its confirmation; create must not be null.
     */
    private boolean matchMasterCode(String create, String confirm){
    	boolean ret = false;
    	if ( (!create.equals("")) && create.equals(confirm)){
    		ret = true;
    	}

    	return ret;
    }

    /**
     * Runs the database upgrade off the UI thread behind a non-cancelable progress dialog. The
     * versions arrive as strings and are parsed back to ints.
     */
    private class UpdateDBTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog =
			new ProgressDialog(PwkeeperLockScreen.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.upgrade_database));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(final String... args) {
			String errMsg = null;
			try{
        		int oldVersion = Integer.valueOf(args[0]).intValue();
        		int newVersion = Integer.valueOf(args[1]).intValue();
        		// Both versions must be positive; otherwise no upgrade runs and the task still
        		// reports success.
        		if (oldVersion > 0 && newVersion > 0){
        			//reconnect db
        			PwkeeperDbAdapter dbAdapter = new PwkeeperDbAdapter(PwkeeperLockScreen.this);

        	        //get the mastercode from preffrence
        	        String masterCode =
        	        	PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).getMasterCode();
        	        String encryptedMasterCode =
        	        	PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).getEncryptMasterCode();
        			PwkeeperDbUpdate dbUpdate =
        				new PwkeeperDbUpdate(dbAdapter, masterCode, encryptedMasterCode, oldVersion, newVersion);
        			dbUpdate.update();
        		}
			} catch (Exception e) {
				// Any failure, including a bad number, is caught and its message is returned to
				// onPostExecute as the error flag.
				Log.e(TAG, e.getMessage(), e);
				errMsg = e.getMessage();
			}

			return errMsg;
		}

	    protected void onPostExecute(final String errMsg) {
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }

	        //show err msg
	        if (errMsg ==  null){
	        	Toast.makeText(PwkeeperLockScreen.this,
	        			R.string.upgrade_db_success, Toast.LENGTH_LONG).show();
	        }else {
	        	Toast.makeText(PwkeeperLockScreen.this,
	        		    		R.string.upgrade_db_failed, Toast.LENGTH_LONG).show();
	        }
			// The pending upgrade is marked complete and the activity finishes with success
			// whether or not the upgrade worked; only the toast tells the two apart.
			PwkeeperSettings.getPwkeeperSettings(PwkeeperLockScreen.this).completeDBUpdate();
			setResult(PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED);
			finish();
	    }
	}
}
