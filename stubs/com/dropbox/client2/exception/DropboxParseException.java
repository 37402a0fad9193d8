/* Stands in for the Dropbox client's exception for an answer it cannot read. */
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

    public DropboxParseException(String message) {
        super(message);
    }
}
