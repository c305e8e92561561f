/*
 * Filters interviews by text matched case-insensitively against the full name or any tag,
 * optionally also requiring a given status. Each constructor builds the composite once and isValid
 * delegates to it.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewPredicate implements Predicate<Interview> {

    InterviewStatusPredicate statusPredicate;
    InterviewNamePredicate namePredicate;
    InterviewTagPredicate tagPredicate;
    OrPredicate tagOrNamePredicate;
    Predicate fullPredicate;

    public InterviewPredicate(Interview.InterviewStatus status, String filter) {
        statusPredicate = new InterviewStatusPredicate(status);
        namePredicate = new InterviewNamePredicate(filter);
        tagPredicate = new InterviewTagPredicate(filter);
        tagOrNamePredicate = new OrPredicate<Interview>().addPredicate(namePredicate).addPredicate(tagPredicate);
        // Status is checked first and both must pass: with filter "dev", an interview tagged
        // "DevOps" passes only if its status is the one given.
        fullPredicate = new AndPredicate<Interview>().addPredicate(statusPredicate).addPredicate(tagOrNamePredicate);
    }

    /**
     * Here statusPredicate stays null and only the name-or-tag test applies.
     */
    public InterviewPredicate(String filter) {
        namePredicate = new InterviewNamePredicate(filter);
        tagPredicate = new InterviewTagPredicate(filter);
        tagOrNamePredicate = new OrPredicate<Interview>().addPredicate(namePredicate).addPredicate(tagPredicate);
        fullPredicate = tagOrNamePredicate;
    }

    public boolean isValid(Interview interview) {
        return fullPredicate.isValid(interview);
    }

}
