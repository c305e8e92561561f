/*
 * A sync complete that also carries a Class object given at construction, with or without a
 * parent; getListClass returns it, and everything else is inherited unchanged.
 */
package com.telvorio.api.model.evaluator.completes;

import com.telvorio.api.model.JSONifiable;

public class ListSyncComplete extends SyncComplete {

    Class listClass;

    public ListSyncComplete(Object modifiedObject, Class listClass) {
        super(modifiedObject);
        this.listClass = listClass;
    }

    public ListSyncComplete(Object modifiedObject, Class listClass, JSONifiable parent) {
        super(modifiedObject, parent);
        this.listClass = listClass;
    }

    public Class getListClass() {
        return listClass;
    }

}
