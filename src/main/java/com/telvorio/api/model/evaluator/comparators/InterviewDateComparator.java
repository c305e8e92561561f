/*
 * Orders interviews by the taken date string, newest first, with undated interviews last.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewDateComparator extends DateStringComparator<Interview> {

	@Override
	protected String getDateString(Interview item) {
		return item.getTakenDate();
	}

}
