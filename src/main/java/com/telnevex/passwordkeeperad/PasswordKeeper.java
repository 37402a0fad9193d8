/*
 * Shows the main list of stored entries, whose titles are kept encrypted in the database and
 * decrypted with the master code from the settings before display. onCreate opens the database
 * helper and builds a custom adapter over one managed cursor. The adapter decrypts every title
 * into an in-memory list, may sort it, and a filter narrows that list as the search box changes.
 * Each child screen is started for a result, and onActivityResult then refreshes the list and
 * resets the lock timer, or finishes the activity, depending on the code returned. The lock timer
 * is started in onStop and read in onStart, which launches the lock screen when the timer reports
 * a lock or the launching intent still asks for one.
 */
package com.telnevex.passwordkeeperad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.dropboxsync.DropboxSync;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the button listener for both confirm dialogs; onClick tells them apart by
 * mCurrentDialogId rather than by its dialog argument.
 */
public class PasswordKeeper extends ListActivity implements DialogInterface.OnClickListener {

	private static final String TAG = PasswordKeeper.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these to decide how
	 * to react to each returning screen.
	 */
	private static final int ACTIVITY_CREATE = 51;

	private static final int ACTIVITY_EDIT = 52;

	private static final int ACTIVITY_SETTING = 53;

	public static final int ACTIVITY_LOCKSCREEN = 54;

	private static final int ACTIVITY_ABOUT = 55;

	private static final int ACTIVITY_DATAMANAGER = 56;

	private static final int ACTIVITY_DROPBOXSYNC = 57;

	/* Extra telling whether the lock screen should be started */
	static final String KEY_START_LOCK = "START_ACTIVITY_LOCK";

    /* Quit all tasks */
	public static final int QUIT_ALL_TASK = 1;

	/* Result codes returned by the other activities */
	static final int SELF_DESTRUCT = 2;

	/**
	 * Result code the lock screen returns once the master code is accepted; on the lock screen
	 * request, any code other than this or SELF_DESTRUCT makes this activity finish.
	 */
	public static final int VERIFY_MASTERCODE_SUCCEEDED = 4;

	static final int VERIFY_MASTERCODE_FAILED = 5;

	static final int LOCK_APP = 6;

	/* flags for saving the instance's status */
	private static final String BUNDLE_KEY_CURRENT_DIALOG_ID = "CURRENT_DIALOG_ID";

	private static final String BUNDLE_KEY_IN_SEARCH_MODE = "IN_SEARCH_MODE";

	private static final String BUNDLE_KEY_NEED_DELETE_ITEM_ID = "NEED_DELETE_ITEM_ID";

	/* Constants for the current displaying dialog's ID */
	private static final int DIALOG_PROMPT_DELETE_CONFIRM = 0;

	private static final int DIALOG_PROMPT_ABOUT = 1;

	private static final int DIALOG_PROMPT_EXIT = 2;

	/**
	 * Id of the dialog last prepared; onPrepareDialog overwrites it on every showing so onClick
	 * knows which prompt a button belongs to.
	 */
	private int mCurrentDialogId = 0;

	/**
	 * Row id picked for deletion from the context menu, held until the delete prompt is answered;
	 * -1 means no deletion is pending.
	 */
	private long mItemNeedDelete = -1;

	private PwkeeperDbAdapter mDbHelper;

	private PwkeeperEncrypt mEncryptHelper;

	/**
	 * Started in onStop, stopped and queried in onStart, and reset after each child screen returns
	 * normally.
	 */
	private PwkeeperLockTimer mLockTimer = new PwkeeperLockTimer(this);

	private boolean mInSearchMode = false;

	private EditText mEditSearch;

	/**
	 * Cursor over all entries that the adapter reads; a requery on it makes the adapter rebuild
	 * its decrypted list.
	 */
	private Cursor mCursor;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate() - Start");

		super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
        AdView adView = (AdView) findViewById(R.id.ad);
        AdRequest request = new AdRequest();
        adView.loadAd(request);

        // Restoring these lets a recreated activity keep the search box shown and keep the row id
        // for a delete prompt that was still open.
        if (savedInstanceState != null) {
        	mCurrentDialogId = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_DIALOG_ID, 0);
        	mInSearchMode = savedInstanceState.getBoolean(BUNDLE_KEY_IN_SEARCH_MODE, false);
        	mItemNeedDelete = savedInstanceState.getLong(BUNDLE_KEY_NEED_DELETE_ITEM_ID, -1);
        }

        ListView lv = this.getListView();
        lv.setOnCreateContextMenuListener(this);
        lv.setTextFilterEnabled(true);

        mEncryptHelper = new PwkeeperEncrypt();
        mDbHelper = new PwkeeperDbAdapter(this);
        mDbHelper.open();

        mEditSearch = (EditText) findViewById(R.id.edit_search);
        // Only made visible here; when search mode was not restored, the box keeps the visibility
        // the layout gives it.
        if ( mInSearchMode ) {
        	mEditSearch.setVisibility(View.VISIBLE);
        }
        mEditSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The listener is registered before fillData sets the adapter, so the cast can
				// yield null and getFilter throw; that case is only logged.
				try {
					((PasswordCursorAdapter)(getListView().getAdapter())).getFilter().filter(s);
				} catch (NullPointerException e) {
					Log.d(TAG, e.toString());
				}
			}

        });

        // Must follow mDbHelper.open(), since it queries all entries through the helper.
        fillData();

        //update the status bar notification immediately
        PwkeeperStatusBarNotification.getInstance(this).setStatus(
        		PwkeeperSettings.getPwkeeperSettings(this).getStatusBarNotificationMode()
        		);
		Log.i(TAG, "onCreate() - End");
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "onStart() - Start");

		super.onStart();
		// Stays true when there is no timer, so the lock screen is then always requested.
		boolean needAuth = true;

		if ( mLockTimer != null ) {
			// The timer started in onStop is stopped here, and needAuth takes the lock state it
			// reports.
			mLockTimer.stopLockTimer();
			//if the timer of lock has reached
			needAuth = mLockTimer.getLockState();
		}

		//if lock screen needs to be launched
		//from the other activity
		boolean toLockScreen = getIntent().getBooleanExtra(KEY_START_LOCK, true);

		if ( toLockScreen ) {
			// Clearing the extra on the stored intent makes later onStart calls depend only on the
			// timer; without it every return to this screen would show the lock screen.
			getIntent().putExtra(KEY_START_LOCK, false);
		}

		if ( needAuth || toLockScreen ) {
			Intent i = new Intent(this, PwkeeperLockScreen.class);
			startActivityForResult(i, ACTIVITY_LOCKSCREEN);
		}

		Log.i(TAG, "onStart() - End");
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause() - Start");

		super.onPause();

		Log.i(TAG, "onPause() - End");
	}

	@Override
    protected void onResume() {
		Log.i(TAG, "onResume() - Start");

		super.onResume();

		Log.i(TAG, "onResume() - End");
    }

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop() - Start");

		super.onStop();

		if ( mLockTimer != null ) {
			// Pairs with stopLockTimer and getLockState in onStart.
			mLockTimer.startLockTimer();
		}

		Log.i(TAG, "onStop() - End");
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy() - Start");

		if ( mDbHelper != null ) {
			// The helper opened in onCreate is closed here, before the activity is torn down.
			mDbHelper.close();
		}

		super.onDestroy();

		Log.i(TAG, "onDestroy() - End");
	}

	@Override
	public void onBackPressed() {
		// Back does not finish directly; the exit prompt asks first and, on OK, clears the
		// clipboard before finishing.
		this.showDialog(DIALOG_PROMPT_EXIT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(BUNDLE_KEY_CURRENT_DIALOG_ID, mCurrentDialogId);
		outState.putBoolean(BUNDLE_KEY_IN_SEARCH_MODE, mInSearchMode);
		outState.putLong(BUNDLE_KEY_NEED_DELETE_ITEM_ID, mItemNeedDelete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listview_option, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The search item's title toggles between enable and disable according to the current
		// search mode.
		MenuItem item = menu.findItem(R.id.list_menu_search);

		if ( mInSearchMode ) {
			item.setTitle(R.string.list_menu_disable_search);
		} else {
			item.setTitle(R.string.list_menu_enable_search);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the new-entry item returns true at once; the other items fall through to the
		// superclass result.
		switch (item.getItemId()) {
        case R.id.list_menu_new:
        	createNote();
        	return true;

        case R.id.list_menu_search:
        	switchSearchMode();
        	break;

        case R.id.list_menu_sync:{
        	Intent i = new Intent(this, DropboxSync.class);
        	// Each child screen launched from here carries KEY_START_LOCK set to false.
        	i.putExtra(KEY_START_LOCK, false);
        	startActivityForResult(i, ACTIVITY_DROPBOXSYNC);
        	break;
        }

        case R.id.list_menu_backup: {
        	Intent i = new Intent(this, PwkeeperDataManager.class);
        	i.putExtra(KEY_START_LOCK, false);
        	startActivityForResult(i, ACTIVITY_DATAMANAGER);
        	break;
        }

        case R.id.list_menu_preferences:{
        	Intent i = new Intent(this, PwkeeperPreferences.class);
        	i.putExtra(KEY_START_LOCK, false);
        	startActivityForResult(i, ACTIVITY_SETTING);
        	break;
        }



        case R.id.list_menu_about:{
        	this.showDialog(DIALOG_PROMPT_ABOUT);
        	// onPrepareDialog also records this id when the dialog is shown.
        	mCurrentDialogId = DIALOG_PROMPT_ABOUT;
        	break;
        }


        default:
            break;
        }

        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.listview_context, menu);

    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// getItem moves the shared cursor to the row behind the pressed list position, so the
    	// title read next belongs to that entry.
    	Cursor item = (Cursor) this.getListAdapter().getItem(info.position);
    	if ( item != null ) {
    		try {
    			String masterCode = PwkeeperSettings.getPwkeeperSettings(this).getMasterCode();
        		String title = item.getString(item.getColumnIndex("title"));

        		if ( (masterCode != null) && (title != null) ) {
        			// An empty stored title is used as is, without decryption; no header is set
        			// when the master code or the title is null.
        			if (!title.equals("")) {
        				title = mEncryptHelper.AESDecrypt(title, masterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
        			}
            		menu.setHeaderTitle(title);
        		}
    		} catch (NullPointerException e) {
    			Log.d(TAG, e.toString());
    		}
    	}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuinfo_item = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
        case R.id.list_menu_delete:
        	this.showDialog(DIALOG_PROMPT_DELETE_CONFIRM);
        	mCurrentDialogId = DIALOG_PROMPT_DELETE_CONFIRM;
        	// The row id comes from getItemId, which maps the list position through the adapter's
        	// stored cursor row; onClick deletes this id on OK.
        	mItemNeedDelete = menuinfo_item.id;
        	break;

        case R.id.list_menu_copy_username:
        	this.copyUsername(menuinfo_item.id);
        	break;

        case R.id.list_menu_copy_password:
        	this.copyPassword(menuinfo_item.id);
        	break;

        case R.id.list_menu_browser_go:
        	this.goToWebsite(menuinfo_item.id);
        	break;

        case R.id.list_menu_edit: {
        	Intent i = new Intent(PasswordKeeper.this, PwkeeperEdit.class);
            i.putExtra("_id", menuinfo_item.id);
            i.putExtra(KEY_START_LOCK, false);
            startActivityForResult(i, ACTIVITY_EDIT);
        	break;
        }

        default:
            break;
        }
    	return super.onContextItemSelected(item);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Tapping a row opens the editor with that entry's _id; createNote opens the same editor
        // with no id.
        Intent i = new Intent(PasswordKeeper.this, PwkeeperEdit.class);
        i.putExtra("_id", id);
        i.putExtra(KEY_START_LOCK, false);
        startActivityForResult(i, ACTIVITY_EDIT);
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        case ACTIVITY_CREATE:
        	/* user wants to quit all program
        	 */
        	if (resultCode == QUIT_ALL_TASK) {
        		finish();
        	} else {
        		// Only re-applies the current search text; the list itself is rebuilt when the
        		// cursor reports a change.
        		showPasswordList();

        		if ( mLockTimer != null ) {
        			mLockTimer.resetLockTimer();
                }
        	}
        	break;

        case ACTIVITY_EDIT:
        	/* user wants to quit all program
        	 */
        	if ( resultCode == QUIT_ALL_TASK ) {
        		finish();
        	} else {
        		showPasswordList();

        		if ( mLockTimer != null ) {
                	mLockTimer.resetLockTimer();
        		}
        	}
        	break;

        case ACTIVITY_SETTING:
        	/* user wants to quit all program
        	 */
        	if ( resultCode == QUIT_ALL_TASK ) {
        		finish();
        	} else {
        		showPasswordList();

        		if ( mLockTimer != null ) {
    				mLockTimer.resetLockTimer();
        		}
        	}
        	break;

        case ACTIVITY_LOCKSCREEN:
        	if ( resultCode == VERIFY_MASTERCODE_SUCCEEDED ) {
        		// The list is only paused under the lock screen, so the titles are decrypted again
        		// with the code just verified.
        		mCursor.requery();
        		showPasswordList();
        		if ( mLockTimer != null ) {
                	mLockTimer.resetLockTimer();
        		}
        	} else if ( resultCode == SELF_DESTRUCT ){
        		selfDestruct();
        		finish();
        	} else {
        		// Any other result, such as a cancelled or failed check, closes the list.
        		finish();
        	}
        	break;

        case ACTIVITY_ABOUT:
        	/* user wants to quit all program
        	 */
        	if ( resultCode == QUIT_ALL_TASK ) {
        		finish();
        	} else {
        		showPasswordList();
        		if ( mLockTimer != null ) {
                	mLockTimer.resetLockTimer();
        		}
        	}
        	break;

        case ACTIVITY_DATAMANAGER:
        	if (resultCode == QUIT_ALL_TASK) {
        		finish();
        	} else if (resultCode == LOCK_APP) {
        		// LOCK_APP starts the lock screen again; its result then arrives through the
        		// ACTIVITY_LOCKSCREEN branch.
        		Intent i = new Intent(this, PwkeeperLockScreen.class);
    			startActivityForResult(i, ACTIVITY_LOCKSCREEN);
    			showPasswordList();
    			if ( mLockTimer != null ) {
                	mLockTimer.resetLockTimer();
        		}
        	} else {
        		showPasswordList();
        		if ( mLockTimer != null ) {
                	mLockTimer.resetLockTimer();
        		}
        	}
        	break;

        case ACTIVITY_DROPBOXSYNC:
        	if ( resultCode == QUIT_ALL_TASK ) {
        		finish();
        	} else {
        		showPasswordList();

        		if ( mLockTimer != null ) {
                	mLockTimer.resetLockTimer();
        		}
        	}
        	break;

        default:
          	break;
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android keeps each dialog built here for its id and reuses it on later showDialog calls
		// until removeDialog discards it, as onClick does for the delete and exit prompts.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PROMPT_ABOUT: {
			String msg = getString(R.string.about_content);
			String version = PwkeeperSettings.getPwkeeperSettings(
					this).getVersion();

			// The about text is used as a format string and receives the version from the settings
			// as its argument.
			msg = String.format(msg, version);

			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_dialog_about)
            .setTitle(R.string.app_about)
            .setMessage(msg)
            .setCancelable(true)
            .create();
			break;
		}

		case DIALOG_PROMPT_DELETE_CONFIRM:
			// Not cancelable, so this prompt ends only through a button, and onClick then resets
			// mItemNeedDelete.
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialog_delete_confirm_message)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, this)
			.setCancelable(false)
			.create();
			break;

		case DIALOG_PROMPT_EXIT:
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.dialog_exit_message)
			.setPositiveButton(R.string.ok, this)
			.setNegativeButton(R.string.cancel, this)
			.setCancelable(true)
			.create();
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Recorded on every showing, including from onBackPressed, which sets no id itself;
		// onClick relies on this value.
		mCurrentDialogId = id;

		switch (id) {

			case DIALOG_PROMPT_DELETE_CONFIRM:
				break;

			case DIALOG_PROMPT_EXIT:
				break;
		}
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		switch (mCurrentDialogId) {
		case DIALOG_PROMPT_DELETE_CONFIRM:
			/* Click OK */
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				mDbHelper.deleteNote(mItemNeedDelete);

				if ( (mCursor != null) && !mCursor.isClosed() ) {
					// The requery notifies the adapter's observer, which decrypts the remaining
					// titles again and re-applies the search filter.
					mCursor.requery();
				}
			}

			mItemNeedDelete = -1L;
			this.removeDialog(DIALOG_PROMPT_DELETE_CONFIRM);
			break;

		case DIALOG_PROMPT_EXIT:
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				ClipboardManager clipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
    			if ( clipboard != null ) {
    				// The clipboard is emptied on exit so a copied username or password does not
    				// remain after leaving.
    				clipboard.setText("");
    			}
				finish();
			}

			mItemNeedDelete = -1L;

			this.removeDialog(DIALOG_PROMPT_EXIT);
			break;
		}
	}

	/**
	 * Re-runs the filter with the search box text so a rebuilt list still shows only matching
	 * entries; outside search mode, or without a master code, nothing happens.
	 */
	private void showPasswordList() {
		String masterCode = PwkeeperSettings.getPwkeeperSettings(this).getMasterCode();
		if( (masterCode != null) && mInSearchMode && (mEditSearch != null) ) {
			//has master code and in search mode
			((PasswordCursorAdapter)getListView().getAdapter()).getFilter().filter(mEditSearch.getText());
		}
	}

	private void createNote() {
		Intent i = new Intent(this, PwkeeperEdit.class);
        i.putExtra(KEY_START_LOCK, false);
        startActivityForResult(i, ACTIVITY_CREATE);
	}

	/**
	 * The database is removed first, then the settings are cleared, so the stored entries and the
	 * master code are both gone before the activity finishes.
	 */
	private void selfDestruct() {
		//clear the password list
		mDbHelper.removeDatabase();

		//clear the old master code
		PwkeeperSettings.getPwkeeperSettings(this).clearAll();
	}

	/**
	 * Leaving search mode clears the text first, which fires onTextChanged and restores the full
	 * list through an empty filter, and then hides the box.
	 */
	private void switchSearchMode() {
		if (mInSearchMode) {
			if ( (mEditSearch != null) && !mEditSearch.getText().toString().equals("")) {
				mEditSearch.setText("");
			}
			mEditSearch.setVisibility(View.GONE);
		} else {
			mEditSearch.setVisibility(View.VISIBLE);
		}

		mInSearchMode = !mInSearchMode;
	}

	/**
	 * Fetches the entry by row id, decrypts its username with the master code and puts it on the
	 * clipboard; the cursor is closed before decryption, an empty value is copied as empty, and a
	 * null field or master code copies nothing.
	 */
	private void copyUsername(long id) {
		try {
			ClipboardManager clipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
			Cursor item = mDbHelper.fetchNote(id);
			String masterCode = PwkeeperSettings.getPwkeeperSettings(this).getMasterCode();
			String text = item.getString(item.getColumnIndex("username"));
			item.close();

			if ( (masterCode != null) && (text != null) ) {
				if (!text.equals("")) {
					text = mEncryptHelper.AESDecrypt(text, masterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
				}
				clipboard.setText(text);
			}
		} catch (NullPointerException e) {
			Log.d(TAG, e.toString());
		}
	}

	private void copyPassword(long id) {
		try {
			ClipboardManager clipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
			Cursor item = mDbHelper.fetchNote(id);
			String masterCode = PwkeeperSettings.getPwkeeperSettings(this).getMasterCode();
			String text = item.getString(item.getColumnIndex("password"));
			item.close();

			if ( (masterCode != null) && (text != null) ) {
				if (!text.equals("")) {
					text = mEncryptHelper.AESDecrypt(text, masterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
				}

				clipboard.setText(text);
				// When the auto-clear setting is on, the clipboard helper is asked to clear it
				// after a delay; copyUsername has no such step.
				if ( PwkeeperSettings.getPwkeeperSettings(this).isEnableClearBoardAutoClear() ) {
					PwkeeperClipboard clipServ = PwkeeperClipboard.getInstance(this);
					clipServ.delayClear();
				}
			}
		} catch (NullPointerException e) {
			Log.d(TAG, e.toString());
		}
	}

	private void goToWebsite(long id) {
		try {
			Cursor item = mDbHelper.fetchNote(id);
			String masterCode = PwkeeperSettings.getPwkeeperSettings(this).getMasterCode();

			String text = item.getString(item.getColumnIndex("website"));
			item.close();

			// The address is decrypted like the other fields; a null master code leaves the stored
			// text undecrypted.
			if ( (masterCode != null) && (text != null) ) {
				if (!text.equals("")) {
					text = mEncryptHelper.AESDecrypt(text, masterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
				}
			}

			if ((text != null) && !text.equals("")) {
				// An address starting with neither of the two header strings gets the first one
				// prefixed, so the view intent receives a complete URI.
				if (!text.startsWith(getString(R.string.website_header)) &&
						!text.startsWith(getString(R.string.website_header_s))) {
					text = getString(R.string.website_header) + text;
				}

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
				startActivity(i);
			}
		} catch (NullPointerException e) {
			Log.d(TAG, e.toString());
		}
	}

	private void fillData() {
		// Get all of the notes from the database and create the item list
		mCursor = mDbHelper.fetchAllNotes();
		// Managing the cursor ties its lifecycle to the activity, so it is not closed by hand
		// here.
		startManagingCursor(mCursor);

		String[] from = new String[] {"title"};
		int[] to = new int[] {android.R.id.text1};

        // Now create the adapter and set it to display using our row
		PasswordCursorAdapter notes =
	        new PasswordCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor, from, to);
		//by default, create the filter for the cursor adapter
		notes.getFilter();
		setListAdapter(notes);
    }

	/*
	 * A cursor-backed adapter that keeps a list of the decrypted titles,
	 * which can be sorted and filtered, and reloads it whenever the cursor
	 * reports a change.
	 */
	private class PasswordCursorAdapter extends BaseAdapter implements Filterable {

		/**
		 * Map keys for each row: TITLE holds the decrypted display text and POSITION the cursor
		 * row it came from.
		 */
		private final String TITLE = "key";

		private final String POSITION = "val";

		private Context mContext;

		private Cursor mCursor;

		private String[] mFrom;

		private int[] mTo;

		private LayoutInflater mInflater;

		private int mLayout;

		/**
		 * Registered on the cursor in the constructor, so each requery rebuilds the list.
		 */
		private DataSetObserver mDataSetObserver = new MyDataSetObserver();

		//while set, the rows show a placeholder text instead of the title
		private boolean mBusy = false;

		//flag stating the validation of the cursor
		private boolean mDataValid;

		//list storing the column information of each row
		private List<Map<String, Object>> mList;

		//the filter of the data
		private PasswordCursorFilter mFilter;

		/**
		 * The filter is created once on first request and then reused.
		 */
		public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new PasswordCursorFilter();
            }
            return mFilter;
        }

		public PasswordCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			mFrom = from;
			mTo = to;
			mContext = context;
			mLayout = layout;
			mCursor = c;
			mList = new ArrayList<Map<String, Object>>();
			mInflater= (LayoutInflater)context.getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
			mDataValid = (c != null);

			if (mDataValid) {
				c.registerDataSetObserver(mDataSetObserver);
			}

			// Built in the constructor; as mFilter is still null here, the filter step of loadData
			// is skipped on this first load.
			loadData();
		}

		public int getCount() {
			// Returns 0 after the cursor is invalidated, until a later change marks the data valid
			// again.
			if (mDataValid && (mList != null) ) {
				return mList.size();
			} else {
				return 0;
			}
		}

		/**
		 * Maps the list position to the stored cursor row and returns the shared cursor moved
		 * there; every call returns the same object, so values must be read before another
		 * position is requested. For example, if sorting put the entry from cursor row 4 first,
		 * getItem(0) moves the cursor to row 4.
		 */
		public Object getItem(int position) {
			Cursor item = null;

			if ( (mList != null) && mDataValid && (mCursor != null) && !mCursor.isClosed()) {
				position = ((Integer)mList.get(position).get(POSITION)).intValue();
				mCursor.moveToPosition(position);
				item = mCursor;
			}

			return item;
		}

		/**
		 * Maps the list position through POSITION and reads _id from that cursor row; 0 is
		 * returned when the data is unavailable or the move fails.
		 */
		public long getItemId(int position) {
			if ( (mList != null) && mDataValid && (mCursor != null) && !mCursor.isClosed() ) {
				position = ((Integer)mList.get(position).get(POSITION)).intValue();
				if (mCursor.moveToPosition(position)) {
					return mCursor.getLong(mCursor.getColumnIndex("_id"));
				}
			}
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Throws when the cursor has been invalidated or closed; the displayed text itself
			// comes from mList at the list position.
			if (!mDataValid || (mList == null) || (mCursor == null) || mCursor.isClosed()) {
	            throw new IllegalStateException("this should only be called when the cursor is valid");
	        }
	        if (!mCursor.moveToPosition(position)) {
	            throw new IllegalStateException("couldn't move cursor to position " + position);
	        }

			View v;
	        TextView cv_view;

	        if (convertView == null) {
	            v = mInflater.inflate(mLayout, parent, false);
	        } else {
	            v = convertView;
	        }

	        cv_view = (TextView)v;
	        // While mBusy is set the row shows placeholder text and is tagged with this adapter;
	        // otherwise the tag is cleared so a recycled view does not keep it.
	        if (!mBusy) {
	        	cv_view.setText((String)(mList.get(position).get(TITLE)));
	        	cv_view.setTag(null);
	        } else {
	         	cv_view.setText("Loading...");
	         	cv_view.setTag(this);
	        }

	        return v;
   		}

		/**
		 * Rebuilds mList from the cursor, one map per row that decrypts to a non-null title, then
		 * sorts it if the settings ask for alphabetical order and re-runs any active filter.
		 */
		private void loadData() {
			String masterCode = PwkeeperSettings.getPwkeeperSettings(mContext).getMasterCode();
			String title;

			try {
				mList.clear();

				if ( mDataValid && (masterCode != null) &&
             		 (mCursor != null) && !mCursor.isClosed() &&
             		 mCursor.moveToFirst() ) {

             		Map<String, Object> item = null;
             		PwkeeperEncrypt encryptHelper = new PwkeeperEncrypt();
             		// Only the first column of the from array is read; fillData passes the
             		// encrypted title column.
             		int rowCol = mCursor.getColumnIndex(mFrom[0]);
             		do {
             			item = new HashMap<String, Object>();
             			title = mCursor.getString(rowCol);

             			if ((title != null) && !title.equals("")) {
             				title  = encryptHelper.AESDecrypt(title, masterCode, PwkeeperDefs.AES_ALGORITHM_KEY_SIZE);
             			}

             			// A null decryption result drops the row from the list, while an empty
             			// title is replaced by the no-title text from the resources.
             			if (title != null) {
             				if (title.equals("")) {
             					title = mContext.getString(R.string.list_item_notitle);
             				}

	             			item.put(TITLE, title);
	             			// The cursor row is stored so a sorted or filtered list position can
	             			// be mapped back to the right row.
	             			item.put(POSITION, mCursor.getPosition());

	             			//add new item
	             			mList.add(item);
             			}
	             	} while (mCursor.moveToNext());
               	}
            } catch (NullPointerException e) {
            	Log.d(TAG, e.toString());
            }

			//sorting the list
			if ((PwkeeperSettings.getPwkeeperSettings(mContext).getSortingMode() ==
				PwkeeperSettings.SORTING_MODE.ALPHABETICAL) &&
				(mList != null)) {
				Collections.sort(mList, new PasswordListComparator());
			}

           	//reset the filters
           	if (mFilter != null) {
           		mFilter.initOriginalData(mList);
           		mFilter.filter(mFilter.mPrefix);
           	}
		}

		/*
		 * This is a customerized Comparator to enable sorting the title column displayed at
		 * the main list view alphabetically
		 */
		class PasswordListComparator implements Comparator<Map<String, Object>> {
			/**
			 * Uses String.compareTo, which is case-sensitive: "Zoo" sorts before "apple" because
			 * upper-case letters have lower code points. A null map or title compares as equal.
			 */
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				String left = null, right = null;
				if ( (lhs != null) && (rhs != null) ) {
					left = (String) lhs.get(TITLE);
					right = (String) rhs.get(TITLE);
				}

				// sort by alphabet
				if ( (left != null) && (right != null) ) {
					return left.compareTo(right);
				} else {
					return 0;
				}
			}
		}

		/*
		 * This is a customized DataSetObserver to refresh the list of the
		 * user's password list with the decrypting password
		 */
		private class MyDataSetObserver extends DataSetObserver {
			@Override
			public void onChanged() {
				super.onChanged();
				mDataValid = true;
				//reproduced the list data.
				loadData();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				// Marks the data invalid, so getCount returns 0 and getItem returns null until the
				// next onChanged.
				mDataValid = false;
			}
	    }

		/*
		 * This is a customized filter to filter the items in the password
		 * list view
		 */
		private class PasswordCursorFilter extends Filter {

			/**
			 * Guards the copying of mOriginalValues between filter calls and reloads.
			 */
			private final Object mLock = new Object();

			/**
			 * Full unfiltered list; since publishResults replaces mList with the results, this
			 * keeps the source for later searches.
			 */
			private ArrayList<Map<String, Object>>  mOriginalValues;

			/**
			 * Last prefix filtered on, which loadData passes back to filter after a reload.
			 */
			private CharSequence mPrefix;

			private PasswordCursorFilter () {
			}

			/*
			 *  only initialize the mOriginalValues
			 */
			private void initOriginalData(List<Map<String, Object>> list) {
				synchronized (mLock) {
					//reset the list with the original values
					mOriginalValues = new ArrayList<Map<String, Object>>(list);
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				mPrefix = prefix;

				// Copied from mList when filtering runs before any loadData has set the original
				// values.
				if (mOriginalValues == null) {
					initOriginalData(mList);
				}

				if (prefix == null || prefix.length() == 0) {
					ArrayList<Map<String, Object>>  list;
					synchronized (mLock) {
						list = new ArrayList<Map<String, Object>>(mOriginalValues);
						results.values = list;
						results.count = list.size();
					}
				} else {
					// Matching is case-insensitive and accepts a prefix of the whole title or of
					// any space-separated word: with prefix "ba", "Bank login" matches on the
					// whole title and "My bank" on its second word, while "Abacus" does not.
					String prefixString = prefix.toString().toLowerCase();
					ArrayList<Map<String, Object>>  values = mOriginalValues;

					int count = values.size();
					ArrayList<Map<String, Object>> newValues = new ArrayList<Map<String, Object>> (count);

					for (int i = 0; i < count; i++) {
						Map<String, Object> value = values.get(i);
						String valueText = value.get(TITLE).toString().toLowerCase();

						if (valueText.startsWith(prefixString)) {
							newValues.add(value);
						} else {
					        String[] words = valueText.split(" ");
					        int wordCount = words.length;

					        // Start at index 0, in case valueText starts with space(s)
					        for (int k = 0; k < wordCount; k++) {
					            if (words[k].startsWith(prefixString)) {
					                newValues.add(value);
					                break;
					            }
					        }
						}
					}

					results.values = newValues;
					results.count = newValues.size();
	            }

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Swaps the displayed list for the results; an empty result invalidates the list
				// view instead of reporting a change.
				mList = (List<Map<String, Object>>) results.values;

				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
    }
}
