package com.telnevex.dropboxsync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Two-way sync between the Dropbox folder and the local folder, limited to the enabled extensions.
 * Returns true only when at least one matching file existed on either side and the transfer loop
 * completed.
 */
public class SyncFilesTasks extends AsyncTask<Void, Long, Boolean> {
	private static final String TAG = SyncFilesTasks.class.getSimpleName();

    private Context mContext;
    private final ProgressDialog mDialog;

    private DropboxAPI<?> mApi;
    private String mPath;
    private ArrayList<FileEntry> mFileEntrys;
    
    /**
     * Set by the dialog's Cancel button. It is checked only between steps, so it does not
     * interrupt an upload or download already running.
     */
    private boolean mCanceled;
    private String mErrorMsg;
    
    private Boolean mSyncXml;
    private Boolean mSyncExml;
    private Boolean mSyncXls;

    public SyncFilesTasks(Context context, DropboxAPI<?> api, String dropboxPath,
    		              Boolean syncXml, Boolean syncExml, Boolean syncXls) {
        // We set the context this way so we don't accidentally leak activities
        mContext = context.getApplicationContext();

        mApi = api;
        mPath = dropboxPath;
        mSyncXml = syncXml;
        mSyncExml = syncExml;
        mSyncXls = syncXls;
        mFileEntrys = new ArrayList<FileEntry>();

        // The dialog takes the original context because it needs a window. Toasts use the
        // application context.
        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Synchronizing with Dropbox...");
        mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCanceled = true;
                mErrorMsg = "Canceled";
            }
        });

        mDialog.show();
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
        	if (mCanceled) {
        		return false;
        	}
        	
        	//Get parent folder
        	String parentFolderPath = null;
        	// Derives the parent of mPath, with or without a trailing slash. Example:
        	// "/ExportFiles/" gives index 12, then "/ExportFiles", then index 0 and "", which
        	// becomes the root "/".
        	int index = mPath.lastIndexOf('/');
        	parentFolderPath = mPath.substring(0, index);
        	if (index == mPath.length() - 1) {
        		index = parentFolderPath.lastIndexOf('/');
        		parentFolderPath = parentFolderPath.substring(0, index);
        		if (parentFolderPath.length() == 0) {
        			parentFolderPath = "/";
        		}
        	}
        	
        	//Check whether the folder exists, if not create it
        	DropboxAPI.Entry parentEnt = mApi.metadata(parentFolderPath, 1000, null, true, null);
            if (parentEnt.isDir && parentEnt.contents != null) {
            	Boolean bFoundDirectory = false;

	            for (DropboxAPI.Entry ent : parentEnt.contents) {
            		if (ent.isDir) {
            			if (ent.path.equals(mPath)) {
            				bFoundDirectory = true;
            				break;
            			}

            			// Also matches mPath minus its last character, so a listed path without
            			// the trailing slash counts as the same folder.
            			if (ent.path.equals(mPath.substring(0, mPath.length() - 1))) {
            				bFoundDirectory = true;
            				break;
            			}
            		}
            	}
	            
	            if (!bFoundDirectory) {
	            	// Created only when no child directory matched. A plain file with the same
	            	// name does not count as a match.
	            	mApi.createFolder(mPath);
	            }
            } else {
                // The parent is not a directory, or there's nothing in it
                mErrorMsg = "File or empty directory";
                return false;
            }
            
            //Get file list in export folder
            DropboxAPI.Entry dirent = mApi.metadata(mPath, 1000, null, true, null);
            if (dirent.isDir && dirent.contents != null) {
            	if (mCanceled) {
            		return false;
            	}
            	
	        	for (DropboxAPI.Entry ent : dirent.contents) {
	        		// Folders are skipped. A file is kept only when its extension's flag is on,
	        		// and it enters the list as Dropbox-only until a local copy is found.
	        		if (ent.isDir == false) {
	        			String fileName = ent.fileName();
	            		if ((mSyncXml && fileName.endsWith(".xml")) ||
	            			(mSyncExml && fileName.endsWith(".exml")) ||
	            			(mSyncXls && fileName.endsWith(".xls"))) {
		        			FileEntry fileEntry = new FileEntry(fileName);
		        			fileEntry.setInDropbox(true);
		        			fileEntry.setDropboxModified(ent.modified);
		        			mFileEntrys.add(fileEntry);
	            		}
	        		}
	        	}
	        	
	        	if (mCanceled) {
	        		return false;
	        	}
	        	
	        	//Get file list in local directory
	            File rootFolder = new File(Environment.getExternalStorageDirectory(), "PasswordKeepox");
	            // A plain file holding the folder's name is deleted and the folder made in its
	            // place; the local side is then treated as empty for this run.
	            if (rootFolder.isFile()) {
	            	rootFolder.delete(); 
	            	rootFolder.mkdir();
	            } else if (rootFolder.isDirectory()) {
	            	FilenameFilter filter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							if (filename != null) {
								if ((filename.endsWith(".exml") && mSyncExml) ||
									(filename.endsWith(".xml") && mSyncXml) ||
									(filename.endsWith(".xls") && mSyncXls)) {
									return true;
								}
							}
							
							return false;
						}
	            	};
	            	
	            	// Uses the same extension flags as the Dropbox listing, so both sides are
	            	// filtered alike.
	            	File[] files = rootFolder.listFiles(filter);
	            	if (files != null) {
		            	for (File f : files) {
			        		if (f.isFile()) {
			        			Boolean found = false;
			        			// Linear search by exact name. A match joins the existing Dropbox
			        			// entry; otherwise the file is added as local-only.
			        			for (FileEntry fentry : mFileEntrys) {
			        				if (fentry.fileName().equals(f.getName())) {
			        					fentry.setInLocal(true);
			        					fentry.setLocalModified(f.lastModified());
			        					found = true;
			        					break;
			        				}
			        			}
			        			
			        			if (!found) {
			        				FileEntry fileEntry = new FileEntry(f.getName());
				        			fileEntry.setInLocal(true);
		        					fileEntry.setLocalModified(f.lastModified());
		        					fileEntry.setInDropbox(false);
		        					mFileEntrys.add(fileEntry);
			        			}
			        		}
			        	}
	            	}	            	

	            	if (mCanceled) {
	            		return false;
	            	}
                } else if (!rootFolder.exists()) {
                	rootFolder.mkdir();
                }
                
                //Synchronize	   
            	for (FileEntry fentry : mFileEntrys) {
		    		if (fentry.needUpload() == true) {  
		    			//Upload File to Dropbox
		    			Log.d(TAG, "Upload file:" + fentry.fileName());
		    			File localFile = new File(fentry.localPath());
		    			FileInputStream fis = new FileInputStream(localFile);
	    				try {
	    					String path = fentry.dropboxPath();
	    				
	    					// Overwrite request, so a newer local copy replaces the Dropbox file
	    					// rather than being stored under another name.
	    					DropboxAPI.UploadRequest request = mApi.putFileOverwriteRequest(path, fis, 
	    						                                              	localFile.length(), new ProgressListener() {
	    						@Override
	    						public long progressInterval() {
	    							// Update the progress bar every half-second or so
	    							return 500;
	    				    	}
	    						@Override
	    						public void onProgress(long bytes, long mtotal) {
	    							publishProgress(bytes);
	    						}
	    		        	});
	    				
	    					if (request != null) {
	    						DropboxAPI.Entry uploaded = request.upload();
	    						// The local copy takes the time of the Dropbox copy, so the next sync
	    						// finds both sides equal.
	    						localFile.setLastModified(RESTUtility.parseDate(uploaded.modified).getTime());
	    					}
	    				} finally {
	    					fis.close();
	    				}
	    				
	    				if (mCanceled) {
		        			return false;
		        		}
	    			} else if (fentry.needDownload() == true) {
	    				//download file from DropBox to local storage
	    				Log.d(TAG, "Download file:" + fentry.fileName());
	    				FileOutputStream fos = null;
	    				try {
	                    // Opening the stream truncates any existing local file before getFile
	                    // writes the Dropbox copy into it.
	                    fos = new FileOutputStream(fentry.localPath());
	    				} catch (FileNotFoundException e) {
	    					mErrorMsg = "Couldn't create a local file - " + fentry.fileName();
	                    	return false;
	    				}
	    				try {
	    					mApi.getFile(fentry.dropboxPath(), null, fos, null);
	    				} catch (Exception e) {
	    					// A partial copy would look newer than the Dropbox one and be uploaded over it.
	    					fos.close();
	    					new File(fentry.localPath()).delete();
	    					throw e;
	    				}
	    				fos.close();
	    				// Likewise the downloaded copy takes the time of the Dropbox copy.
	    				new File(fentry.localPath()).setLastModified(fentry.dropboxModified());
	    				
	    				if (mCanceled) {
		        			return false;
		        		}
	    			}
		    	}
            	
            	//if nothing to do, error message
            	if (mFileEntrys.size() == 0) {
            		mErrorMsg = "No files to sync in that directory";
            		return false;
            	}
            	
            	return true;
            } else {
                // It's not a directory, or there's nothing in it
                mErrorMsg = "File or empty directory";
                return false;
            }
        } catch (DropboxUnlinkedException e) {
            // The AuthSession wasn't properly authenticated or user unlinked.
            mErrorMsg = "Not linked to Dropbox.  Link it again.";
        } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Sync canceled";
        } catch (DropboxServerException e) {
            // Server-side exception. These are examples of what could happen,
            // but we don't do anything special with them here.
            if (e.error == DropboxServerException._304_NOT_MODIFIED) {
                // won't happen since we don't pass in revision with metadata
            } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized, so we should unlink them.  You may want to
                // automatically log the user out in this case.
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found (or if it was the thumbnail, can't be
                // thumbnailed)
            } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                // too many entries to return
            } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                // can't be thumbnailed
            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                // user is over quota
            } else {
                // Something else
            }

            // Prefers the user-facing message from the server and falls back to the raw error
            // text.
            mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Happens all the time, probably want to retry automatically.
            mErrorMsg = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            // Probably due to Dropbox server restarting, should retry
            mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
            mErrorMsg = "Unknown Dropbox error.  Try again.";
        } catch (Exception he) {
        	mErrorMsg = "Unknown error.  Try again.";
        }
        // Every catch block ends here, so any exception yields false and the toast shows whatever
        // mErrorMsg holds.
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        int percent = 50;
        mDialog.setProgress(percent);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();
        // result is false for both cancel and error. In either case the toast shows mErrorMsg.
        if (result) {
        	showToast("Sync successfully.");
        } else {
            // Sync failed, so show an error
        	showToast(mErrorMsg);
        }
    }
    
    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }


}
