package com.telvorio.candidate.interfaces;

/**
 * The app's name for com.telvorio.api.exceptions.ExceptionHandler, which it extends unchanged.
 */
public interface ExceptionHandler extends com.telvorio.api.exceptions.ExceptionHandler {
}
