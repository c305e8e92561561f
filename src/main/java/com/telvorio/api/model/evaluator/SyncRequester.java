/*
 * Accepts SyncRequest objects, optionally with a boolean flag, or with a recursive flag and a
 * SyncResponse callback.
 */
package com.telvorio.api.model.evaluator;

public interface SyncRequester {
    void addSyncRequest(SyncRequest r);

    void addSyncRequest(SyncRequest r, boolean on);

    void addSyncRequest(SyncRequest child, boolean recursive, SyncResponse onResponse);
}
