/*
 * Orders evaluations case-insensitively by the full name of the interview each resolves to in the
 * graph.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

public class EvaluationAlphabeticalComparator extends AlphabeticalComparator<Evaluation> {

	final JsonGraphBase jsonGraph;
	
	public EvaluationAlphabeticalComparator(JsonGraphBase jsonGraph) {
		super();
		this.jsonGraph = jsonGraph;
	}
	

	@Override
	protected String getName(Evaluation instance) {
		Interview interview = instance.getInterview(jsonGraph);
		// Unresolved interviews get a null name and sort before named ones.
		if(interview == null){
			return null;
		}
		return interview.fullName;
	}
}
