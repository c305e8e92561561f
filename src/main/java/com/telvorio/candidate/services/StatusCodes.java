package com.telvorio.candidate.services;

public class StatusCodes {

    /**
     * The state of the current upload, sent to bound clients as toInt() and read back with
     * values()[i], so toInt() is the position in this list.
     */
    public enum UploadStatus {
        NONE,
        WAITING_FOR_NETWORK,
        UPLOADING_QUESTION,
        WAITING_TO_RETRY,
        COMPLETE,
        ERROR;

        public int toInt() {
            return ordinal();
        }
    }
}
