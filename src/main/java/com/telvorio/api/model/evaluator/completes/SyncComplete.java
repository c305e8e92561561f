/*
 * Records one finished sync: the object it changed, an optional JSONifiable parent and a
 * description, all fixed at construction. The id checks compare these against live objects, and
 * the count and indexed accessors let callers treat a single complete and a MultipleSyncComplete
 * alike.
 */
package com.telvorio.api.model.evaluator.completes;

import com.telvorio.api.model.JSONifiable;

public class SyncComplete {

    final Object modifiedObject;
    final JSONifiable parent;
    final String description;


    public SyncComplete(Object modifiedObject) {
        this.modifiedObject = modifiedObject;
        this.parent = null;
        // Constructors without a description store an empty string here rather than null.
        this.description = "";
    }

    public SyncComplete(Object modifiedObject, JSONifiable parent) {
        this.modifiedObject = modifiedObject;
        this.parent = parent;
        this.description = "";
    }

    public SyncComplete(Object modifiedObject, String description) {
        this.modifiedObject = modifiedObject;
        this.parent = null;
        this.description = description;
    }

    public SyncComplete(Object modifiedObject, JSONifiable parent, String description) {
        this.modifiedObject = modifiedObject;
        this.parent = parent;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Object getModifiedObject() {
        return modifiedObject;
    }

    public JSONifiable getParent() {
        return parent;
    }

    /**
     * False when either side is null; otherwise the two ids are compared with equals.
     */
    public boolean checkParent(JSONifiable realParent) {
        return (realParent != null) && (parent != null) && realParent.getId().equals(parent.getId());
    }

    public boolean checkObject(JSONifiable realObject) {
        // False when realObject is null or the modified object is not a JSONifiable, so the cast
        // runs only on a JSONifiable.
        return !(realObject == null || !(modifiedObject instanceof JSONifiable))
                && ((JSONifiable) modifiedObject).getId().equals(realObject.getId());
    }

    public int getNumberOfSyncCompletes() {
        return 1;
    }

    /**
     * Returns itself for any n, so a loop up to getNumberOfSyncCompletes visits it once.
     */
    public SyncComplete getSyncComplete(int n) {
        return this;
    }
}
