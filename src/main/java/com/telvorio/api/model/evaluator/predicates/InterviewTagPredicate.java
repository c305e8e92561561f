package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Tag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Case-insensitive literal substring match against each tag name; an empty filter matches any
 * interview with at least one tag.
 */
public class InterviewTagPredicate implements Predicate<Interview> {

    final String filter;
    final Pattern pattern;

    public InterviewTagPredicate(String filter) {
        this.filter = (filter == null) ? "" : filter;
        this.pattern = Pattern.compile(Pattern.quote(this.filter), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Return true if interview has a tag that matches.
     * @param interview The interview to match.
     * @return true if the tag matches.
     */
    public boolean isValid(Interview interview) {
        // Interviews without a tag list never match, even with an empty filter.
        if (interview == null || interview.tags == null) {
            return false;
        }
        Matcher matcher;
        for (Tag tag : interview.tags) {
            matcher = pattern.matcher(tag.name);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }
}
