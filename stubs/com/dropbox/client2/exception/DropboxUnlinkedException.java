/* Stands in for the Dropbox client's exception for a call made without a linked session. */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException() {
        super("Not linked");
    }
}
