/*
 * Orders interviews by the rating in each interview's myEvaluation, highest first.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;

public class InterviewRatingComparator implements Comparator<Interview> {

    @Override
    public int compare(Interview aInterview, Interview bInterview) {
        double firstRating = getRating(aInterview);
        double secondRating = getRating(bInterview);
        
        if( firstRating > secondRating ){
                 return -1;
        } else if ( firstRating < secondRating){
                 return 1;
        } else {
                 return 0;
        }
    }
    
    /**
     * Prefers averageRating over rating, so an interview with averageRating 4.5 and rating 3
     * counts as 4.5; no evaluation or neither value gives 0, which ranks behind any positive
     * rating.
     */
    protected double getRating( Interview item ){
        if( item == null || item.myEvaluation == null ){
            return 0;
        } else if( item.myEvaluation.averageRating != null ){
            return item.myEvaluation.averageRating;
        } else if( item.myEvaluation.rating != null ){
            return item.myEvaluation.rating;
        } else {
            return 0;
        }
    }
    
}
