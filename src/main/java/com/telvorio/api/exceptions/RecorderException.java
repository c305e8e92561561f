/*
 * Checked exception for a recorder failure, built from a message alone or from a message and its
 * cause.
 */
package com.telvorio.api.exceptions;

public class RecorderException extends Exception {
    private static final long serialVersionUID = -6431958960798142292L;

    public RecorderException(String e) {
        super(e);
    }

    public RecorderException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
