/*
 * Orders scheduled interviews by start time, newest first; a missing or literal "null" start time
 * sorts last and an unparseable one throws.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.ScheduledInterview;

/**
 * A comparator to handle Scheduled Interviews.
 *
 *
 */
public class ScheduledInterviewComparator extends DateStringComparator<ScheduledInterview> {

    public ScheduledInterviewComparator() {
        super();
    }

    @Override
    protected String getDateString(ScheduledInterview item) {
        return item.startTime;
    }
}
