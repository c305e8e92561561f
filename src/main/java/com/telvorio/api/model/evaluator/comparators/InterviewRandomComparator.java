package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;
import java.util.Random;

/**
 * A comparator to randomize Interviews. The order is stable for a given seed base,
 * since each interview's sort key is derived from the seed base and its id.
 */
public class InterviewRandomComparator implements Comparator<Interview> {

    final Random random = new Random();
    final long seedBase;
    
    public InterviewRandomComparator(long seedBase) {
        super();
        this.seedBase = seedBase;
    }
    
    
    @Override
    public int compare(Interview aInterview, Interview bInterview) {
        int firstKey = getSortKey( aInterview );
        int secondKey = getSortKey(bInterview);
        
        return Integer.compare(firstKey, secondKey);
    }
    
    
    /**
     * Synchronized because the shared Random is reseeded and then read in two steps.
     */
    private synchronized int getSortKey( Interview item ){
        if( item == null ) {
            // A null interview always gets key 0.
            return 0;
        } else {
            // Seeding from the id gives each interview the same key on every call, so the order
            // stays consistent during a sort.
            random.setSeed(seedBase + item.id.hashCode());
            return random.nextInt();
        }
    }
}
