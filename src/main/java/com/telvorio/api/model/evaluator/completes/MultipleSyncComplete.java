package com.telvorio.api.model.evaluator.completes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class MultipleSyncComplete extends SyncComplete {

    final List<SyncComplete> syncCompletes;


    /**
     * Construct a compound complete from the given sync completes.
     * Completes that hold no sync completes are dropped, and completes
     * that hold more than one are replaced by the ones they hold.
     *
     * @param completes The complete objects to return to the client.
     */
    public MultipleSyncComplete(SyncComplete... completes) {
        // The base modified object stays null; the overridden getters below read from
        // syncCompletes instead.
        super(null);
        syncCompletes = new ArrayList<>(Arrays.asList(completes));
        ListIterator<SyncComplete> iterator = syncCompletes.listIterator();
        while (iterator.hasNext()) {
            SyncComplete complete = iterator.next();
            if (complete.getNumberOfSyncCompletes() == 0) {
                iterator.remove();
            } else if (complete.getNumberOfSyncCompletes() > 1) {
                iterator.remove();
                // Items added by iterator.add go before the cursor, so they are never revisited
                // and a nested multiple complete is flattened only one level.
                for (int i = 0; i < complete.getNumberOfSyncCompletes(); i++) {
                    iterator.add(complete.getSyncComplete(i));
                }
            }
        }
    }

    @Override
    public Object getModifiedObject() {
        // Returns the modified object of the first held complete; if every complete was dropped,
        // the list is empty and null is returned, as for the base modified object.
        return syncCompletes.isEmpty() ? null : syncCompletes.get(0).getModifiedObject();
    }

    public Object getModifiedObject(int n) {
        return syncCompletes.get(n).getModifiedObject();
    }

    @Override
    public SyncComplete getSyncComplete(int n) {
        return syncCompletes.get(n);
    }

    @Override
    public int getNumberOfSyncCompletes() {
        return syncCompletes.size();
    }
}
