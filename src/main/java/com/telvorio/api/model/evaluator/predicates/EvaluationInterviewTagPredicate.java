/*
 * Matches an evaluation by its interview's tags: the interview is looked up through the JSON graph
 * and handed to an InterviewTagPredicate built from the filter.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

public class EvaluationInterviewTagPredicate implements Predicate<Evaluation> {

    final JsonGraphBase jsonGraph;
    InterviewTagPredicate predicate;
    Interview interview;

    public EvaluationInterviewTagPredicate(JsonGraphBase jsonGraph, String filter) {
        this.jsonGraph = jsonGraph;
        predicate = new InterviewTagPredicate(filter);
    }

    /**
     * Evaluations without an evaluator fail before any lookup; the looked-up interview is kept in
     * the interview field.
     */
    public boolean isValid(Evaluation evaluation) {
        if (evaluation == null || evaluation.evaluator == null) {
            return false;
        }
        interview = evaluation.getInterview(jsonGraph);
        return predicate.isValid(interview);
    }

}
