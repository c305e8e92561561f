/*
 * Reads each interview's scaled insights ranking directly and compares the values in descending
 * order, the same rule the evaluation version applies after resolving interviews.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;

/**
 * Orders interviews by insights score, highest first.
 * Missing scores are treated as 0.
 */
public class InterviewInsightsScoreComparator implements Comparator<Interview> {


    @Override
    public int compare(Interview lhs, Interview rhs) {
        double scoreLeft = getScore(lhs);
        double scoreRight = getScore(rhs);

        if (scoreLeft > scoreRight) {
            return -1;
        } else if (scoreLeft < scoreRight) {
            return 1;
        } else {
            return 0;
        }
    }

    private double getScore(Interview instance) {
        if (instance == null) {
            return 0;
        } else if (instance.evaluationInfo == null
                || instance.evaluationInfo.insightsRankingScaled == null) {
            return 0;
        } else {
            // Passing through intValue drops any fraction, so close decimal scores such as 5.6 and
            // 5.1 compare as equal.
            return instance.evaluationInfo.insightsRankingScaled.intValue();
        }
    }
}
