/*
 * An object passes if any added predicate accepts it; addPredicate returns this for chaining.
 */
package com.telvorio.api.model.evaluator.predicates;

import java.util.ArrayList;
import java.util.List;

public class OrPredicate<T> implements Predicate<T> {

    final List<Predicate<T>> predicates = new ArrayList<Predicate<T>>();

    public OrPredicate<T> addPredicate(Predicate<T> predicate) {
        predicates.add(predicate);
        return this;
    }

    /**
     * Stops at the first acceptance; with nothing added, returns false.
     */
    public boolean isValid(T object) {
        for (Predicate<T> predicate : predicates) {
            if (predicate.isValid(object)) {
                return true;
            }
        }
        return false;
    }
}
