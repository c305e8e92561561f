/*
 * Wraps an upload failure as a GenericError with no Throwable; code 500 gives the type "Upload
 * Error (500)".
 */
package com.telvorio.candidate.persist;

public class UploadError extends GenericError {
    public UploadError(int errorCode, String message, String resolution) {
        super("Upload Error (" + errorCode + ")", "Message: " + message + "\n\nReason: " + resolution, null);
    }
}
