/*
 * Accepts an evaluation whose evaluator has the given username and whose interview matches the
 * filter by full name or by any tag. Both filter checks find the interview through the same JSON
 * graph.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.JsonGraphBase;

public class EvaluationPredicate implements Predicate<Evaluation> {

    EvaluationUsernamePredicate usernamePredicate;
    EvaluationInterviewNamePredicate namePredicate;
    EvaluationInterviewTagPredicate tagPredicate;
    OrPredicate tagOrNamePredicate;
    AndPredicate fullPredicate;

    public EvaluationPredicate(JsonGraphBase jsonGraph, String filter, String username) {
        usernamePredicate = new EvaluationUsernamePredicate(username);
        namePredicate = new EvaluationInterviewNamePredicate(jsonGraph, filter);
        tagPredicate = new EvaluationInterviewTagPredicate(jsonGraph, filter);
        tagOrNamePredicate = new OrPredicate<Evaluation>().addPredicate(namePredicate).addPredicate(tagPredicate);
        // Username comes first, so graph lookups happen only for evaluations by that user; name is
        // tried before tag.
        fullPredicate = new AndPredicate<Evaluation>().addPredicate(usernamePredicate).addPredicate(tagOrNamePredicate);
    }

    public boolean isValid(Evaluation evaluation) {
        return fullPredicate.isValid(evaluation);
    }
}
