/*
 * Orders positions by title, case-insensitively, placing untitled positions before titled ones.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Position;

public class PositionAlphabeticalComparator extends AlphabeticalComparator<Position> {
    @Override
    protected String getName(Position instance) {
        return instance.title;
    }
}
