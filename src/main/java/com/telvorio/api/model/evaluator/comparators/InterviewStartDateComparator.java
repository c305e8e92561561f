package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

/**
 * Provides the comparator for sorting a list of interviews based on start date.
 *
 */
public class InterviewStartDateComparator extends DateStringComparator<Interview> {

	@Override
	protected String getDateString(Interview item) {
		// Newest start time first; missing times go last.
		return item.startTime;
	}

}
