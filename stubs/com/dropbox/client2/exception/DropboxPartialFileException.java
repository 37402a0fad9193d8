/* Stands in for the Dropbox client's exception for a transfer that was cut short. */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {

    public DropboxPartialFileException(String message) {
        super(message);
    }
}
