/*
 * Resolves each evaluation to its interview through the shared graph and compares that interview's
 * scaled insights ranking in descending order.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import java.util.Comparator;

/**
 * Orders evaluations by the interview's insights score, highest first.
 * Missing scores are treated as 0.
 */
public class EvaluationInsightsScoreComparator implements Comparator<Evaluation> {

    final JsonGraphBase jsonGraph;

    public EvaluationInsightsScoreComparator(JsonGraphBase jsonGraph) {
        super();
        this.jsonGraph = jsonGraph;
    }

    @Override
    public int compare(Evaluation lhs, Evaluation rhs) {
        double scoreLeft = getScore(lhs);
        double scoreRight = getScore(rhs);

        if (scoreLeft > scoreRight) {
            return -1;
        } else if( scoreLeft < scoreRight ){
            return 1;
        } else {
            // Equal scores return 0, so a stable sort such as Collections.sort keeps those
            // evaluations in their incoming order.
            return 0;
        }
    }

    private double getScore( Evaluation instance ){
        Interview interview = instance.getInterview(jsonGraph);
        if( interview == null ){
            return 0;
        } else if( interview.evaluationInfo == null
                || interview.evaluationInfo.insightsRankingScaled == null){
            return 0;
        } else {
            // intValue drops any fractional part, so if the field holds decimals, 7.9 and 7.2 both
            // become 7 and tie; a negative score also sorts after a missing one.
            return interview.evaluationInfo.insightsRankingScaled.intValue();
        }
    }
}
