/*
 * Activity that backs up the password data to a folder on external storage, restores it from a
 * backup file found there, and deletes such files. Two spinners pick the mode and the file type,
 * and buildBackupRestoreView swaps the backup and restore panels; in restore mode a background
 * task scans the folder and fills a single-choice list. The action button either starts an export
 * task or, after a caution dialog, an import task, and every dialog answer arrives in one shared
 * handler that branches on mCurrentDialogId. A lock timer is stopped in onStart and restarted in
 * onStop, and a locked state sends the user to the lock screen first. mCurrentDialogId and
 * mNeedDeleteItemPos are saved to the instance bundle so an open dialog still works after the
 * activity is recreated.
 */
package com.telnevex.passwordkeeperad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for both spinners, both buttons and the buttons of both
 * dialogs, so each handler must first work out which view or dialog fired.
 */
public class PwkeeperDataManager extends Activity
                                 implements AdapterView.OnItemSelectedListener,
                                            View.OnClickListener,
                                            DialogInterface.OnClickListener {
    private static final String TAG = PwkeeperDataManager.class.getSimpleName();

    /**
     * Ids for the managed dialogs passed to showDialog; onPrepareDialog also stores them in
     * mCurrentDialogId so the shared dialog click handler knows which dialog was answered.
     */
    private static final int DIALOG_RESTORE_CAUTION     = 0;
    private static final int DIALOG_DELETE_CONFIRM      = 1;

    /**
     * Bundle keys for the two fields that must outlive recreation, such as a rotation while a
     * dialog is open.
     */
    static private final String BUNDLE_KEY_CURRENT_DIALOG_ID = "CURRENT_DIALOG_ID";
    static private final String BUNDLE_KEY_NEED_DELETE_ITEM_POS = "NEED_DELETE_ITEM_POS";

    private Spinner mSpinnerOptionMode;
    private Spinner mSpinnerFileType;

    private LinearLayout mBackupView;
    private LinearLayout mRestoreView;
    private ListView     mRestoreListView;
    private TextView     mRestoreTextView;
    private Button       mDoAction;
    private Button       mCancel;

    /**
     * Created with the activity; onStart stops it and reads the lock state, and onStop starts it
     * again.
     */
    private PwkeeperLockTimer  mLockTimer = new PwkeeperLockTimer(this);

    /**
     * These defaults match spinner position 0, which onCreate and onItemSelected map to BACKUP and
     * UNENCRYPTED.
     */
    private PwkeeperDefs.OPTION_MODE mOptionMode = PwkeeperDefs.OPTION_MODE.BACKUP;
    private PwkeeperDefs.FILE_TYPE   mFileType = PwkeeperDefs.FILE_TYPE.UNENCRYPTED;

    /**
     * -1 means no dialog is pending; set in onPrepareDialog and set back to -1 once a dialog
     * button has been handled.
     */
    private int mCurrentDialogId;
    /**
     * List row picked for deletion from the context menu, or -1; it has to be kept here because
     * the confirm dialog's callback carries no position.
     */
    private int mNeedDeleteItemPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_manager);

        // Initialize
        mCurrentDialogId = -1;
        // Values from the saved bundle below override these -1 defaults after a recreation.
        mNeedDeleteItemPos = -1;

        // Member Initialization
        if (savedInstanceState != null) {
            mCurrentDialogId = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_DIALOG_ID, -1);
            mNeedDeleteItemPos = savedInstanceState.getInt(BUNDLE_KEY_NEED_DELETE_ITEM_POS, -1);
        }

        mBackupView = (LinearLayout) findViewById(R.id.backup_view);
        mRestoreView = (LinearLayout) findViewById(R.id.restore_view);
        mRestoreListView = (ListView) findViewById(R.id.restore_list);
        mRestoreTextView = (TextView) findViewById(R.id.restore_text);

        // Long-pressing a backup file row opens the context menu built in onCreateContextMenu,
        // whose only action leads to the delete confirmation.
        mRestoreListView.setOnCreateContextMenuListener(this);

        // Option Mode
        mSpinnerOptionMode = (Spinner)findViewById(R.id.spinner_option_mode);
        ArrayAdapter<CharSequence> om_adapter = ArrayAdapter.createFromResource(
                this, R.array.dm_option_mode, android.R.layout.simple_spinner_item);
        om_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerOptionMode.setAdapter(om_adapter);
        mSpinnerOptionMode.setOnItemSelectedListener(this);

        // File Type
        mSpinnerFileType = (Spinner)findViewById(R.id.spinner_file_type);
        ArrayAdapter<CharSequence> ft_adapter = ArrayAdapter.createFromResource(
                this, R.array.dm_file_type, android.R.layout.simple_spinner_item);
        ft_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerFileType.setAdapter(ft_adapter);
        mSpinnerFileType.setOnItemSelectedListener(this);

        // Load Buttons
        mDoAction = (Button)findViewById(R.id.button_do);
        mDoAction.setOnClickListener(this);
        mCancel = (Button)findViewById(R.id.button_cancel);
        mCancel.setOnClickListener(this);

        // Initialize
        long currentID = mSpinnerOptionMode.getSelectedItemId();
        // For an adapter built from a resource array the item id equals the position, so 0 and 1
        // follow the order of the dm_option_mode entries.
        if (currentID == 0) {
            mOptionMode = PwkeeperDefs.OPTION_MODE.BACKUP;
            mDoAction.setText(R.string.backup);
        } else if (currentID == 1) {
            mOptionMode = PwkeeperDefs.OPTION_MODE.RESTORE;
            mDoAction.setText(R.string.restore);
        } else {
            Log.e(TAG, "Spinner initial status is incorrect.");
        }

        // File Type
        currentID = mSpinnerFileType.getSelectedItemId();
        // Set before the checks so an unexpected id still leaves a valid file type, while the
        // error is only logged.
        mFileType = PwkeeperDefs.FILE_TYPE.UNENCRYPTED;
        if (currentID == 0) {
            mFileType = PwkeeperDefs.FILE_TYPE.UNENCRYPTED;
        } else if (currentID == 1) {
            mFileType = PwkeeperDefs.FILE_TYPE.ENCRYPTED;
        } else if (currentID == 2) {
            mFileType = PwkeeperDefs.FILE_TYPE.UNENCRYPTED_XLS;
        } else {
            Log.e(TAG, "Spinner initial status is incorrect.");
        }

        // Build View
        buildBackupRestoreView();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Enter onItemSelected()");

        // A mode change always rebuilds the panels, and in restore mode that rescans the folder;
        // an unknown id falls back to BACKUP.
        if (mSpinnerOptionMode == parent) {
            if (id == 0) {
                mOptionMode = PwkeeperDefs.OPTION_MODE.BACKUP;
            } else if (id == 1) {
                mOptionMode = PwkeeperDefs.OPTION_MODE.RESTORE;
            } else {
                mOptionMode = PwkeeperDefs.OPTION_MODE.BACKUP;
                Log.e(TAG, "Spinner status is incorrect.");
            }
            buildBackupRestoreView();
        } else if (mSpinnerFileType == parent && mSpinnerOptionMode.isShown()) {
            if (id == 0) {
                mFileType = PwkeeperDefs.FILE_TYPE.UNENCRYPTED;
            } else if (id == 1) {
                mFileType = PwkeeperDefs.FILE_TYPE.ENCRYPTED;
            } else if (id == 2) {
                mFileType = PwkeeperDefs.FILE_TYPE.UNENCRYPTED_XLS;
            } else {
                mFileType = PwkeeperDefs.FILE_TYPE.UNENCRYPTED;
                Log.e(TAG, "Spinner status is incorrect.");
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_do:
            {
                // Backup starts at once with no confirmation, whereas restore goes through the
                // caution dialog.
                if (mOptionMode == PwkeeperDefs.OPTION_MODE.BACKUP) {
                    backupToSDCard();
                } else if (mOptionMode == PwkeeperDefs.OPTION_MODE.RESTORE) {
                    // Restore needs a checked row; with none, only a toast is shown and no dialog
                    // is opened.
                    if (mRestoreListView.getCheckedItemPosition() == ListView.INVALID_POSITION) {
                        Toast.makeText(this, R.string.restore_no_file, Toast.LENGTH_SHORT).show();
                    } else {
                        showDialog(DIALOG_RESTORE_CAUTION);
                    }
                }
                break;
            }

            case R.id.button_cancel:
                // Cancel finishes with RESULT_OK, unlike a failed unlock (RESULT_FIRST_USER) or a
                // completed import (LOCK_APP).
                setResult(Activity.RESULT_OK);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.dm_restore_listview_context, menu);

        // info.position is the row that was long-pressed; its file name becomes the menu header.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String title = (String)mRestoreListView.getItemAtPosition(info.position);
        if (title != null) {
            menu.setHeaderTitle(title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
        case R.id.list_menu_delete:
        {
            // The position is stored before showing the dialog, and the bundle keeps it if the
            // activity is recreated while the dialog is open.
            mNeedDeleteItemPos = info.position;
            showDialog(DIALOG_DELETE_CONFIRM);
            break;
        }

        default:
        {
            break;
        }
        }

        // The superclass result is returned whether or not the delete action was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts as true so that, without a timer, the lock screen is always shown.
        boolean already_locked = true;
        // Lock locktimer and get current lock state
        if (mLockTimer != null) {
            // The timer is stopped first so it cannot fire while the screen is visible.
            mLockTimer.stopLockTimer();
            already_locked = mLockTimer.getLockState();
        }

        if (already_locked) {
            Intent oIntent = new Intent(this, PwkeeperLockScreen.class);
            startActivityForResult(oIntent, PasswordKeeper.ACTIVITY_LOCKSCREEN);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Start locktimer
        if (mLockTimer != null) {
            // Counting starts once the screen is hidden; if the time runs out, the next onStart
            // reads a locked state.
            mLockTimer.startLockTimer();
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written on every save so that onCreate can restore a dialog and a delete position that
        // are still pending.
        outState.putInt(BUNDLE_KEY_CURRENT_DIALOG_ID, mCurrentDialogId);
        outState.putInt(BUNDLE_KEY_NEED_DELETE_ITEM_POS, mNeedDeleteItemPos);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        case PasswordKeeper.ACTIVITY_LOCKSCREEN:
            {
                // If user passed lock screen, reset this activity's lock timer
                if (resultCode == PasswordKeeper.VERIFY_MASTERCODE_SUCCEEDED) {
                    // Passing the lock screen restarts the countdown for this activity.
                    if (mLockTimer != null) {
                        mLockTimer.resetLockTimer();
                    }
                } else {
                    // Any other result, including backing out of the lock screen, closes this
                    // screen with RESULT_FIRST_USER.
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
                break;
            }
            
        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_RESTORE_CAUTION:
        {
            // The message depends on the checked file's extension: .xml and .xls get the plain
            // warning and .exml the encrypted one; any other name leaves the dialog null. Because
            // managed dialogs are cached, the click handler calls removeDialog so the next request
            // rebuilds it for the current selection.
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) mRestoreListView.getAdapter();
            int position = mRestoreListView.getCheckedItemPosition();
            if (position != ListView.INVALID_POSITION) {
                String filename = adapter.getItem(position);
                if (filename != null) {
                    int message_id = 0;

                    if (filename.endsWith(".xml") || filename.endsWith(".xls")) {
                        message_id = R.string.dialog_restore_caution_message;
                    } else if (filename.endsWith(".exml")) {
                        message_id = R.string.dialog_restore_caution_message_encrypted;
                    } else {
                        break;
                    }

                    dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_restore_caution_title)
                    .setMessage(message_id)
                    .setPositiveButton(R.string.yes, this)
                    .setNegativeButton(R.string.no, this)
                    .create();
                }
            }
            break;
        }

        case DIALOG_DELETE_CONFIRM:
            // The delete confirmation cannot be cancelled, so the user has to press a button, and
            // the click handler then clears mNeedDeleteItemPos.
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_restore_delete_confirm_message)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.cancel, this)
            .setCancelable(false)
            .create();
            break;

        default:
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Update current dialog ID
        mCurrentDialogId = id;

        // This runs on every showDialog, even for a cached dialog, so mCurrentDialogId always
        // names the dialog shown last.
        switch (id) {
        case DIALOG_RESTORE_CAUTION:
            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The dialog argument is not used; which dialog was answered comes only from
        // mCurrentDialogId.
        String filename = null;

        switch (mCurrentDialogId) {
        case DIALOG_RESTORE_CAUTION:
        {
            // Only the positive button starts an import; a negative answer falls through to the
            // reset below.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                ArrayAdapter<String> adapter = (ArrayAdapter<String>) mRestoreListView.getAdapter();
                int position = mRestoreListView.getCheckedItemPosition();
                if (position != ListView.INVALID_POSITION) {
                    filename = adapter.getItem(position);
                    // The restore runs in ImportDataFromXmlTask; on success that task finishes
                    // this activity.
                    restoreFromSDCard(filename);
                } else {
                    Toast.makeText(this, R.string.restore_no_file, Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            // Reset current dialog id
            mCurrentDialogId = -1;

            // Remove unused dialog object
            PwkeeperDataManager.this.removeDialog(DIALOG_RESTORE_CAUTION);

            break;
        }

        case DIALOG_DELETE_CONFIRM:
        {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                // The file name is looked up from the position saved when the context menu was
                // used.
                filename = (String) mRestoreListView.getItemAtPosition(mNeedDeleteItemPos);
                if (filename != null) {
                    boolean ret = removeFileFromSDCard(filename);
                    // The row is removed only if the file was really deleted, so the list stays in
                    // step with the folder without rescanning.
                    if (ret) {
                        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mRestoreListView.getAdapter();
                        // The item is fetched again at the same position and removed from the
                        // adapter, and notifyDataSetChanged then redraws the list.
                        adapter.remove((String) mRestoreListView.getItemAtPosition(mNeedDeleteItemPos));
                        adapter.notifyDataSetChanged();
                    }
                }
                mNeedDeleteItemPos = -1;
            } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                mNeedDeleteItemPos = -1;
            }

            // Reset current dialog id
            mCurrentDialogId = -1;

            // Remove unused dialog object
            PwkeeperDataManager.this.removeDialog(DIALOG_DELETE_CONFIRM);

            break;
        }
        }
    }

    private void buildBackupRestoreView() {
        // Keeps the action button label and the visible panel in step with mOptionMode.
        switch (mOptionMode) {
        case BACKUP:
            mDoAction.setText(R.string.backup);
            mRestoreView.setVisibility(View.GONE);
            mBackupView.setVisibility(View.VISIBLE);
            break;

        case RESTORE:
        {
            mDoAction.setText(R.string.restore);
            mBackupView.setVisibility(View.GONE);
            mRestoreView.setVisibility(View.VISIBLE);

            // An AsyncTask can run only once, so a new one is made for each rescan; the empty
            // string argument is not read by doInBackground.
            FillRestoreFileListTask task = new FillRestoreFileListTask();
            task.execute("");
            break;
        }

        default:
        {
            Log.e(TAG, "Option mode is incorrect.");
            break;
        }
        }
    }

    private ArrayList<String> searchRestoreFiles() {
        // Backups live in a fixed folder directly under the external storage root; export is
        // handled by PwkeeperXmlExporter, while this method and removeFileFromSDCard use this
        // path.
        File directory = new File(Environment.getExternalStorageDirectory(), "PasswordKeepox");
        ArrayList<String> filenames = null;

        // With no folder the method returns null, which fillRestoreFileList treats as an empty
        // list and shows the text view.
        if (!directory.exists()) {
            mRestoreListView.setVisibility(View.GONE);
            mRestoreTextView.setVisibility(View.VISIBLE);
        } else {
            // Only names ending in .exml, .xml or .xls are accepted, the same extensions the
            // restore caution dialog knows.
            File[] files = directory.listFiles(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String filename) {
                    return (filename != null &&
                            (filename.endsWith(".exml")
                            || filename.endsWith(".xml")
                                    || filename.endsWith(".xls")));
                }
            });

            // listFiles returns null if the folder cannot be read, and the method then returns
            // null.
            if (files != null) {
                filenames = new ArrayList<String>();
                for (File f : files) {
                    // Entries whose names match but that are not regular files, such as folders,
                    // are skipped; the names stay in listing order and are not sorted.
                    if (f.isFile()) {
                        filenames.add(f.getName());
                    }
                }
            }
        }

        return filenames;
    }

    private void fillRestoreFileList(ArrayList<String> filenames) {
        // A null or empty list shows the text view instead of the list.
        if (filenames != null && filenames.size() != 0) {
            mRestoreListView.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_single_choice,
                    filenames));
            mRestoreListView.setItemsCanFocus(false);
            // Single choice mode is what lets getCheckedItemPosition point to the one file to
            // restore.
            mRestoreListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mRestoreListView.setVisibility(View.VISIBLE);
            mRestoreTextView.setVisibility(View.GONE);
        } else {
            mRestoreListView.setVisibility(View.GONE);
            mRestoreTextView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isExternalStorageAvail() {
        String state = Environment.getExternalStorageState();

        // Only the fully mounted state counts, so read-only or missing media make backup, restore
        // and delete fail with a toast.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private boolean backupToSDCard() {
        boolean ret = false;

        if (isExternalStorageAvail()) {
            EditText editText = (EditText) findViewById(R.id.backup_edit);
            String filename = editText.getText().toString();
            // With an empty name field, the current time in RFC 2445 form (yyyyMMdd'T'HHmmss) is
            // used as the file name.
            if (filename.equals("")) {
                Time time = new Time();
                time.set(System.currentTimeMillis());
                filename = time.format2445().toString();
            }

            if (filename != null) {
                ExportDataAsXmlTask task = new ExportDataAsXmlTask();
                task.execute(filename);
                // true only means the export task was started; success or failure is reported
                // later by a toast in onPostExecute.
                ret = true;
            }
        } else {
            String msg = getString(R.string.sdcard_unavailable) + getString(R.string.export_unable);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    private boolean restoreFromSDCard(String filename) {
        boolean ret = false;

        if (isExternalStorageAvail()) {
            ImportDataFromXmlTask task = new ImportDataFromXmlTask();
            // As with backup, true only means the import task was started; the result comes from
            // ImportDataFromXmlTask.
            task.execute(filename);
            ret = true;
        } else {
            String msg = getString(R.string.sdcard_unavailable) + getString(R.string.import_unable);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    private boolean removeFileFromSDCard(String filename) {
        boolean ret = false;

        if (isExternalStorageAvail()) {

            if (filename != null) {
                File directory = new File(Environment.getExternalStorageDirectory(), "PasswordKeepox");

                if (directory.exists()) {
                    File file = new File(directory, filename);
                    if (file.exists()) {
                        // Returns false without a toast when the folder or the file is missing or
                        // the delete fails; only unavailable storage gets a toast.
                        ret = file.delete();
                    }
                }
            }
        } else {
            String msg = getString(R.string.sdcard_unavailable) + getString(R.string.delete_unable);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            ret = false;
        }

        return ret;
    }

    /**
     * Shows a progress dialog that cannot be cancelled while the export runs; a null result means
     * success, and otherwise it holds the error message for the failure toast.
     */
    private class ExportDataAsXmlTask extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(PwkeeperDataManager.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.exporting));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(final String... args) {
            String ret = null;
            // Both codes come from the settings and are passed to the exporter together with a new
            // database adapter.
            String encrypt_code = PwkeeperSettings.getPwkeeperSettings(PwkeeperDataManager.this).getEncryptMasterCode();
            String decrypted_code = PwkeeperSettings.getPwkeeperSettings(PwkeeperDataManager.this).getMasterCode();

            PwkeeperXmlExporter exporter = new PwkeeperXmlExporter(new PwkeeperDbAdapter(PwkeeperDataManager.this),
                                                                   encrypt_code,
                                                                   decrypted_code);

            try {
                String exportFileName = args[0];
                if (exportFileName != null) {
                    // mFileType is read when the background work runs, so it uses whatever type
                    // the spinner held at that moment.
                    exporter.exportData(exportFileName, mFileType);
                }
            } catch (IOException e) {
                // Only IOException is caught here; its message becomes the task result, so a
                // non-null value marks a failure.
                ret = e.getMessage();
                Log.e(TAG, e.getMessage(), e);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (errMsg == null) {
                Toast.makeText(PwkeeperDataManager.this, R.string.export_successful, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PwkeeperDataManager.this, getString(R.string.export_failed) + errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scans the backup folder in the background behind a progress dialog; the names are kept in
     * mFileNames for onPostExecute.
     */
    private class FillRestoreFileListTask extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(PwkeeperDataManager.this);
        private ArrayList<String> mFileNames;

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.searching_files));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(final String... filename) {
            String ret = null;

            try {
                // Any exception is caught here, not just I/O errors, and a failure ends in the
                // empty state.
                mFileNames = searchRestoreFiles();
            } catch (Exception e) {
                ret = e.getMessage();
                Log.e(TAG, e.getMessage(), e);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (errMsg == null) {
                fillRestoreFileList(mFileNames);
            } else {
                // On an error, any names found are ignored and the empty-state text is shown.
                fillRestoreFileList(null);
            }
        }
    }

    /**
     * Runs the restore in the background behind a progress dialog that cannot be cancelled; as
     * with export, a null result means success.
     */
    private class ImportDataFromXmlTask extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(PwkeeperDataManager.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.importing));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(final String... args) {
            String ret = null;

            // The importer is built on the activity itself.
            PwkeeperXmlImporter importer = new PwkeeperXmlImporter(PwkeeperDataManager.this);

            try {
                String importFileName = args[0];
                if (importFileName != null) {
                    importer.importData(importFileName);
                }
            } catch (IOException e) {
                ret = e.getMessage();
                Log.e(TAG, e.getMessage(), e);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (errMsg == null) {
                Toast.makeText(PwkeeperDataManager.this, R.string.import_successful, Toast.LENGTH_SHORT).show();
                // After a good import this screen closes with LOCK_APP, handing control back to
                // the caller.
                setResult(PasswordKeeper.LOCK_APP);
                finish();
            } else {
                // On failure the screen stays open so the user can pick another file.
                Toast.makeText(PwkeeperDataManager.this, getString(R.string.import_failed) + errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
