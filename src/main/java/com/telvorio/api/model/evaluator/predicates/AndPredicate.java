/*
 * An object passes only if every added predicate accepts it; addPredicate returns this for
 * chaining.
 */
package com.telvorio.api.model.evaluator.predicates;

import java.util.ArrayList;
import java.util.List;

public class AndPredicate<T> implements Predicate<T> {

    final List<Predicate<T>> predicates = new ArrayList<Predicate<T>>();

    public AndPredicate<T> addPredicate(Predicate<T> predicate) {
        predicates.add(predicate);
        return this;
    }

    /**
     * Stops at the first rejection; with nothing added, returns true.
     */
    public boolean isValid(T object) {
        for (Predicate<T> predicate : predicates) {
            if (!predicate.isValid(object)) {
                return false;
            }
        }
        return true;
    }
}
