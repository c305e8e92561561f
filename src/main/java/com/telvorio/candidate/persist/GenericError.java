/*
 * Holds one error with its creation time, type, details and the thrown exception's message, and
 * writes them out as a plain-text block that starts with a separator line.
 */
package com.telvorio.candidate.persist;

import java.sql.Date;
import java.text.DateFormat;

public class GenericError {
    /**
     * Stamped when the object is built, not when the error is written out.
     */
    public final Date date = new Date(System.currentTimeMillis());
    public final String errorType;
    public final String errorDetails;
    public final Throwable error;
    public final String exceptionMessage;

    public GenericError(String errorType, String errorDetails, Throwable error) {
        this.errorType = errorType;
        this.errorDetails = errorDetails;
        this.error = error;
        // With no Throwable the message becomes an empty string, so writeToStringBuffer still
        // prints an empty line for it. A Throwable whose getMessage() returns null leaves the
        // field null, and that line is skipped.
        this.exceptionMessage = (error != null) ? error.getMessage() : ""; 
    }

    public void writeToStringBuffer(StringBuffer sb, DateFormat dateFormat) {
        sb.append("==================================\n");
        sb.append(dateFormat.format(date));
        sb.append("\n");
        sb.append("Error details: ");
        sb.append(errorType);
        sb.append("\n");
        if (errorDetails != null) {
            sb.append(errorDetails);
            sb.append("\n");
        }
        if (exceptionMessage != null) {
            sb.append(exceptionMessage);
            sb.append("\n");
        }
        sb.append("\n");
        sb.append("\n");
    }
}
