/*
 * Collects GenericError objects in memory through a single shared instance, in the order they are
 * added; nothing here writes them to disk. getInstance builds the store once and replaces its
 * context on every call.
 */
package com.telvorio.candidate.persist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Error Store maintains a list of errors encountered along individual stops in the interview process.
 */
public class ErrorStore {
    private static final String KEY_ERROR_LIST = "errors";

    private static ErrorStore mInstance = null;
    public static ErrorStore getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new ErrorStore(context);
        }

        // Always set the context
        mInstance.mContext = context;
        return mInstance;
    }

    private List<GenericError> mErrors = new ArrayList<GenericError>();
    Context mContext = null;

    private ErrorStore(Context context) {
        mContext = context;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can modify it.
     */
    public final List<GenericError> getErrors() {
        return mErrors;
    }

    /**
     * A null error is rejected with a RuntimeException; duplicate errors are kept.
     */
    public synchronized void addError(GenericError error) {
        if (error == null) {
            throw new RuntimeException("Cannot upload error: error was null");
        }

        mErrors.add(error);
    }
}
