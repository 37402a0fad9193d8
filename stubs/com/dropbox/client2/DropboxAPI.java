/*
 * Stands in for the Dropbox client. The Dropbox side is a folder on this machine: the system
 * property dropbox.root names it, by default "dropbox" under java.io.tmpdir. Listings, uploads and
 * downloads work on that folder for real; every call needs a linked session.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    public static final String ROOT_PROPERTY = "dropbox.root";

    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /** A file or folder on the Dropbox side. */
    public static class Entry {
        public boolean isDir;
        public String path;
        public String modified;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public class UploadRequest {
        private final File mTarget;
        private final InputStream mStream;
        private final long mLength;
        private final ProgressListener mListener;

        UploadRequest(File target, InputStream stream, long length, ProgressListener listener) {
            mTarget = target;
            mStream = stream;
            mLength = length;
            mListener = listener;
        }

        public Entry upload() throws DropboxException {
            try {
                mTarget.getParentFile().mkdirs();
                long copied = Files.copy(mStream, mTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (mListener != null) {
                    // Progress is reported once, after the whole copy, unlike the Dropbox client,
                    // which calls the listener repeatedly during a transfer.
                    mListener.onProgress(copied, mLength);
                }
            } catch (IOException e) {
                throw new DropboxIOException(e);
            }
            return entry(mTarget);
        }
    }

    /**
     * The hash and rev arguments are ignored here, so no not-modified error ever comes back, as
     * the Dropbox server gives when the hash still matches.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        File file = existing(path);
        Entry entry = entry(file);
        if (entry.isDir && list) {
            entry.contents = new ArrayList<Entry>();
            File[] children = file.listFiles();
            // Children past fileLimit are silently left out here, while the Dropbox server answers
            // a folder holding too many entries with an error instead of a partial listing.
            for (int i = 0; children != null && i < children.length && i < fileLimit; i++) {
                entry.contents.add(entry(children[i]));
            }
        }
        return entry;
    }

    public Entry createFolder(String path) throws DropboxException {
        File folder = local(path);
        if (folder.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Path already exists");
        }
        folder.mkdirs();
        return entry(folder);
    }

    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length,
            ProgressListener listener) throws DropboxException {
        return new UploadRequest(local(path), is, length, listener);
    }

    public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        File file = existing(path);
        try {
            long copied = Files.copy(file.toPath(), os);
            if (listener != null) {
                listener.onProgress(copied, file.length());
            }
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    private File root() {
        File defaultRoot = new File(System.getProperty("java.io.tmpdir"), "dropbox");
        File root = new File(System.getProperty(ROOT_PROPERTY, defaultRoot.getPath()));
        root.mkdirs();
        return root;
    }

    private File local(String path) throws DropboxUnlinkedException {
        if (mSession == null || !mSession.isLinked()) {
            throw new DropboxUnlinkedException();
        }
        return new File(root(), path);
    }

    private File existing(String path) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found");
        }
        return file;
    }

    private Entry entry(File file) {
        String path = root().toURI().relativize(file.toURI()).getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Entry entry = new Entry();
        entry.path = "/" + path;
        entry.isDir = file.isDirectory();
        entry.modified = RESTUtility.formatDate(new Date(file.lastModified()));
        return entry;
    }
}
