package com.telvorio.api.model.evaluator.predicates;

/**
 * A test that filters objects: isValid is true for an object to keep.
 */
public interface Predicate<T> {
    boolean isValid(T object);
}
