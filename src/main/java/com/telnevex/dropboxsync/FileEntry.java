package com.telnevex.dropboxsync;

import android.os.Environment;

import com.dropbox.client2.RESTUtility;

/**
 * Sync state of one file name on both sides; needUpload and needDownload below decide which way it
 * moves.
 */
public class FileEntry {
	private String mFileName;
	private boolean mInLocal;
	private boolean mInDropbox;
	/**
	 * Stays 0 until set. Both timestamps are epoch milliseconds.
	 */
	private long mLocalModified;
	private long mDropboxModified;
	/**
	 * Evaluated per instance. Because of the trailing slash, localPath for "a.xml" is this folder
	 * followed directly by "a.xml".
	 */
	private String mLocalFolder = Environment.getExternalStorageDirectory() + 
	                              "/PasswordKeepox/";
	private String mDropboxFolder = "/ExportFiles/";
	
	/**
	 * constructor
	 * 
	 * @param filename-file name
	 */
	public FileEntry(String filename) {
		mFileName = filename;
	}
	
	/**
	 * constructor
	 * 
	 * @param filename - file name
	 * @param inLocal - whether file exists in local storage
	 * @param InDropbox  - whether file exists in Dropbox
	 */
	public FileEntry(String filename, boolean inLocal, boolean InDropbox) {
		mFileName = filename;
		mInLocal = inLocal;
		mInDropbox = InDropbox;
	}
	
	
	/**
	 * get file name
	 * 
	 * @return file name
	 */
	public String fileName() {
		return mFileName;
	}	

	/**
	 * set file name
	 * 
	 * @param filename
	 */
	public void setFileName(String filename) {
		mFileName = filename;
	}
	
	/**
	 * whether file exists in local storage
	 * 
	 * @return true - exists in local storage, false - does not exist in local storage
	 */
	public boolean inLocal() {
		return mInLocal;
	}
	
	/**
	 * set whether file exists in local storage
	 * 
	 * @param inLocal
	 */
	public void setInLocal(boolean inLocal) {
		mInLocal = inLocal;
	}
	
	/**
	 * whether file exists in Dropbox
	 * 
	 * @return true - exists in Dropbox, false - does not exist in Dropbox
	 */
	public boolean inDropbox() {
		return mInDropbox;
	}

	/**
	 * set whether file exists in Dropbox
	 * 
	 * @param inDropbox
	 */
	public void setInDropbox(boolean inDropbox) {
		mInDropbox = inDropbox;
	}

	/**
	 * get local file last modified time
	 * 
	 * @return last modified time in milliseconds since January 1, 1970 GMT.
	 */
	public long localModified() {
		return mLocalModified;
	}

	/**
	 * set local file last modified time
	 * 
	 * @param lastModified last modified time in milliseconds since January 1, 1970 GMT.
	 */
	public void setLocalModified(long lastModified) {
		mLocalModified = lastModified;
	}		
	
	
	/**
	 * get Dropbox file last modified time
	 * 
	 * @return last modified time in milliseconds since January 1, 1970 GMT.
	 */
	public long dropboxModified() {
		return mDropboxModified;
	}

	/**
	 * set Dropbox file last modified time
	 * 
	 * @param lastModified Dropbox date/time string
	 */
	public void setDropboxModified(String lastModified) {
		// Converts the Dropbox date string to epoch milliseconds so it compares directly with
		// File.lastModified values.
		mDropboxModified = RESTUtility.parseDate(lastModified).getTime();
	}		
	

	/**
	 * get equivalent file path in local storage
	 * 
	 * @return local file path
	 */
	public String localPath() {
		return mLocalFolder + mFileName;
	}
	
	/**
	 * get equivalent file path in Dropbox
	 * 
	 * @return Dropbox file path
	 */
	public String dropboxPath() {
		return mDropboxFolder + mFileName;
	}
	
	/**
	 * whether this file need to be uploaded to Dropbox
	 * 
	 * @return true - need upload, false - no need upload
	 */
	public boolean needUpload() {
		// A local-only file uploads. When the file is on both sides, it uploads only if the local
		// copy is strictly newer, so equal times transfer nothing.
		boolean ret = false;
		
		if (inLocal() == true) {
			if (inDropbox() == false) {
				ret = true;
			} else if (localModified() > dropboxModified()) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * whether this file need to be downloaded from Dropbox
	 * 
	 * @return true - need download, false - no need download
	 */
	public boolean needDownload() {
		// Mirrors needUpload, so for any state at most one of the two is true.
		boolean ret = false;
		
		if (inDropbox() == true) {
			if (inLocal() == false) {
				ret = true;
			} else if (dropboxModified() > localModified()) {
				ret = true;
			} 
		}
		
		return ret;
	}
}
