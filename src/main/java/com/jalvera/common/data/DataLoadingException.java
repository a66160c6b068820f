/*
 * Unchecked exception with a package-private message constructor and a public message-and-cause
 * constructor.
 */
package com.jalvera.common.data;

class DataLoadingException extends RuntimeException {
    DataLoadingException(String s) {
        super(s);
    }

    public DataLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
