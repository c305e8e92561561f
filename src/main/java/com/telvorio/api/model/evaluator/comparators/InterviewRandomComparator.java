package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;
import java.util.Random;

/**
 * A comparator to randomize Interviews. The order is stable for a given seed base,
 * since each interview's code is derived from the seed base and its id.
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
        int firstTens = getCode( aInterview );
        int secondTens = getCode(bInterview);
        
        return Integer.compare(firstTens, secondTens);
    }
    
    
    /**
     * Synchronized because the shared Random is reseeded and then read in two steps.
     */
    private synchronized int getCode( Interview item ){
        if( item == null ) {
            // A null interview always gets code 0.
            return 0;
        } else {
            // Seeding from the id gives each interview the same code on every call, so the order
            // stays consistent during a sort.
            random.setSeed(seedBase + item.id.hashCode());
            return random.nextInt();
        }
    }
}
