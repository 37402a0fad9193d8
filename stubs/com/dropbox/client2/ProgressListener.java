/* Stands in for the Dropbox client's transfer progress callback. */
package com.dropbox.client2;

public interface ProgressListener {

    long progressInterval();

    void onProgress(long bytes, long total);
}
