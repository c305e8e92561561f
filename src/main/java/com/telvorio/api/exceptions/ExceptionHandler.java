package com.telvorio.api.exceptions;

/**
 * Kept by a background loader: a failure is stored with setException and read back with
 * getException when the result is delivered, so it can be rethrown on the main thread.
 */
public interface ExceptionHandler {
    void setException(RuntimeException e);

    RuntimeException getException();
}
