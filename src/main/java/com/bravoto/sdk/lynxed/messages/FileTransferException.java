/*
 * Checked exception for a failed image-transfer step, such as a TCP receive failure, an empty
 * file, a SHA-1 mismatch or an exhausted retry budget; all four constructors forward to Exception.
 */
package com.bravoto.sdk.lynxed.messages;

class FileTransferException extends Exception {

    public FileTransferException(String detailMessage) {
        super(detailMessage);
    }

    public FileTransferException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FileTransferException(Throwable throwable) {
        super(throwable);
    }

    protected FileTransferException(String detailMessage, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
        super(detailMessage, throwable, enableSuppression, writableStackTrace);
    }
}
