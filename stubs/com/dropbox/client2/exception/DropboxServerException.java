/* Stands in for the Dropbox client's exception for an error status from the Dropbox side. */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    /** The error text of the answer; userError is the text meant for the user, if any. */
    public static class Error {
        public String error;
        public String userError;
    }

    public final int error;

    public final Error body = new Error();

    public DropboxServerException(int status, String message) {
        super(message);
        error = status;
        body.error = message;
    }
}
