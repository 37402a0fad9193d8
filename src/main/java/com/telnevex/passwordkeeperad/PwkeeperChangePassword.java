/*
 * A preference dialog that changes the master code. onBindDialogView keeps the three edit fields.
 * When the dialog closes with the positive button, onDialogClosed checks the entries with
 * matchMasterCode, shows a toast for the outcome and, on a match, calls changeMasterPassword. That
 * method decrypts each field of each row returned by fetchAllNotes with the old code, encrypts it
 * with the new one and writes the row back. Only after the loop does it store the new master code
 * in the settings.
 */
package com.telnevex.passwordkeeperad;

import android.content.Context;
import android.database.Cursor;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class PwkeeperChangePassword extends DialogPreference {

	private EditText mETOld;
	private EditText mETNew;
	private EditText mETConfirm;
	
	public PwkeeperChangePassword(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// The fields are looked up on each bind, so onDialogClosed reads the views of the dialog
		// last shown.
		mETOld = (EditText) view.findViewById(R.id.mastercode_old_edit);
		mETNew = (EditText) view.findViewById(R.id.mastercode_new_edit);
		mETConfirm = (EditText) view.findViewById(R.id.mastercode_confirm_edit);
	}
	
	@Override
    protected void onDialogClosed(boolean positiveResult) {       
        // A negative result leaves the code and the stored rows untouched.
        if(positiveResult){
        	//Get input passwords
        	String oldPasswd = mETOld.getText().toString();
        	String newPasswd = mETNew.getText().toString();
        	String confirmPasswd = mETConfirm.getText().toString();
        	
        	//Match input passwords
        	RESULT_MATCH result = matchMasterCode(oldPasswd, newPasswd, confirmPasswd);
        	// Each result maps to one message. UNKNOWN_ERROR, returned when no master code is
        	// stored, falls through to the "not changed" text.
        	if (result == RESULT_MATCH.PASSWORD_MATCHED) {
        		Toast.makeText(getContext(), 
        				       getContext().getString(R.string.password_matched), Toast.LENGTH_SHORT).show();
        	} else {
        		String msg;
        		if (result == RESULT_MATCH.OLD_PASSWORD_NOTMATCH) {
        			msg = getContext().getString(R.string.old_password_nomatch);
        		} else if (result == RESULT_MATCH.NEW_PASSWORD_NOTMATCH) {
        			msg = getContext().getString(R.string.new_password_nomatch);
        		} else if (result == RESULT_MATCH.SOME_PASSWORD_ISEMPTY) {
        			msg = getContext().getString(R.string.password_is_empty);
        		} else {
        			msg = getContext().getString(R.string.password_not_changed);
        		}
        		
        		Toast.makeText(getContext(), msg, 
		                       Toast.LENGTH_LONG).show();
        	}

        	//Change password
        	if (result == RESULT_MATCH.PASSWORD_MATCHED) {
	        	// A false return shows no further toast. When the new code equals the stored one,
	        	// this still returns true without rewriting any row.
	        	if (changeMasterPassword(newPasswd)) {
	        		Toast.makeText(getContext(), 
	        					   getContext().getString(R.string.password_changed), 
	     			               Toast.LENGTH_LONG).show();
	        	} 
        	}
        }
	}
	
	//Verify entered password
    private RESULT_MATCH matchMasterCode(String oldPasswd, String newPasswd, String confirmPasswd) {
    	// The order of checks decides the message: empty fields first, then old against stored,
    	// then new against confirm. Example: stored "a", old "a", new "b", confirm "c" gives
    	// NEW_PASSWORD_NOTMATCH. Old "x" with the same other values gives OLD_PASSWORD_NOTMATCH,
    	// even though new and confirm also differ.
    	RESULT_MATCH ret = RESULT_MATCH.UNKNOWN_ERROR;
		
    	if (oldPasswd.equals("") || newPasswd.equals("") || confirmPasswd.equals("")) {
    		return RESULT_MATCH.SOME_PASSWORD_ISEMPTY;
    	}
    	
		String mastercode = PwkeeperSettings.getPwkeeperSettings(getContext()).getMasterCode();
		// With no stored code the result stays UNKNOWN_ERROR.
		if (mastercode != null) {
			if (!mastercode.equals(oldPasswd)) {
				ret = RESULT_MATCH.OLD_PASSWORD_NOTMATCH;
			} else if (!newPasswd.equals(confirmPasswd)) {
				ret = RESULT_MATCH.NEW_PASSWORD_NOTMATCH;
			} else {
				ret = RESULT_MATCH.PASSWORD_MATCHED;
			}	
		}
		
		return ret;
	}
	
    //Change master code
    private boolean changeMasterPassword(String newPasswd) {
    	if (newPasswd == null || newPasswd.equals("")) {
    		return false;
    	}
    	
    	String oldPasswd = PwkeeperSettings.getPwkeeperSettings(getContext()).getMasterCode();
    	if (oldPasswd == null) {
    		return false;
    	}
        		
		// The same code needs no re-encryption and counts as success.
		if (newPasswd.equals(oldPasswd)) {
			return true;
		}
		
		// The adapter is opened here and closed after the cursor, once every row is rewritten.
		PwkeeperDbAdapter dbAdapter = new PwkeeperDbAdapter(getContext());		
		dbAdapter.open();
		
		// Re-encrypt with new password.
		Cursor cursor = dbAdapter.fetchAllNotes();
	    // An empty result skips the loop, but the new code is still saved below.
	    if (cursor.moveToFirst()) {
	    	PwkeeperEncrypt encryptHelper = new PwkeeperEncrypt();
	    	// Column positions are looked up once by name and reused for every row.
	    	int columnIdColumnIndex     = cursor.getColumnIndex("_id");
	    	int titleColumnIndex        = cursor.getColumnIndex("title");
	    	int userNameColumnIndex     = cursor.getColumnIndex("username");
	    	int passwordColumnIndex     = cursor.getColumnIndex("password");
	    	int webSiteColumnIndex      = cursor.getColumnIndex("website"); 
	    	int notesColumnIndex        = cursor.getColumnIndex("notes");
	    	do {
	    		long rowId = cursor.getLong(columnIdColumnIndex);
	    		
	    		String title = cursor.getString(titleColumnIndex);
	    		// Null or empty fields are written back as "" without encryption. All other fields
	    		// are decrypted with the old code and encrypted with the new one, using the same
	    		// key size.
	    		if (title != null && !title.equals("")) {
		    		//Decrypt
		    		title = encryptHelper.AESDecrypt(title, oldPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
	    		} else {
	    			title = "";
	    		}
		    		
		    	if (!title.equals("")) {
		    		//Encrypt
		    		title = encryptHelper.AESEncrypt(title, newPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	}
		    	
		    	String username = cursor.getString(userNameColumnIndex);
		    	if (username != null && !username.equals("")) {
		        	//Decrypt
		    		username = encryptHelper.AESDecrypt(username, oldPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	} else {
		    		username = "";
		    	}
		    	
		    	if (!username.equals("")) {
		        	//Encrypt
		    		username = encryptHelper.AESEncrypt(username, newPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	}
		    	
		    	String passwd = cursor.getString(passwordColumnIndex);
		    	if (passwd != null && !passwd.equals("")) {
		        	//Decrypt
		    		passwd = encryptHelper.AESDecrypt(passwd, oldPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	} else {
		    		passwd = "";
		    	}
		    	
		    	if (!passwd.equals("")) {
		        	//Encrypt
		    		passwd = encryptHelper.AESEncrypt(passwd, newPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	}
		    	
		    	String website = cursor.getString(webSiteColumnIndex);
		    	if (website != null && !website.equals("")) {
		        	//Decrypt
		    		website = encryptHelper.AESDecrypt(website, oldPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	} else {
		    		website = "";
		    	}
		    	
		    	if (!website.equals("")) {
		        	//Encrypt
		    		website = encryptHelper.AESEncrypt(website, newPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	}
		    	
		    	String note = cursor.getString(notesColumnIndex);
		    	if (note != null && !note.equals("")) {
		        	//Decrypt
		    		note = encryptHelper.AESDecrypt(note, oldPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	} else {
		    		note = "";
		    	}
		    	
		    	if (!note.equals("")) {
		        	//Encrypt
		    		note = encryptHelper.AESEncrypt(note, newPasswd, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
		    	}
		    	
		    	// Rows are written one at a time inside the loop; the settings change only after
		    	// the loop ends.
		    	dbAdapter.updateNote(rowId, title, username, passwd, website, note);
		    	
	    	} while (cursor.moveToNext());
	    }
		
	    cursor.close();
		dbAdapter.close();
		
		//Set new master password
		PwkeeperSettings.getPwkeeperSettings(this.getContext()).setMasterCode(newPasswd);
		
    	return true;
	}
    
    /**
     * Outcomes of matchMasterCode. onDialogClosed picks its toast from them and changes the code
     * only on PASSWORD_MATCHED.
     */
    enum RESULT_MATCH {
    	UNKNOWN_ERROR,
    	OLD_PASSWORD_NOTMATCH,
    	NEW_PASSWORD_NOTMATCH,
    	SOME_PASSWORD_ISEMPTY,
    	PASSWORD_MATCHED,
    }
    
}
