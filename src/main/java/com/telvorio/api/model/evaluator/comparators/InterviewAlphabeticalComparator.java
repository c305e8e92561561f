/*
 * Orders interviews by full name, case-insensitively, with null names first; a null interview
 * throws NullPointerException.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewAlphabeticalComparator extends AlphabeticalComparator<Interview>{
    @Override
    protected String getName(Interview instance) {
        return instance.fullName;
    }
}
