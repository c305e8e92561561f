/*
 * Reads averageCodevueScore from each interview's results object and ranks the larger value first.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;

/**
 * Orders interviews by average score, highest first.
 * Missing scores are treated as 0.
 */
public class InterviewScoreComparator implements Comparator<Interview> {

    @Override
    public int compare(Interview lhs, Interview rhs) {
        double scoreLeft = getScore(lhs);
        double scoreRight = getScore(rhs);

        if (scoreLeft > scoreRight) {
            return -1;
        } else if( scoreLeft < scoreRight ){
            return 1;
        } else {
            // Equal scores, including two missing ones, return 0 and keep their incoming order
            // under a stable sort.
            return 0;
        }
    }

    private double getScore( Interview instance ){
        if( instance == null ){
            return 0;
        } else if( instance.results == null ){
            return 0;
        } else if( instance.results.averageCodevueScore == null ) {
            return 0;
        } else {
            // A negative score would rank below interviews with no score.
            return instance.results.averageCodevueScore;
        }
    }
}
