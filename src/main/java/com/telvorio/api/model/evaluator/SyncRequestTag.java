/*
 * Supplies a single string tag through getTag.
 */
package com.telvorio.api.model.evaluator;

public interface SyncRequestTag {
    String getTag();
}
