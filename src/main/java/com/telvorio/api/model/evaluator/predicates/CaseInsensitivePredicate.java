package com.telvorio.api.model.evaluator.predicates;

import java.util.regex.Pattern;

/**
 * The filter is quoted, so regex characters match literally, and find() makes it a substring test:
 * "a.b" matches "XA.By" but not "axb".
 */
public abstract class CaseInsensitivePredicate<T> implements Predicate<T> {


    final String filter;
    final Pattern pattern;

    public CaseInsensitivePredicate(String filter) {
        this.filter = (filter == null) ? "" : filter;
        this.pattern = Pattern.compile(Pattern.quote(this.filter), Pattern.CASE_INSENSITIVE);
    }

    public boolean isValid(T object) {
        String name = getName(object);
        if (name == null) {
            // A null name passes only an empty filter.
            return filter.length() <= 0;
        } else {
            return pattern.matcher(name).find();
        }
    }

    /**
     * Get the name that you are matching.
     * @param object The object that you are matching.
     * @return The name of the object. A null or empty-string is valid if the filter is also empty.
     */
    protected abstract String getName(T object);

}
