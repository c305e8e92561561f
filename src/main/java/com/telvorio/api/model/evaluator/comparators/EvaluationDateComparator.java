/*
 * Orders evaluations by modify date, newest first; a missing date sorts after all dated ones.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;

public class EvaluationDateComparator extends DateStringComparator<Evaluation> {
	public EvaluationDateComparator() {
		super();
	}

	@Override
	protected String getDateString(Evaluation item) {
		return item.modifyDate;
	}
}
