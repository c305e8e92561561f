/*
 * Orders interviews by own-evaluation rating, highest first, and falls back to the recommendation
 * only when both ratings come out as 0.
 */
package com.telvorio.api.model.evaluator.comparators;

import android.content.Context;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewRatingOrRecommendationComparator extends InterviewRatingComparator {

    @Override
    public int compare(Interview lhs, Interview rhs) {
        double firstRating = getRating(lhs);
        double secondRating = getRating(rhs);
        
        if( firstRating == 0 && secondRating == 0){
        	return compareRecommendation(getRecommendationRaw(lhs), getRecommendationRaw(rhs));
        } else {
            
            if( firstRating > secondRating ){
                return -1;
            } else if ( firstRating < secondRating){
                return 1;
            } else {
                return 0;
            }
        }
    }
    
    
    /**
     * Nulls sort after any recommendation, and the rest run high to low: for "yes" against
     * "maybe", 1 minus 2 gives -1, so "yes" comes first.
     */
    public int compareRecommendation(String first, String second) {
        if (first == null && second == null) {
            return 0;
        }
        if (second == null) {
            return -1;
        }
        if (first == null) {
            return 1;
        }
        int firstInt = recommendationToValue(first);
        int secondInt = recommendationToValue(second);
        return secondInt - firstInt;
    }
    
    
    protected int recommendationToValue(String input) {
        if(input == null) return -1;
        // Matching ignores case; any text other than yes or maybe, such as no, scores 0.
        return input.equalsIgnoreCase("yes") ? 2 : input.equalsIgnoreCase("maybe") ? 1 : 0;
    }

    /**
     * Returns the raw recommendation from the interview's own evaluation.
     */
    protected String getRecommendationRaw(Interview interview) {
    	if(interview == null || interview.myEvaluation == null) return null;
        return interview.myEvaluation.getDecisionRaw(null );
    }
    
    /**
     * See raw version. Flag is set to null here.
     */
    protected String getRecommendationLocalized(Context ctx, Interview interview ){
		// Same null checks as the raw version, with the decision text localized through the given
		// Context.
		if(interview == null || interview.myEvaluation == null) return null;
		return interview.myEvaluation.getDecisionLocalized(ctx,null);
	}
}
