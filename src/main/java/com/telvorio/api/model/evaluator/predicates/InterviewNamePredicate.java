/*
 * Case-insensitive substring match against an interview's full name.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewNamePredicate extends CaseInsensitivePredicate<Interview> {

    public InterviewNamePredicate(String filter) {
        super(filter);
    }

    @Override
    protected String getName(Interview object) {
        return (object == null) ? null : object.fullName;
    }

    @Override
    public boolean isValid(Interview interview) {
        // A null interview fails here, though the base check passes a null name when the filter is
        // empty.
        if (interview == null) {
            return false;
        }
        return super.isValid(interview);
    }
}
