/*
 * Unchecked exception for API failures that can carry a numeric error code; SimpleObserver hands
 * it to onApiException when it finds it inside a CompositeException.
 */
package com.zallevio.eatsters.common.api;

public class ApiException extends RuntimeException {

    public int errorCode;

    public ApiException() {
        super();
    }

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public ApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Only this constructor sets errorCode; the others leave it at 0. The message reads "Error
     * code: " followed by the number.
     */
    public ApiException(int errorCode) {
        super("Error code: " + errorCode, null);
        this.errorCode = errorCode;
    }
}
