/*
 * Plain holder for one record's fields, filled by whoever reads a backup file and read by whoever
 * writes one. Id, category flag and category have setters only; title, username, password, website
 * and notes can be both set and read.
 */
package com.telnevex.passwordkeeperad;

/**
 * One record as it is read from or written to a backup file.
 */
public class PwkeeperRecord {
	private int mId;
	/**
	 * Written through its setter only; no getter for it exists here.
	 */
	private boolean mCategoried;
	private String mCategory;
	private String mTitle;
	private String mUsername;
	private String mPassword;
	private String mWebsite;
	private String mNotes;

	public void setId(int id) {
		mId = id;
	}

	public void setCategoried(boolean categoried) {
		mCategoried = categoried;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public void setWebsite(String website) {
		mWebsite = website;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String notes) {
		mNotes = notes;
	}
}
