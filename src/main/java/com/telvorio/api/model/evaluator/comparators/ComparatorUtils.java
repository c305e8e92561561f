/*
 * Picks the comparator for a sort type, making a new one each call. Every RANDOM comparator shares
 * one class-wide seed, so within one run the same interviews always get the same random order.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

import java.util.Comparator;

public class ComparatorUtils {
	/**
	 * Set once at class load from the clock plus the class's identity hash, so it holds for the
	 * process lifetime.
	 */
	private static final long seedBase = System.currentTimeMillis() + System.identityHashCode(ComparatorUtils.class);
	
	// - - - Sort Type - - -
	public enum SortType{
		NONE,RANDOM,TITLE,NAME,COMPLETED,MY_RATING,MY_RATING_OR_RECOMMENDATION, SCORE, DATE, INSIGHTS_SCORE, START_DATE, ASSESSMENT
	}
	
	public static Comparator<Interview> getInterviewComparator(SortType sortType){
		switch(sortType){
		case RANDOM:
			return new InterviewRandomComparator(seedBase);
		case MY_RATING:
			return new InterviewRatingComparator();
		case MY_RATING_OR_RECOMMENDATION:
			return new InterviewRatingOrRecommendationComparator();
		case SCORE:
			return new InterviewScoreComparator();
		case INSIGHTS_SCORE:
			return new InterviewInsightsScoreComparator();
		case COMPLETED:	case DATE:
			return new InterviewDateComparator();
            case START_DATE:
                return new InterviewStartDateComparator();
		default:
			// NONE, TITLE, NAME and ASSESSMENT reach here and sort by full name.
			return new InterviewAlphabeticalComparator();
		}
	}
	
	public static Comparator<Evaluation> getEvaluatorComparator(SortType sortType, JsonGraphBase jsonGraph){
		switch(sortType){
		case DATE:
			return new EvaluationDateComparator();
                case INSIGHTS_SCORE:
                    return new EvaluationInsightsScoreComparator(jsonGraph);
                // Every type other than DATE and INSIGHTS_SCORE, including RANDOM and SCORE, ends
                // up here.
                default:
                    // Let's default to alphabetical so that the evaluations all
                    // display in alphabetical order..
                    return new EvaluationAlphabeticalComparator(jsonGraph);
		}
	}
}
