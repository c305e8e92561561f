/*
 * Accepts a non-null interview whose status is identical (==) to the one given; a null toMatch
 * matches only null statuses.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewStatusPredicate implements Predicate<Interview> {

    final Interview.InterviewStatus toMatch;

    public InterviewStatusPredicate(Interview.InterviewStatus toMatch) {
        this.toMatch = toMatch;
    }

    public boolean isValid(Interview interview) {
        return (interview != null) && interview.status == toMatch;
    }
}
