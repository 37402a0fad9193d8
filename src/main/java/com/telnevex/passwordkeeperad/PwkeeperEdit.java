/*
 * Edits one stored login record (title, username, password, website and notes). The database is
 * opened in onCreate and closed in onDestroy. The row id comes from saved state or from the
 * launching intent, and -1 means a new record. populateFields decrypts the stored values with the
 * master code from settings, and saveState encrypts the non-empty fields back before inserting or
 * updating. The save button and the save-prompt dialog both end in saveState and then finish,
 * while back goes through hasChanged, which compares the fields with the stored row. onStop starts
 * the lock timer, and onStart stops it and may launch the lock screen, whose result in
 * onActivityResult decides whether this screen stays open.
 */
package com.telnevex.passwordkeeperad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Implements both click interfaces so that one instance handles the save button and the
 * save-prompt dialog buttons; the two onClick overloads are told apart by their parameter type.
 */
public class PwkeeperEdit extends Activity implements
		View.OnClickListener, DialogInterface.OnClickListener 
{
	private static final String TAG = PwkeeperEdit.class.getSimpleName();

	/**
	 * This is the only dialog id that onCreateDialog builds; any other id yields a null dialog.
	 */
	private static final int DIALOG_PROMPT_SAVE = 0;

	/** instance of DB helper class */
    private PwkeeperDbAdapter mDbHelper;
    /** instance of encrypt helper class */
    private PwkeeperEncrypt mEncryptHelper;
    /**
     * Created at field initialisation with this Activity. It is started in onStop, stopped and
     * queried in onStart, and reset after a successful unlock.
     */
    private PwkeeperLockTimer mLockTimer = new PwkeeperLockTimer(this);
    /**
     * -1 marks a record that is not yet in the database. saveState replaces it with the inserted
     * id, and every choice between new and existing tests against it.
     */
    private Long mRowId = -1L;
    private EditText mTitleText;
    private EditText mUsernameText;
    private EditText mWebsiteText;
    private EditText mNotesText;
    private PasswordText mPasswordText;
    private ImageButton mGenPassword;
    private ImageButton mBrowserGo;
    /**
     * Set by onPrepareDialog so that the shared dialog onClick knows which dialog its button
     * belongs to.
     */
    private int mCurrentDialogId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreate() - Start");
		super.onCreate(savedInstanceState);
		
		// Init the encrypt helper object
		mEncryptHelper = new PwkeeperEncrypt();
		
		// Init the db helper object
		mDbHelper = new PwkeeperDbAdapter(this);
        // Opened before populateFields and the click handlers run, since they all read through it;
        // closed again in onDestroy.
        mDbHelper.open();
        
        // Set up the layout
        setContentView(R.layout.password_edit);
        
        // Lookup the ad view
    	AdView adView = (AdView)findViewById(R.id.ad);
        // Initiate a generic request
    	AdRequest adRequest = new AdRequest();
    	// Load the ad
    	adView.loadAd(adRequest);

        // Get the EditText elements
        mTitleText = (EditText) findViewById(R.id.title);
        mUsernameText = (EditText) findViewById(R.id.username);
        mPasswordText = (PasswordText) findViewById(R.id.password);
        mWebsiteText = (EditText) findViewById(R.id.website);
        mGenPassword = (ImageButton) findViewById(R.id.gen_password);
        mBrowserGo = (ImageButton) findViewById(R.id.browser_go);
        mNotesText = (EditText) findViewById(R.id.notes);
        
        // Generates a password with the length and mode taken from settings and puts it in the
        // password field in plain view.
        mGenPassword.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
				
				try 
				{
					long lGenLen = PwkeeperSettings.getPwkeeperSettings(
							PwkeeperEdit.this).getGenPasswordLength();
					PwkeeperGenerator.GENERAT_MODE genMode = PwkeeperSettings.getPwkeeperSettings(
							PwkeeperEdit.this).getGenPasswordMode();
					// Example: a length of 8 with LETTER_NUM draws 8 characters from the 62
					// letters and digits.
					String strGenPwd = PwkeeperGenerator.getRandKeys(lGenLen, genMode);
					// The field is replaced only when the result is non-null and has exactly the
					// requested length.
					if (strGenPwd != null && strGenPwd.length() == lGenLen)
					{
						mPasswordText.setText(strGenPwd);
						// Clearing the transformation shows the generated characters even when
						// settings hide passwords.
						if (mPasswordText.getTransformationMethod() != null)
							mPasswordText.setTransformationMethod(null);
						
						// Show a prompt message for the generated password
						if (PwkeeperSettings.getPwkeeperSettings(
								PwkeeperEdit.this).isGenPasswordShowPrompt() )
						{
							String toastText = getString(R.string.auto_gen_password_replaced);
							// The resource string is a format pattern that takes the generated
							// password as its argument.
							toastText = String.format(toastText, strGenPwd);
							Toast.makeText(PwkeeperEdit.this, toastText, 
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (NullPointerException e) {
				}
            }

        });
        // Opens the website field in a browser through a VIEW intent; an empty field does nothing.
        mBrowserGo.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
				
				try 
				{
					String strUrl = mWebsiteText.getText().toString();
					if (strUrl != null && !strUrl.equals(""))
					{
						// Text that starts with neither header resource gets the first one
						// prepended, so "example.com" becomes website_header followed by
						// "example.com". Text that already starts with either header is used
						// unchanged.
						if (!strUrl.startsWith(getString(R.string.website_header)) &&
								!strUrl.startsWith(getString(R.string.website_header_s))) {
							strUrl = getString(R.string.website_header) + strUrl;
						}
						/* Fire off an intent to go to the specified URL */
						Intent intent = new Intent(
								"android.intent.action.VIEW", Uri.parse(strUrl));
						startActivity(intent);
					}					
				} catch (NullPointerException e) {
				}
            }

        });
        
		// Masking is applied here at creation; the generate button removes it again to show a
		// generated password.
		if ( PwkeeperSettings.getPwkeeperSettings(this).
				isHidenPassword() ) 
		{
			mPasswordText.setTransformationMethod(
					PasswordTransformationMethod.getInstance());
		}
        
        Button button = (Button) findViewById(R.id.button_save);
        button.setOnClickListener(this);
        centerButton(button);
        
        // A recreated activity takes the id it stored in onSaveInstanceState instead of the
        // intent's, so it reloads the same record.
        if (savedInstanceState != null) {
            mRowId = savedInstanceState.getLong("_id");
        } else {
        	// An intent without the extra yields -1, which opens an empty form for a new record.
        	mRowId = getIntent().getLongExtra("_id", -1);
        	// The soft keyboard is kept hidden only on first creation and only for an existing
        	// record.
        	if (mRowId != -1) {
	    		// Keep the soft keyboard hidden when editing an existing record
	    		this.getWindow().setSoftInputMode(
	    				WindowManager.LayoutParams.
	    				SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
        }
        
        // Runs after mRowId is known and all fields are bound; for a new record it leaves the
        // fields empty.
        populateFields();

        Log.i(TAG, "onCreate() - End");
	}

	/**
	 * Fills the fields from the stored row when mRowId is not -1. Each column is decrypted with
	 * the master code only when it is non-empty, which matches saveState storing empty fields as
	 * empty strings without encrypting them.
	 */
	private void populateFields() 
	{
        try {
        	
            if (mRowId != -1) 
            {
                Cursor record = mDbHelper.fetchNote(mRowId);
                // Hands the cursor to the Activity so that the Activity lifecycle manages it.
                startManagingCursor(record);
                
                // Read once and used for all five columns of this row.
                String strDbMasterCode = 
                	PwkeeperSettings.getPwkeeperSettings(this).
                		getMasterCode();
                
                String strRead = 
                	record.getString(record.getColumnIndex(
                			"title"));
                if (!strRead.equals(""))
                {
                	strRead = mEncryptHelper.
                		AESDecrypt(strRead, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
                }
                mTitleText.setText(strRead);
                
                strRead = 
                	record.getString(record.getColumnIndex(
                			"username"));
                if (!strRead.equals(""))
                {
                	strRead = mEncryptHelper.
                		AESDecrypt(strRead, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
                }
                mUsernameText.setText(strRead);            
                
                strRead = 
                	record.getString(record.getColumnIndex(
                			"password"));
                if (!strRead.equals(""))
                {
                	strRead = mEncryptHelper.
                		AESDecrypt(strRead, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
                }
                mPasswordText.setText(strRead);            
                
                strRead = 
                	record.getString(record.getColumnIndex(
                			"website"));
                if (!strRead.equals(""))
                {
                	strRead = mEncryptHelper.
                		AESDecrypt(strRead, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
                }
                mWebsiteText.setText(strRead);            
                
                strRead = 
                	record.getString(record.getColumnIndex(
                			"notes"));
                if (!strRead.equals(""))
                {
                	strRead = mEncryptHelper.
                		AESDecrypt(strRead, 
                				strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
                }
                mNotesText.setText(strRead);                
            }
            
        } catch (NullPointerException e) {
        	Log.e(TAG, e.toString());
        }
    }

	/**
	 * Builds the save-confirmation alert. Both of its buttons call back into this Activity's
	 * dialog onClick, which tells them apart by the which value.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id)
        {
            case DIALOG_PROMPT_SAVE:
            	builder.setIcon(android.R.drawable.ic_dialog_alert)
            		.setTitle(R.string.dialog_save_confirm_message)
            		.setPositiveButton(R.string.yes, this)
            		.setNegativeButton(R.string.no, this);                
                dialog = builder.create();	
                break;
        }
        return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// showDialog calls onPrepareDialog before each display, so this records the id that the
		// shared onClick dispatches on.
		mCurrentDialogId = id;
        switch (id)
        {
        }
	}

	/**
	 * Yes saves and then finishes, while No finishes without saving; both return RESULT_OK. Any
	 * other button value leaves the screen open.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		
		switch (mCurrentDialogId) 
		{
			case DIALOG_PROMPT_SAVE:
				
				if (which == DialogInterface.BUTTON1 /*yes*/) 
				{
					saveState();
		        	setResult(RESULT_OK);
		        	finish();
		        	
				} else if (which == DialogInterface.BUTTON2 /*no*/) {
					
		        	setResult(RESULT_OK);
		        	finish();
				}
				break;
		}
	}
	
	@Override
	public void onClick(View view) 
	{
		switch (view.getId()) 
		{
			// The save button saves and finishes without consulting hasChanged.
			case R.id.button_save:
				
				saveState();
				setResult(RESULT_OK);
				finish();

				break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState() - Start");
        super.onSaveInstanceState(outState);
        // Stores the row id so that onCreate reloads the same record after recreation.
        outState.putLong("_id", mRowId);
        Log.i(TAG, "onSaveInstanceState() - End");
    }
	
	@Override
    public void onBackPressed() 
    {
		// Leaving with no edits finishes at once; with edits, the save prompt decides whether to
		// save first.
		if (hasChanged())
    	{
        	showDialog(DIALOG_PROMPT_SAVE);
    	} else {
    		setResult(RESULT_OK);
        	finish();   	
    	}
   }
	
	@Override
	protected void onStart() {
		Log.i(TAG, "onStart() - Start");
		super.onStart();
		
		// Defaults to true, so the lock screen is shown whenever there is no timer.
		boolean needValidate = true;
		
		if (mLockTimer != null)
		{
			// The timer is stopped first, then getLockState decides; when it returns true the lock
			// screen is started for a result.
			mLockTimer.stopLockTimer();
			needValidate = mLockTimer.getLockState();
		}
		
		if (needValidate)
		{
			// Fire off an intent for user authentication to unlock the DB
			Intent intent = new Intent(this, PwkeeperLockScreen.class);
			startActivityForResult(intent, PasswordKeeper.ACTIVITY_LOCKSCREEN);
		}
        Log.i(TAG, "onStart() - End");
	}

	@Override
	protected void onPause() 
	{
		Log.i(TAG, "onPause() - Start");
		super.onPause();
		
        Log.i(TAG, "onPause() - End");
	}

	@Override
	protected void onResume() 
	{
		Log.i(TAG, "onResume() - Start");
		super.onResume();
		
        Log.i(TAG, "onResume() - End");
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop() - Start");
		super.onStop();
		
		// Start the lock timeout timer
		if (mLockTimer != null)
			mLockTimer.startLockTimer();
        
        Log.i(TAG, "onStop() - End");
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy() - Start");
        // Close the sqlite db helper
        if (mDbHelper != null)
        	mDbHelper.close();
        // The database is closed before super.onDestroy, once nothing in this Activity will read
        // it again.
        super.onDestroy();
		
        Log.i(TAG, "onDestroy() - End");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		boolean needReset = true;
		
        switch (requestCode)
        {
			case PasswordKeeper.ACTIVITY_LOCKSCREEN:
				// Only an unlock keeps this screen open and resets the timer. Any other result
				// closes it and leaves the timer as it is.
				if (resultCode == PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED) 
				{
					
				} else {
					
					// If user cannot pass the authentication
					// then close current activity, otherwise
					// just return the original activity							
					setResult(PasswordKeeper.QUIT_ALL_TASK);
					finish();
					
					needReset = false;
				}
				
				if (needReset && mLockTimer != null)
					mLockTimer.resetLockTimer();	
				break;
		}
	}
	
	/**
	 * Encrypts each non-empty field with the master code and key size, leaving empty fields as "".
	 * It then inserts a row when mRowId is -1 and updates that row otherwise. With no master code
	 * in settings nothing is written, though the callers still finish.
	 */
	private void saveState() 
	{	
		String strDbMasterCode = 
        	PwkeeperSettings.getPwkeeperSettings(this).
        		getMasterCode();
		
		if (strDbMasterCode != null)
		{
            String strTitle = mTitleText.getText().toString();
            if (!strTitle.equals(""))
            {
            	strTitle = 
            		mEncryptHelper.AESEncrypt(
            				strTitle, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
            }
            String strUsername = mUsernameText.getText().toString();
            if (!strUsername.equals(""))
            {
            	strUsername = 
            		mEncryptHelper.AESEncrypt(
    	                strUsername, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
            }
            String strPassword = mPasswordText.getText().toString();
            if (!strPassword.equals(""))
            {
            	strPassword = 
            		mEncryptHelper.AESEncrypt(
            				strPassword, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
            }
            String strWebsite = mWebsiteText.getText().toString();
            if (!strWebsite.equals(""))
            {
            	strWebsite = 
            		mEncryptHelper.AESEncrypt(
    	                strWebsite, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
            }
            String strNotes = mNotesText.getText().toString();
            if (!strNotes.equals(""))
            {
            	strNotes = 
            		mEncryptHelper.AESEncrypt(
    	                strNotes, strDbMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
            }
			
            if (mRowId == -1) 
            {
                long id = mDbHelper.createNote(
                		strTitle, strUsername, 
                		strPassword, 
                		strWebsite, 
                		strNotes);
                // An id of 0 or less leaves mRowId at -1, so the record is still treated as new.
                if (id > 0) 
                {
                    mRowId = id;
                }
            } else {
                	mDbHelper.updateNote(
                			mRowId, strTitle, strUsername, 
                			strPassword, 
                			strWebsite, 
                			strNotes);
            }
		}
	}
	
	/**
	 * For a new record, any non-empty field counts as a change. For an existing record, the
	 * current texts are encrypted the same way saveState does and compared with the stored
	 * strings, so the result depends on AESEncrypt returning the same string for the same input
	 * and master code. With no master code, an existing record is reported as unchanged.
	 */
	private boolean hasChanged()
	{
		boolean bHasChanged = false;
		
		String strTitle 
			= mTitleText.getText().toString();
		String strUsername 
			= mUsernameText.getText().toString();
		String strPassword 
			= mPasswordText.getText().toString();
		String strWebsite 
			= mWebsiteText.getText().toString();
		String strNotes 
			= mNotesText.getText().toString();

        if (mRowId == -1) 
        {
        	if (!strTitle.equals("") ||
        			!strUsername.equals("")	||
        			!strPassword.equals("")	||
        			!strWebsite.equals("") ||
        			!strNotes.equals(""))
        	{
        		bHasChanged = true;
        	}
        } else {
        	
        	// The row is fetched again on every call so that the comparison uses what is stored
        	// now.
        	Cursor record = mDbHelper.fetchNote(mRowId);
            startManagingCursor(record);
            
            String strDBMasterCode = PwkeeperSettings.
					getPwkeeperSettings(this).getMasterCode();
			
			if (strDBMasterCode != null)
			{
	        	if (!strTitle.equals(""))
	            {
	            	strTitle = 
	            		mEncryptHelper.AESEncrypt(
	            				strTitle, strDBMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
	            }
	            if (!strUsername.equals(""))
	            {
	            	strUsername = 
	            			mEncryptHelper.AESEncrypt(
	            					strUsername, strDBMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
	            }
	            if (!strPassword.equals(""))
	            {
	            	strPassword = 
	            		mEncryptHelper.AESEncrypt(
	            				strPassword, strDBMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
	            }
	            if (!strWebsite.equals(""))
	            {
	            	strWebsite = 
	            		mEncryptHelper.AESEncrypt(
	            				strWebsite, strDBMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
	            }
	            if (!strNotes.equals(""))
	            {
	            	strNotes = 
	            		mEncryptHelper.AESEncrypt(
	            				strNotes, strDBMasterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
	            }
	            
	            if (!strTitle.equals(
	            		record.getString(record.getColumnIndex(
	            				"title")))
	            		||
	            	!strUsername.equals(
	            		record.getString(record.getColumnIndex(
	            				"username")))
	            	||
	            	!strPassword.equals(
	            		record.getString(record.getColumnIndex(
	            				"password")))
	            	||
	            	!strWebsite.equals(
	            		record.getString(record.getColumnIndex(
	            				"website")))
	            	|| 	
	            	!strNotes.equals(
	            		record.getString(record.getColumnIndex(
	            				"notes")))
	            		)
	            {
	            	bHasChanged = true;
	            }   
	        }
        }
	    
	    return bHasChanged;
	}
	
	/**  
	 * Centers the button horizontally with half the row weight and shows
	 * the spacers on both sides.
	 * @param button  the button to center
	 */
	 private void centerButton(Button button) 
	 {
	     // The cast requires the button's parent to be a LinearLayout; any other parent type
	     // throws ClassCastException here.
	     LinearLayout.LayoutParams params =
	         (LinearLayout.LayoutParams)button.getLayoutParams();
	     params.gravity = Gravity.CENTER_HORIZONTAL;
	     params.weight = 0.5f;
	     button.setLayoutParams(params);
	     View view = findViewById(R.id.leftSpacer);
	     view.setVisibility(View.VISIBLE);
	     view = findViewById(R.id.rightSpacer);
	     view.setVisibility(View.VISIBLE);
	 }
}
