package com.telvorio.api.model.evaluator.comparators;

import java.util.Comparator;

/**
 * Compare JSONifiable objects that have string name / title / etc. properties in an alphabetical order. Null names
 * are ordered before non-null names.
 */
public abstract class AlphabeticalComparator<T> implements Comparator<T> {

    @Override
    public int compare(T lhs, T rhs) {
        String nameLeft = getName(lhs);
        String nameRight = getName(rhs);
        // Two null names are equal, and a single null sorts before any name.
        if (nameLeft == nameRight && nameLeft == null) {
            return 0;
        } else if (nameLeft == null) {
            return -1;
        } else if (nameRight == null) {
            return 1;
        }
        // Case is ignored, so "alice" sorts before "Bob".
        return nameLeft.compareToIgnoreCase(nameRight);
    }

    /**
     * Returns the text to sort by, which may be null.
     */
    protected abstract String getName(T instance);
}
