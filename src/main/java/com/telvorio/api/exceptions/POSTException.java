/*
 * Checked exception for a failed HTTP POST that keeps the status code and an extended error text
 * beside the base message, and folds both into the message text it reports.
 */
package com.telvorio.api.exceptions;

public class POSTException extends Exception {
    private static final long serialVersionUID = 7181911783072898973L;

    private final int statusCode;
    private final String extendedError;

    public POSTException(int statusCode, String message, String extendedError) {
        super(message);
        this.statusCode = statusCode;
        this.extendedError = extendedError;
    }

    public int getCode() {
        return statusCode;
    }

    public String getExtendedError() {
        return extendedError;
    }

    @Override
    public String getMessage() {
        // With code 404, extended error "x" and message "y", this returns "HTTP 404: x : y"; a
        // null extended error prints as "null".
        return "HTTP " + statusCode + ": " + extendedError + " : " + super.getMessage();
    }
}
