/*
 * Accepts an evaluation only when its evaluator's username equals the configured one exactly, case
 * included; a null evaluation or evaluator fails.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;

public class EvaluationUsernamePredicate implements Predicate<Evaluation> {

    final String username;

    public EvaluationUsernamePredicate(String username) {
        this.username = username;
    }

    public boolean isValid(Evaluation evaluation) {
        if (evaluation == null || evaluation.evaluator == null) {
            return false;
        }
        return username.equals(evaluation.evaluator.username);
    }
}
